/*
 * A TextView that loads the KGHAPPY.ttf font from the app's assets when inflated from XML,
 * creating a new Typeface for each instance.
 */
package com.ixnelia.comicmemescarttonmaker.uttils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        // If the asset is missing, createFromAsset throws and the inflation fails.
        Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "KGHAPPY.ttf");
        setTypeface(myTypeface);
    }
}
