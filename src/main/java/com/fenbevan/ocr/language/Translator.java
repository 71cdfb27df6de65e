package com.fenbevan.ocr.language;

/** The hook through which the OCR screens have recognised text translated; the app sets it. */
public abstract class Translator {

  public static Translator translator;

  /** Starts the translation; the result may come later through TranslateAsyncTask.translationCallback. */
  public abstract String performTranslation(String sourceLanguageCode, String targetLanguageCode, String sourceText);
}
