package com.fenbevan.android.workers.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.fenbevan.android.workers.TranslatorPreferences;

public class GfTTSUtil {

	private static final String VOICE_SPEED = "voiceSpeed";

	private static final int MIN_SPEED = 25;

	private static final int MAX_SPEED = 200;

	/**
	 * Shows a voice speed control by the button. The speed, in percent of the normal one, is kept in
	 * the preferences, where Media reads it for the next speech.
	 */
	public static void addVoiceSpeedSeekBarWorker(View button) {
		SeekBar seekBar = new SeekBar(button.getContext());
		seekBar.setMax(MAX_SPEED - MIN_SPEED);
		seekBar.setProgress(TranslatorPreferences.getInt(VOICE_SPEED, 100) - MIN_SPEED);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				TranslatorPreferences.saveInt(VOICE_SPEED, progress + MIN_SPEED);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		int width = (int) (240 * button.getResources().getDisplayMetrics().density);
		PopupWindow popup = new PopupWindow(seekBar, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		popup.showAsDropDown(button);
	}

	/** The speech rate that the voice speed control set; 1 is normal. */
	public static float getSpeechRate() {
		return TranslatorPreferences.getInt(VOICE_SPEED, 100) / 100f;
	}
}
