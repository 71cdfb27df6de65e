/*
 * Base for the Robolectric app tests. Before each test it creates the shared server once, returns
 * static state that outlives an activity to its starting values, and points both service
 * preferences at that server. After each test it takes any launched activity through pause, stop
 * and destroy. Its helpers launch MainActivity, find views and wait by draining the main looper,
 * up to a ten-second limit in real time.
 */
package com.fenbevan.android.translator;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.android.material.PagerRootFragment;
import com.fenbevan.android.translator.ads.AdHandler;
import com.fenbevan.android.translator.translator.view.TranslatorFragment;
import com.fenbevan.android.workers.Entry;
import com.fenbevan.android.workers.TranslatorPreferences;
import com.fenbevan.android.workers.translator.TranslationManager;
import com.fenbevan.android.workers.translator.TranslatorManager;
import com.fenbevan.android.workers.tts.Media;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

/** Starts the app as the host does, against the stand-in servers, with the statics of earlier tests reset. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  /**
   * Kept in a static field, so later tests reuse the server rather than starting another.
   */
  protected static StubServer server;

  protected ActivityController<MainActivity> controller;

  protected MainActivity activity;

  protected TranslatorFragment translator;

  @Before
  public void resetApp() throws Exception {
    if (server == null) {
      // Serves from the "stubs" directory, resolved against the working directory.
      server = new StubServer(new File("stubs"));
    }
    // Statics survive from one test to the next in the same JVM, so each is reset here. Private
    // ones are set through reflection, and OfflineTranslator's class is looked up by its name.
    ReflectionHelpers.setStaticField(TranslatorFragment.class, "speechRecognitionManager", null);
    ReflectionHelpers.setStaticField(TranslatorFragment.class, "textResetCount", 0);
    ReflectionHelpers.setStaticField(TranslatorFragment.class, "isHistorySelection", false);
    // Reset to true so that the online path is taken first, as on a fresh start.
    ReflectionHelpers.setStaticField(TranslationManager.class, "googleAvailable", true);
    ReflectionHelpers.setStaticField(TranslatorManager.class, "offlineEngineInitialized", false);
    ReflectionHelpers.setStaticField(Class.forName("com.fenbevan.android.workers.translator.OfflineTranslator"), "packageManager", null);
    // Clearing both fields makes Media create a new speech engine on the next speakText.
    ReflectionHelpers.setStaticField(Media.class, "textToSpeech", null);
    ReflectionHelpers.setStaticField(Media.class, "ready", false);
    TranslatorFragment.receivedText = null;
    Entry.alreadyShownLanguageMismatchAlert = false;
    AdHandler.interstitialRequests = 0;
    TranslatorPreferences.isProVersion = false;
    // commit writes synchronously, so the service addresses are in place before launch makes the
    // app's first requests.
    prefs().edit().putString("translationServiceUrl", server.url()).putString("packageRepositoryUrl", server.url()).commit();
  }

  @After
  public void stopApp() {
    if (this.controller != null) {
      // Skipped when the test never launched the activity.
      this.controller.pause().stop().destroy();
    }
  }

  protected static SharedPreferences prefs() {
    return android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  protected void launch() throws Exception {
    launch(new Intent(Intent.ACTION_MAIN));
  }

  protected void launch(Intent intent) throws Exception {
    // setup takes the activity through create, start and resume until it is visible, so the
    // fragment can be read straight afterwards.
    this.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    this.activity = this.controller.get();
    this.translator = PagerRootFragment.getTranslatorFragment();
    // Drains the work that startup posted to the main looper.
    waitFor(() -> true);
  }

  protected <T extends View> T view(int id) {
    return this.activity.findViewById(id);
  }

  protected String translation() {
    return ((TextView)view(R.id.translation)).getText().toString();
  }

  /** Types the text and waits until the source watcher's translation has come. */
  protected void type(String text) throws Exception {
    this.translator._sourceEditText.setText(text);
    // The real pause comes before polling. The condition then also requires the entry's text to
    // equal the typed text and a translation to be present, so the result of an earlier text
    // cannot satisfy it.
    Thread.sleep(1100);
    waitFor(() -> this.translator.progressBar.getVisibility() == View.GONE && text.equals(this.translator.entry.getFromText())
      && this.translator.entry.TranslatedText != null);
  }

  /** Runs the UI thread's work until the condition holds, for ten seconds at most. */
  public static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    // The looper is drained once before the first check, so a condition met by pending work passes
    // without sleeping.
    ShadowLooper.idleMainLooper();
    while (!condition.call()) {
      // Fails with "timed out" once ten seconds have passed, checking every 20 ms.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
  }
}
