/*
 * Exercises My Work, the grid of saved photos in the app's folder on external storage: its
 * select-and-delete mode and the preview screen's share, delete and back paths. setUp grants
 * storage, registers a do-nothing MediaStore provider so deletes there have something to reach,
 * and computes the folder. save writes small PNGs whose numbered names rise in the order they are
 * written. The screens list the folder asynchronously, so waitFor idles and sleeps until a
 * condition holds, and tap and yes first let 600 ms of looper time pass.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MyWorkTest {
    /**
     * "<app name>/My Work" under the external storage root, the folder the screens list.
     */
    private File folder;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device's media store, which the preview's delete also cleans up.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        folder = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name) + "/My Work");
    }

    /**
     * Creates the folder if needed and writes an 8x8 transparent PNG, overwriting any file of the
     * same name.
     */
    private File save(String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * At most 100 rounds of idle plus a 20 ms sleep, about 2 s. The final assert makes a timeout
     * fail the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens My Work from the main screen's button, as a user does, and waits for the list. */
    private MyWorkActivity openMyWork() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.ivMyWork));
        Intent intent = shadowOf(main).getNextStartedActivity();
        MyWorkActivity myWork = Robolectric.buildActivity(MyWorkActivity.class, intent).setup().get();
        RecyclerView list = myWork.findViewById(R.id.rcMyWork);
        // The adapter is set only once listing the folder has finished.
        waitFor(() -> list.getAdapter() != null);
        return myWork;
    }

    private static RecyclerView.ViewHolder row(MyWorkActivity myWork, int position) {
        RecyclerView list = myWork.findViewById(R.id.rcMyWork);
        // findViewHolderForAdapterPosition finds only laid-out rows, so the list is measured and
        // laid out at 1080x4000 first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps after the screens' 500 ms double-tap guard has passed. */
    private static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.performClick();
    }

    /**
     * Waits out the guard, presses the latest dialog's positive button, then runs whatever that
     * posted.
     */
    private static void yes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void emptyFolderShowsEmptyText() throws Exception {
        MyWorkActivity myWork = openMyWork();
        assertEquals(View.VISIBLE, myWork.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(View.GONE, myWork.findViewById(R.id.ivSelect).getVisibility());

        // A My Work that can't be listed shows the same.
        folder.getParentFile().mkdirs();
        // A plain file now sits at the My Work path, so there is no directory to list.
        folder.createNewFile();
        myWork = openMyWork();
        assertEquals(View.VISIBLE, myWork.findViewById(R.id.tvEmpty).getVisibility());
    }

    @Test
    public void listsNewestFirstAndOpensPreview() throws Exception {
        save("PHOTO-1000.png");
        File newest = save("PHOTO-2000.png");
        MyWorkActivity myWork = openMyWork();
        assertEquals(View.GONE, myWork.findViewById(R.id.tvEmpty).getVisibility());
        assertEquals(2, ((RecyclerView) myWork.findViewById(R.id.rcMyWork)).getAdapter().getItemCount());
        // Row 0 must be the newest photo; tapping its image opens the preview with the path in
        // extra "p1".
        tap(row(myWork, 0).itemView.findViewById(R.id.iv3));
        Intent preview = shadowOf(myWork).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), preview.getStringExtra("p1"));
    }

    @Test
    public void selectModeDeletesSelectedPhotos() throws Exception {
        File older = save("PHOTO-1000.png");
        File newer = save("PHOTO-2000.png");
        File newest = save("PHOTO-3000.png");
        MyWorkActivity myWork = openMyWork();
        tap(myWork.findViewById(R.id.ivSelect));
        assertEquals(View.VISIBLE, myWork.findViewById(R.id.llSelect).getVisibility());
        // Delete with nothing selected only toasts.
        tap(myWork.findViewById(R.id.ivDeleteAll));
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());

        // A tap on a photo in select mode selects it instead of opening it.
        tap(row(myWork, 1).itemView.findViewById(R.id.iv3));
        assertEquals(null, shadowOf(myWork).getNextStartedActivity());
        tap(myWork.findViewById(R.id.ivDeleteAll));
        yes();
        assertTrue(older.exists());
        assertFalse(newer.exists());
        assertTrue(newest.exists());
        // The list reloads asynchronously after the delete, and select mode closes.
        waitFor(() -> ((RecyclerView) myWork.findViewById(R.id.rcMyWork)).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, myWork.findViewById(R.id.llSelect).getVisibility());

        tap(myWork.findViewById(R.id.ivSelect));
        ImageView selectAll = myWork.findViewById(R.id.ivSelectAll);
        tap(selectAll);
        // Tag "1" marks select-all as on.
        assertEquals("1", selectAll.getTag());
        tap(myWork.findViewById(R.id.ivDeleteAll));
        yes();
        assertFalse(older.exists() || newest.exists());
    }

    @Test
    public void previewSharesAndDeletesThenListReloads() throws Exception {
        File photo = save("PHOTO-1000.png");
        save("PHOTO-2000.png");
        MyWorkActivity myWork = openMyWork();
        // Row 1 is the older photo, PHOTO-1000.
        tap(row(myWork, 1).itemView.findViewById(R.id.iv3));
        Intent open = shadowOf(myWork).getNextStartedActivity();
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, open).setup().get();
        assertTrue(((ImageView) preview.findViewById(R.id.ivPreview)).getDrawable() != null);

        tap(preview.findViewById(R.id.ivShare));
        Intent share = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share must carry a content uri with read permission granted, and its bytes must
        // equal the file's.
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = preview.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }

        tap(preview.findViewById(R.id.ivDelete));
        yes();
        assertFalse(photo.exists());
        // Looper time for the preview's delayed finish after the delete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // The shown grid keeps its items while the folder is scanned again.
        List<Runnable> scan = new ArrayList<>();
        // Scans are captured instead of run, so the grid can be checked before the scan, after it
        // runs, and after its result reaches the main looper.
        ShadowPausedAsyncTask.overrideExecutor(scan::add);
        shadowOf(myWork).receiveResult(open, Activity.RESULT_OK, null);
        RecyclerView list = myWork.findViewById(R.id.rcMyWork);
        assertEquals(2, list.getAdapter().getItemCount());
        scan.forEach(Runnable::run);
        // Running the scan alone changes nothing; the new list is applied only when the main
        // looper idles.
        assertEquals(2, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void backFromPreviewAfterSavingOpensMyWork() throws Exception {
        // Opens the preview directly with "p2" set to true.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
                .putExtra("p1", save("PHOTO-1000.png").getAbsolutePath()).putExtra("p2", true);
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup();
        tap(preview.get().findViewById(R.id.ivBack));
        // Back pressed again during the ad wait goes to its dialog, the top window.
        for (int i = 0; i < 2; i++) {
            Dialog top = ShadowDialog.getLatestDialog();
            if (top.isShowing()) top.onBackPressed(); else preview.get().onBackPressed();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Exactly one activity start, My Work, and the preview finishes.
        assertEquals(MyWorkActivity.class.getName(), shadowOf(preview.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(preview.get()).getNextStartedActivity());
        assertTrue(preview.get().isFinishing());
    }
}
