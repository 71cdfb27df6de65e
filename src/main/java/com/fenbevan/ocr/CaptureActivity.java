package com.fenbevan.ocr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbevan.android.translator.R;
import com.fenbevan.ocr.language.TranslateAsyncTask;
import com.fenbevan.ocr.language.Translator;

/**
 * The camera translation screen. Stand-in: the camera and the recognition engine are not rebuilt
 * here; the recognised-text field takes their place, filled as recognition would fill it and open
 * to the user's correction. Its text goes to the app's Translator hook.
 */
public class CaptureActivity extends Activity {

  private EditText recognizedText;

  private TextView translationView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ocr);
    this.recognizedText = findViewById(R.id.recognized_text);
    this.translationView = findViewById(R.id.recognized_translation);
    findViewById(R.id.btnTranslateRecognized).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TranslateAsyncTask.screen = CaptureActivity.this;
        Translator.translator.performTranslation(getIntent().getStringExtra("langFrom"), getIntent().getStringExtra("langTo"), CaptureActivity.this.recognizedText.getText().toString());
      }
    });
  }

  public void showTranslation(boolean success, String translation) {
    this.translationView.setText(success ? translation : getString(R.string.translation_failed));
  }
}
