/*
 * Shows a short toast from any thread by posting it to Utilities.handler, using the application
 * context so it does not depend on the current activity.
 */
package com.fenbevan.android.translator.util;

import android.widget.Toast;

import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.utils.Utilities;

public class ToastManager {

  /** Shows the text in a toast, from any thread. */
  public static void showToast(final String text) {
    Utilities.handler.post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(GfContextManager.getAppContext(), text, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
