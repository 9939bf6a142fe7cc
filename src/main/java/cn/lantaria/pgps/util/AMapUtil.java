package cn.lantaria.pgps.util;

import android.content.Context;

import cn.selvanor.lantaria.pgps.main.R;

import com.amap.api.maps.AMap;

public class AMapUtil {

	/**
	 * True when the map is there; otherwise the user is told the map is not ready.
	 */
	public static boolean checkReady(Context context, AMap aMap) {
		if (aMap == null) {
			HelpUtil.makeText(context, context.getString(R.string.map_not_ready));
			return false;
		}
		return true;
	}
}
