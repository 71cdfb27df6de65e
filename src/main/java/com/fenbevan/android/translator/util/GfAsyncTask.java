package com.fenbevan.android.translator.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GfAsyncTask {

  private static final ExecutorService executor = Executors.newCachedThreadPool();

  /** Runs the work off the UI thread. */
  public static void execute(Runnable runnable) {
    executor.execute(runnable);
  }
}
