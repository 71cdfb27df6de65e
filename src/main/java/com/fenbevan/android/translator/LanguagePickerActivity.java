package com.fenbevan.android.translator;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.fenbevan.android.material.PagerRootFragment;
import com.fenbevan.android.workers.language.TranslationLanguageManager;

/** The language bar of the main screen: the source and target language spinners and the swap button. */
public class LanguagePickerActivity extends FragmentActivity {

  public static Spinner leftLanguageSpinner;

  public static Spinner rightLanguageSpinner;

  private static View languageBar;

  /** The language names last selected by the code, per spinner; selecting them again is no user's choice. */
  private static final String[] selectedByCode = new String[2];

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    languageBar = findViewById(R.id.language_bar);
    leftLanguageSpinner = setupSpinner(R.id.left_language_spinner, 0);
    rightLanguageSpinner = setupSpinner(R.id.right_language_spinner, 1);
    findViewById(R.id.btnSwitchLanguage).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PagerRootFragment.getTranslatorFragment().handleSwitchLanguage();
      }
    });
  }

  private Spinner setupSpinner(int id, final int fromOrTo) {
    Spinner spinner = findViewById(id);
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, TranslationLanguageManager.getLangLongNames());
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String langLongName = (String)parent.getItemAtPosition(position);
        if (!langLongName.equals(selectedByCode[fromOrTo])) {
          selectedByCode[fromOrTo] = langLongName;
          PagerRootFragment.getTranslatorFragment().handleLanguageChange(fromOrTo, langLongName);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    return spinner;
  }

  /**
   * Selects the language in the source (fromOrTo 0) or target (1) spinner of the bar of the given
   * page; the main screen has one bar, page 0.
   */
  public static void setupLanguageSpinner(int page, int fromOrTo, String langLongName) {
    Spinner spinner = fromOrTo == 0 ? leftLanguageSpinner : rightLanguageSpinner;
    selectedByCode[fromOrTo] = langLongName;
    @SuppressWarnings("unchecked")
    int position = ((ArrayAdapter<String>)spinner.getAdapter()).getPosition(langLongName);
    if (position >= 0) {
      spinner.setSelection(position);
    }
  }

  public static void showSpinners() {
    languageBar.setVisibility(View.VISIBLE);
  }
}
