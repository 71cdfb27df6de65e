/*
 * Runs as a Robolectric JUnit test. Settings are written before the activity is built, so its
 * first reads of the preferences see the stub server's address. The activity is then run through
 * its start, and queued main-thread work is drained before the window is drawn into a fixed-size
 * bitmap.
 */
package com.fenbevan.android.translator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;

/**
 * The start command of the README: the host's part only. It starts the stand-in servers of stubs/,
 * points the app's settings at them, starts the activity of the manifest's launcher intent and
 * writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

  @Test
  public void launch() throws Exception {
    StubServer server = new StubServer(new File("stubs"));
    Context context = RuntimeEnvironment.getApplication();
    // commit() writes synchronously, so both addresses are stored before the activity starts; an
    // empty repository address makes PackageManager.fromContext throw.
    PreferenceManager.getDefaultSharedPreferences(context).edit()
      .putString("translationServiceUrl", server.url())
      .putString("packageRepositoryUrl", server.url())
      .commit();
    Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Class.forName gives Class<?>, hence the unchecked cast.
    @SuppressWarnings("unchecked")
    Class<? extends Activity> activityClass = (Class<? extends Activity>)Class.forName(launcher.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
    // Runs Runnables posted to the UI thread during setup, so their changes show in the picture.
    ShadowLooper.idleMainLooper();

    View screen = activity.getWindow().getDecorView();
    // No real window lays out the decor view here, so it is sized to match the 1080x1920 bitmap.
    screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 1080, 1920);
    Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    server.stop();
  }
}
