/*
 * Passes text out of the app, either through the system share chooser or onto the clipboard.
 */
package com.fenbevan.android.translator.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.fenbevan.android.workers.GfContextManager;

public class SharingUtilities {

  /** Offers the text to the apps that take shared text. */
  public static void showShareOptionsDialog(Activity activity, String subject, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    // The chooser, shown with no title, lets the user pick an app each time rather than using a
    // default.
    activity.startActivity(Intent.createChooser(intent, null));
  }

  public static void copyToClipboard(String text) {
    ClipboardManager clipboard = (ClipboardManager)GfContextManager.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
    // Replaces the current primary clip; "translation" is only the clip's label, and this needs
    // GfContextManager's activity to be set.
    clipboard.setPrimaryClip(ClipData.newPlainText("translation", text));
  }
}
