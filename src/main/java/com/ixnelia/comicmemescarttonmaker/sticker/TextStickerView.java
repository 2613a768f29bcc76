/*
 * A text bubble built on MovableSticker that stacks a bubble image under a padded text area
 * holding a TextAutoResized, plus an edit control. Its setters update both the view and stored
 * style values. The values fontPos, gradientPos, bgPos and the bubble insets bL, bT, bR and bB are
 * only stored here; the insets take effect through onResized. Selection, deletion and editing are
 * handed to a TextStickerListener.
 */
package com.ixnelia.comicmemescarttonmaker.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixnelia.comicmemescarttonmaker.R;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

/**
 * A text bubble placed in a FrameLayout by its margins: the bubble image (bubbleLayout) under a
 * padded text area (textLayout) that holds a self-fitting text. A tap selects it, dragging moves
 * it, the corner controls delete (top left), edit (top right) and resize (bottom right) it.
 */
public class TextStickerView extends MovableSticker {

    public interface TextStickerListener {
        void onSelect(TextStickerView textStickerView);

        void onDelete(TextStickerView textStickerView);

        void onEdit(TextStickerView textStickerView);
    }

    public ImageView bubbleLayout;
    public FrameLayout textLayout;
    public Bitmap bgBitmap;

    private final TextStickerListener listener;
    private final TextAutoResized textView;

    /**
     * fontPos, gradientPos and bgPos are plain stored values with no effect on drawing here;
     * gradientPos starts at -1.
     */
    private int fontPos = 0;
    private int colorText = Color.BLACK;
    private int gradientPos = -1;
    private int shadowBlur = 0;
    private int shadowColor = Color.BLACK;
    // 0 to 100, the range of the opacity seek bar
    private int opacity = 100;
    private int bgPos;
    /**
     * Bubble insets in dp, measured against a bubble 900 pixels wide; onResized scales them to the
     * actual width.
     */
    private int bL, bT, bR, bB;

    public TextStickerView(Context context, TextStickerListener listener) {
        // Three controls (delete, edit, resize) make the minimum size three control widths.
        super(context, 3);
        this.listener = listener;

        bubbleLayout = new ImageView(context);
        bubbleLayout.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bubbleLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textLayout = new FrameLayout(context);
        // Index 1 keeps the text above the bubble image and below the controls added in the
        // constructors.
        addView(textLayout, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextAutoResized(context);
        textView.setTextColor(colorText);
        // Filling textLayout gives the text view the padded area as its size, which is the space
        // TextAutoResized fits the text into.
        textLayout.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        addControl(R.drawable.deco_edit, Gravity.TOP | Gravity.END).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextStickerView.this.listener.onEdit(TextStickerView.this);
            }
        });
        // Like StickerView, a new bubble starts with its controls hidden.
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

    /**
     * The text padding is scaled to the new width as DecorationActivity does.
     */
    @Override
    void onResized(LayoutParams params) {
        // Multiplying before dividing keeps integer precision. Example: an inset of dpToPx(bL) =
        // 200 on a 450-wide sticker gives 200 * 450 / 900 = 100 pixels of padding.
        textLayout.setPadding(ViewUtils.dpToPx(bL) * params.width / 900, ViewUtils.dpToPx(bT) * params.width / 900,
                ViewUtils.dpToPx(bR) * params.width / 900, ViewUtils.dpToPx(bB) * params.width / 900);
    }

    /**
     * The bubble and the text area take the sticker's size in pixels, so that bubbleLayout's
     * width is the bubble width the text padding is scaled by.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // This relies on bubbleLayout and textLayout already existing, so it must not be reached
        // before this class's constructor has run.
        super.setLayoutParams(params);
        bubbleLayout.getLayoutParams().width = params.width;
        bubbleLayout.getLayoutParams().height = params.height;
        textLayout.getLayoutParams().width = params.width;
        textLayout.getLayoutParams().height = params.height;
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        // Changing the text makes TextAutoResized fit its size again through onTextChanged.
        textView.setText(text);
    }

    public void setFont(String path) {
        // TextAutoResized refits the text size after a typeface change, since glyph widths differ
        // between fonts.
        textView.setTypeface(Typeface.createFromFile(path));
    }

    public int getFontPos() {
        return fontPos;
    }

    public void setFontPos(int fontPos) {
        this.fontPos = fontPos;
    }

    public void setBg(Bitmap bitmap) {
        // The bitmap is kept in bgBitmap as well as shown, so callers can read it back.
        bgBitmap = bitmap;
        bubbleLayout.setImageBitmap(bitmap);
    }

    public void setBgPos(int bgPos) {
        this.bgPos = bgPos;
    }

    public int getColorText() {
        return colorText;
    }

    /**
     * A solid colour replaces any gradient.
     */
    public void setColorText(int color) {
        colorText = color;
        // Removing the shader is required, because a paint with a shader ignores the text colour.
        textView.getPaint().setShader(null);
        textView.setTextColor(color);
        textView.invalidate();
    }

    /**
     * The text is painted with the bitmap, stretched over the text area.
     */
    public void setGradient(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        // Before layout the view has no size, so the bitmap is left unscaled and mirrored across
        // the text.
        if (textView.getWidth() > 0 && textView.getHeight() > 0) {
            Matrix matrix = new Matrix();
            // Example: a 600 by 200 text view and a 300 by 100 bitmap give a scale of 2 on each
            // axis, so one copy of the bitmap covers the view.
            matrix.setScale((float) textView.getWidth() / bitmap.getWidth(), (float) textView.getHeight() / bitmap.getHeight());
            shader.setLocalMatrix(matrix);
        }
        textView.getPaint().setShader(shader);
        textView.invalidate();
    }

    public int getGradientPos() {
        return gradientPos;
    }

    public void setGradientPos(int gradientPos) {
        this.gradientPos = gradientPos;
    }

    public int getShadowBlur() {
        return shadowBlur;
    }

    public void setShadowBlur(int shadowBlur) {
        this.shadowBlur = shadowBlur;
        // The offsets are 0, so the shadow is a glow centred on the glyphs. Both shadow setters
        // reapply blur and colour together, so the order they are called in does not matter.
        textView.setShadowLayer(shadowBlur, 0, 0, shadowColor);
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
        textView.setShadowLayer(shadowBlur, 0, 0, shadowColor);
    }

    public int getOpacity() {
        return opacity;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
        // The seek bar value maps linearly to alpha, so 40 gives 0.4. The controls are not faded.
        bubbleLayout.setAlpha(opacity / 100.0F);
        textLayout.setAlpha(opacity / 100.0F);
    }

    public int getbL() {
        return bL;
    }

    public void setbL(int bL) {
        // Only stored; the padding changes at the next resize through onResized.
        this.bL = bL;
    }

    public int getbT() {
        return bT;
    }

    public void setbT(int bT) {
        this.bT = bT;
    }

    public int getbR() {
        return bR;
    }

    public void setbR(int bR) {
        this.bR = bR;
    }

    public int getbB() {
        return bB;
    }

    public void setbB(int bB) {
        this.bB = bB;
    }
}
