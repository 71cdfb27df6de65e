package com.fenbevan.android.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevan.android.translator.history.HistoryManager;
import com.fenbevan.android.translator.translator.view.TranslatorFragment;
import com.fenbevan.android.workers.Entry;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class TranslatorScreenTest extends AppTestBase {

  @Test
  public void startShowsTheStaticTranslatorByDefault() throws Exception {
    launch();
    assertEquals(View.VISIBLE, view(R.id.language_bar).getVisibility());
    assertEquals("English", LanguagePickerActivity.leftLanguageSpinner.getSelectedItem());
    assertNotNull(this.translator._sourceEditText);
    assertNotNull(view(R.id.translationActions));
    assertNull(view(R.id.postTranslationActions));
    assertTrue(this.translator.isInitDone);
  }

  @Test
  public void startShowsTheDynamicTranslatorWhenSet() throws Exception {
    prefs().edit().putBoolean("useDynamicLayout", true).commit();
    launch();
    assertNotNull(this.translator.postTranslationActions);
    assertNull(view(R.id.translationActions));
  }

  @Test
  public void typingTranslatesAndRecordsHistory() throws Exception {
    launch();
    type("hello world");
    assertEquals("hola mundo", translation());
    assertEquals("hello world", HistoryManager.historyManager.getEntries().get(0).getFromText());

    // A closed screen's source watcher stops with it.
    TranslatorFragment closed = this.translator;
    this.controller.pause().stop().destroy();
    this.controller = null;
    closed._sourceEditText.setText("big dog");
    Thread.sleep(1100);
    waitFor(() -> true);
    assertEquals("", closed.entry.getFromText());
  }

  @Test
  public void translateButtonAndDoneTranslate() throws Exception {
    launch();
    type("hello");
    // A same-length edit starts no automatic translation.
    this.translator._sourceEditText.setText("world");
    view(R.id.menu_item_translate).performClick();
    waitFor(() -> translation().equals("mundo"));
    // The host keeps the focus that the typing gave.
    shadowOf(this.activity).setCurrentFocus(this.translator._sourceEditText);
    this.translator._sourceEditText.setText("house");
    this.translator._sourceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    waitFor(() -> translation().equals("casa"));
  }

  @Test
  public void emptyTextNoNetworkAndServiceErrors() throws Exception {
    launch();
    this.translator._sourceEditText.setText("   ");
    Thread.sleep(1100);
    waitFor(() -> true);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(HistoryManager.historyManager.getEntries().isEmpty());

    ConnectivityManager connectivity = (ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);
    this.translator._sourceEditText.setText("hello");
    Thread.sleep(1100);
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals(this.activity.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertEquals(R.drawable.ic_translate_black_24dp, shadowOf(this.translator.buttonClearText.getBackground()).getCreatedFromResId());
    assertEquals("", translation());

    // With the network back, the clear button retries, since no translation shows.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    this.translator.buttonClearText.performClick();
    waitFor(() -> translation().equals("hola"));

    prefs().edit().putString("translationServiceUrl", server.url() + "/down").commit();
    this.translator._sourceEditText.setText("house");
    view(R.id.menu_item_translate).performClick();
    waitFor(() -> "Error: The translation service answered 404. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    // The error is no translation: it is not recorded, and the clear button retries.
    assertEquals("", translation());
    assertEquals("hello", HistoryManager.historyManager.getEntries().get(0).getFromText());
    prefs().edit().putString("translationServiceUrl", server.url()).commit();
    this.translator.buttonClearText.performClick();
    waitFor(() -> translation().equals("casa"));
  }

  @Test
  public void clearButtonClearsBothTexts() throws Exception {
    launch();
    type("hello");
    this.translator.buttonClearText.performClick();
    assertEquals("", this.translator._sourceEditText.getText().toString());
    assertEquals("", translation());
  }

  @Test
  public void languageMismatchAlertsOnceAndOffersTheTarget() throws Exception {
    launch();
    type("el perro grande");
    AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(alert).getMessage().toString().contains("entered text that is in Spanish"));
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> translation().equals("the dog big"));
    assertEquals("es", this.translator.entry.getLangFrom());
    assertEquals("English", LanguagePickerActivity.rightLanguageSpinner.getSelectedItem());

    ShadowAlertDialog.reset();
    this.translator._sourceEditText.setText("dog house water");
    view(R.id.menu_item_translate).performClick();
    waitFor(() -> translation().equals("dog house water"));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void typoSuggestionYesTranslatesTheFixAndNoDropsIt() throws Exception {
    launch();
    type("hello wrld");
    assertEquals("hola wrld", translation());
    AlertDialog typo = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Did you mean: hello world", shadowOf(typo).getMessage().toString());
    typo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Thread.sleep(1100);
    waitFor(() -> translation().equals("hola mundo"));
    assertEquals("hello world", this.translator._sourceEditText.getText().toString());
    List<Entry> history = HistoryManager.historyManager.getEntries();
    assertEquals(2, history.size());
    assertEquals("hello world", history.get(1).getFromText());

    type("big dg");
    assertEquals("grande dg", translation());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    waitFor(() -> true);
    assertEquals("", this.translator.entry.TypoSuggestion);
    assertEquals("big dg", this.translator._sourceEditText.getText().toString());
  }

  private static void choose(Spinner spinner, String langLongName) throws Exception {
    spinner.setSelection(((ArrayAdapter<String>)spinner.getAdapter()).getPosition(langLongName));
    waitFor(() -> true);
  }

  @Test
  public void languageBarChangesSwapsAndKeepsTheLanguages() throws Exception {
    launch();
    type("hello");
    choose(LanguagePickerActivity.rightLanguageSpinner, "French");
    waitFor(() -> translation().equals("bonjour"));
    assertEquals("fr", this.translator.entry.getLangTo());

    view(R.id.btnSwitchLanguage).performClick();
    assertEquals("fr", this.translator.entry.getLangFrom());
    assertEquals("French", LanguagePickerActivity.leftLanguageSpinner.getSelectedItem());
    assertEquals("English", LanguagePickerActivity.rightLanguageSpinner.getSelectedItem());
    assertEquals("Enter text (French)", this.translator._sourceEditText.getHint().toString());

    int rightMargin = sourceRightMargin();
    choose(LanguagePickerActivity.leftLanguageSpinner, "Hebrew");
    choose(LanguagePickerActivity.leftLanguageSpinner, "Arabic");
    assertEquals(rightMargin + 100, sourceRightMargin());
    assertEquals(Gravity.RIGHT, this.translator._sourceEditText.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    assertEquals(Gravity.START, ((TextView)view(R.id.translation)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    assertEquals(View.GONE, view(R.id.btnOCR).getVisibility());
    assertEquals(View.GONE, view(R.id.menu_item_listen_input).getVisibility());
    assertEquals(View.VISIBLE, view(R.id.menu_item_listen_translation).getVisibility());

    // Started again, the app comes back with the chosen languages.
    this.controller.pause().stop().destroy();
    launch();
    assertEquals("Arabic", LanguagePickerActivity.leftLanguageSpinner.getSelectedItem());
    assertEquals("ar", this.translator.entry.getLangFrom());
    assertEquals("English", LanguagePickerActivity.rightLanguageSpinner.getSelectedItem());
    choose(LanguagePickerActivity.leftLanguageSpinner, "French");
    assertEquals(rightMargin, sourceRightMargin());
  }

  private int sourceRightMargin() {
    return ((RelativeLayout.LayoutParams)this.translator._sourceEditText.getLayoutParams()).rightMargin;
  }
}
