package com.ixnelia.comicmemescarttonmaker.sticker;

import android.graphics.RectF;

/**
 * Tells whether the text of a view fits a space at a given text size.
 */
public interface TextFitTester {

    /**
     * Returns -1 when the text at textSize (in pixels) fits inside availableSpace, 1 otherwise.
     */
    int testFit(int textSize, RectF availableSpace);
}
