/*
 * Turns text into one clickable, coloured span per whitespace-separated word; tapping a span
 * speaks that word in the given language on a background thread through Media.speakText.
 */
package com.fenbevan.android.translator;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.fenbevan.android.translator.util.GfAsyncTask;
import com.fenbevan.android.workers.tts.Media;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClickableWords {

  /**
   * Runs of non-whitespace, so punctuation stays with its word: "Hola, amigo." gives the spans
   * "Hola," and "amigo.".
   */
  private static final Pattern WORD = Pattern.compile("\\S+");

  /** Shows the text in the view, in that colour, each word speaking itself in that language when tapped. */
  public static void init(TextView textView, String text, final String lang, final int color) {
    if (text == null) {
      // A null text shows as empty, with no spans.
      text = "";
    }
    SpannableString spannable = new SpannableString(text);
    Matcher matcher = WORD.matcher(text);
    while (matcher.find()) {
      final String word = matcher.group();
      spannable.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View view) {
          // Speech runs on the GfAsyncTask pool, so the tap returns at once on the UI thread.
          GfAsyncTask.execute(new Runnable() {
            @Override
            public void run() {
              Media.speakText(word, lang);
            }
          });
        }

        @Override
        public void updateDrawState(TextPaint paint) {
          // Overriding without calling super leaves only the colour set, so the words are not
          // underlined like default links.
          paint.setColor(color);
        }
      }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    textView.setText(spannable);
    // Without LinkMovementMethod the view would not deliver taps to the ClickableSpans.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
  }
}
