/*
 * Builds a query address from the service address in the preferences, fetches the answer over
 * HttpURLConnection and reads the JSON array into Entry's static fields. translate chains request
 * and parse, while isAvailable sends a fixed probe through request and keeps only whether it
 * raised an IOException. setupWebView replaces the user agent that request reads at call time, so
 * it only affects requests made after it runs. A JSONException from parse goes to the caller of
 * translate.
 */
package com.fenbevan.android.workers.translator;

import android.webkit.WebSettings;

import com.fenbevan.android.workers.Entry;
import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.TranslatorPreferences;
import com.fenbevan.android.workers.utils.AnalyticsManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The online translation service: its web translation endpoint, at the address set in the preferences. */
public class GoogleTranslator {

	/**
	 * Used only while the preference "translationServiceUrl" is unset; the tests point that
	 * preference at their own server.
	 */
	private static final String DEFAULT_SERVICE_URL = "https://translate.googleapis.com";

	/**
	 * Sent with every request until setupWebView succeeds.
	 */
	private static String userAgent = "Mozilla/5.0";

	/** Takes the user agent that a web view of this device reports, which the service expects. */
	public static void setupWebView() {
		try {
			// Any exception is logged, and the previous user agent stays in use.
			userAgent = WebSettings.getDefaultUserAgent(GfContextManager.getAppContext());
		} catch (Exception e) {
			AnalyticsManager.logException("web-view", null, e);
		}
	}

	static boolean isAvailable() {
		try {
			// Costs a full round trip, bounded by the 10 s timeouts, so it belongs off the UI
			// thread. The body is not parsed, so any 200 answer counts as available, and only an
			// IOException counts as unavailable.
			request("en", "en", "hello");
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void translate(Entry entry) throws IOException, JSONException {
		parse(request(entry.getLangFromForTranslation(), entry.getLangToForTranslation(), entry.getFromText()));
	}

	private static String request(String from, String to, String text) throws IOException {
		// Each parameter is URL-encoded as UTF-8, so a text "a b" is sent as "a+b".
		String url = TranslatorPreferences.getString("translationServiceUrl", DEFAULT_SERVICE_URL) + "/translate_a/single?client=gtx&sl="
				+ URLEncoder.encode(from, "UTF-8") + "&tl=" + URLEncoder.encode(to, "UTF-8") + "&dt=t&dt=rm&dt=qc&dt=ld&q="
				+ URLEncoder.encode(text, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both timeouts are in milliseconds; without them a stalled server would hold the
		// background thread indefinitely.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("User-Agent", userAgent);
		try {
			// getResponseCode sends the request, and any answer other than 200 becomes an
			// IOException, so callers treat it like a network failure.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("The translation service answered " + code);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// The whole body is collected as bytes before decoding, so a multi-byte UTF-8
			// character split across two reads still decodes whole.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the service's answer into Entry's static fields: [0] the segments [translated, source]
	 * and a last [null, null, romanized target, romanized source] where there is a romanization,
	 * [2] the detected source language, [7] the typo suggestion [marked up, plain] or null, [8][0]
	 * the identified languages.
	 */
	static void parse(String answer) throws JSONException {
		// A JSONException is thrown if the shape differs, and nothing is written to Entry until
		// the segments and languages have been read.
		JSONArray root = new JSONArray(answer);
		JSONArray segments = root.getJSONArray(0);
		StringBuilder translated = new StringBuilder();
		String romanizedTo = null;
		String romanizedFrom = null;
		// Example: [["hola","hello"],[null,null,"ola","helo"]] gives the translation "hola",
		// romanizedTo "ola" and romanizedFrom "helo". Translated pieces are appended in order.
		for (int i = 0; i < segments.length(); i++) {
			JSONArray segment = segments.getJSONArray(i);
			if (!segment.isNull(0)) {
				translated.append(segment.getString(0));
			} else {
				// If several segments start with null, the last one's romanizations win.
				romanizedTo = segment.isNull(2) ? null : segment.getString(2);
				romanizedFrom = segment.length() < 4 || segment.isNull(3) ? null : segment.getString(3);
			}
		}

		List<String> identified = new ArrayList<String>();
		// The list at [8][0] takes precedence. The single code at [2] is used only when [8] is
		// null or absent, and if both are missing the list stays empty.
		if (!root.isNull(8)) {
			JSONArray languages = root.getJSONArray(8).getJSONArray(0);
			for (int i = 0; i < languages.length(); i++)
				identified.add(languages.getString(i));
		} else if (!root.isNull(2)) {
			identified.add(root.getString(2));
		}

		// success is set last, after every other field.
		Entry.translatedTextString = translated.toString();
		Entry.romanizationToText = romanizedTo;
		Entry.romanizationFromText = romanizedFrom;
		Entry.typoSuggestionString = root.isNull(7) ? null : root.getJSONArray(7).getString(0);
		Entry.langIdentified = identified;
		Entry.success = true;
	}
}
