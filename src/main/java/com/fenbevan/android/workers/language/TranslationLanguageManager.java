package com.fenbevan.android.workers.language;

import com.fenbevan.android.translator.R;
import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.TranslatorPreferences;

import java.util.Arrays;
import java.util.List;

/** The languages offered, from the language data that ships with the app (res/values/languages.xml). */
public class TranslationLanguageManager {

	public static List<String> getLangLongNames() {
		return Arrays.asList(GfContextManager.getAppContext().getResources().getStringArray(R.array.language_names));
	}

	private static List<String> getLangNames() {
		return Arrays.asList(GfContextManager.getAppContext().getResources().getStringArray(R.array.language_codes));
	}

	/** The code of the language of that name, or null. */
	public static String getLangName(String langLongName) {
		int index = getLangLongNames().indexOf(langLongName);
		return index < 0 ? null : getLangNames().get(index);
	}

	/** The name of the language of that code, or null. */
	public static String getLangLongName(String langName) {
		int index = getLangNames().indexOf(langName);
		return index < 0 ? null : getLangLongNames().get(index);
	}

	public static void updateLanguageUsageCount(String langLongName) {
		String key = "languageUsage-" + langLongName;
		TranslatorPreferences.saveInt(key, TranslatorPreferences.getInt(key, 0) + 1);
	}
}
