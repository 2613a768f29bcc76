/*
 * Robolectric tests of the decoration screen: adding, editing, styling, moving and deleting text
 * bubbles and image stickers, drawing and erasing, saving the result, and leaving on back. Before
 * each test the comic assets are copied from the stubs/asset-server/Comics folder into the folder
 * ViewUtils names, and a fresh screen is built over a 400x300 yellow background. The helpers
 * click, pick the first list item or send touches, then idle 600 ms, so each next action lands as
 * a separate tap. NATIVE graphics mode lets the drawing and saving tests read real pixels.
 */
package com.ixnelia.comicmemescarttonmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnelia.comicmemescarttonmaker.sticker.StickerView;
import com.ixnelia.comicmemescarttonmaker.sticker.TextStickerView;
import com.ixnelia.comicmemescarttonmaker.uttils.LineDraw;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecorationActivityTest {

    private DecorationActivity activity;
    private FrameLayout editor;

    @Before
    public void setUp() throws Exception {
        // Building a ViewUtils sets baseDir, which the copy below writes into.
        new ViewUtils(RuntimeEnvironment.getApplication());
        // The path is relative to the test's working directory, and each of its subfolders is
        // recreated under baseDir with its files.
        File src = new File("stubs/asset-server/Comics");
        for (String dir : src.list()) {
            new File(ViewUtils.baseDir, dir).mkdirs();
            for (File f : new File(src, dir).listFiles()) {
                Files.copy(f.toPath(), new File(ViewUtils.baseDir, dir + "/" + f.getName()).toPath());
            }
        }
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        DecorationActivity.backgroundBitmap = photo;
        // Built without setup; the save test later checks whether saving finishes it.
        EditorActivity.instance = Robolectric.buildActivity(EditorActivity.class).get();
        activity = Robolectric.buildActivity(DecorationActivity.class).setup().get();
        editor = activity.findViewById(R.id.flEditor);
        idle();
    }

    private void idle() {
        // past the 500 ms double-tap guard, as a user's next tap is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void pickFirst(RecyclerView list) {
        // Taps the image of the first item shown in the list.
        list.getChildAt(0).findViewById(R.id.iv2).performClick();
        idle();
    }

    private void pickFromDialog() {
        pickFirst((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rc1));
    }

    private void touch(View view, float x, float y, float... path) {
        // Sends a down at (x, y), then one move for each pair in path, then an up back at (x, y)
        // rather than at the last move point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < path.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, path[i], path[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private Dialog typeAndOk(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et1)).setText(text);
        // With empty text the dialog stays open and shows an error on the field.
        dialog.findViewById(R.id.ivOk).performClick();
        idle();
        return dialog;
    }

    private TextStickerView addBubble(String text) {
        click(R.id.ivTextSticker);
        pickFromDialog();
        typeAndOk(text);
        // The new bubble is the last child of the editor frame.
        return (TextStickerView) editor.getChildAt(editor.getChildCount() - 1);
    }

    private TextView textOf(TextStickerView sticker) {
        // The bubble's text is the first child of its text layout.
        return (TextView) sticker.textLayout.getChildAt(0);
    }

    @Test
    public void textBubbleIsAddedEditedAndDeleted() {
        // The child count before adding shows that empty text adds nothing and that a delete
        // removes only the bubble.
        int children = editor.getChildCount();
        click(R.id.ivTextSticker);
        pickFromDialog();
        Dialog dialog = typeAndOk("");
        assertEquals("Please enter text", ((EditText) dialog.findViewById(R.id.et1)).getError().toString());
        assertTrue(dialog.isShowing());
        assertEquals(children, editor.getChildCount());

        typeAndOk("Hello");
        TextStickerView sticker = (TextStickerView) editor.getChildAt(children);
        assertEquals("Hello", textOf(sticker).getText().toString());
        // Adding a bubble switches the bottom bar to the text-sticker tools.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBottomTxtSticker).getVisibility());

        sticker.getChildAt(4).performClick(); // edit control
        // Editing reuses the text dialog under the title Update Text.
        assertEquals("Update Text", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
        float size = textOf(sticker).getTextSize();
        typeAndOk("Bye bye, see you all tomorrow");
        assertEquals("Bye bye, see you all tomorrow", textOf(sticker).getText().toString());
        assertTrue(textOf(sticker).getTextSize() < size); // fitted to the bubble

        sticker.getChildAt(2).performClick(); // delete control
        assertEquals(children, editor.getChildCount());
        // Deleting the bubble brings back the main bottom bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llBottom).getVisibility());
    }

    @Test
    public void textToolsChangeWhatTheBubbleShows() {
        TextStickerView sticker = addBubble("Hi");
        TextView text = textOf(sticker);

        click(R.id.ivStyle);
        // The typeface before the second font in the style list is picked.
        Object font = text.getTypeface();
        ((RecyclerView) activity.findViewById(R.id.rcStyle)).getChildAt(1).findViewById(R.id.tvFont).performClick();
        assertNotEquals(font, text.getTypeface());

        click(R.id.ivTxtGradient);
        pickFirst((RecyclerView) activity.findViewById(R.id.rcTxtGradient));
        // A gradient sets a shader on the text paint.
        assertNotNull(text.getPaint().getShader());
        click(R.id.ivTxtColor);
        View colors = activity.findViewById(R.id.sbTxtColor);
        touch(colors, colors.getWidth() * 0.3F, 5);
        // Picking a plain colour removes that shader and moves the text colour off black.
        assertEquals(null, text.getPaint().getShader());
        assertNotEquals(Color.BLACK, text.getCurrentTextColor());

        click(R.id.ivTxtShadow);
        ((SeekBar) activity.findViewById(R.id.sbTxtShadow)).setProgress(10);
        // Shadow progress becomes the radius one to one.
        assertEquals(10F, text.getShadowRadius(), 0F);

        click(R.id.ivTxtOpacity);
        ((SeekBar) activity.findViewById(R.id.sbTxtOpacity)).setProgress(40);
        // Opacity progress 40 gives an alpha of 0.4 on the bubble layout.
        assertEquals(0.4F, sticker.bubbleLayout.getAlpha(), 0.001F);

        click(R.id.ivTxtFlip);
        // Keeps the bubble bitmap and the paddings from before the vertical flip.
        Bitmap bubble = sticker.bgBitmap;
        int top = sticker.textLayout.getPaddingTop(), bottom = sticker.textLayout.getPaddingBottom();
        click(R.id.ivFlipVertical);
        assertEquals(false, bubble.sameAs(sticker.bgBitmap));
        // Flipping the new bitmap back matches the old one, and the top and bottom paddings trade
        // places.
        assertTrue(bubble.sameAs(ViewUtils.flipBitmap(sticker.bgBitmap, false, true)));
        assertEquals(top, sticker.textLayout.getPaddingBottom());
        assertEquals(bottom, sticker.textLayout.getPaddingTop());
    }

    @Test
    public void imageStickerIsAddedMovedAndDeleted() {
        click(R.id.ivImageSticker);
        pickFromDialog();
        StickerView sticker = (StickerView) editor.getChildAt(editor.getChildCount() - 1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sticker.getLayoutParams();
        // Margins before the drag, which moves the sticker by the move delta of 30 across and 20
        // down.
        int left = params.leftMargin, top = params.topMargin;

        touch(sticker, 50, 50, 80, 70);
        // The up sent at the start point does not undo the move.
        assertEquals(left + 30, params.leftMargin);
        assertEquals(top + 20, params.topMargin);

        sticker.getChildAt(1).performClick(); // delete control
        // -1 means the sticker is no longer a child of the editor frame.
        assertEquals(-1, editor.indexOfChild(sticker));
    }

    private int pixel(View view, int x, int y) {
        // Renders the whole view into a fresh bitmap and reads one pixel from it.
        return ViewUtils.getBitmapFromView(view).getPixel(x, y);
    }

    @Test
    public void drawingLeavesStrokesAndEraseRemovesThem() {
        View canvas = activity.findViewById(R.id.lineDraw);
        click(R.id.ivDraw);
        click(R.id.ivDrawColor);
        View colors = activity.findViewById(R.id.sbDrawColor);
        touch(colors, colors.getWidth() * 0.3F, 5);
        click(R.id.ivDrawSize);
        SeekBar size = activity.findViewById(R.id.sbDrawSize);
        size.setProgress(size.getMax()); // brush 50 px
        click(R.id.ivDrawSize);

        // A straight stroke along y = 60 from x 20 to 200, passing over x 100.
        touch(canvas, 20, 60, 30, 60, 200, 60);
        int color = ((LineDraw) canvas).getBrushColor();
        assertNotEquals(0xFF212121, color);
        assertEquals(color, pixel(canvas, 100, 60));
        // A 50 px brush reaches 25 px on each side of the line, so 22 px below it is painted and
        // 28 px below stays transparent, 0.
        assertEquals(color, pixel(canvas, 100, 60 + 22));
        assertEquals(0, pixel(canvas, 100, 60 + 28));

        click(R.id.ivDrawErase);
        touch(canvas, 20, 60, 30, 60, 200, 60);
        // Erasing along the same path clears the stroke back to transparent.
        assertEquals(0, pixel(canvas, 100, 60));
    }

    @Test
    public void doneSavesPngToMyWorkAndOpensPreview() throws Exception {
        addBubble("Saved");
        // The save task then runs on the calling thread, so its result is in place when click
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A save that fails, here into a My Work that is a file, keeps the work on screen.
        File myWork = new File(Environment.getExternalStorageDirectory(), "Comic Photo Maker/My Work");
        myWork.getParentFile().mkdirs();
        myWork.createNewFile();
        click(R.id.ivDone);
        assertEquals("Failed to save", ShadowToast.getTextOfLatestToast());
        // The failure shows a toast, starts nothing and finishes neither screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing() || EditorActivity.instance.isFinishing());

        // With the file gone, the same click saves.
        myWork.delete();
        click(R.id.ivDone);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        // The preview receives the saved file's path in the p1 extra.
        File file = new File(intent.getStringExtra("p1"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Comic Photo Maker/My Work"), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved image keeps the yellow background at its corner.
        assertEquals(Color.YELLOW, saved.getPixel(1, 1));
        assertTrue(activity.isFinishing());
        // A successful save finishes both the decoration screen and the editor screen.
        assertTrue(EditorActivity.instance.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to go back without save?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Back only asks, and the screen stays open until the positive button is pressed.
        assertEquals(false, activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
