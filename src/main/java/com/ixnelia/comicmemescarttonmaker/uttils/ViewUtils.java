/*
 * Static helpers for the app's screens: preference reads and writes, permission and settings
 * requests, window and size lookups, and bitmap scaling, flipping, rotating, decoding and capture
 * from a view. Building a ViewUtils fills the three static fields, which the rest of the app then
 * reads. The bitmap helpers stand alone, except that rotateBitmapIfNeeded gets its orientation
 * through getExifData.
 */
package com.ixnelia.comicmemescarttonmaker.uttils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.ixnelia.comicmemescarttonmaker.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers shared by the screens. The constructor must run first: it sets up the
 * preferences, the folder the comic assets are unpacked into and their download address.
 */
public class ViewUtils {
    /**
     * Null until the constructor runs; every preference method below except setNotificationSkipped
     * reads it.
     */
    private static SharedPreferences preferences;
    public static File baseDir;
    public static String downloadUrl;

    public ViewUtils(Context context) {
        preferences = context.getSharedPreferences("comic_prefs", Context.MODE_PRIVATE);
        // The Comics folder sits under the app's private files directory; it is only named here,
        // not created.
        baseDir = new File(context.getFilesDir(), "Comics");
        downloadUrl = context.getString(R.string.comics_url);
    }

    public static int getRateCount() {
        // Gives 0 when nothing has been saved yet.
        return preferences.getInt("rate_count", 0);
    }

    public static void saveRateCount(int count) {
        // apply writes to disk in the background, but the next getInt sees the new value at once.
        preferences.edit().putInt("rate_count", count).apply();
    }

    public static boolean isAssetsReady() {
        return preferences.getBoolean("assets_ready", false);
    }

    public static void setAssetsReady(boolean ready) {
        preferences.edit().putBoolean("assets_ready", ready).apply();
    }

    public static boolean isNotificationSkipped() {
        return preferences.getBoolean("notification_skipped", false);
    }

    public static void setNotificationSkipped(Context context, boolean skipped) {
        // Opens the same comic_prefs file from the given context, so this works even before the
        // constructor has run.
        context.getSharedPreferences("comic_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("notification_skipped", skipped).apply();
    }

    /** Returns true when every permission is already granted; otherwise asks for them. */
    public static boolean requestPermission(Activity activity, String[] permissions, int requestCode) {
        // The first missing permission triggers one request for the whole array; an empty array
        // returns true with no request.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /** Lays the screen out under a transparent status bar. */
    public static void applyWindowSettings(Activity activity, boolean underStatusBar) {
        // With false, the window is left as it is.
        if (underStatusBar) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true);
        // Turns the theme's action bar size, a dimension value, into pixels for this display.
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp) {
        // Uses the system display density, not the context's; 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Maps a seek bar's progress in 0..max linearly onto from..to. */
    public static float mapRange(int max, int progress, float from, float to) {
        // The product is a float, so nothing is truncated: max 100, progress 40, from 0 to 1 gives
        // 0.4.
        return from + (to - from) * progress / max;
    }

    /** Scales the bitmap to the largest size that fits inside width x height, keeping its shape. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Taking the smaller ratio keeps both sides inside the box; 400x300 into 200x200 gives
        // min(0.5, 0.667) = 0.5, so 200x150.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Each side is held to at least 1 px, since createScaledBitmap rejects a size of zero.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 mirrors that axis, and createBitmap moves the result back into its bounds,
        // so the size stays the same.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getBitmapFromView(View view) {
        // The view must already have a non-zero size, as it has after layout; it draws itself at
        // that size into the new bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void showKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Returns the image's EXIF data, or null when the uri can't be read as an image with EXIF. */
    public static ExifInterface getExifData(Context context, Uri uri) {
        // try-with-resources closes the stream once the EXIF data is read, and any failure,
        // including a uri that can't be opened, gives null.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return new ExifInterface(input);
        } catch (Exception e) {
            return null;
        }
    }

    /** Turns the bitmap by the rotation its EXIF orientation gives. */
    public static Bitmap rotateBitmapIfNeeded(Context context, Bitmap bitmap, Uri uri) throws IOException {
        ExifInterface exif = getExifData(context, uri);
        // Missing EXIF data counts as no turn; otherwise getRotationDegrees gives 0, 90, 180 or
        // 270.
        int degrees = exif == null ? 0 : exif.getRotationDegrees();
        if (degrees == 0) {
            // When no turn is needed the same bitmap object comes back, not a copy.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A turn of 90 or 270 swaps the width and height in the new bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap decodeSampledBitmap(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        // Each call opens and closes its own stream, so a bounds-only pass with
        // inJustDecodeBounds, which returns null, and the real decode need two calls.
        try (InputStream input = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(input, null, options);
        }
    }
}
