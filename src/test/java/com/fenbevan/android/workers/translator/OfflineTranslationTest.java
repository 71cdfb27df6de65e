package com.fenbevan.android.workers.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenbevan.android.translator.AppTestBase;
import com.fenbevan.android.translator.R;
import com.fenbevan.android.workers.Entry;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

public class OfflineTranslationTest extends AppTestBase {

  private final LinkedBlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();

  private final TranslationCallback callback = new TranslationCallback() {
    @Override
    public void translationSuccessful() {
      outcomes.add(Entry.translatedTextString);
    }

    @Override
    public void translationFailed(int code, String message) {
      outcomes.add("failed " + code);
    }
  };

  private String translateOffline(String from, String to, String text) throws Exception {
    Entry entry = new Entry();
    entry.setLangFrom(from);
    entry.setLangTo(to);
    entry.setFromText(text);
    OfflineTranslator.useOfflineTranslator(entry, this.callback);
    String outcome = this.outcomes.poll(5, TimeUnit.SECONDS);
    // One request has one outcome.
    assertNull(this.outcomes.poll(200, TimeUnit.MILLISECONDS));
    return outcome;
  }

  private boolean installed(String code) {
    return new File(this.activity.getFilesDir(), "packages/" + code).exists();
  }

  @Test
  public void screenTranslatesOfflineOnceThePackageIsInstalled() throws Exception {
    prefs().edit().putString("translationServiceUrl", server.url() + "/down").commit();
    launch();
    waitFor(() -> !TranslationManager.googleAvailable);
    this.translator._sourceEditText.setText("my friend");
    Thread.sleep(1100);
    waitFor(() -> "Error: No offline translation for this language pair yet. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    waitFor(() -> installed("en-es"));
    view(R.id.menu_item_translate).performClick();
    waitFor(() -> translation().equals("mi amigo"));
  }

  @Test
  public void routesDirectThroughTheSmallerPairMissingAndNone() throws Exception {
    launch();
    OfflineTranslator.initializeTranslationEngine();

    // A missing direct package fails the request and is installed a second later.
    assertEquals("failed 4", translateOffline("es", "en", "mi amigo"));
    assertFalse(installed("es-en"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    waitFor(() -> installed("es-en"));
    assertEquals("my friend", translateOffline("es", "en", "mi amigo"));

    // Catalan to Galician has two routes; the package sizes choose the one through Spanish.
    assertEquals("failed 4", translateOffline("ca", "gl", "meu amic gran"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    waitFor(() -> installed("ca-es") && installed("es-gl"));
    assertFalse(installed("ca-en") || installed("en-gl"));
    assertEquals("meu amigo grande", translateOffline("ca", "gl", "meu amic gran"));

    assertEquals("failed 4", translateOffline("fr", "ja", "bonjour"));
  }

  @Test
  public void unreachableRepositoryFailsEveryRequest() throws Exception {
    prefs().edit().putString("packageRepositoryUrl", server.url() + "/down").commit();
    launch();
    OfflineTranslator.initializeTranslationEngine();
    assertEquals("failed 4", translateOffline("es", "en", "mi amigo"));
  }

  @Test
  public void parseReadsTranslationRomanizationTypoAndLanguages() throws Exception {
    GoogleTranslator.parse("[[[\"こんにちは \",\"hello \"],[\"世界\",\"world\"],[null,null,\"konnichiwa sekai\",null]],null,\"en\",null,null,null,null,"
      + "[\"hello <b><i>world</i></b>\",\"hello world\"],[[\"en\",\"fr\"]]]");
    assertEquals("こんにちは 世界", Entry.translatedTextString);
    assertEquals("konnichiwa sekai", Entry.romanizationToText);
    assertNull(Entry.romanizationFromText);
    assertEquals("hello <b><i>world</i></b>", Entry.typoSuggestionString);
    assertEquals(java.util.Arrays.asList("en", "fr"), Entry.langIdentified);

    // Without [8], the detected language counts as the identified one.
    GoogleTranslator.parse("[[[\"hola\",\"hello\"]],null,\"en\"]");
    assertEquals("hola", Entry.translatedTextString);
    assertNull(Entry.typoSuggestionString);
    assertNull(Entry.romanizationToText);
    assertEquals(java.util.Arrays.asList("en"), Entry.langIdentified);
    assertTrue(Entry.success);
  }
}
