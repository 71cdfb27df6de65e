/*
 * Runs the main screen's root fragment, whose layout stacks a translator page container over an
 * entry list, and keeps the latest instance and the translator fragment in static fields so other
 * screens can reach them. onCreateView records the instance and finds both views, and
 * onViewCreated adds a TranslatorFragment as a child when the container holds none. showHistory
 * and showFavorites fill the list from one of the two HistoryManager lists and hide the translator
 * page. Choosing an entry, or pressing back, brings the translator page back. The static show
 * methods act on the instance recorded in onCreateView, so that method must have run first.
 */
package com.fenbevan.android.material;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenbevan.android.translator.MainActivity;
import com.fenbevan.android.translator.R;
import com.fenbevan.android.translator.history.HistoryManager;
import com.fenbevan.android.translator.translator.view.TranslatorFragment;
import com.fenbevan.android.workers.Entry;

import java.util.ArrayList;
import java.util.List;

/** The root of the main screen: the translator page, and over it the history or favorites list. */
public class PagerRootFragment extends Fragment {

  /**
   * Set from outside this class through setTranslatorFragment; the entry click handler,
   * MainActivity and the language bar all reach the translator through it.
   */
  private static TranslatorFragment translatorFragment;

  /**
   * The instance whose view was created last; every static show method works on its views, and
   * showTranslatorPage treats null as having no list to hide.
   */
  private static PagerRootFragment pagerRootFragment;

  private View translatorPage;

  private ListView entryList;

  public static void setTranslatorFragment(TranslatorFragment fragment) {
    translatorFragment = fragment;
  }

  public static TranslatorFragment getTranslatorFragment() {
    return translatorFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Recorded before inflating so that static calls reach this instance; a recreated fragment
    // takes the place of the earlier one here.
    pagerRootFragment = this;
    View view = inflater.inflate(R.layout.pager_root, container, false);
    this.translatorPage = view.findViewById(R.id.translator_page);
    this.entryList = view.findViewById(R.id.entry_list);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A restored translator page is brought back by the child fragment manager itself.
    if (getChildFragmentManager().findFragmentById(R.id.translator_page) == null) {
      getChildFragmentManager().beginTransaction().add(R.id.translator_page, new TranslatorFragment()).commit();
    }
  }

  public static void showHistory(String tag) {
    // Reads the static manager field at call time, so the list that HistoryManager.loadHistory
    // installed is the one shown.
    pagerRootFragment.showEntries(HistoryManager.historyManager);
  }

  public static void showFavorites(String tag) {
    pagerRootFragment.showEntries(HistoryManager.favoritesManager);
  }

  /** Shows the list's entries, newest first; choosing one brings it back into the translator. */
  private void showEntries(HistoryManager manager) {
    // A newest-first snapshot; the click listener indexes this same list, so rows and entries line
    // up: stored [A, B] gives rows [B, A], and tapping row 0 restores B.
    final List<Entry> entries = manager.getEntries();
    List<String> labels = new ArrayList<String>();
    for (Entry entry : entries) {
      labels.add(entry.getFromText() + "\n" + entry.TranslatedText);
    }
    this.entryList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels));
    this.entryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry goes to the translator first, then MainActivity.showTranslator hides the list.
        translatorFragment.handleHistorySelection(entries.get(position));
        MainActivity.showTranslator();
      }
    });
    // The list's visibility is what showTranslatorPage checks to decide whether back has a list to
    // close.
    this.translatorPage.setVisibility(View.GONE);
    this.entryList.setVisibility(View.VISIBLE);
  }

  /** Brings the translator page to the front; false when it was there already. */
  public static boolean showTranslatorPage() {
    // False when no root fragment exists yet or no list is showing, which lets
    // MainActivity.onBackPressed fall through to the default back handling.
    if (pagerRootFragment == null || pagerRootFragment.entryList.getVisibility() != View.VISIBLE) {
      return false;
    }
    pagerRootFragment.entryList.setVisibility(View.GONE);
    pagerRootFragment.translatorPage.setVisibility(View.VISIBLE);
    return true;
  }
}
