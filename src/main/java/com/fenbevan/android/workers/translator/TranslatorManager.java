/*
 * Each translation goes one of two ways. While TranslationManager's last availability check
 * passed, it goes online. Otherwise a background thread initializes the offline engine once,
 * translates, and maps the offline callback's numbered failure onto the message-only callback that
 * the screen passed in.
 */
package com.fenbevan.android.workers.translator;

import com.fenbevan.android.translator.util.GfAsyncTask;
import com.fenbevan.android.workers.Entry;

/**
 * The screen's way to translate: online while the translation service answers, otherwise through
 * the offline packages.
 */
public class TranslatorManager {

	/**
	 * Read and set only under the class lock, so two concurrent offline translations initialize
	 * the engine once; the tests reset it between cases.
	 */
	private static boolean offlineEngineInitialized = false;

	public static void performTranslation(final Entry entry, final TranslationManager.TranslationCallback callback) {
		if (TranslationManager.googleAvailable) {
			TranslationManager.performTranslation(entry, callback);
			return;
		}
		GfAsyncTask.execute(new Runnable() {

			public void run() {
				synchronized (TranslatorManager.class) {
					if (!offlineEngineInitialized) {
						OfflineTranslator.initializeTranslationEngine();
						offlineEngineInitialized = true;
					}
				}
				OfflineTranslator.useOfflineTranslator(entry, new TranslationCallback() {

					public void translationSuccessful() {
						callback.translationSuccessful();
					}

					public void translationFailed(int code, String message) {
						// Code 4 is replaced with a fixed message, and every other failure passes
						// its own message through.
						callback.translationFailed(code == 4 ? "No offline translation for this language pair yet" : message);
					}
				});
			}
		});
	}
}
