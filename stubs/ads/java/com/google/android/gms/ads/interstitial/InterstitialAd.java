/*
 * Stand-in for the Google Mobile Ads SDK (see README): only the members the app calls. There is no ad
 * server here, so every load fails through its callback and nothing is shown.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;

public abstract class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        AdLoadCallback.failLater(callback);
    }

    public abstract void show(Activity activity);
}
