package com.fenbevan.android.workers;

import com.fenbevan.android.workers.language.TranslationLanguageManager;
import com.fenbevan.android.workers.utils.AnalyticsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One translation: the text and its languages, and what the service answered. The static fields
 * hold the latest answer of the translation service until the screen takes it.
 */
public class Entry implements Cloneable {

	public static String translatedTextString;
	public static String romanizationFromText;
	public static String romanizationToText;
	public static String typoSuggestionString;
	public static boolean success;
	/** The languages the service identified the latest text as; empty when none. */
	public static List<String> langIdentified = new ArrayList<String>();
	public static boolean alreadyShownLanguageMismatchAlert = false;

	public String TranslatedText;
	public String RomanizedFromText;
	public String RomanizedToText;
	public String TypoSuggestion;
	public String LangToLong = "Spanish";

	private String fromText;
	private String langFrom = "en";
	private String langTo = "es";
	private String langFromLong = "English";
	private long fetchTime;

	public Entry() {
	}

	/** A new entry for fromText in the languages of the given one. */
	public Entry(Entry entry, String fromText) {
		this.langFrom = entry.langFrom;
		this.langTo = entry.langTo;
		this.langFromLong = entry.langFromLong;
		this.LangToLong = entry.LangToLong;
		this.fromText = fromText;
	}

	@Override
	public Entry clone() {
		try {
			return (Entry) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public String getFromText() {
		return fromText;
	}

	public void setFromText(String fromText) {
		this.fromText = fromText;
	}

	public String getLangFrom() {
		return langFrom;
	}

	public void setLangFrom(String langFrom) {
		this.langFrom = langFrom;
	}

	public String getLangTo() {
		return langTo;
	}

	public void setLangTo(String langTo) {
		this.langTo = langTo;
	}

	public String getLangFromLong() {
		return langFromLong;
	}

	public void setLangFromLong(String langFromLong) {
		this.langFromLong = langFromLong;
	}

	/** The translation service's code for an app's language code. */
	static String toServiceCode(String lang) {
		if ("#auto".equals(lang))
			return "auto";
		if ("zh-pinyin".equals(lang))
			return "zh-CN";
		if ("ja-hiragana".equals(lang) || "ja-katakana".equals(lang))
			return "ja";
		return lang;
	}

	public String getLangFromForTranslation() {
		return toServiceCode(langFrom);
	}

	public String getLangToForTranslation() {
		return toServiceCode(langTo);
	}

	/** The name of the language the service translates from, or the chosen name where it has none. */
	public String getLangFromLongForTranslation() {
		String name = TranslationLanguageManager.getLangLongName(getLangFromForTranslation());
		return name == null ? langFromLong : name;
	}

	/** The recognition engine reads the same codes as the service. */
	public String getLangFromForOCR() {
		return getLangFromForTranslation();
	}

	public String getTranslationEventName() {
		return "translate-" + langFrom + "-" + langTo;
	}

	public void logTranslationEvent() {
		AnalyticsManager.flurryMap.clear();
		AnalyticsManager.flurryMap.put("text", fromText);
		AnalyticsManager.flurryMap.put("success", success + "");
		AnalyticsManager.endTimedEvent(getTranslationEventName(), AnalyticsManager.flurryMap);
	}

	public void updateFetchTime() {
		fetchTime = System.currentTimeMillis();
	}

	public void readSelectedLanguagesFromPrefs() {
		langFrom = TranslatorPreferences.getString("langFrom", langFrom);
		langTo = TranslatorPreferences.getString("langTo", langTo);
		langFromLong = TranslatorPreferences.getString("langFromLong", langFromLong);
		LangToLong = TranslatorPreferences.getString("langToLong", LangToLong);
	}

	public void writeSelectedLanguagesToPrefs() {
		TranslatorPreferences.getPreferences().edit().putString("langFrom", langFrom).putString("langTo", langTo)
				.putString("langFromLong", langFromLong).putString("langToLong", LangToLong).apply();
	}

	@Override
	public String toString() {
		return langFrom + " -> " + langTo + ": " + fromText + " = " + TranslatedText;
	}
}
