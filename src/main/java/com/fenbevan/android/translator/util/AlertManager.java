package com.fenbevan.android.translator.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.fenbevan.android.translator.R;
import com.fenbevan.android.workers.GfContextManager;

public class AlertManager {

  /** Tells the user that the translation service cannot be reached; from any thread. */
  public static void showInternetDialog() {
    final Activity activity = GfContextManager.getActivity();
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (!activity.isFinishing()) {
          new AlertDialog.Builder(activity).setMessage(R.string.no_internet).setPositiveButton(R.string.ok_text, null).show();
        }
      }
    });
  }
}
