package com.fenbevan.android.translator.view;

public class Tutorial {

  /** Set while a tutorial is showing over the translator. */
  public static boolean isInTutorial = false;
}
