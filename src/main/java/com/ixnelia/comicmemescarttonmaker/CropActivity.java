package com.ixnelia.comicmemescarttonmaker;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

/**
 * Shows the photo with a crop frame whose corners the user drags. Done replaces sourceBitmap
 * with the part inside the frame and returns RESULT_OK; Back returns no result.
 */
public class CropActivity extends AppCompatActivity {

    /**
     * The photo to crop, set by MainActivity before this screen starts; holds the crop after Done.
     */
    public static Bitmap sourceBitmap;

    ImageView backButton, doneButton, cropImage;
    FrameLayout cropContainer;
    View cropFrame;

    /**
     * Size of the picture as fitted on screen. The frame's edges are kept in these pixels.
     */
    int cropWidth, cropHeight;
    /**
     * Frame edges in fitted-picture pixels, kept within 0..cropWidth and 0..cropHeight, with left
     * before right and top before bottom.
     */
    int frameLeft, frameTop, frameRight, frameBottom;

    /**
     * The corner being dragged: 0 top left, 1 top right, 2 bottom left, 3 bottom right, -1 none.
     */
    int dragCorner = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is laid out under the status bar, so the header heights set next make room for
        // it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_crop);

        findViewById(R.id.llHeader).getLayoutParams().height = ViewUtils.getStatusBarHeight(this) + ViewUtils.getToolbarHeight(this);
        findViewById(R.id.ivSb).getLayoutParams().height = ViewUtils.getStatusBarHeight(this);

        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        cropContainer = findViewById(R.id.flCrop);
        cropImage = findViewById(R.id.ivCrop);
        cropFrame = findViewById(R.id.vCropFrame);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cropAndFinish();
            }
        });
        // Touch coordinates are relative to the container, which is shrunk to the fitted picture,
        // so they are in the same pixels as the frame edges.
        cropContainer.setOnTouchListener(frameTouchListener());

        cropContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once a size is known: the photo is fitted to the container, the container
                // shrinks to it, and the frame starts around the whole picture.
                if (cropWidth == 0 || cropHeight == 0) {
                    Bitmap fitted = ViewUtils.resizeBitmap(sourceBitmap, cropContainer.getWidth(), cropContainer.getHeight());
                    cropImage.setImageBitmap(fitted);
                    cropWidth = fitted.getWidth();
                    cropHeight = fitted.getHeight();
                    cropContainer.getLayoutParams().width = cropWidth;
                    cropContainer.getLayoutParams().height = cropHeight;
                    frameLeft = 0;
                    frameTop = 0;
                    frameRight = cropWidth;
                    frameBottom = cropHeight;
                    placeFrame();
                }
            }
        });
    }

    private View.OnTouchListener frameTouchListener() {
        return new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A dragged corner cannot come closer than 40 dp to the opposite edges while the
                // picture is larger than that.
                int minSize = ViewUtils.dpToPx(40);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Picks the nearest corner within reach of the finger, or none.
                        int[] cornersX = {frameLeft, frameRight, frameLeft, frameRight};
                        int[] cornersY = {frameTop, frameTop, frameBottom, frameBottom};
                        // A corner must be within 32 dp to be picked. When two corners are equally
                        // near, the later one in the list wins.
                        double nearest = ViewUtils.dpToPx(32);
                        dragCorner = -1;
                        for (int i = 0; i < 4; i++) {
                            double distance = Math.hypot(x - cornersX[i], y - cornersY[i]);
                            if (distance <= nearest) {
                                nearest = distance;
                                dragCorner = i;
                            }
                        }
                        // Returns false when no corner is in reach, leaving the touch unconsumed.
                        return dragCorner != -1;
                    case MotionEvent.ACTION_MOVE:
                        if (dragCorner == -1) {
                            return false;
                        }
                        // The corner follows the finger inside the picture, keeping the frame at
                        // least minSize wide and high where the picture allows.
                        if (dragCorner == 0 || dragCorner == 2) {
                            // Left stays in 0..frameRight-minSize. For example, with frameRight
                            // 300 and minSize 120, a finger at x 250 puts left at 180, and a
                            // finger at x -20 puts it at 0.
                            frameLeft = Math.max(0, Math.min(x, frameRight - minSize));
                        } else {
                            // Right stays in frameLeft+minSize..cropWidth. If the picture is
                            // narrower than that, the cropWidth cap wins and the frame ends up
                            // narrower than minSize.
                            frameRight = Math.min(cropWidth, Math.max(x, frameLeft + minSize));
                        }
                        if (dragCorner == 0 || dragCorner == 1) {
                            frameTop = Math.max(0, Math.min(y, frameBottom - minSize));
                        } else {
                            frameBottom = Math.min(cropHeight, Math.max(y, frameTop + minSize));
                        }
                        placeFrame();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The drag ends with the gesture, and the next down picks a corner afresh.
                        dragCorner = -1;
                        return true;
                }
                return false;
            }
        };
    }

    /**
     * The frame view is placed by margins in the container, so its margins equal the frame edges.
     */
    private void placeFrame() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cropFrame.getLayoutParams();
        params.leftMargin = frameLeft;
        params.topMargin = frameTop;
        params.width = frameRight - frameLeft;
        params.height = frameBottom - frameTop;
        cropFrame.setLayoutParams(params);
    }

    /**
     * Maps the frame from the fitted picture back to the photo's own pixels and keeps that part.
     */
    private void cropAndFinish() {
        // The width ratio is used for both axes. For example, a 3000 px wide photo fitted to 1000
        // px gives a scale of 3, so a frame edge at 250 maps to 750.
        float scale = (float) sourceBitmap.getWidth() / cropWidth;
        int left = Math.round(frameLeft * scale);
        int top = Math.round(frameTop * scale);
        // Right and bottom are capped at the photo size, since rounding a scaled edge can land one
        // pixel past it.
        int right = Math.min(sourceBitmap.getWidth(), Math.round(frameRight * scale));
        int bottom = Math.min(sourceBitmap.getHeight(), Math.round(frameBottom * scale));
        // The crop travels in sourceBitmap, not in an Intent; the result carries only RESULT_OK.
        sourceBitmap = Bitmap.createBitmap(sourceBitmap, left, top, right - left, bottom - top);
        setResult(RESULT_OK);
        finish();
    }
}
