/*
 * Drives the face-effect screen under Robolectric, opened the same way the editor opens it. It
 * checks four things: each effect warps only the picture under its overlay on the detected face,
 * the strength and size sliders redo the warp, Done hands the warped picture back to the editor,
 * and Back asks first only once an effect is chosen. Setup puts a patterned bitmap into
 * EditorActivity.sourceBitmap, lets the editor run, and replays the intent the editor started into
 * a new FaceEffectActivity. The tests then use EditorActivity.detectedFaces for the face and
 * fx.sourceBitmap as the unwarped reference. The helpers click, choose and drag each idle the main
 * looper afterwards, so posted work and the tap guard settle before any assertion.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceEffectActivityTest {
    /**
     * Kept alive so the Done test can feed the face screen's result back into this same editor.
     */
    private EditorActivity editor;
    /**
     * The intent the editor started: it builds the face screen and is the key when the result is
     * delivered back.
     */
    private Intent request;
    private FaceEffectActivity fx;

    @Before
    public void openFromEditor() {
        // A checkered photo with colour gradients, so that any warp moves visible pixels.
        int[] pixels = new int[300 * 300];
        // Row-major walk: index 301 is x=1, y=1. Tiles are 6 px squares, and (x/6 + y/6) picks
        // colour or white, so x=0..5 on row 0 is coloured and x=6 is white. Red and blue rise from
        // 0 at the left or top edge to 254 at x or y 299.
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 300, y = i / 300;
            pixels[i] = (x / 6 + y / 6) % 2 == 0 ? Color.rgb(x * 255 / 300, 60, y * 255 / 300) : Color.WHITE;
        }
        // Stored in the static field before the editor is built, so it is in place when the editor
        // starts.
        EditorActivity.sourceBitmap = Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        idle();
        // The tap makes the editor start the face screen for a result. Robolectric records that
        // start instead of launching it, so the intent is taken from the shadow and built by hand
        // below.
        editor.findViewById(R.id.ivFaceEffect).performClick();
        request = shadowOf(editor).getNextStartedActivityForResult().intent;
        fx = Robolectric.buildActivity(FaceEffectActivity.class, request).setup().get();
        idle();
    }

    private static void idle() {
        // Long enough for the screen's 500 ms guard against double taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        fx.findViewById(id).performClick();
        idle();
    }

    private void choose(int effect) {
        if (fx.findViewById(R.id.llFaceEffects).getVisibility() != View.VISIBLE) {
            click(R.id.ivFaceEffect2);
        }
        RecyclerView list = fx.findViewById(R.id.rcFaceEffects);
        list.scrollToPosition(effect);
        idle();
        // findViewHolderForAdapterPosition finds only rows that are bound, hence the scroll and
        // idle first. It would return null for an off-screen row.
        list.findViewHolderForAdapterPosition(effect).itemView.findViewById(R.id.iv2).performClick();
        idle();
    }

    /**
     * Turns a fraction of the track into an x inside the paddings and sends a down then an up
     * there, which moves the SeekBar's progress to that point. Example: width 500 with 20 px
     * paddings and fraction 0.9 gives 20 + 0.9 * 460 = 434.
     */
    private void drag(int id, float fraction) {
        SeekBar bar = fx.findViewById(id);
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        idle();
    }

    /**
     * Works for either activity because both show their picture in a view with the id ivEditor.
     * The casts fail if the drawable is not a BitmapDrawable.
     */
    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivEditor)).getDrawable()).getBitmap();
    }

    /**
     * Index 0 is the child present with no effect chosen; effect overlays follow it from index 1.
     */
    private View overlay(int index) {
        return ((ViewGroup) fx.findViewById(R.id.clMain)).getChildAt(index);
    }

    /** Counts the pixels that differ from the clean picture inside the overlay. */
    private static int changedInside(Bitmap clean, Bitmap warped, View overlay) {
        int count = 0;
        // The layout width serves as both width and height, so overlays are taken to be square.
        // Their translations are read as bitmap pixel positions. Example: translation (100.7, 50)
        // with size 40 checks x 100..139 and y 50..89. Points off the bitmap are skipped.
        int size = overlay.getLayoutParams().width;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int px = (int) overlay.getTranslationX() + x, py = (int) overlay.getTranslationY() + y;
                if (px >= 0 && py >= 0 && px < clean.getWidth() && py < clean.getHeight()
                        && clean.getPixel(px, py) != warped.getPixel(px, py)) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Counts the pixels that differ more than 2 px away from every overlay. */
    private int changedOutside(Bitmap clean, Bitmap warped, int overlays) {
        // Every bitmap pixel is tested against every overlay's box widened by 2 px. Example: an
        // overlay at x 100 with size 40 counts x 98..142 as near.
        int count = 0;
        for (int y = 0; y < clean.getHeight(); y++) {
            for (int x = 0; x < clean.getWidth(); x++) {
                boolean near = false;
                for (int i = 1; i <= overlays; i++) {
                    View o = overlay(i);
                    float size = o.getLayoutParams().width;
                    near |= x >= o.getTranslationX() - 2 && x <= o.getTranslationX() + size + 2
                            && y >= o.getTranslationY() - 2 && y <= o.getTranslationY() + size + 2;
                }
                if (!near && clean.getPixel(x, y) != warped.getPixel(x, y)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void eachEffectWarpsThePictureUnderItsOverlayOnTheFace() {
        // The first face the editor found; the test needs detection to have found at least one.
        Face face = EditorActivity.detectedFaces.valueAt(0);
        for (int effect = 1; effect <= 12; effect++) {
            choose(effect);
            // Effect 12 is expected to add two overlays, every other effect one.
            int overlays = effect == 12 ? 2 : 1;
            assertEquals(1 + overlays, ((ViewGroup) fx.findViewById(R.id.clMain)).getChildCount());
            Bitmap warped = shown(fx);
            for (int i = 1; i <= overlays; i++) {
                View o = overlay(i);
                float centreX = o.getTranslationX() + o.getLayoutParams().width / 2f;
                float centreY = o.getTranslationY() + o.getLayoutParams().height / 2f;
                // Each overlay's centre must lie strictly inside the face's bounding box, and some
                // pixel under it must have changed.
                assertTrue("effect " + effect, centreX > face.getPosition().x && centreX < face.getPosition().x + face.getWidth());
                assertTrue("effect " + effect, centreY > face.getPosition().y && centreY < face.getPosition().y + face.getHeight());
                assertTrue("effect " + effect, changedInside(fx.sourceBitmap, warped, o) > 0);
            }
            // Nothing farther than 2 px from an overlay may differ from the reference.
            assertEquals("effect " + effect, 0, changedOutside(fx.sourceBitmap, warped, overlays));
        }
    }

    @Test
    public void effectsOnAFaceTurnedAsideWithoutItsMouthAndEyesFallBackToNoEffect() {
        Face face = EditorActivity.detectedFaces.valueAt(0);
        Landmark[] noseOnly = face.getLandmarks().stream().filter(l -> l.getType() == Landmark.NOSE_BASE).toArray(Landmark[]::new);
        PointF centre = new PointF(face.getPosition().x + face.getWidth() / 2, face.getPosition().y + face.getHeight() / 2);
        // Stored under the same id with the same size, zero angles, only the nose-base landmark,
        // no contours and uncomputed probabilities, so the screen reads this face in place of the
        // detected one.
        EditorActivity.detectedFaces.put(face.getId(), new Face(face.getId(), centre, face.getWidth(), face.getHeight(), 0f, 0f, 0f,
                noseOnly, new Contour[0], Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY, Face.UNCOMPUTED_PROBABILITY,
                Face.UNCOMPUTED_PROBABILITY));
        // Each of these effects must fail the same way: a toast, the list's tag back to "0", no
        // overlay added and the picture unchanged.
        for (int effect : new int[]{3, 5, 12}) {
            choose(effect);
            assertEquals("Face features not found", ShadowToast.getTextOfLatestToast());
            assertEquals("0", fx.findViewById(R.id.rcFaceEffects).getTag());
            assertEquals(1, ((ViewGroup) fx.findViewById(R.id.clMain)).getChildCount());
            assertTrue(shown(fx).sameAs(fx.sourceBitmap));
        }
    }

    @Test
    public void strengthSliderRewarpsAndSizeSliderResizesAndRewarps() {
        choose(1);
        // A copy, because the screen may redraw into the bitmap it shows, and sameAs against that
        // same object would then always match.
        Bitmap before = shown(fx).copy(Bitmap.Config.ARGB_8888, false);
        drag(R.id.sbScale, 0.9f);
        assertFalse(before.sameAs(shown(fx)));

        // Width before the size slider moves. Dropping it to 10% must shrink the overlay, and the
        // new warp must still fit inside the smaller box.
        int size = overlay(1).getLayoutParams().width;
        before = shown(fx).copy(Bitmap.Config.ARGB_8888, false);
        drag(R.id.sbRadius, 0.1f);
        assertTrue(overlay(1).getLayoutParams().width < size);
        assertFalse(before.sameAs(shown(fx)));
        assertTrue(changedInside(fx.sourceBitmap, shown(fx), overlay(1)) > 0);
        assertEquals(0, changedOutside(fx.sourceBitmap, shown(fx), 1));
    }

    @Test
    public void doneReturnsTheWarpedPictureToTheEditorWhichShowsIt() {
        choose(5);
        Bitmap warped = shown(fx).copy(Bitmap.Config.ARGB_8888, false);
        click(R.id.ivDone);
        assertTrue(fx.isFinishing());

        // The result carries no data, so the editor has to show the warped picture without reading
        // anything from the result intent.
        shadowOf(editor).receiveResult(request, shadowOf(fx).getResultCode(), null);
        assertTrue(shown(editor).sameAs(warped));
        assertFalse(shown(editor).sameAs(EditorActivity.backupBitmap));
    }

    @Test
    public void backAsksFirstOnlyWhenAnEffectIsChosen() {
        // With no effect chosen, Back finishes at once and no dialog is shown.
        click(R.id.ivBack);
        assertTrue(fx.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // A fresh face screen from the same request, since the previous one is already finishing.
        fx = Robolectric.buildActivity(FaceEffectActivity.class, request).setup().get();
        idle();
        choose(3);
        click(R.id.ivBack); // closes the effects list
        click(R.id.ivBack);
        assertFalse(fx.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the dialog is what finally finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(fx.isFinishing());
    }
}
