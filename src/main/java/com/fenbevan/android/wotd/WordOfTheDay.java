package com.fenbevan.android.wotd;

public class WordOfTheDay {

  public static final int TRANSLATOR_PAGE = 0;

  /** Whether the page is to be shown now: at a normal start, the translator page. */
  public static boolean shouldShow(int page) {
    return page == TRANSLATOR_PAGE;
  }
}
