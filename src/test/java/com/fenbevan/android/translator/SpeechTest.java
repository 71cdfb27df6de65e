package com.fenbevan.android.translator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends AppTestBase {

  /** The speech engine comes up and says what it was asked to meanwhile. */
  private ShadowTextToSpeech speech() throws Exception {
    waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
    ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    return speech;
  }

  private static int speechRate() {
    Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    return params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
  }

  @Test
  public void listenButtonsSpeakAndTheSpeedControlChangesTheRate() throws Exception {
    launch();
    type("hello friend");
    view(R.id.menu_item_listen_translation).performClick();
    ShadowTextToSpeech speech = speech();
    assertEquals("hola amigo", speech.getLastSpokenText());
    assertEquals("es", speech.getCurrentLanguage().getLanguage());

    view(R.id.menu_item_listen_input).performLongClick();
    SeekBar speed = (SeekBar)shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    speed.setProgress(125);
    view(R.id.menu_item_listen_input).performClick();
    waitFor(() -> "hello friend".equals(speech.getLastSpokenText()));
    assertEquals("en", speech.getCurrentLanguage().getLanguage());
    assertEquals(150, speechRate());
  }

  @Test
  public void tappingAWordSpeaksIt() throws Exception {
    prefs().edit().putBoolean("listenText", true).commit();
    launch();
    type("big cat");
    TextView translation = view(R.id.translation);
    Spanned words = (Spanned)translation.getText();
    ClickableSpan[] spans = words.getSpans(0, words.length(), ClickableSpan.class);
    assertEquals(2, spans.length);
    spans[1].onClick(translation);
    assertEquals("gato", speech().getLastSpokenText());
  }

  @Test
  public void voiceInputIsTranslatedAndSpoken() throws Exception {
    ResolveInfo recognizer = new ResolveInfo();
    recognizer.activityInfo = new ActivityInfo();
    recognizer.activityInfo.packageName = "speech.recognizer";
    recognizer.activityInfo.name = "Recognizer";
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    launch();
    view(R.id.btnMic).performClick();
    ShadowActivity.IntentForResult request = shadowOf(this.activity).getNextStartedActivityForResult();
    assertEquals(1234, request.requestCode);
    assertEquals("en", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals("Speak now in English", request.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));

    Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("good morning")));
    shadowOf(this.activity).receiveResult(request.intent, Activity.RESULT_OK, result);
    waitFor(() -> translation().equals("buen mañana"));
    assertEquals("buen mañana", speech().getLastSpokenText());
  }

  @Test
  public void micHidesWithoutARecognizer() throws Exception {
    launch();
    assertEquals(View.GONE, view(R.id.btnMic).getVisibility());
  }
}
