package com.fenbevan.android.workers.tts;

import android.speech.tts.TextToSpeech;

import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.utils.GfTTSUtil;

import java.util.Locale;

/** Speech output through the platform's text to speech. */
public class Media {

	private static TextToSpeech textToSpeech;

	private static boolean ready = false;

	private static String pendingText;

	private static String pendingLang;

	/**
	 * Speaks the text in that language at the speed of the voice speed control. A text asked for
	 * before the engine is ready is spoken once it is.
	 */
	public static synchronized void speakText(String text, String lang) {
		if (textToSpeech == null) {
			textToSpeech = new TextToSpeech(GfContextManager.getAppContext(), new TextToSpeech.OnInitListener() {

				public void onInit(int status) {
					synchronized (Media.class) {
						ready = status == TextToSpeech.SUCCESS;
						if (ready && pendingText != null)
							speak(pendingText, pendingLang);
						pendingText = null;
					}
				}
			});
		}
		if (ready) {
			speak(text, lang);
		} else {
			pendingText = text;
			pendingLang = lang;
		}
	}

	private static void speak(String text, String lang) {
		textToSpeech.setLanguage(Locale.forLanguageTag(lang));
		textToSpeech.setSpeechRate(GfTTSUtil.getSpeechRate());
		textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "translator");
	}
}
