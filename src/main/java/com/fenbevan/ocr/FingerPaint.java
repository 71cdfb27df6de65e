package com.fenbevan.ocr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fenbevan.android.translator.R;

/**
 * The handwriting translation screen: a surface that the finger writes on, over the recognised text
 * of the camera screen. Stand-in: the handwriting recognition engine is not rebuilt here, so the
 * recognised text is the field that the user fills or corrects.
 */
public class FingerPaint extends CaptureActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = findViewById(R.id.ocr_root);
    root.addView(new PaintView(this), 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
  }

  static class PaintView extends View {

    private final Path path = new Path();

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    PaintView(Context context) {
      super(context);
      setBackgroundColor(Color.WHITE);
      this.paint.setColor(Color.BLACK);
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setStrokeWidth(8f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        this.path.moveTo(event.getX(), event.getY());
      } else {
        this.path.lineTo(event.getX(), event.getY());
      }
      invalidate();
      return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawPath(this.path, this.paint);
    }
  }
}
