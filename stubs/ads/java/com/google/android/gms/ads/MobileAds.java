/*
 * Stand-in for the Google Mobile Ads SDK (see README): only the members the app calls. There is no ad
 * server here, so every load fails through its callback and nothing is shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // This calls back at once, unlike the SDK, which calls back when setup finishes.
        listener.onInitializationComplete(new InitializationStatus() {
        });
    }
}
