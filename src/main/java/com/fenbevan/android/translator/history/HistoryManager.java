/*
 * Keeps an ordered list of translations per JSON file, with static instances for history and
 * favorites. Entries are appended oldest to newest, every change rewrites the whole file, and
 * getEntries hands out a reversed copy. loadHistory and loadFavorites replace the static instances
 * with ones read from disk. The file path comes from GfContextManager's application context, so an
 * activity must be registered first. Public methods synchronize on the instance.
 */
package com.fenbevan.android.translator.history;

import com.fenbevan.android.workers.Entry;
import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.utils.AnalyticsManager;
import com.fenbevan.android.workers.utils.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of translations, kept across restarts in a JSON file in the app's files folder. */
public class HistoryManager {

  /**
   * Starts empty; loadHistory swaps in a new object, so entries added to this one before then are
   * not in the loaded list.
   */
  public static HistoryManager historyManager = new HistoryManager("history.json");

  public static HistoryManager favoritesManager = new HistoryManager("favorites.json");

  private final String fileName;

  /**
   * Oldest first; the last element is the newest.
   */
  private final List<Entry> entries = new ArrayList<Entry>();

  private HistoryManager(String fileName) {
    this.fileName = fileName;
  }

  public static void loadHistory() {
    historyManager = load("history.json");
  }

  public static void loadFavorites() {
    favoritesManager = load("favorites.json");
  }

  /**
   * Adds a translated entry, unless the newest one is the same translation: the screen hands the
   * same translation on again when the keyboard closes or the same text is translated again.
   */
  public synchronized void addNewEntry(Entry entry) {
    // Only the newest entry is compared: with "hi"→"hola" en/es last, the same translation again
    // is dropped, while "hi"→"hola" en/fr is added.
    if (Utilities.isEmpty(entry.TranslatedText) || (!this.entries.isEmpty() && isSameTranslation(this.entries.get(this.entries.size() - 1), entry))) {
      return;
    }
    this.entries.add(entry);
    save();
  }

  private static boolean isSameTranslation(Entry a, Entry b) {
    // String.valueOf turns a null source text on the stored entry into "null" instead of throwing.
    return a.TranslatedText.equals(b.TranslatedText) && String.valueOf(a.getFromText()).equals(b.getFromText())
      && a.getLangFrom().equals(b.getLangFrom()) && a.getLangTo().equals(b.getLangTo());
  }

  public synchronized void replaceLastEntry(Entry entry) {
    // On an empty list the entry is added, and the list is saved either way.
    if (this.entries.isEmpty()) {
      this.entries.add(entry);
    } else {
      this.entries.set(this.entries.size() - 1, entry);
    }
    save();
  }

  /** The entries, newest first. */
  public synchronized List<Entry> getEntries() {
    // A copy, so reversing it leaves the stored order intact, and later changes do not show in a
    // list already returned.
    List<Entry> newestFirst = new ArrayList<Entry>(this.entries);
    Collections.reverse(newestFirst);
    return newestFirst;
  }

  private static File getFile(String fileName) {
    return new File(GfContextManager.getAppContext().getFilesDir(), fileName);
  }

  private static HistoryManager load(String fileName) {
    HistoryManager manager = new HistoryManager(fileName);
    File file = getFile(fileName);
    // A missing file yields an empty manager.
    if (file.exists()) {
      try {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          Entry entry = new Entry();
          // optString gives "" for a missing key, while the romanized fields fall back to null.
          entry.setFromText(object.optString("fromText"));
          entry.setLangFrom(object.optString("langFrom"));
          entry.setLangTo(object.optString("langTo"));
          entry.setLangFromLong(object.optString("langFromLong"));
          entry.LangToLong = object.optString("langToLong");
          entry.TranslatedText = object.optString("translatedText");
          entry.RomanizedFromText = object.optString("romanizedFromText", null);
          entry.RomanizedToText = object.optString("romanizedToText", null);
          manager.entries.add(entry);
        }
      } catch (IOException | JSONException e) {
        AnalyticsManager.logException("history-load", fileName, e);
      }
    }
    return manager;
  }

  private void save() {
    try {
      JSONArray array = new JSONArray();
      for (Entry entry : this.entries) {
        array.put(new JSONObject()
          .put("fromText", entry.getFromText())
          .put("langFrom", entry.getLangFrom())
          .put("langTo", entry.getLangTo())
          .put("langFromLong", entry.getLangFromLong())
          .put("langToLong", entry.LangToLong)
          .put("translatedText", entry.TranslatedText)
          .put("romanizedFromText", entry.RomanizedFromText)
          .put("romanizedToText", entry.RomanizedToText));
      }
      // JSONObject.put with a null value leaves the key out, which load then reads back as null
      // for the romanized fields.
      Files.write(getFile(this.fileName).toPath(), array.toString().getBytes("UTF-8"));
    } catch (IOException | JSONException e) {
      // A failed write is only logged; the in-memory list keeps the change.
      AnalyticsManager.logException("history-save", this.fileName, e);
    }
  }
}
