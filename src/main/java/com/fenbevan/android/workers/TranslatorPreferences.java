package com.fenbevan.android.workers;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class TranslatorPreferences {

	/** The dynamic translator layout; read from the preference of that name at start. */
	public static boolean useDynamicLayout = false;

	/** The purchase check. Nothing in the app sets it. */
	public static boolean isProVersion = false;

	public static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(GfContextManager.getAppContext());
	}

	public static int getInt(String key, int defaultValue) {
		return getPreferences().getInt(key, defaultValue);
	}

	public static void saveInt(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	public static String getString(String key, String defaultValue) {
		return getPreferences().getString(key, defaultValue);
	}

	public static int getTextColor() {
		return getInt("textColor", Color.BLACK);
	}

	public static int getTextBackgroundColor() {
		return getInt("textBackgroundColor", Color.WHITE);
	}
}
