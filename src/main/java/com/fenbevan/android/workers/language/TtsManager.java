/*
 * Answers from two fixed lists of language codes whether speech output serves a language and
 * whether it is written right to left.
 */
package com.fenbevan.android.workers.language;

import java.util.Arrays;
import java.util.List;

public class TtsManager {

	/** The languages that speech output serves, by the app's codes. */
	private static final List<String> TTS_LANGUAGES = Arrays.asList("en", "es", "fr", "de", "it", "pt", "ru", "zh-CN", "zh-pinyin", "ja",
			"ja-hiragana", "ja-katakana");

	private static final List<String> RIGHT_TO_LEFT_LANGUAGES = Arrays.asList("ar", "iw", "he", "fa", "ur");

	public static boolean isTTS(String lang) {
		// Exact, case-sensitive matching: "zh-CN" is served, but "zh" is not.
		return TTS_LANGUAGES.contains(lang);
	}

	public static boolean isRToLLanguage(String lang) {
		return RIGHT_TO_LEFT_LANGUAGES.contains(lang);
	}
}
