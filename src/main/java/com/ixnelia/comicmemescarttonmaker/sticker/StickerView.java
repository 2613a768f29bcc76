package com.ixnelia.comicmemescarttonmaker.sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnelia.comicmemescarttonmaker.R;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

/**
 * An image sticker placed in a FrameLayout by its margins: a tap selects it, dragging moves it,
 * the corner controls delete (top left) and resize (bottom right) it.
 */
public class StickerView extends FrameLayout {

    public interface StickerListener {
        void onSelect(StickerView stickerView);

        void onDelete(StickerView stickerView);
    }

    private final StickerListener listener;
    private final ImageView imageView;
    private final ImageView deleteView;
    private final ImageView resizeView;

    private float downX, downY;
    private int startLeft, startTop, startWidth, startHeight;

    @SuppressLint("ClickableViewAccessibility")
    public StickerView(Context context, StickerListener listener) {
        super(context);
        this.listener = listener;
        int control = ViewUtils.dpToPx(28);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.setMargins(control / 2, control / 2, control / 2, control / 2);
        addView(imageView, imageParams);

        deleteView = new ImageView(context);
        deleteView.setImageResource(R.drawable.deco_delete);
        addView(deleteView, new LayoutParams(control, control, Gravity.TOP | Gravity.START));
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                StickerView.this.listener.onDelete(StickerView.this);
            }
        });

        resizeView = new ImageView(context);
        resizeView.setImageResource(R.drawable.deco_resize);
        addView(resizeView, new LayoutParams(control, control, Gravity.BOTTOM | Gravity.END));
        resizeView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                LayoutParams params = (LayoutParams) getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startWidth = params.width;
                        startHeight = params.height;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The size follows the drag, keeping the sticker's aspect ratio.
                        float delta = (event.getRawX() - downX + event.getRawY() - downY) / 2;
                        params.width = Math.max(2 * ViewUtils.dpToPx(28), (int) (startWidth + delta));
                        params.height = params.width * startHeight / startWidth;
                        setLayoutParams(params);
                        break;
                }
                return true;
            }
        });
        hideControls();
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void showControls() {
        deleteView.setVisibility(VISIBLE);
        resizeView.setVisibility(VISIBLE);
    }

    public void hideControls() {
        deleteView.setVisibility(GONE);
        resizeView.setVisibility(GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onSelect(this);
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                break;
            case MotionEvent.ACTION_MOVE:
                params.leftMargin = startLeft + (int) (event.getRawX() - downX);
                params.topMargin = startTop + (int) (event.getRawY() - downY);
                setLayoutParams(params);
                break;
        }
        return true;
    }
}
