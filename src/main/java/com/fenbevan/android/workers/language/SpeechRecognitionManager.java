package com.fenbevan.android.workers.language;

import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import com.fenbevan.android.workers.GfContextManager;

import java.util.Arrays;
import java.util.Locale;

public class SpeechRecognitionManager {

	private boolean recognitionAvailable = false;

	/** Learns whether the device has a speech recognizer that takes the mic's request. */
	public void init() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		recognitionAvailable = !GfContextManager.getAppContext().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** Shows the button only where recognition serves the language: a recognizer and a real language. */
	public void checkForLanguage(Locale locale, View button) {
		String language = locale.getLanguage().split("-")[0];
		boolean served = recognitionAvailable && Arrays.asList(Locale.getISOLanguages()).contains(language);
		button.setVisibility(served ? View.VISIBLE : View.GONE);
	}
}
