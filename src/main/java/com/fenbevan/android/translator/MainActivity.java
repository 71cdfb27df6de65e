/*
 * Starts the app: LanguagePickerActivity's onCreate sets up the layout and language spinners, and
 * then the root fragment is added on first creation. Shared text, speech recognition results,
 * permission results and back presses are routed from here to the translator side.
 */
package com.fenbevan.android.translator;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.fenbevan.android.material.PagerRootFragment;
import com.fenbevan.android.translator.translator.view.TranslatorFragment;
import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.TranslatorPreferences;
import com.fenbevan.android.workers.utils.PermissionsManager;

import java.util.List;

/** The app's start: the language bar over the root fragment that holds the translator. */
public class MainActivity extends LanguagePickerActivity {

  public static long startupTime;

  /** The request code of the translator's speech recognition. */
  public static final int SPEECH_REQUEST = 1234;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    startupTime = System.currentTimeMillis();
    // Must come before super.onCreate, because the spinner adapters read language names through
    // GfContextManager.getAppContext, which goes through this activity.
    GfContextManager.setActivity(this);
    super.onCreate(savedInstanceState);
    // Depends on the activity being registered above, since the preferences are opened with the
    // application context.
    TranslatorPreferences.useDynamicLayout = TranslatorPreferences.getPreferences().getBoolean("useDynamicLayout", false);
    takeReceivedText(getIntent());
    if (savedInstanceState == null) {
      // On recreation the fragment manager restores the root fragment itself; adding it again
      // would stack a second one.
      getSupportFragmentManager().beginTransaction().add(R.id.pager_root, new PagerRootFragment()).commit();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // GfContextManager holds whichever activity registered last, so resuming makes this one
    // current again.
    GfContextManager.setActivity(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return the new intent rather than the one that started
    // the activity.
    setIntent(intent);
    takeReceivedText(intent);
  }

  /** Text shared from another app is translated when the translator resumes. */
  private static void takeReceivedText(Intent intent) {
    // Only plain-text ACTION_SEND intents are taken; any other intent leaves receivedText as it
    // was.
    if (Intent.ACTION_SEND.equals(intent.getAction()) && "text/plain".equals(intent.getType())) {
      TranslatorFragment.receivedText = intent.getStringExtra(Intent.EXTRA_TEXT);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled recognitions and results of other requests are skipped.
    if (requestCode == SPEECH_REQUEST && resultCode == RESULT_OK && data != null) {
      List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (results != null && !results.isEmpty()) {
        TranslatorFragment translatorFragment = PagerRootFragment.getTranslatorFragment();
        // The text is marked as voice input before it is set and translated; the recognizer ranks
        // its results, so index 0 is its best match.
        translatorFragment._fromVoice = true;
        translatorFragment.setSourceText(results.get(0));
        translatorFragment.performTranslation();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open history or favorites list, and the activity handles back normally
    // only when the translator is already showing.
    if (!PagerRootFragment.showTranslatorPage()) {
      super.onBackPressed();
    }
  }

  public static void showTranslator() {
    PagerRootFragment.showTranslatorPage();
  }
}
