/*
 * Static helpers shared across the app: a debug log, a blank-text check, a network check, a
 * main-thread handler and a daemon timer, both created when the class loads.
 */
package com.fenbevan.android.workers.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenbevan.android.workers.GfContextManager;

import java.util.Timer;

public class Utilities {

	public static boolean debug = false;

	/** Runs posted work on the UI thread. */
	public static Handler handler = new Handler(Looper.getMainLooper());

	/** Runs scheduled work on its own thread. */
	public static Timer timer = new Timer("translator-timer", true);

	public static void log(String message) {
		Log.d("Translator", message);
	}

	public static boolean isEmpty(String text) {
		// Whitespace-only text such as "  " counts as empty, as does null.
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) GfContextManager.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// When there is no active network, info is null, and that reads as unavailable.
		return info != null && info.isConnected();
	}
}
