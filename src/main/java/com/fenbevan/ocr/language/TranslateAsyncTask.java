package com.fenbevan.ocr.language;

import com.fenbevan.ocr.CaptureActivity;

public class TranslateAsyncTask {

  /** The screen that asked for the translation in progress. */
  public static CaptureActivity screen;

  /** Delivers the outcome of a translation to the screen that asked, on its UI thread. */
  public static void translationCallback(final boolean success, final String translation) {
    final CaptureActivity waiting = screen;
    if (waiting != null) {
      waiting.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          waiting.showTranslation(success, translation);
        }
      });
    }
  }
}
