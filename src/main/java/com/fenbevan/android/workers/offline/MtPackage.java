package com.fenbevan.android.workers.offline;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A translation package for one language pair. The translation engine is a plain stand-in: it
 * translates word by word from the installed package's word list, one "word TAB translation" a line.
 */
public class MtPackage extends Package {

	public interface TranslationCallback {
		void onTranslationDone(String translation);
	}

	private final Locale sourceLanguage;

	private final Locale targetLanguage;

	MtPackage(String code, String url, File file) {
		super(url, file);
		String[] languages = code.split("-");
		sourceLanguage = new Locale(languages[0]);
		targetLanguage = new Locale(languages[1]);
	}

	public Locale getSourceLanguage() {
		return sourceLanguage;
	}

	public Locale getTargetLanguage() {
		return targetLanguage;
	}

	/**
	 * Translates each word that the word list holds and leaves the others as they are, marked with
	 * '*' when markUnknown is set. The stand-in engine keeps no formatting, so keepFormatting changes
	 * nothing.
	 */
	public void translate(String text, TranslationCallback callback, ExceptionCallback exceptionCallback, boolean markUnknown,
			boolean keepFormatting) {
		Map<String, String> words = new HashMap<String, String>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] pair = line.split("\t");
				if (pair.length == 2)
					words.put(pair[0], pair[1]);
			}
		} catch (IOException e) {
			exceptionCallback.onException(e);
			return;
		}

		StringBuilder translation = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			String translated = words.get(word.toLowerCase(Locale.ROOT));
			if (translation.length() > 0)
				translation.append(' ');
			translation.append(translated != null ? translated : (markUnknown ? "*" + word : word));
		}
		callback.onTranslationDone(translation.toString());
	}

	@Override
	public String toString() {
		return sourceLanguage + "-" + targetLanguage;
	}
}
