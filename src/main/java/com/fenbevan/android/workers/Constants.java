package com.fenbevan.android.workers;

public class Constants {

	/** Lines of the source field while the soft keyboard is hidden. */
	public static final int TEXT_EDIT_MAX_LINES = 4;
}
