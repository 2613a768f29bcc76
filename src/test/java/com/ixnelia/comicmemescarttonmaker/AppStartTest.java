/*
 * Robolectric tests of the launch and main-screen flow: the splash delay and its skip, the ad
 * container, the more menu's rate, share and privacy items, the rate prompt on back, the exit
 * screen, and the app open ad check on return. Time moves only when a test idles the paused main
 * looper, so delayed posts run at points the test chooses. MainActivity's static flags carry over
 * between tests and are cleared after each one.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;


import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void reset() {
        MainActivity.adsShown = false;
        MainActivity.pickerRequested = false;
    }

    private static void idle(long millis) {
        // Runs every main-thread task that falls due within the given time, delayed posts
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MainActivity main() {
        // setup takes the activity through create, start and resume, so its views and listeners
        // are live.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void splashShowsGifThenMainAfterThreeSeconds() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView gif = splash.findViewById(R.id.iv1);
        // Polls up to 100 times with 50 ms sleeps, about five seconds in all, so the image decode
        // can post its result to the main thread.
        for (int i = 0; i < 100 && gif.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();   // Glide decodes off the main thread
            Thread.sleep(50);
        }
        assertNotNull(gif.getDrawable());
        // Nothing is started before the splash delay has passed.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // 3400 ms is past the three-second delay, so by now the main screen has been started and
        // the splash is finishing.
        idle(3400);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The main screen puts exactly one view into the ad container.
        assertEquals(1, ((FrameLayout) main.findViewById(R.id.ad_view_container)).getChildCount());
    }

    @Test
    public void splashOpensMainAtOnceAfterAnAd() {
        MainActivity.adsShown = true;
        // With adsShown set, the main screen is started during setup itself, with no idling.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    private PopupMenu openMore(MainActivity main) {
        main.findViewById(R.id.ivMore).performClick();
        // The shadow keeps the last popup shown, which is the one just opened.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private void choose(PopupMenu menu, int index) {
        MenuItem item = menu.getMenu().getItem(index);
        // Calls the menu's listener directly, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }

    @Test
    public void moreMenuRatesSharesAndOpensPrivacy() {
        MainActivity main = main();
        choose(openMore(main), 0);
        Dialog rate = ShadowDialog.getLatestDialog();
        // The rate dialog opened from the menu hides its Later button.
        assertEquals(View.GONE, rate.findViewById(R.id.ivLater).getVisibility());
        rate.findViewById(R.id.ivRate).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link ends with this app's package id.
        assertTrue(store.getData().toString().endsWith("details?id=" + main.getPackageName()));

        idle(600);
        choose(openMore(main), 1);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));

        idle(600);
        choose(openMore(main), 2);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals("file:///android_asset/privacy_policy.html",
                shadowOf((WebView) page.findViewById(R.id.webPrivacy)).getLastLoadedUrl());
        page.findViewById(R.id.ivBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backAsksToRateUntilAnsweredThenExits() {
        MainActivity main = main();
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Later records one refusal and starts nothing, and the next back then opens the exit
        // screen without asking again.
        dialog.findViewById(R.id.ivLater).performClick();
        assertEquals(1, ViewUtils.getRateCount());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A new launch asks again, until three Laters in all.
        ViewUtils.saveRateCount(2);
        MainActivity again = main();
        again.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivLater).performClick();
        // After that Later the saved count is three, so this launch goes to exit on back with no
        // dialog.
        MainActivity third = main();
        third.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateFromBackOpensStoreAndStopsAsking() {
        MainActivity main = main();
        main.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivRate).performClick();
        // Rate opens the store with a view intent, and the next launch stops asking and goes
        // straight to exit.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        MainActivity next = main();
        next.onBackPressed();
        assertEquals(ExitActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitScreenEndsTheApp() {
        Activity exit = Robolectric.buildActivity(ExitActivity.class).setup().get();
        // The exit screen finishes during its own setup.
        assertTrue(exit.isFinishing());
    }

    @Test
    public void appOpenAdAskedWhenBackInFrontButNotAfterPicker() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the startup posts run before the log is cleared, so only the return to the front is
        // counted.
        idle(10);
        ShadowLog.clear();
        // Stopping, then restarting and resuming, stands for leaving the app and coming back.
        controller.pause().stop();
        controller.restart().resume();
        idle(10);
        // One log under the AppOpenManager tag marks the ad request, and adsShown stays false
        // because no ad was shown.
        assertEquals(1, ShadowLog.getLogsForTag("AppOpenManager").size());
        assertFalse(MainActivity.adsShown);

        ShadowLog.clear();
        // A pending picker return skips the ad request, and the flag is cleared afterwards.
        MainActivity.pickerRequested = true;
        controller.pause().stop();
        controller.restart().resume();
        idle(10);
        assertFalse(MainActivity.pickerRequested);
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").isEmpty());
    }
}
