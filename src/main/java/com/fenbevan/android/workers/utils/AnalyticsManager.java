package com.fenbevan.android.workers.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service, which is not rebuilt here: every event is only written to
 * the log.
 */
public class AnalyticsManager {

	public static Map<String, String> flurryMap = new HashMap<String, String>();

	public static void logEvent(String event) {
		Log.i("Analytics", event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.i("Analytics", event + " " + parameters);
	}

	public static void logTimedEvent(String event, Map<String, String> parameters) {
		Log.i("Analytics", "start " + event + " " + parameters);
	}

	public static void endTimedEvent(String event, Map<String, String> parameters) {
		Log.i("Analytics", "end " + event + " " + parameters);
	}

	public static void logException(String event, String message, Exception e) {
		Log.w("Analytics", event + " " + message, e);
	}
}
