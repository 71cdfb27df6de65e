package com.fenbevan.android.workers;

import android.app.Activity;
import android.content.Context;

public class GfContextManager {

	private static Activity activity;

	/**
	 * Set by the activity that is showing, so that the workers reach the screen and the application.
	 */
	public static void setActivity(Activity pActivity) {
		activity = pActivity;
	}

	public static Activity getActivity() {
		return activity;
	}

	public static Context getAppContext() {
		return activity.getApplicationContext();
	}
}
