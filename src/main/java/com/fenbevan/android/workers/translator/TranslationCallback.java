package com.fenbevan.android.workers.translator;

/** The outcome of an offline translation; code 4 means no translation could be made. */
interface TranslationCallback {

	void translationSuccessful();

	void translationFailed(int code, String message);
}
