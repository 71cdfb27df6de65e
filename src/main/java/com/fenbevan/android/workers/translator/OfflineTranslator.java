/*
 * Translates text on the device with installed machine-translation packages, reporting the outcome
 * through a TranslationCallback and static Entry fields. initializeTranslationEngine must run
 * first to obtain the package manager and fill the size table; without it every request fails.
 * useOfflineTranslator first looks for one package going straight from the source to the target
 * language. If there is none, it searches for two packages chained through an intermediate
 * language and picks among several candidates by the sizes in the table. When a needed package is
 * not yet installed, its installation is scheduled a second later and the current request is
 * reported as failed.
 */
package com.fenbevan.android.workers.translator;

import com.fenbevan.android.workers.Entry;
import com.fenbevan.android.workers.GfContextManager;
import com.fenbevan.android.workers.offline.MtPackage;
import com.fenbevan.android.workers.offline.PackageManager;
import com.fenbevan.android.workers.utils.AnalyticsManager;
import com.fenbevan.android.workers.utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

class OfflineTranslator {

	/**
	 * Stays null until initializeTranslationEngine succeeds; useOfflineTranslator checks it and
	 * fails with code 4 while it is null.
	 */
	private static PackageManager packageManager;
	/**
	 * Keys are source and target language codes joined by a hyphen, the same form
	 * getLangToPackages builds; values are numeric strings that it parses to rank candidate pairs.
	 */
	private static HashMap<String, String> langCodeToSizeMap = new HashMap<String, String>();
	
	/**
	 * Any exception is only logged, so if PackageManager.fromContext throws, packageManager is
	 * never assigned and later requests report failure instead of throwing.
	 */
	static void initializeTranslationEngine() {
		try {
			packageManager = PackageManager.fromContext(GfContextManager.getAppContext());
			loadLangCodeToSizeMap();
		} catch (Exception e) {
			AnalyticsManager.logException("translation-exception", null, e);
		}
	}
	
	static void useOfflineTranslator(final Entry entry,
			final TranslationCallback callback) {
		
		if (packageManager == null) {
			callback.translationFailed(4, null);
			return;
		}

		final MtPackage activePackage = getActivePackage(entry.getLangFrom(), entry.getLangTo());
		if (Utilities.debug)
			Utilities.log("### OfflineTranslator: useOfflineTranslator: activePackage = " + activePackage);

		// Both handlers return 0 when a translation has been started, -1 when an installation was
		// scheduled instead, and -2 when no usable package route exists; success is never reported
		// here but by the asynchronous package callbacks.
		int result = handleFirstLevelOffline(activePackage, callback, entry);

		// No direct package: try translating through an intermediate language.
		if (result == -2)
			result = handleSecondLevelOffline(callback, entry);

		// Both -1 and -2 end the request with code 4; with -1 the scheduled installation still
		// proceeds in the background, so a later request for the same languages can find the
		// package installed.
		if (result != 0)
			callback.translationFailed(4, null);
	}

	private static int handleFirstLevelOffline(final MtPackage activePackage, final TranslationCallback translationCallback, final Entry entry) {

		// -2 tells the caller to try the two-package route.
		if (activePackage == null)
			return -2;

		// The install is posted on Utilities.handler with a one-second delay and -1 is returned,
		// so the caller reports failure at once instead of waiting for the installation.
		if (!activePackage.isInstalled()) {
			Utilities.handler.postDelayed(new Runnable() {
				public void run() {
					installPackages(activePackage, null);
				}
			}, 1000);

			return -1;
		}

		MtPackage.TranslationCallback mtCallback = new MtPackage.TranslationCallback() {

			@Override
			public void onTranslationDone(String toText) {

				// The results go into static Entry fields shared by all requests, and the
				// romanization and typo fields are cleared so values left from an earlier
				// translation are not reported with this one.
				Entry.translatedTextString = toText;

				Entry.romanizationFromText = null;
				Entry.romanizationToText = null;
				Entry.typoSuggestionString = null;
				Entry.success = true;

				translationCallback.translationSuccessful();

				if (Utilities.debug)
					Utilities.log("### OfflineTranslator: performTranslation: MtPackage.TranslationCallback: onTranslationDone: translation = " + toText);
			}
		};

		// A translation error is logged and reported as failure code 4, the same code the caller
		// uses for every offline failure.
		com.fenbevan.android.workers.offline.Package.ExceptionCallback exceptionCallback = new com.fenbevan.android.workers.offline.Package.ExceptionCallback() {

			public void onException(Exception e) {

				AnalyticsManager.logException("translation-exception", null, e);
				translationCallback.translationFailed(4, null);
				e.printStackTrace();
			}
		};

		activePackage.translate(entry.getFromText(), mtCallback, exceptionCallback, false, false);

		// 0 only means the translation was started; the outcome arrives later through mtCallback
		// or exceptionCallback.
		return 0;
	}

	/**
	 * Scans every package without stopping, so when several match the same language pair the last
	 * one in the manager's list is returned; null means no direct package exists.
	 */
	private static MtPackage getActivePackage(String languageFrom, String languageTo) {

		MtPackage result = null;
		List<MtPackage> packagesList = packageManager.getMtPackages();

		for (MtPackage mtPackage : packagesList) {

			if (mtPackage.getSourceLanguage().getLanguage().equals(languageFrom)
					&& mtPackage.getTargetLanguage().getLanguage().equals(languageTo)) {
				result = mtPackage;
			}
		}

		return result;
	}
	
	
	/**
	 * 
	 * @param package2 can be null
	 */
	private static void installPackages(com.fenbevan.android.workers.offline.Package package1, com.fenbevan.android.workers.offline.Package package2) {

		// Only packages not yet installed are passed on, so the list can be empty if both became
		// installed during the one-second delay.
		List<com.fenbevan.android.workers.offline.Package> packagesList = new ArrayList<com.fenbevan.android.workers.offline.Package>(2);

		if (!package1.isInstalled()) packagesList.add(package1);
		if (package2 != null && !package2.isInstalled()) packagesList.add(package2);
		// Progress and completion are only logged and errors only printed; nothing here re-runs
		// the translation once the install finishes.
		PackageManager.installPackages(packagesList,
				new com.fenbevan.android.workers.offline.Package.ProgressCallback() {

					public void onProgress(int progress) {

						if (Utilities.debug)
							Utilities.log(" ### OfflineTranslator: installPackage: onProgress: progress = " + progress);
					}
				}, new com.fenbevan.android.workers.offline.Package.InstallCallback() {

					@Override
					public void onInstall() {

						if (Utilities.debug)
							Utilities.log(" ### OfflineTranslator: installPackage: onInstall: success");
					}
				}, new com.fenbevan.android.workers.offline.Package.ExceptionCallback() {

					public void onException(Exception e) {

						e.printStackTrace();
					}
				});

	}

	/**
	 * Translates in two hops, from the source language to an intermediate language and then to the
	 * target, and uses the same return codes as handleFirstLevelOffline.
	 */
	private static int handleSecondLevelOffline(final TranslationCallback translationCallback, final Entry entry) {
		
		// First, collect all packages that contain the source language of the
		// translation.
		final List<MtPackage> packagesList = getLangFromPackages(entry.getLangFrom());

		if (Utilities.debug)
			Utilities.log("### OfflineTranslator: handleSecondLevelOffline: packagesList = " + packagesList);
		
		if (packagesList == null || packagesList.size() == 0)
			return -2;

		// If we have packages, find the packages that will help with the
		// translation
		final MtPackage[] found = getLangToPackages(packagesList, entry.getLangTo());
		if (Utilities.debug)
			Utilities.log("### OfflineTranslator: handleSecondLevelOffline: found = " + ((found != null) ? Arrays.asList(found) : "no packages."));

		// -2 also covers the case where several pairs exist but none has a known size, since
		// getLangToPackages then returns null.
		if (found == null || found.length != 2)
			return -2;

		final MtPackage package1 = found[0];
		final MtPackage package2 = found[1];

		// Both packages must be installed; if either is missing, installation of both is scheduled
		// instead, and installPackages skips whichever one is already present.
		if (package1.isInstalled() && package2.isInstalled()) {
			
			// The two hops run strictly one after the other because the first hop's callback
			// starts the second, and only the second hop writes the Entry fields and reports
			// success.
			MtPackage.TranslationCallback mtCallback = new MtPackage.TranslationCallback() {

				@Override
				public void onTranslationDone(final String toText) {

					if (Utilities.debug)
						Utilities.log("### OfflineTranslator: performTranslation: MtPackage.TranslationCallback: onTranslationDone: translation = " + toText);

					// then translate the output of the first translation to the second language
					MtPackage.TranslationCallback mtCallback = new MtPackage.TranslationCallback() {

						@Override
						public void onTranslationDone(String toText) {

							if (Utilities.debug)
								Utilities.log("### OfflineTranslator: performTranslation: MtPackage.TranslationCallback: onTranslationDone: translation = " + toText);

							Entry.translatedTextString = toText;

							Entry.romanizationFromText = null;
							Entry.romanizationToText = null;
							Entry.typoSuggestionString = null;
							Entry.success = true;

							translationCallback.translationSuccessful();
						}
					};

					com.fenbevan.android.workers.offline.Package.ExceptionCallback exceptionCallback = new com.fenbevan.android.workers.offline.Package.ExceptionCallback() {

						public void onException(Exception e) {

							AnalyticsManager.logException("translation-exception", null, e);
							translationCallback.translationFailed(4, null);
						}
					};

					package2.translate(toText, mtCallback, exceptionCallback, false, false);
				}
			};

			// A failure in either hop is reported as code 4 through that hop's own exception
			// callback; after a first-hop failure the second hop never starts.
			com.fenbevan.android.workers.offline.Package.ExceptionCallback exceptionCallback = new com.fenbevan.android.workers.offline.Package.ExceptionCallback() {

				public void onException(Exception e) {

					AnalyticsManager.logException("translation-exception", null, e);
					translationCallback.translationFailed(4, null);
				}
			};

			// translate into the intermediate language first
			package1.translate(entry.getFromText(), mtCallback, exceptionCallback, false, false);
			return 0;
		}
		
		// trigger the installation of both packages. 
		Utilities.handler.postDelayed(new Runnable() {
			public void run() {
				installPackages(package1, package2);
			}
		}, 1000); 

		return -1;
	}

	/**
	 * Finds a pair of MtPackages that will be used for translating to
	 * languageTo. For every package in packagesList, a package is looked up
	 * whose source language is that package's target language and whose target
	 * language is languageTo. Such a pair enables the translation from
	 * languageFrom to languageTo. If several pairs are found, the choice is
	 * based on the known package sizes in langCodeToSizeMap.
	 * 
	 * @param packagesList
	 *            contains the MtPackages whose source language matches
	 *            languageFrom.
	 * @return an array of 2 MtPackage elements, or null if none was found.
	 */
	private static MtPackage[] getLangToPackages(List<MtPackage> packagesList, String languageTo) {

		// Stays null if there are several pairs and none of their codes has a parsable size, so
		// that case returns null.
		MtPackage[] best = null;

		List<MtPackage[]> pairsFound = new ArrayList<MtPackage[]>(10);

		for (MtPackage mtPackage : packagesList) {

			// Find a package whose source language is the target language of
			// mtPackage, whose target language is the languageTo.
			MtPackage mtPackage2 = getActivePackage(mtPackage.getTargetLanguage().getLanguage(), languageTo);
			if (mtPackage2 != null)
				pairsFound.add(new MtPackage[] { mtPackage, mtPackage2 });
		}

		if (pairsFound.size() == 0)
			return null;

		if (pairsFound.size() == 1)
			return pairsFound.get(0);

		int maxSize1 = 0;
		int maxSize2 = 0;
		int parsedSize1;
		int parsedSize2;
		// The first and second sizes keep separate maxima, and a pair becomes best when either of
		// its sizes beats its running maximum, so a later pair can win on one size alone. Example:
		// pair P sized 1000 and 500, then pair Q sized 800 and 900; P sets max1 to 1000 and max2
		// to 500, then Q raises max2 to 900 and becomes best although its first size is smaller.
		for (MtPackage[] pair : pairsFound) {

			MtPackage package1 = pair[0];
			MtPackage package2 = pair[1];

			// Find the size of the package by supplying the code of the package
			// to the langCodeToSizeMap.
			String languageCode1 = package1.getSourceLanguage().getLanguage() + "-" + package1.getTargetLanguage().getLanguage();
			String size1 = langCodeToSizeMap.get(languageCode1);

			String languageCode2 = package2.getSourceLanguage().getLanguage() + "-" + package2.getTargetLanguage().getLanguage();
			String size2 = langCodeToSizeMap.get(languageCode2);

			if (Utilities.debug)
				Utilities.log(" ### OfflineTranslator: getLangToPackages: sourceLangCode = " + languageCode1 + ", sourceSizeString = " + size1 + ", targetLangCode = "
						+ languageCode2 + ", targetSizeString = " + size2);

			// A missing key gives null, which Integer.parseInt rejects with NumberFormatException,
			// so unknown sizes stay -1 and never beat a maximum that starts at 0.
			parsedSize1 = -1;
			parsedSize2 = -1;

			try {
				parsedSize2 = Integer.parseInt(size2);
			} catch (NumberFormatException e) {
			}
			try {
				parsedSize1 = Integer.parseInt(size1);
			} catch (NumberFormatException e) {
			}

			if (parsedSize2 > maxSize2) {
				best = pair;
				maxSize2 = parsedSize2;
			}

			if (parsedSize1 > maxSize1) {
				best = pair;
				maxSize1 = parsedSize1;
			}
		}

		return best;
	}

	/**
	 * Used as the first step of handleSecondLevelOffline, to collect all
	 * packages that contain the source language of the translation.
	 * 
	 * @return all packages whose source language is languageFrom.
	 */
	private static List<MtPackage> getLangFromPackages(String languageFrom) {

		// Never returns null; an empty list means no package starts from languageFrom.
		List<MtPackage> result = new ArrayList<MtPackage>(4);
		List<MtPackage> packagesList = packageManager.getMtPackages();

		for (MtPackage mtPackage : packagesList) {

			if (mtPackage.getSourceLanguage().getLanguage().equals(languageFrom))
				result.add(mtPackage);
		}

		return result;
	}

	/**
	 * Fills the table read by getLangToPackages; put replaces existing keys, so calling
	 * initializeTranslationEngine again leaves the same contents.
	 */
	private static void loadLangCodeToSizeMap() {
		langCodeToSizeMap.put("af-nl", "480");
		langCodeToSizeMap.put("an-es", "1272");
		langCodeToSizeMap.put("ar-mt", "664");
		langCodeToSizeMap.put("ast-es", "3024");
		langCodeToSizeMap.put("ca-en", "2016");
		langCodeToSizeMap.put("ca-en_US", "2016");
		langCodeToSizeMap.put("ca-eo", "1376");
		langCodeToSizeMap.put("ca-es", "2312");
		langCodeToSizeMap.put("ca-fr", "784");
		langCodeToSizeMap.put("ca-oc", "1216");
		langCodeToSizeMap.put("ca-oc_aran", "1176");
		langCodeToSizeMap.put("ca-pt", "544");
		langCodeToSizeMap.put("cs-pl", "1520");
		langCodeToSizeMap.put("en-ca", "2992");
		langCodeToSizeMap.put("en-eo", "1176");
		langCodeToSizeMap.put("en-es", "3232");
		langCodeToSizeMap.put("en-gl", "2456");
		langCodeToSizeMap.put("eo-en", "1288");
		langCodeToSizeMap.put("es-an", "1072");
		langCodeToSizeMap.put("es-ast", "2184");
		langCodeToSizeMap.put("es-ca", "2296");
		langCodeToSizeMap.put("es-en", "2224");
		langCodeToSizeMap.put("es-en_US", "2224");
		langCodeToSizeMap.put("es-eo", "1328");
		langCodeToSizeMap.put("es-fr", "1936");
		langCodeToSizeMap.put("es-gl", "696");
		langCodeToSizeMap.put("es-it", "728");
		langCodeToSizeMap.put("es-oc", "864");
		langCodeToSizeMap.put("es-oc_aran", "840");
		langCodeToSizeMap.put("es-pt", "848");
		langCodeToSizeMap.put("es-pt_BR", "848");
		langCodeToSizeMap.put("eu-en", "2912");
		langCodeToSizeMap.put("eu-es", "3128");
		langCodeToSizeMap.put("fr-ca", "1040");
		langCodeToSizeMap.put("fr-eo", "3936");
		langCodeToSizeMap.put("fr-es", "2008");
		langCodeToSizeMap.put("fra-por", "1672");
		langCodeToSizeMap.put("gl-en", "1616");
		langCodeToSizeMap.put("gl-es", "624");
		langCodeToSizeMap.put("gl-pt", "864");
		langCodeToSizeMap.put("hin-urd", "384");
		langCodeToSizeMap.put("ht-en", "400");
		langCodeToSizeMap.put("id-ms", "584");
		langCodeToSizeMap.put("it-ca", "1584");
		langCodeToSizeMap.put("it-es", "784");
		langCodeToSizeMap.put("mkd-hbs_BS", "680");
		langCodeToSizeMap.put("mkd-hbs_HR", "680");
		langCodeToSizeMap.put("mkd-hbs_SR", "680");
		langCodeToSizeMap.put("ms-id", "576");
		langCodeToSizeMap.put("mt-he", "944");
		langCodeToSizeMap.put("nl-af", "440");
		langCodeToSizeMap.put("oc-ca", "1480");
		langCodeToSizeMap.put("oc-es", "1984");
		langCodeToSizeMap.put("oc_aran-ca", "1392");
		langCodeToSizeMap.put("oc_aran-es", "1360");
		langCodeToSizeMap.put("pl-cs", "880");
		langCodeToSizeMap.put("por-fra", "1608");
		langCodeToSizeMap.put("pt-es", "848");
		langCodeToSizeMap.put("pt-gl", "952");
		langCodeToSizeMap.put("ro-es", "1496");
		langCodeToSizeMap.put("srd-cat", "264");
		langCodeToSizeMap.put("sv-da", "456");
		langCodeToSizeMap.put("urd-hin", "648");
		langCodeToSizeMap.put("val-ca-es", "2312");
		langCodeToSizeMap.put("val-en-ca", "2984");
		langCodeToSizeMap.put("val-es-ca", "2280");		
	}
}
