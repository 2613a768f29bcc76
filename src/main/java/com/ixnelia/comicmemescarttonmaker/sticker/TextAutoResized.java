package com.ixnelia.comicmemescarttonmaker.sticker;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that sets its text size to the largest size whose text fits its space, as measured
 * by a TextFitTester.
 */
public class TextAutoResized extends AppCompatTextView {

    // Measuring paint, a copy of the view's paint, so tests of sizes never touch what is drawn.
    TextPaint textPaint;
    int widthLimit;
    float spacingMult = 1.0F;
    float spacingAdd = 0.0F;

    private final RectF availableSpace = new RectF();
    private final TextFitTester fitTester;
    private final int minTextSize;
    private final int maxTextSize;

    public TextAutoResized(Context context) {
        super(context);
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        // Text size bounds in pixels, 8 sp to 100 sp at the display's scaled density. For example,
        // at scaled density 2 this gives 16 to 200 px.
        minTextSize = (int) (8 * scaledDensity);
        maxTextSize = (int) (100 * scaledDensity);
        textPaint = new TextPaint(getPaint());
        fitTester = new TextFitChecker(this);
        setGravity(Gravity.CENTER);
        fitText();
    }

    private void fitText() {
        // The fields are still unset while the TextView constructor calls back in.
        if (fitTester == null) {
            return;
        }
        widthLimit = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int heightLimit = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout the view has no size, so fitting waits for onSizeChanged.
        if (widthLimit <= 0 || heightLimit <= 0) {
            return;
        }
        availableSpace.set(0, 0, widthLimit, heightLimit);
        textPaint.set(getPaint());

        // Largest size that fits, by binary search; the smallest size is used if none fits.
        int low = minTextSize;
        int high = maxTextSize;
        int best = minTextSize;
        while (low <= high) {
            // The unsigned shift gives the midpoint without overflow. With bounds 16..200, the
            // first size tried is 108.
            int mid = (low + high) >>> 1;
            // A negative result means the text fits at this size, so the search tries larger
            // sizes.
            if (fitTester.testFit(mid, availableSpace) < 0) {
                best = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        // The size is given in pixels because the bounds were already converted from sp.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            fitText();
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        fitText();
    }
}
