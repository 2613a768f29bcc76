/*
 * Smoke run with no assertions. It starts SplashActivity with the package's launcher intent and
 * waits out 3.4 s of looper time. It then builds MainActivity from whatever the splash started,
 * and taps Camera as a first-time user with storage granted. Each step prints which screen is up,
 * whether the comic assets became ready, and what the main screen asked to start.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app from its launcher under Robolectric and prints which screen is up (README):
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws InterruptedException {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Screen up: " + splash.getClass().getSimpleName());
        // Looper time only, so any delayed start the splash posted within 3.4 s runs before the
        // next started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Screen up: " + main.getClass().getSimpleName());

        // Camera, as a first-time user taps it: the comic assets come from the asset server.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.ivCamera).performClick();
        // Up to 200 rounds of idling plus a 50 ms real sleep, about 10 s. The idle runs results
        // posted to the main looper, and the sleep lets background work progress.
        for (int i = 0; i < 200 && !ViewUtils.isAssetsReady(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Comic assets ready: " + ViewUtils.isAssetsReady() + ", in " + ViewUtils.baseDir);
        Intent camera = shadowOf(main).getNextStartedActivity();
        // Prints "nothing" when the main screen started no activity after the tap.
        System.out.println("Asked for: " + (camera == null ? "nothing" : camera.getAction()));
    }
}
