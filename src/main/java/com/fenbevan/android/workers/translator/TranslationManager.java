package com.fenbevan.android.workers.translator;

import com.fenbevan.android.translator.util.GfAsyncTask;
import com.fenbevan.android.workers.Entry;
import com.fenbevan.android.workers.utils.AnalyticsManager;

/** Online translation through the translation service. */
public class TranslationManager {

	public interface TranslationCallback {

		void translationSuccessful();

		void translationFailed(String message);
	}

	/** Whether the service answered the latest check; assumed until a check says otherwise. */
	static volatile boolean googleAvailable = true;

	/** Translates the entry's text off the UI thread; the answer is left in Entry's static fields. */
	public static void performTranslation(final Entry entry, final TranslationCallback callback) {
		GfAsyncTask.execute(new Runnable() {

			public void run() {
				try {
					GoogleTranslator.translate(entry);
				} catch (Exception e) {
					Entry.success = false;
					AnalyticsManager.logException("translation-exception", entry.getFromText(), e);
					callback.translationFailed(e.getMessage());
					return;
				}
				callback.translationSuccessful();
			}
		});
	}

	/** Checks in the background whether the service answers, for TranslatorManager to choose the way. */
	public static void testGoogleAvailable() {
		GfAsyncTask.execute(new Runnable() {

			public void run() {
				googleAvailable = GoogleTranslator.isAvailable();
			}
		});
	}
}
