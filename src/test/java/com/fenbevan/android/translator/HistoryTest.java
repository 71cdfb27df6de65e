/*
 * Tests history and favorites across a restart. Texts are translated, the activity is destroyed
 * and launched again, and the list is opened and checked. Entries read as "source\ntranslation",
 * newest first, and choosing one must bring back its source text and translation without adding a
 * new entry.
 */
package com.fenbevan.android.translator;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.fenbevan.android.translator.translator.view.TranslatorFragment;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class HistoryTest extends AppTestBase {

  private ListView list() {
    return view(R.id.entry_list);
  }

  private String listed(int position) {
    return (String)list().getAdapter().getItem(position);
  }

  /** Stops the app and starts it again as a new process would, reading the kept lists. */
  private void restart() throws Exception {
    this.controller.pause().stop().destroy();
    // Cleared again before relaunch, since the destroyed activity's instance would otherwise still
    // be held.
    ReflectionHelpers.setStaticField(TranslatorFragment.class, "speechRecognitionManager", null);
    launch();
  }

  private void choose(int position) throws Exception {
    // No view is passed, and the position doubles as the row id.
    list().performItemClick(null, position, position);
    waitFor(() -> true);
  }

  @Test
  public void historyListsTranslationsNewestFirstAndBringsOneBack() throws Exception {
    launch();
    type("hello world");
    type("big dog");
    restart();
    view(R.id.btnHistory).performClick();
    assertEquals(View.VISIBLE, list().getVisibility());
    assertEquals(2, list().getAdapter().getCount());
    // The entry translated last comes first.
    assertEquals("big dog\ngrande perro", listed(0));
    assertEquals("hello world\nhola mundo", listed(1));

    choose(1);
    assertEquals(View.GONE, list().getVisibility());
    assertEquals("hello world", this.translator._sourceEditText.getText().toString());
    assertEquals("hola mundo", translation());
    // The source watcher takes the chosen text without translating it again.
    Thread.sleep(1100);
    waitFor(() -> true);
    // Choosing from history must not have added a third entry.
    assertEquals(2, com.fenbevan.android.translator.history.HistoryManager.historyManager.getEntries().size());

    view(R.id.btnHistory).performClick();
    // Back closes the open list.
    this.activity.onBackPressed();
    assertEquals(View.GONE, list().getVisibility());
  }

  @Test
  public void favoritesKeepTheAddedEntry() throws Exception {
    launch();
    type("good morning");
    view(R.id.menu_item_add_favorite).performClick();
    // Translating again after adding shows that the favorite keeps the earlier entry rather than
    // following the current one.
    type("cat");
    restart();
    view(R.id.btnFavorites).performClick();
    // Only the entry that was added appears in the favorites.
    assertEquals(1, list().getAdapter().getCount());
    choose(0);
    assertEquals("good morning", this.translator._sourceEditText.getText().toString());
    assertEquals("buen mañana", translation());
  }
}
