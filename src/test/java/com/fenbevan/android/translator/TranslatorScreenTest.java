package com.fenbevan.android.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.fenbevan.android.translator.history.HistoryManager;

import org.junit.Test;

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
}
