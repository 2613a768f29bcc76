package com.ixnelia.comicmemescarttonmaker.sticker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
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
public class TextStickerView extends FrameLayout {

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
    private final ImageView deleteView;
    private final ImageView editView;
    private final ImageView resizeView;

    private int fontPos = 0;
    private int colorText = Color.BLACK;
    private int gradientPos = -1;
    private int shadowBlur = 0;
    private int shadowColor = Color.BLACK;
    // 0 to 100, the range of the opacity seek bar
    private int opacity = 100;
    private int bgPos;
    private int bL, bT, bR, bB;

    private float downX, downY;
    private int startLeft, startTop, startWidth, startHeight;

    @SuppressLint("ClickableViewAccessibility")
    public TextStickerView(Context context, TextStickerListener listener) {
        super(context);
        this.listener = listener;
        int control = ViewUtils.dpToPx(28);

        bubbleLayout = new ImageView(context);
        bubbleLayout.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(bubbleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        textLayout = new FrameLayout(context);
        addView(textLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textView = new TextAutoResized(context);
        textView.setTextColor(colorText);
        textLayout.addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        deleteView = new ImageView(context);
        deleteView.setImageResource(R.drawable.deco_delete);
        addView(deleteView, new LayoutParams(control, control, Gravity.TOP | Gravity.START));
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextStickerView.this.listener.onDelete(TextStickerView.this);
            }
        });

        editView = new ImageView(context);
        editView.setImageResource(R.drawable.deco_edit);
        addView(editView, new LayoutParams(control, control, Gravity.TOP | Gravity.END));
        editView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextStickerView.this.listener.onEdit(TextStickerView.this);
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
                        // The size follows the drag, keeping the bubble's aspect ratio, and the
                        // text padding is scaled to the new width as DecorationActivity does.
                        float delta = (event.getRawX() - downX + event.getRawY() - downY) / 2;
                        params.width = Math.max(3 * ViewUtils.dpToPx(28), (int) (startWidth + delta));
                        params.height = params.width * startHeight / startWidth;
                        setLayoutParams(params);
                        textLayout.setPadding(ViewUtils.dpToPx(bL) * params.width / 900, ViewUtils.dpToPx(bT) * params.width / 900,
                                ViewUtils.dpToPx(bR) * params.width / 900, ViewUtils.dpToPx(bB) * params.width / 900);
                        break;
                }
                return true;
            }
        });
        hideControls();
    }

    /**
     * The bubble and the text area take the sticker's size in pixels, so that bubbleLayout's
     * width is the bubble width the text padding is scaled by.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        bubbleLayout.getLayoutParams().width = params.width;
        bubbleLayout.getLayoutParams().height = params.height;
        textLayout.getLayoutParams().width = params.width;
        textLayout.getLayoutParams().height = params.height;
    }

    public void showControls() {
        deleteView.setVisibility(VISIBLE);
        editView.setVisibility(VISIBLE);
        resizeView.setVisibility(VISIBLE);
    }

    public void hideControls() {
        deleteView.setVisibility(GONE);
        editView.setVisibility(GONE);
        resizeView.setVisibility(GONE);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setFont(String path) {
        textView.setTypeface(Typeface.createFromFile(path));
    }

    public int getFontPos() {
        return fontPos;
    }

    public void setFontPos(int fontPos) {
        this.fontPos = fontPos;
    }

    public void setBg(Bitmap bitmap) {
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
        textView.getPaint().setShader(null);
        textView.setTextColor(color);
        textView.invalidate();
    }

    /**
     * The text is painted with the bitmap, stretched over the text area.
     */
    public void setGradient(Bitmap bitmap) {
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
        if (textView.getWidth() > 0 && textView.getHeight() > 0) {
            Matrix matrix = new Matrix();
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
        bubbleLayout.setAlpha(opacity / 100.0F);
        textLayout.setAlpha(opacity / 100.0F);
    }

    public int getbL() {
        return bL;
    }

    public void setbL(int bL) {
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
