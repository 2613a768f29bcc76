package com.ixnelia.comicmemescarttonmaker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

/**
 * Shows the cropped photo and leads on to the face effects and to decoration.
 */
public class EditorActivity extends AppCompatActivity {

    /**
     * The picture the editor shows: the crop set by MainActivity (fitted to the editor frame once
     * laid out), or the warped picture FaceEffectActivity sets on Done.
     */
    public static Bitmap sourceBitmap;

    /**
     * The fitted picture before any face effect. Faces are detected in it, and FaceEffectActivity
     * starts from it, so face positions are in the pixels that screen shows.
     */
    public static Bitmap backupBitmap;

    /**
     * Faces found in backupBitmap by the last face-effect open. This is set only when at least one
     * face was found.
     */
    public static SparseArray<Face> detectedFaces;

    /**
     * The running editor, which DecorationActivity finishes after saving.
     */
    public static EditorActivity instance;

    private static final int REQUEST_FACE_EFFECT = 1;

    ImageView backButton, nextButton, faceEffectButton, editorImage;
    FrameLayout editorFrame;
    int editorWidth, editorHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets DecorationActivity finish this screen; the field points to the newest editor.
        instance = this;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_editor);

        findViewById(R.id.llHeader).getLayoutParams().height = ViewUtils.getStatusBarHeight(this) + ViewUtils.getToolbarHeight(this);
        findViewById(R.id.ivSb).getLayoutParams().height = ViewUtils.getStatusBarHeight(this);

        backButton = findViewById(R.id.ivBack);
        nextButton = findViewById(R.id.ivDone);
        faceEffectButton = findViewById(R.id.ivFaceEffect);
        editorFrame = findViewById(R.id.flEditor);
        editorImage = findViewById(R.id.ivEditor);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == nextButton) {
                    // Decoration starts from the current picture, with any face effect applied.
                    DecorationActivity.backgroundBitmap = sourceBitmap;
                    startActivity(new Intent(EditorActivity.this, DecorationActivity.class));
                } else if (view == faceEffectButton) {
                    openFaceEffects();
                }
            }
        };
        backButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        faceEffectButton.setOnClickListener(clickListener);

        editorFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once a size is known: the photo is fitted to the frame, kept as the
                // backup, and the frame shrinks to it, as in FaceEffectActivity.
                if (editorWidth == 0 || editorHeight == 0) {
                    // editorWidth and editorHeight first hold the frame size as the fit target,
                    // then the fitted picture's size. Once they are non-zero, this block does not
                    // run again.
                    editorWidth = editorFrame.getWidth();
                    editorHeight = editorFrame.getHeight();
                    sourceBitmap = ViewUtils.resizeBitmap(sourceBitmap, editorWidth, editorHeight);
                    // Detection and face effects use this unwarped copy even after an effect has
                    // replaced sourceBitmap.
                    backupBitmap = sourceBitmap;
                    editorImage.setImageBitmap(sourceBitmap);
                    editorWidth = sourceBitmap.getWidth();
                    editorHeight = sourceBitmap.getHeight();
                    editorFrame.getLayoutParams().width = editorWidth;
                    editorFrame.getLayoutParams().height = editorHeight;
                }
            }
        });
    }

    private void openFaceEffects() {
        // All landmarks are requested for each face. Tracking is off because this is a single
        // still picture.
        FaceDetector detector = new FaceDetector.Builder(this)
                .setTrackingEnabled(false)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .build();
        SparseArray<Face> faces = detector.detect(new Frame.Builder().setBitmap(backupBitmap).build());
        // The detector is released right after the one detection it was built for.
        detector.release();
        // With no face, the effects screen does not open and detectedFaces keeps its earlier
        // value.
        if (faces.size() == 0) {
            Toast.makeText(this, "No face detected", Toast.LENGTH_SHORT).show();
            return;
        }
        detectedFaces = faces;
        startActivityForResult(new Intent(this, FaceEffectActivity.class), REQUEST_FACE_EFFECT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FaceEffectActivity has put the warped picture in sourceBitmap.
        if (requestCode == REQUEST_FACE_EFFECT && resultCode == RESULT_OK) {
            editorImage.setImageBitmap(sourceBitmap);
        }
    }
}
