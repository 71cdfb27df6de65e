package com.fenbevan.android.translator.util;

import com.fenbevan.android.workers.TranslatorPreferences;

public class Preferences {

  /** Whether the keyboard's enter key starts a new line instead of translating. */
  public static boolean isEnterNewLine() {
    return TranslatorPreferences.getPreferences().getBoolean("enterNewLine", false);
  }

  /** Whether each word of a translation speaks itself when tapped. */
  public static boolean isListenTextEnabled() {
    return TranslatorPreferences.getPreferences().getBoolean("listenText", false);
  }
}
