/*
 * Preloads one app-open ad and shows it whenever the app comes back to the foreground. It detects
 * that by counting started activities through lifecycle callbacks it registers on itself, and
 * tracks the current activity to show the ad on. It shares two static flags with MainActivity:
 * pickerRequested skips one return, and adsShown is set whenever an ad is shown.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app-open ad and shows it when the app comes back to the front, except on the return
 * from a camera or gallery trip that MainActivity asked for.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {
    private static final String LOG_TAG = "AppOpenManager";

    private final Application application;
    private AppOpenAd appOpenAd;
    /**
     * With the null check on appOpenAd, this keeps at most one ad loaded or loading at a time.
     */
    private boolean loadingAd = false;
    private Activity currentActivity;
    private int startedActivities = 0;

    public AppOpenManager(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        fetchAd();
    }

    private void fetchAd() {
        if (loadingAd || appOpenAd != null) {
            return;
        }
        loadingAd = true;
        AppOpenAd.load(application, application.getString(R.string.app_open_ads), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        loadingAd = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing the flag on failure lets the next foreground return start a new
                        // load.
                        loadingAd = false;
                        Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                    }
                });
    }

    private void onAppForegrounded() {
        if (MainActivity.pickerRequested) {
            // The flag is consumed here, so only the one return it was set for is skipped.
            MainActivity.pickerRequested = false;
            return;
        }
        if (appOpenAd == null) {
            fetchAd();
            return;
        }
        MainActivity.adsShown = true;
        appOpenAd.show(currentActivity);
        // An app-open ad is shown once, so it is dropped and the next one is requested straight
        // away.
        appOpenAd = null;
        fetchAd();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        // The count is 0 only when nothing was started. Moving between screens starts the new one
        // before the old one stops (1 to 2 to 1), so it shows no ad.
        if (startedActivities++ == 0) {
            onAppForegrounded();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when it is still the tracked screen, so a screen set by a later start or
        // resume is kept.
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
