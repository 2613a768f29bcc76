/*
 * A horizontal bar of fourteen equal swatches, one per entry of COLORS, that picks a colour by
 * touch or by setColor. Both paths store the chosen index in selected, redraw, and report through
 * notifyListener, which turns the index into the centre of that swatch; onDraw paints the swatches
 * and outlines the selected one.
 */
package com.ixnelia.comicmemescarttonmaker.uttils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour bar: a row of colour swatches picked by touch. The listener hears every pick and every
 * setColor call.
 */
public class SbColorPicker extends View {

    public interface OnColorChangeListener {
        /**
         * position is the swatch index (-1 when setColor gave a colour outside the bar), x the
         * centre of that swatch in pixels (-1 likewise), color the colour.
         */
        void onColorChange(int position, int x, int color);
    }

    /**
     * The order sets each swatch's index from left to right, and swatch i spans i*w to (i+1)*w,
     * with w from swatchWidth.
     */
    static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.GRAY, 0xFFE53935, 0xFFFB8C00, 0xFFFFEB3B, 0xFF43A047,
            0xFF00BCD4, 0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFFEC407A, 0xFF795548, 0xFF212121
    };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    /**
     * -1 means no swatch is marked, as after setColor with a colour that is not in COLORS.
     */
    private int selected = -1;

    public SbColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        // Matching is on the exact ARGB int, so the same colour with another alpha does not match
        // and leaves -1.
        selected = -1;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == color) {
                selected = i;
                break;
            }
        }
        invalidate();
        notifyListener(color);
    }

    private int swatchWidth() {
        // Integer division with a floor of 1 keeps onTouchEvent from dividing by zero before
        // layout; a width of 710 gives 50, which leaves 10 px on the right undrawn.
        return Math.max(1, getWidth() / COLORS.length);
    }

    private void notifyListener(int color) {
        if (listener != null) {
            // For selected 2 and width 700, x = 2*50 + 25 = 125.
            int x = selected == -1 ? -1 : selected * swatchWidth() + swatchWidth() / 2;
            listener.onColorChange(selected, x, color);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Touches outside the bar are clamped: x 705 on a 710-wide bar gives 14, held to 13,
            // and x -60 gives -1, held to 0.
            int pos = Math.min(COLORS.length - 1, Math.max(0, (int) event.getX() / swatchWidth()));
            // A drag reports only when it crosses into another swatch, while a down always
            // reports.
            if (action == MotionEvent.ACTION_DOWN || pos != selected) {
                selected = pos;
                invalidate();
                notifyListener(COLORS[pos]);
            }
        }
        // Returning true for every event keeps the move events coming after the down.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = swatchWidth();
        int h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            canvas.drawRect(i * w, 0, (i + 1) * w, h, paint);
        }
        if (selected != -1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            // The outline is black on the white swatch and white elsewhere, and it is inset by
            // half the 4 px stroke so it stays inside the swatch.
            paint.setColor(COLORS[selected] == Color.WHITE ? Color.BLACK : Color.WHITE);
            canvas.drawRect(selected * w + 2, 2, (selected + 1) * w - 2, h - 2, paint);
        }
    }
}
