// Stand-in for the Bugly crash-report SDK: the served SDK reports to its vendor's servers, which runs
// here must not reach, so this does nothing.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
	private CrashReport() {}

	public static void initCrashReport(Context context, String appId, boolean isDebug) {}
}
