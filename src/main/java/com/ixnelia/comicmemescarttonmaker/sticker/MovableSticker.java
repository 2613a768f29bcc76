/*
 * Base for stickers that live in a FrameLayout and are placed by their leftMargin and topMargin.
 * The constructor adds the delete and resize controls first; a subclass adds its content at a
 * lower child index, and may add further controls through addControl so that showControls and
 * hideControls cover them. Touches on the sticker body go to onTouchEvent, which selects and moves
 * it. Touches on the resize control are consumed by that control and change the width and height
 * instead, then call onResized.
 */
package com.ixnelia.comicmemescarttonmaker.sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnelia.comicmemescarttonmaker.R;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import java.util.ArrayList;

/**
 * What image stickers and text bubbles share: placed in a FrameLayout by their margins, a tap
 * selects one, dragging moves it, and its corner controls delete it (top left) and resize it
 * (bottom right), keeping its shape. Subclasses put their content under the controls.
 */
abstract class MovableSticker extends FrameLayout {
    /**
     * Each control is a square this many pixels wide, sitting in a corner of the sticker.
     */
    final int controlSize = ViewUtils.dpToPx(28);
    private final ArrayList<View> controls = new ArrayList<>();
    private final int minSize;

    private float downX, downY;
    private int startLeft, startTop, startWidth, startHeight;

    abstract void onSelected();

    abstract void onDeleted();

    /** Called as the resize control changes the size. */
    void onResized(LayoutParams params) {
    }

    @SuppressLint("ClickableViewAccessibility")
    MovableSticker(Context context, int controlCount) {
        super(context);
        // The sticker can never shrink below the width of its controls side by side. StickerView
        // passes 2, so it keeps at least two control widths; TextStickerView passes 3.
        minSize = controlCount * controlSize;
        addControl(R.drawable.deco_delete, Gravity.TOP | Gravity.START).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleted();
            }
        });
        addControl(R.drawable.deco_resize, Gravity.BOTTOM | Gravity.END).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LayoutParams params = (LayoutParams) getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the control moves as the sticker
                        // grows, which would shift any coordinates measured inside the view.
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startWidth = params.width;
                        startHeight = params.height;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The size follows the drag, keeping the sticker's aspect ratio.
                        float delta = (event.getRawX() - downX + event.getRawY() - downY) / 2;
                        params.width = Math.max(minSize, (int) (startWidth + delta));
                        // Height follows width in the starting ratio. Example: start 300 by 200
                        // with delta 30 gives a width of 330 and a height of 330 * 200 / 300 =
                        // 220.
                        params.height = params.width * startHeight / startWidth;
                        setLayoutParams(params);
                        onResized(params);
                        break;
                }
                // Returning true keeps the move events coming to this control and away from the
                // sticker's own drag handling.
                return true;
            }
        });
    }

    ImageView addControl(int drawable, int gravity) {
        ImageView control = new ImageView(getContext());
        control.setImageResource(drawable);
        // Later children draw on top in a FrameLayout, so controls added here cover content the
        // subclasses insert at index 0.
        addView(control, new LayoutParams(controlSize, controlSize, gravity));
        controls.add(control);
        return control;
    }

    public void showControls() {
        for (View control : controls) {
            control.setVisibility(VISIBLE);
        }
    }

    public void hideControls() {
        for (View control : controls) {
            control.setVisibility(GONE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Selecting first lets the listener update the selection before the drag starts.
                onSelected();
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                // The move is the raw distance from the down point added to the margins saved
                // then, so the view's own movement does not feed back into the offset.
                params.leftMargin = startLeft + (int) (event.getRawX() - downX);
                params.topMargin = startTop + (int) (event.getRawY() - downY);
                setLayoutParams(params);
                break;
        }
        // Consuming ACTION_DOWN is what makes the following move events arrive here.
        return true;
    }
}
