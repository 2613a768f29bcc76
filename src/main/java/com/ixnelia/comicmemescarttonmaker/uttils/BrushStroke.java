package com.ixnelia.comicmemescarttonmaker.uttils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One freehand stroke kept by LineDraw: its path and the paint it was drawn with (an eraser
 * stroke carries a CLEAR paint).
 */
public class BrushStroke {
    public Path path;
    public Paint paint;
    int type;
    boolean erase;

    public BrushStroke(Path path, Paint paint, int type, boolean erase) {
        this.path = path;
        this.paint = paint;
        this.type = type;
        this.erase = erase;
    }

    /**
     * Draws the path and paint passed in, not the stored ones; the caller chooses which to use.
     */
    public void draw(Canvas canvas, Path path, Paint paint) {
        canvas.drawPath(path, paint);
    }
}
