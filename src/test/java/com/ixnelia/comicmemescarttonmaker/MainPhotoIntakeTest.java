/*
 * Covers the main screen's paths from a Camera or Gallery tap, or an incoming share, through the
 * crop screen, including the permission prompts and the asset download that must finish first.
 * Tests set permission state and the assets-ready flag through mainScreen, write real image files
 * with photo, and feed results back through Robolectric's shadows. The crop screen's picture is
 * read from the static CropActivity.sourceBitmap, which setUp clears so a picture from another
 * test cannot pass a check. Download tests start a local Python asset server as a child process,
 * which stopServer destroys after each test.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.exifinterface.media.ExifInterface;

import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

/** Camera, gallery and shared-image intake on the main screen, and the asset download before it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainPhotoIntakeTest.RealGetBitmap.class)
public class MainPhotoIntakeTest {
    /**
     * Used both to grant or deny storage and as the permissions argument passed to
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Null unless a test starts the asset server.
     */
    private Process server;

    /** Robolectric's getBitmap ignores the uri; Android's decodes the stream, as this does. */
    @Implements(MediaStore.Images.Media.class)
    public static class RealGetBitmap {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream input = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(input);
            }
        }
    }

    @Before
    public void setUp() {
        // doInBackground runs inside execute(); onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Cleared so a picture from an earlier test cannot satisfy assertCropScreenHolds.
        CropActivity.sourceBitmap = null;
    }

    @After
    public void stopServer() {
        if (server != null)
            server.destroy();
    }

    /**
     * Port 0 lets the system choose a free port. The socket is closed before returning, so nothing
     * listens there afterwards, and the failed-download test gets a refused connection that way.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Permissions are set before the screen is built. The ready flag is set after setup, so it
     * holds the given value whatever the screen's start-up did to it.
     */
    private static MainActivity mainScreen(boolean granted, boolean assetsReady) {
        if (granted)
            app().grantPermissions(STORAGE);
        else
            app().denyPermissions(STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewUtils.setAssetsReady(assetsReady);
        return activity;
    }

    /** Writes a photo of one colour, with EXIF orientation "turn 90" when rotate is set. */
    private static Uri photo(File file, int width, int height, int color, boolean rotate) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(rotate ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        if (rotate) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // setAttribute takes a string, so the orientation constant is concatenated into one.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    /**
     * Sizes are compared as one "WxH" string, so a failure shows both. Colours are masked with
     * 0xC0C0C0, keeping the top two bits of each channel and dropping alpha. Example: red
     * 0xFFFF0000 becomes 0xC00000, and a JPEG-decoded 0xFE0102 gives 0xC00000 too.
     */
    private static void assertCropScreenHolds(Intent started, int width, int height, int color) {
        assertEquals(CropActivity.class.getName(), started.getComponent().getClassName());
        Bitmap bitmap = CropActivity.sourceBitmap;
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
        assertEquals(color & 0xC0C0C0, bitmap.getPixel(width / 2, height / 2) & 0xC0C0C0);
    }

    @Test
    public void firstCameraTapDownloadsAssetsFromTheServerThenOpensTheCamera() throws Exception {
        int port = freePort();
        // stderr is merged into stdout, so the readLine below sees the first line whichever stream
        // prints it.
        server = new ProcessBuilder("python3", "stubs/asset-server/serve.py", "" + port).redirectErrorStream(true).start();
        // The server prints one line once it listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        MainActivity activity = mainScreen(true, false);
        // Set after the screen is built but before the tap that starts the download.
        ViewUtils.downloadUrl = "http://127.0.0.1:" + port + "/Comics.zip";

        activity.findViewById(R.id.ivCamera).performClick();
        // Because doInBackground already ran inside execute(), one idle is enough to run
        // onPostExecute.
        idle();

        assertTrue(ViewUtils.isAssetsReady());
        // Each of these folders must exist under baseDir and hold at least one entry after
        // unpacking.
        for (String folder : new String[]{"text_stickers", "font", "gradients", "image_stickers"})
            assertTrue(folder, new File(ViewUtils.baseDir, folder).list().length > 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedDownloadTellsTheUserAndLeavesAssetsNotReady() throws Exception {
        MainActivity activity = mainScreen(true, false);
        // Nothing listens on this port, so the download fails.
        ViewUtils.downloadUrl = "http://127.0.0.1:" + freePort() + "/Comics.zip";

        activity.findViewById(R.id.ivGallery).performClick();
        idle();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download failed"));
        assertFalse(ViewUtils.isAssetsReady());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cameraPhotoIsTurnedByExifAndReachesCropThenEditor() throws Exception {
        app().grantPermissions(STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewUtils.setAssetsReady(true);
        controller.get().findViewById(R.id.ivCamera).performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Plays the camera app's part: a 40x20 red JPEG tagged "turn 90", written at the path the
        // capture intent named.
        photo(new File(output.getPath()), 40, 20, Color.RED, true);

        // The main screen is recreated while the camera app is open, as on rotation.
        MainActivity activity = controller.recreate().get();
        // Request code 1 with no data. The recreated screen must still know which output file to
        // read.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // A 40x20 photo turned by 90 degrees becomes 20x40.
        assertCropScreenHolds(crop, 20, 40, Color.RED); // turned by its EXIF orientation

        // An OK result from the crop screen must lead on to the editor, with
        // EditorActivity.sourceBitmap set.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(EditorActivity.sourceBitmap);
    }

    @Test
    public void galleryPickReachesCropScreenAndAnUnreadableOneSaysInvalidImage() throws Exception {
        MainActivity activity = mainScreen(true, true);
        activity.findViewById(R.id.ivGallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = photo(new File(activity.getFilesDir(), "picked.png"), 30, 10, Color.BLUE, false);

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();

        assertCropScreenHolds(shadowOf(activity).getNextStartedActivity(), 30, 10, Color.BLUE);

        // A text file's uri: decoding yields no bitmap, so the screen must toast and start
        // nothing.
        File notImage = Files.write(new File(activity.getFilesDir(), "notes.txt").toPath(), "not a picture".getBytes()).toFile();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notImage)));
        idle();
        assertEquals("Invalid image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharedImageOnAFreshInstallDownloadsAssetsThenReachesCropEditorAndDecoration() throws Exception {
        // The app's download address, the string resource comics_url, is this machine's port 8765.
        server = new ProcessBuilder("python3", "stubs/asset-server/serve.py").redirectErrorStream(true).start();
        // Blocks until the server prints its listening line.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        app().grantPermissions(STORAGE);
        File shared = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.png");
        // Shaped like another app's share: ACTION_SEND with the image uri in EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, photo(shared, 240, 120, Color.GREEN, false));

        // The share arrives as the starting intent, so the screen handles it during setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, send).setup().get();
        idle();

        assertTrue(ViewUtils.isAssetsReady());
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertCropScreenHolds(crop, 240, 120, Color.GREEN);
        CropActivity cropScreen = Robolectric.buildActivity(CropActivity.class, crop).setup().get();
        idle();
        cropScreen.findViewById(R.id.ivDone).performClick();
        // The crop screen's own result code is forwarded to the main screen, which must then start
        // the editor.
        shadowOf(activity).receiveResult(crop, shadowOf(cropScreen).getResultCode(), null);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        editor.findViewById(R.id.ivDone).performClick();
        DecorationActivity decoration = Robolectric.buildActivity(DecorationActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
        // Waits past the screens' 500 ms double-tap guard before the sticker button is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        decoration.findViewById(R.id.ivTextSticker).performClick();
        idle();
        RecyclerView bubbles = ShadowDialog.getLatestDialog().findViewById(R.id.rc1);
        // The text-sticker dialog must list one bubble per file in the unpacked text_stickers
        // folder.
        assertEquals(new File(ViewUtils.baseDir, "text_stickers").list().length, bubbles.getAdapter().getItemCount());
        assertTrue(bubbles.getAdapter().getItemCount() > 0);
    }

    @Test
    public void deniedPermissionShowsRationaleAndRetryAsksAgainThenGoesOn() {
        MainActivity activity = mainScreen(false, true);
        // A true rationale flag sends a denial to the explaining dialog rather than to settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);

        activity.findViewById(R.id.ivCamera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // 201 is the request code for the camera; the gallery's is 202. -1 and 0 below are
        // PERMISSION_DENIED and PERMISSION_GRANTED.
        assertEquals(201, asked.requestCode);
        activity.onRequestPermissionsResult(201, STORAGE, new int[]{-1});
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("open camera"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A different request object shows the retry button asked again, with the camera's code.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(201, shadowOf(activity).getLastRequestedPermission().requestCode);

        app().grantPermissions(STORAGE);
        // Granted on the retry, the screen goes on straight to the camera.
        activity.onRequestPermissionsResult(201, STORAGE, new int[]{0});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deniedPermissionWithoutRationaleOpensAppSettings() {
        // The rationale flag stays at its default false here, so a denial must open this app's
        // details page in system settings.
        MainActivity activity = mainScreen(false, true);
        activity.findViewById(R.id.ivGallery).performClick();
        activity.onRequestPermissionsResult(202, STORAGE, new int[]{-1});

        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }
}
