/*
 * Checks runtime permissions against the current activity and routes the user's answer back to a
 * callback. If every permission is already held, requestPermissions calls hasPermissions at once.
 * Otherwise it stores the callback and message and starts the system request, and the activity
 * must forward the result to onRequestPermissionsResult, which uses up the stored callback. Only
 * one request is remembered at a time, so a second request replaces the first one's callback and
 * message.
 */
package com.fenbevan.android.workers.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.fenbevan.android.workers.GfContextManager;

public class PermissionsManager {

	public interface PermissionsCallback {

		void onPermissionDenied(boolean permanentlyDenied);

		void onPermissionGranted();

		/** Everything asked for was already granted. */
		void hasPermissions();
	}

	/**
	 * Ties the system's answer to this class; results carrying another code are ignored.
	 */
	public static final int REQUEST_CODE = 4321;

	private static PermissionsCallback pendingCallback;

	private static String pendingMessage;

	public static void requestPermissions(String[] permissions, String message, PermissionsCallback callback) {
		Activity activity = GfContextManager.getActivity();
		boolean granted = true;
		// One missing permission is enough to request the whole array again, including those
		// already granted.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				granted = false;
		}
		if (granted) {
			callback.hasPermissions();
			return;
		}
		pendingCallback = callback;
		pendingMessage = message;
		ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
	}

	/**
	 * The activity hands the user's answer on here. A denial shows the message of the request, and
	 * is permanent when the system no longer asks the user.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsCallback callback = pendingCallback;
		// The callback is cleared before handling, so a repeated delivery of the same result is
		// ignored.
		if (requestCode != REQUEST_CODE || callback == null)
			return;
		pendingCallback = null;

		Activity activity = GfContextManager.getActivity();
		// An empty result array, which the platform delivers when the request is interrupted,
		// counts as a denial.
		boolean denied = grantResults.length == 0;
		boolean permanentlyDenied = false;
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied = true;
				// After a denial, a false rationale answer means the system will not ask again,
				// and any one such permission makes the whole denial permanent.
				permanentlyDenied |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
			}
		}
		if (denied) {
			new AlertDialog.Builder(activity).setMessage(pendingMessage).setPositiveButton(android.R.string.ok, null).show();
			callback.onPermissionDenied(permanentlyDenied);
		} else {
			callback.onPermissionGranted();
		}
	}
}
