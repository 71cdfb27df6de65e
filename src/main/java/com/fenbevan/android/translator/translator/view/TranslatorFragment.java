/*
 * Drives the translator screen: an editable source box, a translation box with romanization lines,
 * and two floating menus, one for getting input and one for acting on a translation. The view is
 * inflated once and cached, and onHiddenChanged runs buildUI a single time to wire views, buttons
 * and languages. Edits to the source are debounced by SourceTextWatcher's timer task, which calls
 * performTranslation. The static translationCallback then reaches the registered fragment through
 * PagerRootFragment and calls updateTranslation, which posts updateTranslationRunnable to show the
 * result, record history and offer typo fixes. OCR and finger painting take a separate path
 * through the static ocrEntry, Translator.translator and translationCallbackOCR, while static
 * fields such as receivedText, isHistorySelection and textResetCount carry state across instances.
 */
package com.fenbevan.android.translator.translator.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.fenbevan.android.material.PagerRootFragment;
import com.fenbevan.android.translator.ClickableWords;
import com.fenbevan.android.translator.LanguagePickerActivity;
import com.fenbevan.android.translator.MainActivity;
import com.fenbevan.android.translator.R;
import com.fenbevan.android.translator.ads.AdHandler;
import com.fenbevan.android.translator.history.HistoryManager;
import com.fenbevan.android.translator.util.AlertManager;
import com.fenbevan.android.translator.util.GfAsyncTask;
import com.fenbevan.android.translator.util.Preferences;
import com.fenbevan.android.translator.util.SharingUtilities;
import com.fenbevan.android.translator.util.ToastManager;
import com.fenbevan.android.translator.view.Tutorial;
import com.fenbevan.android.workers.Constants;
import com.fenbevan.android.workers.Entry;
import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.TranslatorPreferences;
import com.fenbevan.android.workers.language.SpeechRecognitionManager;
import com.fenbevan.android.workers.language.TranslationLanguageManager;
import com.fenbevan.android.workers.language.TtsManager;
import com.fenbevan.android.workers.translator.GoogleTranslator;
import com.fenbevan.android.workers.translator.TranslationManager;
import com.fenbevan.android.workers.translator.TranslatorManager;
import com.fenbevan.android.workers.tts.Media;
import com.fenbevan.android.workers.utils.AnalyticsManager;
import com.fenbevan.android.workers.utils.GfTTSUtil;
import com.fenbevan.android.workers.utils.LocationProvider;
import com.fenbevan.android.workers.utils.PermissionsManager;
import com.fenbevan.android.workers.utils.Utilities;
import com.fenbevan.android.wotd.WordOfTheDay;
import com.fenbevan.ocr.CaptureActivity;
import com.fenbevan.ocr.FingerPaint;
import com.fenbevan.ocr.language.TranslateAsyncTask;
import com.fenbevan.ocr.language.Translator;

import java.util.Locale;
import java.util.TimerTask;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * The constructor registers each new instance with PagerRootFragment, and the static callbacks
 * below reach the fragment only through PagerRootFragment.getTranslatorFragment.
 */
public class TranslatorFragment extends Fragment {

  /**
   * Caps the source box height in setSourceTextViewSize; with 7 wrapped lines and a 40 px line
   * height the box gets 4 × 40 = 160 px.
   */
  private static final int maxSourceLineCount = 4;

  /**
   * Opening wrapper that replaceTypoTranslation strips from a typo suggestion before it becomes
   * source text.
   */
  private static final String B_I = "<b><i>";

  /**
   * Closing wrapper matching B_I, stripped the same way.
   */
  private static final String B_I_END = "</i></b>";

  /**
   * Two taps on the translation box closer together than this many milliseconds copy the
   * translation.
   */
  private static final long DOUBLE_CLICK_TIME_DELTA = 300L;

  /**
   * Static text handed in from outside the fragment; handleReceivedText consumes it on resume,
   * nulls it and translates it with the source language set to "#auto".
   */
  public static String receivedText;

  /**
   * The record for the current translation; language changes and new requests replace it with a
   * clone or a new Entry, while updateTranslation and the typo handlers write into the current
   * object.
   */
  public Entry entry = new Entry();

  /**
   * Size in sp from the "fontSize" preference (default 18), used for the source box and for the
   * translation box while the keyboard is up.
   */
  private int defaultFontSize;

  /**
   * Not every layout has this button, so resetTranslationUIElements checks it for null before each
   * use.
   */
  public Button buttonClearText = null;

  public FloatingActionButton buttonTranslate = null;

  public FloatingActionButton floatButtonClearText = null;

  /**
   * Callers show it before performTranslation; updateTranslationRunnable, the failure callback and
   * a skipped request hide it.
   */
  public ProgressBar progressBar = null;

  /**
   * Menu of input actions; the history, favorites, keyboard, mic, paste and finger-paint handlers
   * close it, and its bottom edge bounds the translation box in setTranslationTextViewSize.
   */
  public FloatingActionMenu preTranslationActions = null;

  /**
   * Menu of actions on a translation; its toggle listener may show an interstitial on close, and
   * showFirstTime opens it briefly once.
   */
  public FloatingActionMenu postTranslationActions = null;

  /**
   * Shown and hidden together with postTranslationActions; its height is subtracted from the room
   * left for the translation box.
   */
  private RelativeLayout postTranslationActionsBlock = null;

  private RelativeLayout translationActions = null;

  private FloatingActionButton keyboardButton = null;

  private FloatingActionButton ocrButton = null;

  private FloatingActionButton fingerPaintButton = null;

  private FloatingActionButton pasteButton = null;

  public FloatingActionButton speakButton = null;

  public FloatingActionButton historyButton = null;

  public FloatingActionButton favoritesButton = null;

  public FloatingActionButton addToFavoritesButton = null;

  public FloatingActionButton shareButton = null;

  public FloatingActionButton listenButton = null;

  public FloatingActionButton listenSourceButton = null;

  /**
   * Its text is the only input performTranslation reads, and its edits drive SourceTextWatcher.
   */
  public EditText _sourceEditText = null;

  /**
   * Whether this view is empty decides both whether the clear button retries and whether a request
   * can be skipped as a repeat.
   */
  public TextView _translatedTextView = null;

  /**
   * Hidden whenever the entry has no source romanization.
   */
  TextView _romanizationFromTextView = null;

  TextView _romanizationToTextView = null;

  /**
   * Set once buildUI has run from onHiddenChanged; onResume and onDestroy check it so they never
   * touch views that were not wired.
   */
  public boolean isInitDone = false;

  /**
   * Set when onHiddenChanged arrives before the view exists, so onViewCreated can show and build
   * the translator later.
   */
  public boolean shouldShowTranslator = false;

  /**
   * Registered with the activity once; onDestroy nulls it, so addKeyboardVisibleListener would
   * register a fresh one.
   */
  private KeyboardVisibilityEventListener keyboardVisibilityEventListener;

  /**
   * When set, the next updateTranslationRunnable speaks the translation once and clears the flag.
   */
  public boolean _fromVoice;

  // for tracking double clicks
  long lastClickTime = 0;

  /**
   * Static, so the layout hint is captured only once; handleLanguageUpdate appends the source
   * language to this saved value each time, so a hint "Enter text" with French becomes "Enter text
   * (French)" rather than gaining a second suffix.
   */
  private static CharSequence originalHint = null;

  // The source field's right margin as its layout gives it; a right-to-left source adds 100.
  private int sourceRightMargin = -1;

  /**
   * The repeating polling task built by SourceTextWatcher; onDestroy cancels it.
   */
  private TimerTask sourceTextWatcherTask;

  /**
   * Static flag telling the watcher's next due tick to skip the translation for text that came
   * from the history.
   */
  static boolean isHistorySelection = false;

  /**
   * Static count of layout resets made while the source holds text; the first plays the menu
   * preview and any count above 3 allows interstitials.
   */
  private static int textResetCount = 0;

  /**
   * One static Entry reused for every camera or finger-paint request, kept apart from entry so
   * those results do not overwrite the main screen's record.
   */
  public static final Entry ocrEntry = new Entry();

  /**
   * Kept with translatorContainer so setupTranslatorFragmentView can inflate outside
   * onCreateView's parameters.
   */
  private LayoutInflater translatorInflater;

  private ViewGroup translatorContainer;

  private View sourceEditTextSeparator;

  /**
   * Placeholder written into an empty source box so it can be measured, then removed.
   */
  private static final String DUMMY_TEXT = "__";

  /**
   * Registration happens at construction, before any view exists.
   */
  public TranslatorFragment() {
    PagerRootFragment.setTranslatorFragment(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // A cached view is returned as is, so buildUI and its listeners are not set up a second time
    // when the fragment's view is recreated.
    if (this.translatorFragmentView != null) {
      return this.translatorFragmentView;
    }

    this.translatorInflater = inflater;
    this.translatorContainer = container;
    setupTranslatorFragmentView();
    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: onCreateView: timing: time to create UI = " + (System.currentTimeMillis() - MainActivity.startupTime) + ", isDynamic = " + TranslatorPreferences.useDynamicLayout);
    }
    return this.translatorFragmentView;
  }

  /**
   * Picks the dynamic or static layout from TranslatorPreferences.useDynamicLayout; attachToRoot
   * is false because the fragment machinery attaches the returned view.
   */
  public void setupTranslatorFragmentView() {
    int layoutId = R.layout.translator_static;
    if (TranslatorPreferences.useDynamicLayout) {
      layoutId = R.layout.translator;
    }
    this.translatorFragmentView = this.translatorInflater.inflate(layoutId, this.translatorContainer, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The view handed in replaces the cached field, so later lookups use what was attached.
    this.translatorFragmentView = view;

    // The translator is shown when an earlier onHiddenChanged asked for it or when
    // WordOfTheDay.shouldShow(0) returns true; onHiddenChanged(false) then builds the UI.
    boolean shouldShow = shouldShowTranslator || WordOfTheDay.shouldShow(0);
    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: onViewCreated: shouldShow = " + shouldShow + ", view = " + view);
    }
    if (shouldShow) {
      MainActivity.showTranslator();
      onHiddenChanged(false);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: onDestroy: clearing text");
    }
    // clearText touches the wired views, so it runs only when buildUI has completed.
    if (this.isInitDone) {
      clearText();
    }
    this.isInitDone = false;
    this.keyboardVisibilityEventListener = null;
    // The source watcher's polling ends with the fragment.
    if (this.sourceTextWatcherTask != null) {
      this.sourceTextWatcherTask.cancel();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: onResume: isInitDone = " + this.isInitDone);
    }
    // Before init there are no wired views, so nothing runs; after init the listener is ensured,
    // the layout is reset for a hidden keyboard and any pending receivedText is translated.
    if (this.isInitDone) {
      addKeyboardVisibleListener();
      resetTranslationUIElements(false);
      handleReceivedText();
    }
  }

  /**
   * The order matters: translatorStartup creates speechRecognitionManager, which
   * handleLanguageUpdate uses through enableVoice; the text views must exist before setupButtons
   * attaches listeners to them; and the buttons must exist before handleLanguageUpdate changes
   * their visibility.
   */
  public void buildUI() {

    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: buildUI");
    }

    translatorStartup();

    // Loads the saved language pair into entry before handleLanguageUpdate shows it in the
    // spinners and writes it back.
    this.entry.readSelectedLanguagesFromPrefs();

    setupTextEdits();
    setupButtons();
    updateFonts();
    handleLanguageUpdate();

    resetTranslationUIElements(false);

    setupTranslationButton();
  }

  /**
   * On keyboard close the entry is added to history and typos are checked, the same step
   * updateTranslationRunnable skips while the keyboard is up, so a translation that finished while
   * typing is recorded once the keyboard hides.
   */
  private void addKeyboardVisibleListener() {
    if (this.keyboardVisibilityEventListener == null) {

      this.keyboardVisibilityEventListener = new KeyboardVisibilityEventListener() {
        @Override
        public void onVisibilityChanged(boolean isOpen) {
          resetTranslationUIElements(isOpen);
          if (!isOpen) {
            HistoryManager.historyManager.addNewEntry(TranslatorFragment.this.entry);
            handleTypos();
          }
        }
      };
      KeyboardVisibilityEvent.setEventListener(GfContextManager.getActivity(), this.keyboardVisibilityEventListener);
    }
  }

  /**
   * Reads the current keyboard state and applies the layout for it.
   */
  private void resetTranslationUIElements() {
    boolean isSoftKeyboardShowing = KeyboardVisibilityEvent.isKeyboardVisible(GfContextManager.getActivity());
    resetTranslationUIElements(isSoftKeyboardShowing);
  }

  /**
   * Three layouts: keyboard up hides every action group and shrinks the source box; keyboard down
   * with empty source shows only the input menu; keyboard down with text shows everything and
   * resizes both boxes.
   */
  private void resetTranslationUIElements(boolean isSoftKeyboardShowing) {
    // Two lines while typing leave room above the keyboard; otherwise
    // Constants.TEXT_EDIT_MAX_LINES applies.
    this._sourceEditText.setLines(isSoftKeyboardShowing ? 2 : Constants.TEXT_EDIT_MAX_LINES);
    if (isSoftKeyboardShowing) {
      if (this.buttonClearText != null) {
        this.buttonClearText.setVisibility(View.INVISIBLE);
      }
      if (this.translationActions != null) {
        this.translationActions.setVisibility(View.INVISIBLE);
      }
      if (this.preTranslationActions != null) {
        // Closing the input menu before hiding it keeps it from reappearing open when the keyboard
        // goes away.
        this.preTranslationActions.close(false);
        this.preTranslationActions.setVisibility(View.INVISIBLE);
      }
      if (this.postTranslationActions != null) {
        this.postTranslationActions.setVisibility(View.INVISIBLE);
      }
      if (this.postTranslationActionsBlock != null) {
        this.postTranslationActionsBlock.setVisibility(View.INVISIBLE);
      }

      // Sets the translation to the preference size in sp; setTranslationTextViewSize later
      // restores the layout size in px.
      _translatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
    } else {
      // The keyboard is down here, so the source text alone decides between the empty and the full
      // layout.
      boolean isSourceTextEmpty = Utilities.isEmpty(this._sourceEditText.getText().toString());
      if (isSourceTextEmpty) {
        if (this.buttonClearText != null) {
          this.buttonClearText.setVisibility(View.INVISIBLE);
        }
        if (this.translationActions != null) {
          this.translationActions.setVisibility(View.INVISIBLE);
        }
        if (this.preTranslationActions != null) {
          this.preTranslationActions.setVisibility(View.VISIBLE);
        }
        if (this.postTranslationActions != null) {
          this.postTranslationActions.setVisibility(View.INVISIBLE);
        }
        if (this.postTranslationActionsBlock != null) {
          this.postTranslationActionsBlock.setVisibility(View.INVISIBLE);
        }
        if (this.sourceEditTextSeparator != null) {
          this.sourceEditTextSeparator.setVisibility(View.INVISIBLE);
        }
      } else {
        if (this.sourceEditTextSeparator != null) {
          this.sourceEditTextSeparator.setVisibility(View.VISIBLE);
        }
        if (this.buttonClearText != null) {
          this.buttonClearText.setVisibility(View.VISIBLE);
        }
        if (this.translationActions != null) {
          this.translationActions.setVisibility(View.VISIBLE);
        }
        if (this.preTranslationActions != null) {
          this.preTranslationActions.setVisibility(View.VISIBLE);
        }
        if (this.postTranslationActions != null) {
          this.postTranslationActions.setVisibility(View.VISIBLE);
        }
        if (this.postTranslationActionsBlock != null) {
          this.postTranslationActionsBlock.setVisibility(View.VISIBLE);
        }

        // The source box is sized first, then the translation box, which takes its room from the
        // layout positions of the menus.
        setSourceTextViewSize();
        setTranslationTextViewSize();

        // textResetCount is static and increments on every reset with text, so the menu preview
        // plays only on the first such reset in the process. The same counter gates interstitials
        // in setupTranslationActionsView.
        if (textResetCount++ < 1) {
          showFirstTime();
        }
      }
    }
  }

  /**
   * Opens the result menu after 500 ms and closes it after 1300 ms, so it shows for about 0.8 s;
   * skipped while the keyboard is up or a tutorial runs. The timer runs off the UI thread, so each
   * step posts back with runOnUiThread, and the close goes through the same toggle listener as a
   * user close.
   */
  private void showFirstTime() {
    if (this.postTranslationActions != null && !KeyboardVisibilityEvent.isKeyboardVisible(GfContextManager.getActivity())) {
      if (!Tutorial.isInTutorial) {
        Utilities.timer.schedule(new TimerTask() {
          @Override
          public void run() {
            GfContextManager.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                toggleDynamicMenuButtons(true);
              }
            });
          }
        }, 500L);
        Utilities.timer.schedule(new TimerTask() {
          @Override
          public void run() {
            GfContextManager.getActivity().runOnUiThread(new Runnable() {
              @Override
              public void run() {
                toggleDynamicMenuButtons(false);
              }
            });
          }
        }, 1300L);
      }
    }
  }

  /**
   * Passing false to open and close makes the change without animation; a layout without the menu
   * ignores the call.
   */
  public void toggleDynamicMenuButtons(boolean show) {
    if (this.postTranslationActions != null) {
      if (show) {
        this.postTranslationActions.open(false);
      } else {
        this.postTranslationActions.close(false);
      }
    }

  }

  /**
   * receivedText is cleared before translating so a later resume does not translate it again, and
   * "#auto" lets handleLangFromAuto replace the source language with the spinner's when
   * identification agrees.
   */
  private void handleReceivedText() {
    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: handleReceivedText: receivedText = " + receivedText);
    }
    if (!Utilities.isEmpty(receivedText)) {
      setSourceText(receivedText);
      receivedText = null;
      this.entry.setLangFrom("#auto");
      performTranslation();
    }
  }

  /**
   * Looks up the text views, applies the preference colors to them and to the background, and
   * attaches SourceTextWatcher, whose constructor starts the polling task. ScrollingMovementMethod
   * lets text taller than the fixed heights set later scroll inside its box.
   */
  private void setupTextEdits() {
    this._sourceEditText = translatorFragmentView.findViewById(R.id.text);

    this._translatedTextView = translatorFragmentView.findViewById(R.id.translation);

    this._romanizationFromTextView = translatorFragmentView.findViewById(R.id.romanizationFrom);
    this._romanizationToTextView = translatorFragmentView.findViewById(R.id.romanizationTo);
    this._translatedTextView.setMovementMethod(new ScrollingMovementMethod());
    this._romanizationFromTextView.setMovementMethod(new ScrollingMovementMethod());
    this._romanizationToTextView.setMovementMethod(new ScrollingMovementMethod());

    int color = TranslatorPreferences.getTextBackgroundColor();
    translatorFragmentView.setBackgroundColor(color);
    color = TranslatorPreferences.getTextColor();
    this._sourceEditText.setTextColor(color);
    this._sourceEditText.setHintTextColor(color);
    this._translatedTextView.setTextColor(color);
    this._romanizationFromTextView.setTextColor(color);
    this._romanizationToTextView.setTextColor(color);

    this._sourceEditText.addTextChangedListener(new SourceTextWatcher());
    // Read in px straight after lookup, before any setTextSize call, so setTranslationTextViewSize
    // can restore the layout's size after the keyboard branch switched to sp.
    this.defaultTranslatedTextSize = this._translatedTextView.getTextSize();
  }

  /**
   * Each click listener reads fields such as preTranslationActions when clicked, so a field
   * assigned by a later setup call is still seen.
   */
  private void setupButtons() {
    setupSpeakerButton();
    setupKeyboardButton();
    setupOCRButton();
    setupFingerPaintButton();
    setupPasteButton();
    setupHistoryButton();
    setupFavoritesButton();
    setupAddToFavoritesButton();
    setupShareButton();
    setupClearButton();
    setupTranslationActionsView();
    setupListenSourceButton();
    setupListenTranslationButton();
    setupCopyFromTextView();
    setupTranslateButton();
  }

  private float defaultTranslatedTextSize = 0;

  /**
   * Only when Enter is not meant to add a new line: the box becomes sentence-capitalised text with
   * a Done action labelled "Translate", so the Enter key starts a translation.
   */
  private void setupTranslateButton() {
    if (!Preferences.isEnterNewLine()) {
      this._sourceEditText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      this._sourceEditText.setHorizontallyScrolling(false);
      this._sourceEditText.setLines(10);
      this._sourceEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
      this._sourceEditText.setImeActionLabel("Translate", EditorInfo.IME_ACTION_DONE);
      this._sourceEditText.setOnEditorActionListener(new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          boolean handled = false;
          AnalyticsManager.logEvent("translate-keyboard-go");
          // A hardware key event supplies its action in place of the id, so the test below accepts
          // Done as well as a key going down or up.
          if (event != null) {
            actionId = event.getAction();
          }
          if (Utilities.debug) {
            Utilities.log("#### TranslatorFragment: setupTranslateButton: actionId = " + actionId);
          }
          if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.ACTION_DOWN || actionId == KeyEvent.ACTION_UP) {
            TranslatorFragment.this.progressBar.setVisibility(View.VISIBLE);
            // Hiding the keyboard first lets the keyboard listener restore the full layout while
            // the request runs.
            InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(GfContextManager.getActivity().getCurrentFocus().getWindowToken(), 0);
            performTranslation();
            handled = true;
          }
          return handled;
        }
      });
    }
  }

  /**
   * A tap speaks the source text. A long tap opens the speed seek bar; returning false leaves the
   * event unconsumed, so the tap handler also runs on release.
   */
  private void setupListenSourceButton() {
    this.listenSourceButton = translatorFragmentView.findViewById(R.id.menu_item_listen_input);
    this.listenSourceButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsManager.logEvent("listenSource");
        listenTranslationSource();
      }
    });
    this.listenSourceButton.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        GfTTSUtil.addVoiceSpeedSeekBarWorker(listenSourceButton);
        AnalyticsManager.logEvent("listenSource-long");
        return false;
      }
    });
  }

  /**
   * Same pattern as the source button, for the translation and the target language.
   */
  private void setupListenTranslationButton() {
    this.listenButton = translatorFragmentView.findViewById(R.id.menu_item_listen_translation);
    this.listenButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsManager.logEvent("listen");
        listenTranslation();
      }
    });
    this.listenButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        GfTTSUtil.addVoiceSpeedSeekBarWorker(listenButton);
        AnalyticsManager.logEvent("listen-long");
        return false;
      }
    });
  }

  /**
   * Both clear buttons share one listener; after it retries or clears, the layout is reset as if
   * the keyboard were down.
   */
  private void setupClearButton() {
    this.progressBar = translatorFragmentView.findViewById(R.id.progress_bar);
    this.buttonClearText = translatorFragmentView.findViewById(R.id.btnClearText);
    this.floatButtonClearText = translatorFragmentView.findViewById(R.id.floatBtnClearText);
    OnClickListener clearButtonOnClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        clearTextOrRetryTranslation();
        resetTranslationUIElements(false);
      }
    };
    if (this.buttonClearText != null) {
      this.buttonClearText.setOnClickListener(clearButtonOnClickListener);
    }
    if (this.floatButtonClearText != null) {
      this.floatButtonClearText.setOnClickListener(clearButtonOnClickListener);
    }
  }

  /**
   * An empty translation box means the last attempt produced nothing, for example after
   * translationFailed emptied it, so the button retries; otherwise it clears everything.
   */
  private void clearTextOrRetryTranslation() {
    if (Utilities.isEmpty(this._translatedTextView.getText().toString())) {
      this.progressBar.setVisibility(View.VISIBLE);
      performTranslation();
    } else {
      clearText();
    }
  }

  /**
   * Starts a timed analytics event named by the entry before the request; the layout may lack this
   * button.
   */
  private void setupTranslationButton() {
    this.buttonTranslate = translatorFragmentView.findViewById(R.id.menu_item_translate);
    if (this.buttonTranslate != null) {
      this.buttonTranslate.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          progressBar.setVisibility(View.VISIBLE);
          AnalyticsManager.logTimedEvent(entry.getTranslationEventName(), null);
          performTranslation();
        }
      });
    }
  }

  /**
   * After the fourth reset with text the count is 4, so from then on every close of the result
   * menu shows an interstitial unless the pro flag is set. Both menus close on a touch outside
   * them.
   */
  private void setupTranslationActionsView() {
    this.preTranslationActions = translatorFragmentView.findViewById(R.id.preTranslationActions);
    this.postTranslationActions = translatorFragmentView.findViewById(R.id.postTranslationActions);
    this.postTranslationActionsBlock = translatorFragmentView.findViewById(R.id.postTranslationActionsBlock);
    this.translationActions = translatorFragmentView.findViewById(R.id.translationActions);
    this.sourceEditTextSeparator = translatorFragmentView.findViewById(R.id.sourceEditTextSeparator);
    FloatingActionMenu.OnMenuToggleListener listener = new FloatingActionMenu.OnMenuToggleListener() {
      @Override
      public void onMenuToggle(boolean opened) {

        if (!opened && !TranslatorPreferences.isProVersion && textResetCount > 3) {
          AdHandler.showInterstitial();
        }
      }
    };
    if (this.preTranslationActions != null) {
      this.preTranslationActions.setClosedOnTouchOutside(true);
    }
    if (this.postTranslationActions != null) {
      this.postTranslationActions.setClosedOnTouchOutside(true);
      this.postTranslationActions.setOnMenuToggleListener(listener);
    }
  }

  /**
   * Logs the translated text and opens the share dialog for it.
   */
  private void setupShareButton() {
    this.shareButton = translatorFragmentView.findViewById(R.id.menu_item_share);
    this.shareButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsManager.flurryMap.clear();
        AnalyticsManager.flurryMap.put("text", entry.TranslatedText);
        AnalyticsManager.logEvent("share-translation", AnalyticsManager.flurryMap);
        SharingUtilities.showShareOptionsDialog(TranslatorFragment.this.getActivity(), "", entry.TranslatedText);
      }
    });
  }

  /**
   * Every tap records its time, so taps at 1000 and 1250 ms copy (250 < 300), and a third at 1400
   * ms copies again (150 < 300).
   */
  private void setupCopyFromTextView() {
    this._translatedTextView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
          copyTextToClipboard(false);
        }
        lastClickTime = clickTime;
      }
    });
    // Returning false leaves the long press unconsumed, so the tap listener also runs on release.
    this._translatedTextView.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        copyTextToClipboard(true);
        return false;
      }
    });
  }

  /**
   * Nothing happens when there is no translation. The toast quotes at most 15 characters: a
   * 40-character text shows its first 15 followed by "...", an 8-character one shows all 8.
   */
  private void copyTextToClipboard(boolean isLongTap) {
    if (!Utilities.isEmpty(this.entry.TranslatedText)) {

      AnalyticsManager.flurryMap.clear();
      AnalyticsManager.flurryMap.put("text", this.entry.TranslatedText);
      AnalyticsManager.logEvent(isLongTap ? "copy-translation-long" : "copy-translation", AnalyticsManager.flurryMap);
      SharingUtilities.copyToClipboard(this.entry.TranslatedText);
      int len = this.entry.TranslatedText.length();
      if (len > 15) {
        len = 15;
      }
      ToastManager.showToast("Copied '" + this.entry.TranslatedText.substring(0, len) + "...' to clipboard");
    }
  }

  /**
   * Switches the pager to the history page and closes the input menu.
   */
  private void setupHistoryButton() {
    this.historyButton = translatorFragmentView.findViewById(R.id.btnHistory);
    View.OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        PagerRootFragment.showHistory("history");
        preTranslationActions.close(false);
      }
    };
    this.historyButton.setOnClickListener(listener);
  }

  /**
   * The usage count is read and incremented only for the logged value and is not saved here; the
   * current entry object itself goes to the favorites manager.
   */
  private void setupAddToFavoritesButton() {
    this.addToFavoritesButton = translatorFragmentView.findViewById(R.id.menu_item_add_favorite);
    this.addToFavoritesButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        int usageCount = TranslatorPreferences.getInt("usageCount", 0);
        usageCount++;
        AnalyticsManager.flurryMap.clear();
        AnalyticsManager.flurryMap.put("country", LocationProvider.getCountryCode());
        AnalyticsManager.flurryMap.put("text", entry.getFromText());
        AnalyticsManager.flurryMap.put("usageCount", usageCount + "");
        AnalyticsManager.flurryMap.put("lang", entry.getLangFrom() + " to " + entry.getLangTo());
        AnalyticsManager.logEvent("add-favorite", AnalyticsManager.flurryMap);

        HistoryManager.favoritesManager.addNewEntry(entry);

        ToastManager.showToast("Added to favorites");
      }
    });
  }

  /**
   * Switches the pager to the favorites page and closes the input menu.
   */
  private void setupFavoritesButton() {
    this.favoritesButton = translatorFragmentView.findViewById(R.id.btnFavorites);
    View.OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        PagerRootFragment.showFavorites("favorites");
        preTranslationActions.close(false);
      }
    };

    this.favoritesButton.setOnClickListener(listener);
  }

  /**
   * A tap asks for permissions and then launches camera translation.
   */
  private void setupOCRButton() {
    this.ocrButton = translatorFragmentView.findViewById(R.id.btnOCR);
    this.ocrButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleOCRButtonOnClick(false);
      }
    });
  }

  private void setupFingerPaintButton() {
    this.fingerPaintButton = translatorFragmentView.findViewById(R.id.btnFingerPaint);
    if (this.fingerPaintButton != null) {
      this.fingerPaintButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          handleOCRButtonOnClick(true);
          preTranslationActions.close(false);
        }
      });
    }
  }

  /**
   * The layout may lack this button; a tap pastes and closes the input menu.
   */
  private void setupPasteButton() {
    this.pasteButton = translatorFragmentView.findViewById(R.id.btnPaste);
    if (this.pasteButton != null) {
      this.pasteButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          pasteText();
          preTranslationActions.close(false);
        }
      });
    }
  }

  /**
   * Only a primary clip described as plain text is used, and only its first item; setSourceText
   * trims it, and the text watcher then notices the new length and translates after the quiet
   * period.
   */
  private void pasteText() {
    ClipboardManager clipboard = (ClipboardManager)GfContextManager.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
      ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
      String pasteData = item.getText().toString();
      setSourceText(pasteData);

      // As with favorites, the incremented count only goes into the analytics map.
      int usageCount = TranslatorPreferences.getInt("usageCount", 0);
      usageCount++;
      AnalyticsManager.flurryMap.clear();
      AnalyticsManager.flurryMap.put("country", LocationProvider.getCountryCode());
      AnalyticsManager.flurryMap.put("text", entry.getFromText());
      AnalyticsManager.flurryMap.put("usageCount", usageCount + "");
      AnalyticsManager.flurryMap.put("lang", entry.getLangFrom() + " to " + entry.getLangTo());
      AnalyticsManager.logEvent("paste-text", AnalyticsManager.flurryMap);
    }
  }

  private void setupKeyboardButton() {
    this.keyboardButton = translatorFragmentView.findViewById(R.id.btnKeyboard);
    this.keyboardButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        handleKeyboardButtonOnClick();
      }
    });

  }

  /**
   * Forces the soft keyboard on or off, focuses the source box and closes the input menu.
   */
  private void handleKeyboardButtonOnClick() {
    AnalyticsManager.logEvent("keyboard");
    InputMethodManager inputManager = (InputMethodManager)GfContextManager.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    this._sourceEditText.requestFocus();
    this.preTranslationActions.close(false);
  }

  /**
   * Needs both camera and storage permission. Whether the grant comes now or was already held, the
   * launch and the analytics are the same; a denial is only logged in debug builds.
   */
  private void handleOCRButtonOnClick(boolean isFingerPaint) {
    final String analyticsTag = isFingerPaint ? "translate-finger" : "translate-ocr";
    final String name = isFingerPaint ? "Writing Translator" : "Visual Translator";
    final String key = isFingerPaint ? "FingerUsageCount" : "OcrUsageCount";
    String message = "Camera and storage permission is required for " + name + " to work. Please grant the permission and try again.";
    PermissionsManager.requestPermissions(new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, message, new PermissionsManager.PermissionsCallback() {
      @Override
      public void onPermissionDenied(boolean permanentlyDenied) {
        if (Utilities.debug) {
          Utilities.log("##### TranslatorFragment: onPermissionDenied: permanentlyDenied = " + permanentlyDenied);
        }
      }

      @Override
      public void onPermissionGranted() {
        if (Utilities.debug) {
          Utilities.log("##### TranslatorFragment: onPermissionGranted");
        }
        launchOCRorFingerPaint(isFingerPaint);
        AnalyticsManager.flurryMap.clear();
        AnalyticsManager.flurryMap.put("country", LocationProvider.getCountryCode());
        int usageCount = TranslatorPreferences.getInt(key, 0);
        AnalyticsManager.flurryMap.put("usageCount", usageCount + "");
        AnalyticsManager.flurryMap.put("lang", entry.getLangFromLong() + " to " + entry.LangToLong);
        AnalyticsManager.logEvent(analyticsTag, AnalyticsManager.flurryMap);
      }

      @Override
      public void hasPermissions() {
        if (Utilities.debug) {
          Utilities.log("##### TranslatorFragment: hasPermissions");
        }
        launchOCRorFingerPaint(isFingerPaint);
        AnalyticsManager.flurryMap.clear();
        AnalyticsManager.flurryMap.put("country", LocationProvider.getCountryCode());
        int usageCount = TranslatorPreferences.getInt(key, 0);
        AnalyticsManager.flurryMap.put("usageCount", usageCount + "");
        AnalyticsManager.flurryMap.put("lang", entry.getLangFromLong() + " to " + entry.LangToLong);
        AnalyticsManager.logEvent(analyticsTag, AnalyticsManager.flurryMap);
      }
    });
  }

  /**
   * On failure the OCR side receives false and null. When the result carries a typo suggestion,
   * its <b> and <i> tags are stripped and the cleaned text is translated again through the same
   * callback; otherwise Entry.translatedTextString goes back to TranslateAsyncTask and the timed
   * "translate-ocr" event ends.
   */
  private static void handleOcr(boolean success) {
    String translation = null;
    boolean isTypoSuggestion = !Utilities.isEmpty(Entry.typoSuggestionString);
    if (!success) {
      TranslateAsyncTask.translationCallback(false, null);
    } else if (isTypoSuggestion) {
      String sourceText = Entry.typoSuggestionString.replace("<b>", "").replace("</b>", "");
      sourceText = sourceText.replace("<i>", "").replace("</i>", "");
      ocrEntry.setFromText(sourceText);
      TranslationManager.performTranslation(ocrEntry, translationCallbackOCR);
    } else {
      translation = Entry.translatedTextString;
      TranslateAsyncTask.translationCallback(true, translation);
      AnalyticsManager.flurryMap.clear();
      AnalyticsManager.flurryMap.put("success", success + "");
      AnalyticsManager.flurryMap.put("typoSuggestion", isTypoSuggestion + "");
      AnalyticsManager.flurryMap.put("translation", translation);
      AnalyticsManager.endTimedEvent("translate-ocr", AnalyticsManager.flurryMap);
    }
  }

  /**
   * Installs a Translator in the static Translator.translator before starting the activity, so
   * translation requests made by the camera or finger-paint screen fill ocrEntry and go to
   * TranslationManager.
   */
  private void launchOCRorFingerPaint(boolean isFingerPaint) {
    final String analyticsTag = isFingerPaint ? "translate-finger" : "translate-ocr";
    Class activityClass = isFingerPaint ? FingerPaint.class : CaptureActivity.class;

    Translator.translator = new Translator() {
      @Override
      public String performTranslation(String sourceLanguageCode, String targetLanguageCode, String sourceText) {
        ocrEntry.setLangFrom(sourceLanguageCode);
        ocrEntry.setLangTo(targetLanguageCode);
        ocrEntry.setFromText(sourceText);
        TranslationManager.performTranslation(ocrEntry, translationCallbackOCR);

        int usageCount = TranslatorPreferences.getInt("OcrUsageCount", 0);
        usageCount++;
        TranslatorPreferences.saveInt("OcrUsageCount", usageCount);

        AnalyticsManager.flurryMap.clear();
        AnalyticsManager.flurryMap.put("country", LocationProvider.getCountryCode());
        AnalyticsManager.flurryMap.put("text", sourceText);
        AnalyticsManager.flurryMap.put("usageCount", usageCount + "");
        AnalyticsManager.flurryMap.put("lang", ocrEntry.getLangFrom() + " to " + ocrEntry.getLangTo());
        AnalyticsManager.logTimedEvent(analyticsTag, AnalyticsManager.flurryMap);

        // The result is not ready here; this fixed string is returned at once, and the text
        // arrives later through translationCallbackOCR and handleOcr.
        return "ASYNC_TRANSLATION_MSG";
      }
    };

    // The intent carries the current pair, with the source in the form getLangFromForOCR returns.
    Intent intent = new Intent(GfContextManager.getActivity(), activityClass);
    intent.putExtra("langFrom", this.entry.getLangFromForOCR());
    intent.putExtra("langTo", this.entry.getLangTo());
    startActivity(intent);
  }

  /**
   * Shared by every instance; it reads the results from static Entry fields and applies them on
   * the UI thread to whichever fragment PagerRootFragment currently holds.
   */
  static TranslationManager.TranslationCallback translationCallback = new TranslationManager.TranslationCallback() {
    @Override
    public void translationSuccessful() {
      GfContextManager.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          PagerRootFragment.getTranslatorFragment().updateTranslation(Entry.translatedTextString, Entry.romanizationFromText, Entry.romanizationToText, Entry.typoSuggestionString);
        }
      });
    }

    @Override
    public void translationFailed(final String message) {
      // Nothing is shown once the activity is finishing.
      if (!GfContextManager.getActivity().isFinishing()) {
        GfContextManager.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            AlertManager.showInternetDialog();
            PagerRootFragment.getTranslatorFragment().progressBar.setVisibility(View.GONE);
            // On failure the clear button shows the translate icon, because
            // clearTextOrRetryTranslation retries when the translation box is empty. The error
            // shows in a toast; updateTranslation with no text empties the box and records nothing.
            if (TranslatorPreferences.useDynamicLayout) {
              PagerRootFragment.getTranslatorFragment().buttonClearText.setBackgroundResource(R.drawable.ic_translate_black_24dp);
            }
            PagerRootFragment.getTranslatorFragment().updateTranslation(null, null, null, null);
            ToastManager.showToast("Error: " + message + ". Please try again.");
          }
        });
      }
    }
  };

  /**
   * Routes both results into handleOcr, which passes them to the OCR side instead of the main
   * screen.
   */
  static TranslationManager.TranslationCallback translationCallbackOCR = new TranslationManager.TranslationCallback() {
    @Override
    public void translationSuccessful() {
      handleOcr(true);
    }

    @Override
    public void translationFailed(final String message) {
      handleOcr(false);
    }
  };

  /**
   * Asks for free-form speech in the source language with a prompt naming it; the request code
   * MainActivity.SPEECH_REQUEST lets the activity identify the result.
   */
  private void setupSpeakerButton() {
    this.speakButton = translatorFragmentView.findViewById(R.id.btnMic);
    this.speakButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        preTranslationActions.close(false);
        AnalyticsManager.logEvent("speak");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, entry.getLangFromForTranslation());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.mic_speak, entry.getLangFromLongForTranslation()));

        // The result is delivered to the activity, not this fragment.
        getActivity().startActivityForResult(intent, MainActivity.SPEECH_REQUEST);
      }
    });
  }

  /**
   * Builds a new Entry holding only the source text and the swapped codes and long names, so no
   * old translation or romanization carries over; then refreshes the languages, logs the switch
   * and translates again.
   */
  public void handleSwitchLanguage() {
    Entry newEntry = new Entry();
    newEntry.setFromText(this.entry.getFromText());
    newEntry.setLangFrom(this.entry.getLangTo());
    newEntry.setLangFromLong(this.entry.LangToLong);
    newEntry.setLangTo(this.entry.getLangFrom());
    newEntry.LangToLong = this.entry.getLangFromLong();
    this.entry = newEntry;

    handleLanguageUpdate();

    AnalyticsManager.flurryMap.clear();
    AnalyticsManager.flurryMap.put("from", this.entry.getLangFromLong());
    AnalyticsManager.flurryMap.put("to", this.entry.LangToLong);
    AnalyticsManager.logEvent("pickLangSwitch", AnalyticsManager.flurryMap);

    performTranslation();
  }

  /**
   * fromOrTo 0 changes the source language and any other value the target. The long name is mapped
   * to its code, and the entry is cloned before the change so the previous object keeps its
   * languages.
   */
  public void handleLanguageChange(int fromOrTo, String langLongName) {
    TranslationLanguageManager.updateLanguageUsageCount(langLongName);

    String lang = TranslationLanguageManager.getLangName(langLongName);

    this.entry = this.entry.clone();
    if (fromOrTo == 0) {
      this.entry.setLangFrom(lang);
      this.entry.setLangFromLong(langLongName);
    } else {
      this.entry.setLangTo(lang);
      this.entry.LangToLong = langLongName;
    }
    handleLanguageUpdate();

    performTranslation();
  }

  /**
   * Saves the pair, points both spinners at it, and updates the listen, mic and OCR buttons, the
   * text direction and the hint; buildUI, the language handlers, history selection and the
   * mismatch dialog all call it.
   */
  protected void handleLanguageUpdate() {
    if (originalHint == null) {
      originalHint = this._sourceEditText.getHint();
    }

    this.entry.writeSelectedLanguagesToPrefs();

    LanguagePickerActivity.setupLanguageSpinner(0, 0, this.entry.getLangFromLong());
    LanguagePickerActivity.setupLanguageSpinner(0, 1, this.entry.LangToLong);

    enableTTS();
    enableVoice();
    enableOCR();
    handleTextAlignment();
    this._sourceEditText.setHint(originalHint + " (" + this.entry.getLangFromLongForTranslation() + ")");
  }

  /**
   * The OCR button is hidden when the source code is "ar" and shown for any other.
   */
  private void enableOCR() {
    if ("ar".equals(this.entry.getLangFrom())) {
      this.ocrButton.setVisibility(View.GONE);
    } else {
      this.ocrButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Listen buttons appear only for languages TtsManager.isTTS accepts, checked separately for
   * source and target.
   */
  private void enableTTS() {
    if (TranslatorPreferences.useDynamicLayout) {
      enableTTSDynamicLayout();
    } else {
      enableTTSStaticLayout();
    }
  }

  private void enableTTSDynamicLayout() {
    if (TtsManager.isTTS(this.entry.getLangFrom())) {
      this.listenSourceButton.setVisibility(View.VISIBLE);
    } else {
      this.listenSourceButton.setVisibility(View.GONE);
    }

    if (TtsManager.isTTS(this.entry.getLangTo())) {
      this.listenButton.setVisibility(View.VISIBLE);
    } else {
      this.listenButton.setVisibility(View.GONE);
    }
  }

  private void enableTTSStaticLayout() {

    if (TtsManager.isTTS(this.entry.getLangFrom())) {
      this.listenSourceButton.setVisibility(View.VISIBLE);
    } else {
      this.listenSourceButton.setVisibility(View.GONE);
    }

    if (TtsManager.isTTS(this.entry.getLangTo())) {
      this.listenButton.setVisibility(View.VISIBLE);
    } else {
      this.listenButton.setVisibility(View.GONE);
    }
  }

  /**
   * The mic is hidden first and then handed to speechRecognitionManager.checkForLanguage with the
   * source locale; any re-showing is left to that manager.
   */
  private void enableVoice() {
    this.speakButton.setVisibility(View.GONE);
    speechRecognitionManager.checkForLanguage(new Locale(this.entry.getLangFromForTranslation()), this.speakButton);
  }

  /**
   * The right margin from the layout is saved on the first call (-1 means not yet saved), so a
   * right-to-left source always gets that base plus 100 px rather than a growing margin: a base of
   * 16 gives 116, and switching back gives 16.
   */
  private void handleTextAlignment() {
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this._sourceEditText.getLayoutParams();
    if (this.sourceRightMargin < 0) {
      this.sourceRightMargin = params.rightMargin;
    }
    if (TtsManager.isRToLLanguage(this.entry.getLangFrom())) {
      this._sourceEditText.setGravity(Gravity.RIGHT);
      params.setMargins(params.leftMargin, params.topMargin, this.sourceRightMargin + 100, params.bottomMargin);
      this._sourceEditText.setLayoutParams(params);
      this._romanizationFromTextView.setGravity(Gravity.RIGHT);
    } else {
      this._sourceEditText.setGravity(Gravity.START);
      params.setMargins(params.leftMargin, params.topMargin, this.sourceRightMargin, params.bottomMargin);
      this._sourceEditText.setLayoutParams(params);
      this._romanizationFromTextView.setGravity(Gravity.START);
    }

    if (TtsManager.isRToLLanguage(this.entry.getLangTo())) {
      this._translatedTextView.setGravity(Gravity.RIGHT);
      this._romanizationToTextView.setGravity(Gravity.RIGHT);
    } else {
      this._translatedTextView.setGravity(Gravity.START);
      this._romanizationToTextView.setGravity(Gravity.START);
    }
  }

  /**
   * Reapplies the size preference to the source box and, when a font file path is stored, loads
   * that typeface for both boxes; a file that fails to load is logged and the current typeface
   * stays.
   */
  public void updateFonts() {
    this.defaultFontSize = TranslatorPreferences.getInt("fontSize", 18);
    this._sourceEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.defaultFontSize);

    String fontPath = TranslatorPreferences.getString("fontName", "");

    if (!Utilities.isEmpty(fontPath)) {
      try {
        Typeface tf = Typeface.createFromFile(fontPath);
        this._sourceEditText.setTypeface(tf);
        this._translatedTextView.setTypeface(tf);
      } catch (Exception e) {
        AnalyticsManager.logException("font-name", fontPath, e);
        e.printStackTrace();
      }
    }
  }

  private String previousTextToTranslate = null;

  /**
   * Skipped requests only hide the progress bar. Empty text does nothing; without a network the
   * clear button turns into a retry button on the UI thread and the internet dialog shows.
   * Otherwise entry becomes new Entry(entry, text) before the request, so updateTranslation later
   * fills that new object.
   */
  public void performTranslation() {
    if (Utilities.debug) {
      Utilities.log("##### TranslatorFragment: performTranslation: isHistorySelection = " + isHistorySelection);
    }
    if (!isRepeatedTranslationRequest()) {
      String textToTranslate = this._sourceEditText.getText().toString();
      if (Utilities.debug) {
        Utilities.log("##### TranslatorFragment: performTranslation: textToTranslate = " + textToTranslate);
      }
      if (!Utilities.isEmpty(textToTranslate)) {
        if (!Utilities.isNetworkAvailable()) {
          GfContextManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              progressBar.setVisibility(View.GONE);
              buttonClearText.setVisibility(View.VISIBLE);
              buttonClearText.setBackgroundResource(R.drawable.ic_translate_black_24dp);
            }
          });
          AlertManager.showInternetDialog();
        } else {
          this.entry = new Entry(this.entry, textToTranslate);
          TranslatorManager.performTranslation(this.entry, translationCallback);
        }
      }
    } else {
      // A skipped request hides the progress bar that its caller may have shown.
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Empty source text counts as a repeat, so nothing is sent. An empty translation box never
   * counts, so there is always a fresh attempt when nothing is shown. Otherwise the request
   * repeats only when the text equals previousTextToTranslate.
   */
  private boolean isRepeatedTranslationRequest() {
    String textToTranslate = this._sourceEditText.getText().toString();

    boolean isTextFromEmpty = Utilities.isEmpty(textToTranslate);
    if (isTextFromEmpty) {
      return true;
    }

    boolean isTextToEmpty = Utilities.isEmpty(this._translatedTextView.getText().toString());
    if (isTextToEmpty) {
      return false;
    }


    boolean isNotTranslatingAgain = textToTranslate.equals(this.previousTextToTranslate);
    if (Utilities.debug) {
      Utilities.log("##### TranslatorFragment: isRepeatedTranslationRequest: not translating again");
    }

    return isNotTranslatingAgain;
  }

  /**
   * Reached from translationCallback on the UI thread, and with all nulls after a failure. The
   * results are written into the current entry, the source language is checked against
   * identification, and the view work is posted as updateTranslationRunnable.
   */
  public void updateTranslation(String pTranslatedTextString, String pRomanizationFromText, String pRomanizationToText, String pTypoSuggestion) {
    this.entry.TranslatedText = pTranslatedTextString;
    this.entry.RomanizedFromText = pRomanizationFromText;
    this.entry.RomanizedToText = pRomanizationToText;
    this.entry.TypoSuggestion = pTypoSuggestion;

    handleLangFromAuto();

    this.entry.updateFetchTime();
    this.entry.logTranslationEvent();
    Utilities.handler.post(updateTranslationRunnable);
  }

  /**
   * Runs only when the service identified languages and the keyboard is down. The source spinner's
   * name is mapped to a code, with the pinyin and kana variants reduced to "zh-CN" and "ja" so
   * they compare with identified codes. A match replaces "#auto" with that code; a mismatch may
   * open the warning dialog.
   */
  private void handleLangFromAuto() {
    if (!Entry.langIdentified.isEmpty()) {
      if (!KeyboardVisibilityEvent.isKeyboardVisible(GfContextManager.getActivity())) {
        String selectedFromLongLangName = LanguagePickerActivity.leftLanguageSpinner.getSelectedItem().toString();
        String fromLangInSpinner = TranslationLanguageManager.getLangName(selectedFromLongLangName);
        // An unknown spinner name is logged as an analytics "Exception" and the check stops.
        if (fromLangInSpinner == null) {
          AnalyticsManager.flurryMap.clear();
          AnalyticsManager.flurryMap.put("selectedFromLongLangName", selectedFromLongLangName);
          AnalyticsManager.flurryMap.put("langIdentified", Entry.langIdentified.toString());
          AnalyticsManager.logEvent("Exception", AnalyticsManager.flurryMap);
        } else {
          if (fromLangInSpinner.equals("zh-pinyin")) {
            fromLangInSpinner = "zh-CN";
          } else if (fromLangInSpinner.equals("ja-hiragana")) {
            fromLangInSpinner = "ja";
          } else if (fromLangInSpinner.equals("ja-katakana")) {
            fromLangInSpinner = "ja";
          }

          String text = this.entry.getFromText();
          if (text != null) {
            text = text.trim();

            if (Utilities.debug) {
              Utilities.log("### TranslatorFragment: handleLangFromAuto: identified = " + Entry.langIdentified + ", fromLangInSpinner = " + fromLangInSpinner + ", selectedFromLongLangName = " + selectedFromLongLangName + ", textLength = " + text.length());
            }

            if (Entry.langIdentified.contains(fromLangInSpinner)) {
              if (this.entry.getLangFrom().equals("#auto")) {
                this.entry.setLangFrom(fromLangInSpinner);
              }
            } else {
              // Short or single-word text is too weak a signal: "bonjour" (7 characters) or one
              // long word with no space never raises the warning.
              if (text.length() < 8 || !text.contains(" ")) {
                return;
              }

              // Shown at most once per source text; setSourceText and clearText reset the flag.
              if (!Entry.alreadyShownLanguageMismatchAlert) {
                // If the target language is among those identified it is preferred; for example,
                // with English to Spanish and Spanish text identified as "es", the dialog names
                // Spanish.
                String selectedToLongLangName = LanguagePickerActivity.rightLanguageSpinner.getSelectedItem().toString();
                String toLangInSpinner = TranslationLanguageManager.getLangName(selectedToLongLangName);
                String identifiedLang = Entry.langIdentified.get(0);
                if (Entry.langIdentified.contains(toLangInSpinner)) {
                  identifiedLang = toLangInSpinner;
                }

                AnalyticsManager.flurryMap.clear();
                AnalyticsManager.flurryMap.put("lang", this.entry.getLangFromLong() + " to " + this.entry.LangToLong);
                AnalyticsManager.flurryMap.put("identified", Entry.langIdentified.toString());
                AnalyticsManager.flurryMap.put("text", this.entry.getFromText());
                AnalyticsManager.logEvent("lang-mismatch", AnalyticsManager.flurryMap);

                String identifiedLangLongName = TranslationLanguageManager.getLangLongName(identifiedLang);
                String message = "Looks like you have entered text that is in <b>" + identifiedLangLongName + "</b>, but your source language is set to <b>" + this.entry.getLangFromLong() + "</b>. Please change the source language to <b>" + identifiedLangLongName + "</b>, and try again.";

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(Html.fromHtml(message)).setCancelable(true).setNegativeButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                  }
                });

                // The "Use" button appears only when the identified language is the current
                // target, since accepting swaps the pair.
                if (this.entry.getLangTo().equals(identifiedLang)) {
                  final String finalIdentifiedLang = identifiedLang;
                  builder.setPositiveButton("Use " + identifiedLangLongName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                      // Swaps the languages on a copy of the current entry, which the history may
                      // hold already, then re-applies them and translates again.
                      entry = entry.clone();
                      entry.setLangTo(entry.getLangFrom());
                      entry.LangToLong = entry.getLangFromLong();
                      entry.setLangFrom(finalIdentifiedLang);
                      entry.setLangFromLong(identifiedLangLongName);
                      handleLanguageUpdate();
                      performTranslation();
                      dialog.dismiss();
                    }
                  });
                }

                // The dialog is built here and shown on the UI thread, and the flag is set only
                // once it shows.
                GfContextManager.getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    AlertDialog alert = builder.create();
                    alert.show();
                    Entry.alreadyShownLanguageMismatchAlert = true;
                  }
                });
              }
            }
          }
        }
      }
    }
  }

  /**
   * The view shows the source romanization and is hidden when there is none.
   */
  private void setRomanizationFromText() {
    this._romanizationFromTextView.setText(this.entry.RomanizedFromText);
    if (Utilities.isEmpty(this.entry.RomanizedFromText)) {
      this._romanizationFromTextView.setVisibility(View.GONE);
    } else {
      this._romanizationFromTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Same as setRomanizationFromText, for the target romanization.
   */
  private void setRomanizationToText() {
    this._romanizationToTextView.setText(this.entry.RomanizedToText);
    if (Utilities.isEmpty(this.entry.RomanizedToText)) {
      this._romanizationToTextView.setVisibility(View.GONE);
    } else {
      this._romanizationToTextView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Height = min(line count, 4) × line height, where the count comes from measuring at the current
   * width; 6 lines at 40 px give 160 px. The placeholder gives an empty box one line to count and
   * is removed afterwards.
   */
  private void setSourceTextViewSize() {
    if (Utilities.isEmpty(this._sourceEditText.getText().toString())) {
      this._sourceEditText.setText(DUMMY_TEXT);
    }
    measureViewHeight(this._sourceEditText);
    int lineCount = this._sourceEditText.getLineCount();
    if (lineCount > maxSourceLineCount) {
      lineCount = maxSourceLineCount;
    }

    if (Utilities.debug) {
      Utilities.log("##### TranslatorFragment: setSourceTextViewSize: "
        + " lineCount = " + lineCount
        + ", measuredHeight = " + this._sourceEditText.getMeasuredHeight()
        + ", height = " + this._sourceEditText.getHeight()
        + ", lineHeight = " + this._sourceEditText.getLineHeight()
      );
    }

    this._sourceEditText.getLayoutParams().height = lineCount * this._sourceEditText.getLineHeight();
    if (DUMMY_TEXT.equals(this._sourceEditText.getText().toString())) {
      this._sourceEditText.setText("");
    }
  }

  /**
   * Available room = bottom of the input menu − top of the translation box − romanization height
   * when present − result block height. Content shorter than that shrinks the box to fit; longer
   * content fills the room and scrolls. With 1600 − 600 − 80 − 150 = 770 px, a 300 px text gets
   * 300 and a 1200 px text gets 770.
   */
  private void setTranslationTextViewSize() {
    if (!Utilities.isEmpty(this._translatedTextView.getText().toString())) {

      this._translatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.defaultTranslatedTextSize);

      int maxAllowedTranslationBoxHeight = this.preTranslationActions.getBottom() - this._translatedTextView.getTop();
      boolean hasRomText = !Utilities.isEmpty(this.entry.RomanizedToText);
      if (hasRomText) {
        measureViewHeight(this._romanizationToTextView);
        maxAllowedTranslationBoxHeight -= this._romanizationToTextView.getMeasuredHeight();
      }
      if (this.postTranslationActionsBlock != null) {
        maxAllowedTranslationBoxHeight -= this.postTranslationActionsBlock.getHeight();
      }

      measureViewHeight(this._translatedTextView);
      if (this._translatedTextView.getMeasuredHeight() < maxAllowedTranslationBoxHeight) {
        maxAllowedTranslationBoxHeight = this._translatedTextView.getMeasuredHeight();
      } else {
        // When the content overflows, the plain translation text is set again before the height is
        // capped.
        this._translatedTextView.setText(this.entry.TranslatedText);
      }
      ViewGroup.LayoutParams params = this._translatedTextView.getLayoutParams();
      params.height = maxAllowedTranslationBoxHeight;
      this._translatedTextView.setLayoutParams(params);

      if (Utilities.debug) {
        Utilities.log("##### TranslatorFragment: setTranslationTextViewSize: "
          + "hasRomText = " + hasRomText
          + ", maxAllowedTranslationBoxHeight = " + maxAllowedTranslationBoxHeight
          + ", preTop = " + this.preTranslationActions.getTop()
          + ", trTop = " + this._translatedTextView.getTop()
          + ", romHeight = " + this._romanizationToTextView.getHeight()
          + ", trMeasuredHeight = " + this._translatedTextView.getMeasuredHeight()
          + ", postTranslationActionsBlockHeight = " + (this.postTranslationActionsBlock == null ? "null" : this.postTranslationActionsBlock.getHeight())
        );
      }
    }
  }

  private int getMaxTranslationBoxHeight() {
    measureViewHeight(this._romanizationToTextView);
    int yPosPreTranslationActions = this.preTranslationActions.getTop();
    int romanizationMeasuredHeight = this._romanizationToTextView.getMeasuredHeight();

    if (Utilities.debug) {
      Utilities.log("##### TranslatorFragment: getMaxTranslationBoxHeight:"
        + " romanizationMeasuredHeight = " + romanizationMeasuredHeight
        + ", yPosPreTranslationActions = " + yPosPreTranslationActions
      );
    }
    return TranslatorPreferences.useDynamicLayout
      ? yPosPreTranslationActions - this._sourceEditText.getBottom() - romanizationMeasuredHeight // for dynamic layout
      : yPosPreTranslationActions - this.translationActions.getBottom() - romanizationMeasuredHeight // for static layout
      ;
  }

  /**
   * Width is limited to the current width and height left open, so getMeasuredHeight and the line
   * count reflect the whole wrapped text; the layout params are left unchanged.
   */
  private static void measureViewHeight(View textView) {
    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(textView.getWidth(), MeasureSpec.AT_MOST);
    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    textView.measure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * Posted through Utilities.handler once results are stored. It shows the translation, as
   * tappable words when the listen preference is on and the target has speech, fills romanization,
   * speaks for voice input, restores the clear icon and resets the layout.
   */
  public final Runnable updateTranslationRunnable = new Runnable() {

    @Override
    public void run() {

      if (Utilities.debug) {
        Utilities.log("##### TranslatorFragment: updateTranslationRunnable: " + entry + ", isListen = " + Preferences.isListenTextEnabled());
      }

      if (Preferences.isListenTextEnabled() && TtsManager.isTTS(entry.getLangTo())) {
        ClickableWords.init(_translatedTextView, entry.TranslatedText, entry.getLangToForTranslation(), _translatedTextView.getCurrentTextColor());
      } else {
        _translatedTextView.setText(entry.TranslatedText);
      }

      setRomanizationFromText();
      setRomanizationToText();

      if (_fromVoice) {
        _fromVoice = false;
        listenTranslation();
      }

      // A translation restores the delete icon, since the box now holds text and the button will
      // clear.
      if (buttonClearText != null && !Utilities.isEmpty(entry.TranslatedText)) {
        buttonClearText.setBackgroundResource(R.drawable.delete_128);
      }

      resetTranslationUIElements();

      // With the keyboard up, history and typo checks wait for the keyboard listener, which runs
      // them when the keyboard closes.
      if (!KeyboardVisibilityEvent.isKeyboardVisible(GfContextManager.getActivity())) {
        HistoryManager.historyManager.addNewEntry(entry);
        handleTypos();
      }

      progressBar.setVisibility(View.GONE);
    }
  };

  /**
   * Needs a network; speaks the current translation through Media.speakText, handed to
   * GfAsyncTask.execute, and does nothing when there is no translation.
   */
  private void listenTranslation() {
    if (Utilities.debug) {
      Utilities.log("##### is network available: " + Utilities.isNetworkAvailable());
    }
    if (!Utilities.isNetworkAvailable()) {
      AlertManager.showInternetDialog();
    } else {
      if (Utilities.debug) {
        Utilities.log("##### listenTranslation: entry = " + this.entry);
      }
      if (!Utilities.isEmpty(this.entry.TranslatedText)) {
        GfAsyncTask.execute(new Runnable() {
          @Override
          public void run() {
            Media.speakText(entry.TranslatedText, entry.getLangToForTranslation());
          }
        });
      }
    }
  }

  /**
   * Same as listenTranslation for the source text, with a toast shown first.
   */
  private void listenTranslationSource() {
    if (!Utilities.isNetworkAvailable()) {
      AlertManager.showInternetDialog();
    } else {
      if (!Utilities.isEmpty(this.entry.getFromText())) {
        ToastManager.showToast(getString(R.string.translator_working));
        GfAsyncTask.execute(new Runnable() {
          @Override
          public void run() {
            Media.speakText(entry.getFromText(), entry.getLangFromForTranslation());
          }
        });
      }
    }
  }

  /**
   * Debounces typing: onTextChanged stamps the time when the length changes to a non-zero value,
   * and the polling task translates once the stamp is at least 250 ms old. Ticks come every 700
   * ms, so the wait after the last keystroke is between 250 and about 950 ms: a key at 1000 ms and
   * a tick at 1200 ms wait for the tick at 1900 ms.
   */
  class SourceTextWatcher implements TextWatcher {
    private int previousStringLength = 0;

    private long lastTimeTextChanged = -1;

    SourceTextWatcher() {
      translatorWatcher();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      int sLen = s.length();
      // Emptying the source clears the translation and both romanizations at once, without waiting
      // for a tick.
      if (sLen == 0) {
        _translatedTextView.setText("");
        _romanizationFromTextView.setText("");
        _romanizationToTextView.setText("");
      }
      // An edit that keeps the length, such as "cat" becoming "car", clears the stamp, so it
      // cancels a pending translation rather than starting one.
      if (sLen > 0 && sLen != this.previousStringLength) {
        this.lastTimeTextChanged = System.currentTimeMillis();
      } else {
        this.lastTimeTextChanged = -1;
      }
      this.previousStringLength = sLen;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void translatorWatcher() {

      // Runs on the timer thread, so the translation is posted to the UI thread; the stamp is
      // cleared after each decision so one pause triggers one attempt.
      sourceTextWatcherTask = new TimerTask() {
        @Override
        public void run() {
          if (SourceTextWatcher.this.lastTimeTextChanged >= 0 && System.currentTimeMillis() - SourceTextWatcher.this.lastTimeTextChanged >= 250L) {
            if (Utilities.debug) {
              Utilities.log("##### TranslatorFragment: handleTextChange: " + (!TranslatorFragment.isHistorySelection ? "performing translation" : " from history."));
            }

            if (TranslatorFragment.isHistorySelection) {
              TranslatorFragment.isHistorySelection = false;
            } else {
              GfContextManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  progressBar.setVisibility(View.VISIBLE);
                  performTranslation();
                }
              });
            }

            SourceTextWatcher.this.lastTimeTextChanged = -1;
          }
        }
      };
      // Starts 700 ms after creation and repeats every 700 ms on the shared Utilities.timer until
      // onDestroy cancels it.
      Utilities.timer.schedule(sourceTextWatcherTask, 700L, 700L);

    }
  }

  /**
   * Also called by onViewCreated. Before the view exists it only remembers to show later;
   * afterwards it shows and sets the spinners each time and builds the UI on the first call.
   */
  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (Utilities.debug) {
      Utilities.log("### TranslatorFragment: onHiddenChanged: translatorFragmentView = " + translatorFragmentView);
    }

    if (translatorFragmentView == null) {
      this.shouldShowTranslator = true;
    } else {
      LanguagePickerActivity.showSpinners();

      LanguagePickerActivity.setupLanguageSpinner(0, 0, this.entry.getLangFromLong());
      LanguagePickerActivity.setupLanguageSpinner(0, 1, this.entry.LangToLong);

      if (!this.isInitDone) {
        buildUI();
        addKeyboardVisibleListener();
        this.isInitDone = true;
      }
    }
  }

  /**
   * Static, and its null state marks whether translatorStartup's one-time work has run in this
   * process.
   */
  private static SpeechRecognitionManager speechRecognitionManager = null;

  /**
   * Sets up the speech manager, the web view, the service availability test and the history and
   * favorites lists once per process; later fragments skip all of it.
   */
  private void translatorStartup() {
    if (speechRecognitionManager == null) {
      speechRecognitionManager = new SpeechRecognitionManager();

      GoogleTranslator.setupWebView();

      TranslationManager.testGoogleAvailable();

      speechRecognitionManager.init();

      HistoryManager.loadHistory();
      HistoryManager.loadFavorites();
    }
  }

  public void handleHistorySelection(Entry pEntry) {
    // Must be set before the source text changes below so the watcher sees it on its next tick.
    // Only a change of length stamps the watcher, so a text of the same length leaves it unset.
    isHistorySelection = pEntry.getFromText().length() != this._sourceEditText.length();

    // The history's own Entry becomes entry; the translation and romanization are shown before the
    // source text is set, so the watcher's handling of that edit finds them in place.
    entry = pEntry;
    this._translatedTextView.setText(entry.TranslatedText);
    setRomanizationFromText();
    setRomanizationToText();
    this._sourceEditText.setText(entry.getFromText());
    // Refreshes languages from the selected entry and lays the screen out as if the keyboard were
    // down.
    handleLanguageUpdate();
    resetTranslationUIElements(false);
  }

  /**
   * Builds a "did you mean" message from the string resource and the suggestion; a failure while
   * showing it is logged and no dialog appears.
   */
  private void handleTypos() {
    if (!Utilities.isEmpty(this.entry.TypoSuggestion)) {
      try {
        String message = getResources().getString(R.string.translation_did_you_mean) + this.entry.TypoSuggestion;
        showTypoDialog(message);
      } catch (Exception e) {
        AnalyticsManager.logException("handle-typos", "", e);
        e.printStackTrace();
      }
    }
  }

  /**
   * The message is rendered as HTML; No discards the suggestion, Yes applies it.
   */
  private void showTypoDialog(String message) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setMessage(Html.fromHtml(message)).setCancelable(true).setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        entry.TypoSuggestion = "";
        dialog.dismiss();
      }
    }).setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        replaceTypoTranslation();
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Strips the wrappers so "<b><i>hello</i></b> world" becomes "hello world", makes that the
   * source text, clears the suggestion so the Entry passed to replaceLastEntry carries none, and
   * translates again.
   */
  private void replaceTypoTranslation() {
    if (!Utilities.isEmpty(this.entry.TypoSuggestion)) {
      this.entry.TypoSuggestion = this.entry.TypoSuggestion.replace(B_I, "");
      this.entry.TypoSuggestion = this.entry.TypoSuggestion.replace(B_I_END, "");
      setSourceText(this.entry.TypoSuggestion);
      this.entry.TypoSuggestion = "";

      //Replace the last history entry with this.
      HistoryManager.historyManager.replaceLastEntry(entry);
      AnalyticsManager.logEvent("translate-fix-typo");
      performTranslation();
    }
  }

  /**
   * Replaces entry with new Entry(entry, "") before emptying every text view, and resets the
   * mismatch flag so the next text can warn again.
   */
  private void clearText() {
    this.entry = new Entry(this.entry, "");

    this._sourceEditText.setText("");
    this._translatedTextView.setText("");
    this._romanizationFromTextView.setText("");
    this._romanizationToTextView.setText("");
    Entry.alreadyShownLanguageMismatchAlert = false;
    resetTranslationUIElements(false);
  }

  /**
   * Null is ignored. The trimmed text goes into both the entry and the box, and the box edit
   * reaches SourceTextWatcher like typing does.
   */
  public void setSourceText(String text) {
    if (text != null) {
      text = text.trim();
      this.entry.setFromText(text);
      this._sourceEditText.setText(text);
      Entry.alreadyShownLanguageMismatchAlert = false;
    }
  }

  /**
   * Null until onCreateView; onHiddenChanged treats null as a view that is not ready yet.
   */
  private View translatorFragmentView;
}
