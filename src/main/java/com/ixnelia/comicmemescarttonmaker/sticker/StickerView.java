/*
 * An image sticker built on MovableSticker that passes selection and deletion to a StickerListener
 * and shows one bitmap scaled to fit.
 */
package com.ixnelia.comicmemescarttonmaker.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * An image sticker: a tap selects it, dragging moves it, the corner controls delete (top left) and
 * resize (bottom right) it.
 */
public class StickerView extends MovableSticker {

    public interface StickerListener {
        void onSelect(StickerView stickerView);

        void onDelete(StickerView stickerView);
    }

    private final StickerListener listener;
    private final ImageView imageView;

    public StickerView(Context context, StickerListener listener) {
        // Two controls (delete and resize) set the minimum size.
        super(context, 2);
        this.listener = listener;

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Insetting the image by half a control puts the centre of each corner control on a corner
        // of the image.
        imageParams.setMargins(controlSize / 2, controlSize / 2, controlSize / 2, controlSize / 2);
        addView(imageView, 0, imageParams);
        // New stickers start unselected, with their controls hidden until the listener shows them.
        hideControls();
    }

    @Override
    void onSelected() {
        listener.onSelect(this);
    }

    @Override
    void onDeleted() {
        listener.onDelete(this);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
