/*
 * Keeps static, app-wide state for leaving the app: a list of open activities and the last Context
 * handed to getInstance. Activities add themselves to the list in onCreate and leave it through
 * removeActivity in onDestroy. exit finishes every listed activity, while ClearExit also stops
 * LocationService and RecvService and then ends the process with System.exit(0).
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.lantaria.pgps.service.LocationService;
import cn.lantaria.pgps.service.RecvService;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application implements
		java.lang.Thread.UncaughtExceptionHandler {

	/**
	 * ClearExit uses this Context to stop the services, so getInstance must have been called
	 * before ClearExit runs.
	 */
	public static Context context;
	public static MyApplication globalapplication;

	public static List<Activity> activitylist = new ArrayList<Activity>();
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	public static void ClearExit() {
		try {
			Intent i = new Intent();
			i.setClass(context, LocationService.class);
			context.stopService(i);
			
			Intent r = new Intent();
			r.setClass(context, RecvService.class);
			context.stopService(r);
			
			if (activitylist != null && activitylist.size() > 0)
				for (Activity activity : activitylist) {
					if (activity != null) {
						activity.finish();
					}
				}

			// Ends the process after the finish calls, so activities may not go through their own
			// onDestroy.
			System.exit(0);
		} catch (Exception err) {

		}
	}

	public static void exit() {

		try {
			if (activitylist != null && activitylist.size() > 0)
				for (Activity activity : activitylist) {
					if (activity != null) {
						activity.finish();
					}
				}

		} catch (Exception err) {

		}
	}

	public static MyApplication getInstance(Context context_) {
		// The application object is cached on the first call only, but context is replaced on
		// every call.
		if (globalapplication == null) {
			globalapplication = (MyApplication) context_.getApplicationContext();
		}
		context = context_;
		return globalapplication;
	}

	// 动态将Activity保存到List集合中
	public void addActivity(Activity activity) {
		activitylist.add(activity);
	}

	/** A destroyed activity leaves the list, and context when it was the last one given. */
	public static void removeActivity(Activity activity) {
		activitylist.remove(activity);
		// Switching to the application context keeps ClearExit from using an activity that has
		// already been destroyed.
		if (context == activity)
			context = activity.getApplicationContext();
	}

	public void uncaughtException(Thread arg0, Throwable arg1) {
		System.exit(0);
		Intent intent = new Intent(this,MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
