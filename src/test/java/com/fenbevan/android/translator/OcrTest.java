package com.fenbevan.android.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbevan.android.workers.utils.PermissionsManager;
import com.fenbevan.ocr.CaptureActivity;
import com.fenbevan.ocr.FingerPaint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class OcrTest extends AppTestBase {

  private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

  @Test
  public void cameraScreenTranslatesTheRecognisedTextFollowingATypo() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    launch();
    view(R.id.btnOCR).performClick();
    Intent started = shadowOf(this.activity).getNextStartedActivity();
    assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
    assertEquals("en", started.getStringExtra("langFrom"));
    assertEquals("es", started.getStringExtra("langTo"));

    CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
    ((EditText)capture.findViewById(R.id.recognized_text)).setText("hello wrld");
    capture.findViewById(R.id.btnTranslateRecognized).performClick();
    TextView shown = capture.findViewById(R.id.recognized_translation);
    waitFor(() -> shown.getText().toString().equals("hola mundo"));
  }

  @Test
  public void permissionsAskedThenGrantedOrDenied() throws Exception {
    launch();
    view(R.id.btnFingerPaint).performClick();
    ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
    assertEquals(PermissionsManager.REQUEST_CODE, request.requestCode);
    // Nothing opens but the system's question.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(this.activity).getNextStartedActivity().getAction());
    assertNull(shadowOf(this.activity).getNextStartedActivity());
    int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
    this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    assertEquals(FingerPaint.class.getName(), shadowOf(this.activity).getNextStartedActivity().getComponent().getClassName());

    view(R.id.btnOCR).performClick();
    request = shadowOf(this.activity).getLastRequestedPermission();
    shadowOf(this.activity).getNextStartedActivity();
    int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
    this.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
    assertNull(shadowOf(this.activity).getNextStartedActivity());
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Camera and storage permission is required for Visual Translator"));
  }
}
