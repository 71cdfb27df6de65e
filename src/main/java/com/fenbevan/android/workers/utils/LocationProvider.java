package com.fenbevan.android.workers.utils;

import java.util.Locale;

public class LocationProvider {

	/** The country of the device's locale. */
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
}
