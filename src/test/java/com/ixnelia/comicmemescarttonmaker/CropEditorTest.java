/*
 * Robolectric tests of how a picture moves between screens: from crop through main to the editor,
 * from the editor to face effects, and from the editor to decoration. The screens hand bitmaps on
 * through static fields, so each test fills the source field before it builds the activity. NATIVE
 * graphics mode draws real pixels, so the tests can read colours and sizes from the bitmaps that
 * result.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.vision.face.Face;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropEditorTest {

    private static void idle() {
        // Runs main-thread work that falls due within 100 ms, such as posts made after layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same moment, and no meta keys are held.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static Bitmap shown(Activity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivEditor)).getDrawable()).getBitmap();
    }

    private static EditorActivity openEditor() {
        // The editor's picture, 300x200 and blank, goes into the static field before the activity
        // starts.
        EditorActivity.sourceBitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        idle();
        return editor;
    }

    @Test
    public void photoCroppedWithMovedFrameReachesEditorAsCroppedPart() {
        // A red photo whose bottom right quarter is blue.
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(200, 200, 400, 400, blue);
        CropActivity.sourceBitmap = photo;
        CropActivity crop = Robolectric.buildActivity(CropActivity.class).setup().get();
        idle();

        // Drags the frame's top left corner to the middle of the picture.
        View frame = crop.findViewById(R.id.flCrop);
        // Half the width is used for y as well, so the drag ends at the middle of the picture.
        int half = frame.getWidth() / 2;
        // A down 2 px in from the frame's top left corner grabs that corner.
        touch(frame, MotionEvent.ACTION_DOWN, 2, 2);
        touch(frame, MotionEvent.ACTION_MOVE, half, half);
        touch(frame, MotionEvent.ACTION_UP, half, half);
        crop.findViewById(R.id.ivDone).performClick();
        assertTrue(crop.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 3 with the crop's result code gives the main screen the crop result as if
        // the crop had just returned, and the main screen then starts the editor.
        shadowOf(main).callOnActivityResult(3, shadowOf(crop).getResultCode(), null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, next).setup().get();
        idle();

        Bitmap picture = shown(editor);
        // The crop stays square, and with its top left at the middle it covers only the blue
        // quarter, so pixels near both of its opposite corners are blue.
        assertEquals(picture.getWidth(), picture.getHeight());
        assertEquals(Color.BLUE, picture.getPixel(1, 1));
        assertEquals(Color.BLUE, picture.getPixel(picture.getWidth() - 2, picture.getHeight() - 2));
    }

    @Test
    public void faceEffectOpensFaceEffectsWithTheDetectedFace() {
        EditorActivity editor = openEditor();
        editor.findViewById(R.id.ivFaceEffect).performClick();

        Intent next = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(FaceEffectActivity.class.getName(), next.getComponent().getClassName());
        // Exactly one face is found, and the next checks keep it inside the editor's backup
        // bitmap.
        assertEquals(1, EditorActivity.detectedFaces.size());
        Face face = EditorActivity.detectedFaces.valueAt(0);
        Bitmap backup = EditorActivity.backupBitmap;
        assertTrue(face.getPosition().x >= 0 && face.getPosition().x + face.getWidth() <= backup.getWidth());
        assertTrue(face.getPosition().y >= 0 && face.getPosition().y + face.getHeight() <= backup.getHeight());

        // The face effects screen fits the picture to the same size, so the face lines up.
        FaceEffectActivity effects = Robolectric.buildActivity(FaceEffectActivity.class, next).setup().get();
        idle();
        // Both screens hold the picture at the same size, so the face's position means the same in
        // each.
        assertEquals(backup.getWidth(), effects.sourceBitmap.getWidth());
        assertEquals(backup.getHeight(), effects.sourceBitmap.getHeight());
    }

    @Test
    public void nextOpensDecorationWithTheEditorsPicture() {
        EditorActivity editor = openEditor();
        editor.findViewById(R.id.ivDone).performClick();

        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(DecorationActivity.class.getName(), next.getComponent().getClassName());
        // The decoration screen receives the very bitmap object the editor shows, not a copy.
        assertSame(shown(editor), DecorationActivity.backgroundBitmap);
    }
}
