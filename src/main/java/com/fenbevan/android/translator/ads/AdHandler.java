package com.fenbevan.android.translator.ads;

import com.fenbevan.android.workers.utils.Utilities;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and only counts the
 * interstitials asked for.
 */
public class AdHandler {

  public static int interstitialRequests = 0;

  public static void showInterstitial() {
    interstitialRequests++;
    Utilities.log("### AdHandler: interstitial requested");
  }
}
