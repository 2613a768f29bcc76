/*
 * Stand-in for the Google Mobile Ads SDK (see README): only the members the app calls. There is no ad
 * server here, so every load fails through its callback and nothing is shown.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
