/*
 * Robolectric tests of the translator screen's actions: copy, paste, share, keyboard, incoming
 * shared text and the interstitial after the post-translation menu closes. Each test launches
 * MainActivity through AppTestBase against the local test server, which answers fixed translations
 * such as "hello my friend" to "hola mi amigo". The outcomes are read through the shadows of
 * system services and toasts.
 */
package com.fenbevan.android.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import com.fenbevan.android.translator.ads.AdHandler;
import com.fenbevan.android.workers.TranslatorPreferences;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ActionsTest extends AppTestBase {

  private ClipboardManager clipboard() {
    return (ClipboardManager)this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @Test
  public void doubleAndLongTapCopyTheTranslation() throws Exception {
    launch();
    type("hello my friend");
    view(R.id.translation).performClick();
    // Two clicks in a row act as the double tap, and waitFor with a condition that is always true
    // just drains the main looper so that the copy and its toast run.
    view(R.id.translation).performClick();
    waitFor(() -> true);
    assertEquals("hola mi amigo", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    // The clipboard holds the whole translation, while the toast shows it cut off with "...".
    assertEquals("Copied 'hola mi amigo...' to clipboard", ShadowToast.getTextOfLatestToast());

    // Emptying the clipboard first means the long-click assertion cannot pass on the earlier copy.
    clipboard().setPrimaryClip(ClipData.newPlainText("", ""));
    view(R.id.translation).performLongClick();
    assertEquals("hola mi amigo", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void pastePutsTheClipboardTextInTheSourceField() throws Exception {
    launch();
    clipboard().setPrimaryClip(ClipData.newPlainText("", "  good morning "));
    view(R.id.btnPaste).performClick();
    // Paste trims the clipboard text: "  good morning " arrives as "good morning".
    assertEquals("good morning", this.translator._sourceEditText.getText().toString());
  }

  @Test
  public void shareOffersTheTranslation() throws Exception {
    launch();
    type("cat");
    view(R.id.menu_item_share).performClick();
    // The started activity is the chooser, and the send intent sits inside it as EXTRA_INTENT.
    Intent chooser = shadowOf(this.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals("gato", send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void keyboardButtonOpensTheSoftKeyboardOnTheSource() throws Exception {
    launch();
    view(R.id.btnKeyboard).performClick();
    InputMethodManager inputMethods = (InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(inputMethods).isSoftInputVisible());
    assertTrue(this.translator._sourceEditText.isFocused());
  }

  @Test
  public void sharedTextIsTranslatedFromADetectedLanguage() throws Exception {
    // Started with ACTION_SEND text, so the text is both put in the source field and translated,
    // and the asserted source language "en" comes from detection.
    launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello my friend"));
    waitFor(() -> translation().equals("hola mi amigo"));
    assertEquals("hello my friend", this.translator._sourceEditText.getText().toString());
    assertEquals("en", this.translator.entry.getLangFrom());

    // Sent to the running app.
    this.controller.pause();
    // Pausing, delivering the intent and resuming is the order in which the platform hands a new
    // intent to an activity that is already running.
    this.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "the big dog"));
    this.controller.resume();
    waitFor(() -> translation().equals("el grande perro"));
  }

  private void idleOneSecond() {
    // Advances the paused main looper's clock by one second, running each delayed post that comes
    // due in that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private void resetsThenCloseTheMenu() throws Exception {
    // The dynamic layout preference must be committed before launch, which reads it.
    prefs().edit().putBoolean("useDynamicLayout", true).commit();
    launch();
    type("hello");
    // The first reset with text previews the menu, from 0.5 s to 1.3 s.
    Thread.sleep(2500);
    waitFor(() -> true);
    idleOneSecond();
    // The menu preview alone must not have asked for an interstitial.
    assertEquals(0, AdHandler.interstitialRequests);
    // Three pause and resume cycles come before the menu is opened and closed. The two callers of
    // this sequence differ only in isProVersion.
    for (int i = 0; i < 3; i++) {
      this.controller.pause().resume();
    }
    this.translator.postTranslationActions.open(false);
    idleOneSecond();
    this.translator.postTranslationActions.close(false);
    idleOneSecond();
  }

  @Test
  public void closingThePostTranslationMenuAsksForAnInterstitial() throws Exception {
    resetsThenCloseTheMenu();
    // Exactly one request follows the close.
    assertEquals(1, AdHandler.interstitialRequests);
  }

  @Test
  public void proVersionAsksForNoInterstitial() throws Exception {
    // Set before launch, since resetsThenCloseTheMenu launches the app itself.
    TranslatorPreferences.isProVersion = true;
    resetsThenCloseTheMenu();
    assertEquals(0, AdHandler.interstitialRequests);
  }
}
