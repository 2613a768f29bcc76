/*
 * A freehand drawing overlay that reacts to touch only while DecorationActivity's draw button is
 * activated. Each gesture becomes one BrushStroke (a path plus its own paint) appended to strokes.
 * On every move, redraw replays committedBitmap and all strokes into drawBuffer, which then
 * becomes displayBitmap. draw() paints the optional background, that bitmap, and a circle
 * previewing the brush at the last touch point. Color and size are read when a finger goes down,
 * and erase mode when the stroke is first added.
 */
package com.ixnelia.comicmemescarttonmaker.uttils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ixnelia.comicmemescarttonmaker.DecorationActivity;
import com.ixnelia.comicmemescarttonmaker.R;

import java.util.ArrayList;

public class LineDraw extends View implements View.OnTouchListener {
    /**
     * Stays true until the first draw pass, which parks the preview off-screen and clears it.
     */
    public boolean needsInit;
    float previewX;
    /**
     * Tells whether the current gesture has already added its stroke to the list; reset when the
     * finger lifts.
     */
    boolean strokeStarted;
    private int screenWidth, screenHeight;
    public Path tempPath;
    public Path currentPath;
    private Bitmap committedBitmap;
    private Bitmap drawBuffer;
    private Paint strokePaint;
    private Paint brushPaint;
    private Bitmap backgroundBitmap;
    private Bitmap displayBitmap;

    float previewY;
    /**
     * Set while more than one pointer is down; moves are ignored until the next single-finger down
     * clears it.
     */
    boolean multiTouch;
    float touchX;
    float touchY;
    private int brushColor;
    /**
     * Grows by one per gesture and is not cleared in this class, so every redraw replays more
     * strokes.
     */
    ArrayList<BrushStroke> strokes = new ArrayList<>();
    private float brushSize;
    private float lastX;
    private float lastY;
    boolean eraseMode = false;
    boolean clearBackground = true;
    private Paint fillPaint;

    /**
     * Leaves tempPath empty; the gesture's own path stays in strokes.
     */
    private void finishStroke() {
        this.tempPath.lineTo(0.0F, 0.0F);
        this.tempPath.reset();
    }

    /**
     * The casts require an Activity context. The bitmaps are sized to the display, not to this
     * view.
     */
    public void initialize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
        // ARGB_8888 keeps an alpha channel, so pixels cleared by erase strokes become transparent.
        this.displayBitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
        this.committedBitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
        this.drawBuffer = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_8888);
        this.brushSize = 20.0F;
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(context.getResources().getColor(R.color.purple_500));
        this.strokePaint.setDither(true);
        this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
        this.strokePaint.setStrokeWidth(this.brushSize);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setStrokeWidth(5.0F);
        this.fillPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        this.tempPath = new Path();
        this.setOnTouchListener(this);
        this.brushPaint = new Paint();
        this.brushPaint.setStrokeWidth(this.brushSize);
        this.brushPaint.setStyle(Paint.Style.STROKE);
        this.brushPaint.setStrokeJoin(Paint.Join.ROUND);
        this.brushPaint.setStrokeCap(Paint.Cap.ROUND);
        this.brushPaint.setColor(this.brushColor);
    }

    public void redraw() {
        // The buffer is wiped first because every stroke is replayed from scratch on each call.
        Canvas canvas = new Canvas(this.drawBuffer);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (this.committedBitmap != null) {
            canvas.drawBitmap(this.committedBitmap, 0.0F, 0.0F, null);
        }

        for (int index = 0; index < this.strokes.size(); ++index) {
            // Strokes are replayed in the order they were started, each with its own path and
            // paint.
            this.strokes.get(index).draw(canvas, this.strokes.get(index).path, this.strokes.get(index).paint);
        }

        // displayBitmap now refers to the same object as drawBuffer, not a copy, and the blank
        // bitmap made in initialize is dropped.
        this.displayBitmap = this.drawBuffer;
        this.invalidate();
    }

    public LineDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundBitmap = null;
        brushColor = -14606047;
        strokeStarted = false;
        multiTouch = false;
        needsInit = true;
        // This runs after brushColor is assigned, so the first brushPaint gets that color.
        initialize(context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // clearBackground starts true and backgroundBitmap starts null, so the background bitmap
        // is drawn only once both are changed.
        if (this.clearBackground) {
            canvas.drawColor(Color.TRANSPARENT);
        } else if (this.backgroundBitmap != null) {
            canvas.drawBitmap(this.backgroundBitmap, 0.0F, 0.0F, null);
        }

        canvas.drawBitmap(this.displayBitmap, 0.0F, 0.0F, null);

        if (this.needsInit) {
            // First pass: park the brush preview outside the visible area
            this.needsInit = false;
            // With the default size of 20, the centre goes to (-10,-10) and a circle of radius 10
            // lies wholly outside the view.
            this.touchX = -this.brushSize / 2.0F;
            this.touchY = -this.brushSize / 2.0F;
        } else {
            // The preview is drawn only while drawing is switched on.
            if (!DecorationActivity.drawButton.isActivated()) {
                return;
            }

            this.previewX = this.touchX;
            this.previewY = this.touchY;
            Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            previewPaint.setColor(this.brushColor);
            previewPaint.setStrokeWidth(4.0F);
            if (this.eraseMode) {
                previewPaint.setStyle(Paint.Style.STROKE);
                // The radius equals brushSize, matching the eraser's stroke width of twice the
                // size: a size of 20 gives a circle and a stroke both 40 wide.
                canvas.drawCircle(this.previewX, this.previewY, this.brushSize, previewPaint);
            } else {
                previewPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(this.previewX, this.previewY, this.brushSize / 2.0F, previewPaint);
                previewPaint.setStyle(Paint.Style.STROKE);
                // The ring contrasts with the fill: a white brush gets a black ring, and any other
                // color a white one.
                previewPaint.setColor(this.brushColor == Color.WHITE ? Color.BLACK : Color.WHITE);
                canvas.drawCircle(this.previewX, this.previewY, this.brushSize / 2.0F, previewPaint);
            }
        }
    }

    public int getBrushColor() {
        return this.brushColor;
    }

    public float getBrushSize() {
        return this.brushSize;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false lets touches pass to other handlers when drawing is off.
        if (!DecorationActivity.drawButton.isActivated()) {
            return false;
        } else if (event.getPointerCount() > 1) {
            this.multiTouch = true;
            return false;
        } else {
            this.touchX = event.getX();
            this.touchY = event.getY();
            float x = this.touchX;
            float y = this.touchY;
            float dx;
            float dy;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (this.multiTouch) {
                        this.multiTouch = false;
                    }

                    // Each gesture needs a new path, because the previous one is still owned by
                    // its stroke in the list.
                    this.currentPath = new Path();
                    this.currentPath.reset();
                    this.lastX = x;
                    this.lastY = y;
                    // Each gesture gets a new Paint because earlier strokes keep a reference to
                    // theirs; reusing one would recolor or resize them on replay.
                    this.brushPaint = new Paint();
                    this.brushPaint.setStrokeWidth(this.brushSize);
                    this.brushPaint.setStyle(Paint.Style.STROKE);
                    this.brushPaint.setStrokeJoin(Paint.Join.ROUND);
                    this.brushPaint.setStrokeCap(Paint.Cap.ROUND);
                    this.brushPaint.setColor(this.brushColor);
                    break;
                case MotionEvent.ACTION_UP:
                    this.strokeStarted = false;
                    this.finishStroke();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (this.multiTouch) {
                        break;
                    }

                    dx = Math.abs(x - this.lastX);
                    dy = Math.abs(y - this.lastY);
                    // Moves under 0.01 px on both axes change neither the path nor the last point.
                    if (dx >= 0.01F || dy >= 0.01F) {
                        // The stroke is added on the first real move, not on down, so a tap
                        // without movement adds nothing. The path starts at that first move point.
                        if (!this.strokeStarted) {
                            this.currentPath.moveTo(x, y);
                            this.currentPath.lineTo(x, y);
                            if (this.eraseMode) {
                                // This is the same object as brushPaint, changed in place for this
                                // gesture only.
                                Paint erasePaint = this.brushPaint;
                                erasePaint.setColor(Color.TRANSPARENT);
                                erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                // The erase width is doubled, so a size of 20 clears a band 40 px
                                // wide.
                                erasePaint.setStrokeWidth(this.brushSize * 2.0F);
                                this.strokes.add(new BrushStroke(this.currentPath, erasePaint, 1, true));
                            } else {
                                this.strokes.add(new BrushStroke(this.currentPath, this.brushPaint, 3, false));
                            }

                            this.strokeStarted = true;
                        } else {
                            // With the control point equal to the end point, each step is a
                            // straight segment to the new touch.
                            this.currentPath.quadTo(x, y, x, y);
                        }

                        this.lastX = x;
                        this.lastY = y;
                    }

                    // Moves below the threshold still redraw; a multi-touch move leaves the switch
                    // before reaching this line.
                    this.redraw();
            }

            this.invalidate();
            // Returning true claims the gesture, so the later move and up events reach this
            // listener.
            return true;
        }
    }

    public void setBrushColor(int color) {
        // This only refreshes the preview; strokes already added keep their color, and the new one
        // is used from the next down.
        this.brushColor = color;
        this.invalidate();
    }

    public void setBrushSize(float size) {
        // Applied to new strokes at the next down for stroke width, and at the first move for the
        // eraser width.
        this.brushSize = size;
        this.invalidate();
    }

    public void setEraseMode(boolean eraseMode) {
        // Read when a stroke is first added, so switching in the middle of a gesture does not
        // change the stroke in progress.
        this.eraseMode = eraseMode;
        this.invalidate();
    }

}
