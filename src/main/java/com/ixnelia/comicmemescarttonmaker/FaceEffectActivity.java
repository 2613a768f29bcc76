/*
 * Warps parts of a photo with radial bulge and pinch effects placed by face detection, using
 * bitmaps and faces held in static fields of EditorActivity. After the first layout, a resized
 * copy of the backup bitmap becomes the untouched source. Choosing a thumbnail stores its position
 * as the effect list's tag, places one or two square overlay views with no image from the first
 * face, and recopies the source into a working result. computeMesh then crops the pixels under
 * each overlay and precomputes vertex offsets, and applyMeshWarp draws each crop back through
 * drawBitmapMesh. The scale bar rewarps the cached crops, and the radius bar resizes the overlays
 * and rebuilds from the source.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;

public class FaceEffectActivity extends AppCompatActivity {


    /**
     * Drawable ids of the effect thumbnails. An item's index is the position that is stored as the
     * effectList tag and switched on by selectEffect and applyMeshWarp.
     */
    ArrayList<Integer> effectResIds;




    /**
     * Side length, in crop pixels, of one mesh cell for the first overlay: the crop width divided
     * by meshGridSize. Rows reuse it too, so the grid matches the crop only when the crop is
     * square.
     */
    float cellSize;


    /**
     * sourceBitmap is the resized, untouched copy that every effect restarts from. resultBitmap is
     * the working copy warped through resultCanvas, and it is null while position 0 is selected.
     * faceBitmap is the crop under the first overlay, taken once per remesh so that scale changes
     * always warp the same pixels.
     */
    Bitmap sourceBitmap, faceBitmap, resultBitmap;


    /**
     * Stays zero until the first global layout. The layout listener relies on that to run its
     * setup only once, and afterwards the field holds the resized bitmap's width.
     */
    int editorWidth;


    int editorHeight;


    /**
     * Set when the overlay's size or place has changed, so the next computeMesh crops and builds
     * the offsets again. computeMesh clears it, so scale drags reuse the cached crop.
     */
    boolean needsRemesh;
    /**
     * faceEffectTab and editTab only show state, through isActivated and their image.
     * faceEffectButton and editButton receive the clicks.
     */
    ImageView
            backButton,
            doneButton,
            faceEffectTab,
            faceEffectButton,
            editTab,
            editButton;
    FrameLayout
            editorContainer,
            editContainer;
    ConstraintLayout mainLayout;
    ImageView editorImageView, faceOverlay, secondFaceOverlay;
    LinearLayout faceEffectsPanel, editPanel;
    RecyclerView effectList;
    SeekBar scaleSeekBar, radiusSeekBar;

    /**
     * Side of the square overlay views in layout pixels. It sets the crop size in computeMesh and,
     * together with minOverlaySize, the radius seek bar range.
     */
    private int overlaySize;
    /**
     * Smallest overlay side. The radius bar's progress is added to it, so progress 0 gives exactly
     * this size.
     */
    private int minOverlaySize;
    /**
     * Cells per mesh side for the first crop, at most 10. drawBitmapMesh takes it for both the
     * width and the height.
     */
    private int meshGridSize;
    /**
     * Number of floats in the first mesh arrays: two per vertex on a (meshGridSize + 1) square
     * grid, so 10 cells gives 242.
     */
    private int meshVertexCount;
    /**
     * Top-left corner of the first crop in bitmap pixels. The warped crop is drawn back onto
     * resultCanvas at this point.
     */
    private int faceOffsetX, faceOffsetY;
    /**
     * meshOffsets holds each vertex's full radial displacement and is built once per remesh.
     * meshCoords is rebuilt from it on every warp, as base position plus offset times the current
     * scale.
     */
    private float[] meshOffsets, meshCoords;
    /**
     * Draws on resultBitmap. It is recreated each time resultBitmap is recopied from the source.
     */
    private Canvas resultCanvas;

    /**
     * Second-overlay copies of the mesh state above. Only effect 12 uses them, to warp one crop
     * per eye.
     */
    float secondCellSize;
    Bitmap secondFaceBitmap;
    private int secondMeshGridSize;
    private int secondMeshVertexCount;
    private int secondOffsetX, secondOffsetY;
    private float[] secondMeshOffsets, secondMeshCoords;

    /**
     * These are activity fields, so every listener made by createClickListener shares them, and a
     * lock set by one button also holds back the others.
     */
    private long lastClickTime = 0;
    private boolean clickLocked = false;


    /**
     * Reused buffer for the image matrix. Following android.graphics.Matrix, indexes 0 and 4 are
     * the x and y scales, and indexes 2 and 5 are the x and y translations.
     */
    private float[] matrixValues = new float[9];

    /**
     * Shows one card per effect and highlights the card whose position equals the effectList tag.
     * The selection state lives only in that tag.
     */
    private class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {
        private class EffectViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            ImageView clickView;
            CardView cardTop;

            public EffectViewHolder(View view) {
                super(view);
                this.cardTop = view.findViewById(R.id.cardTop);
                this.thumbnail = view.findViewById(R.id.iv1);
                this.clickView = view.findViewById(R.id.iv2);
            }
        }

        @Override
        public int getItemCount() {
            return effectResIds.size();
        }

        /**
         * The click listener captures this bind's position. That stays correct because every
         * selection calls notifyDataSetChanged, which rebinds all cards.
         */
        @Override
        public void onBindViewHolder(EffectViewHolder holder, int position) {
            Glide.with(FaceEffectActivity.this).load(effectResIds.get(position)).into(holder.thumbnail);
            holder.cardTop.setCardBackgroundColor(getResources().getColor(effectList.getTag().toString().equals("" + position) ? R.color.selected : R.color.normal));
            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the card that is already selected does nothing. The tag is updated
                    // before selectEffect runs, because computeMesh and applyMeshWarp, which
                    // selectEffect calls, read the effect from the tag.
                    if (!effectList.getTag().toString().equals("" + position)) {
                        effectList.setTag("" + position);
                        notifyDataSetChanged();
                        selectEffect(position);
                    }
                }
            });
        }

        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new EffectViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_comics_effects, viewGroup, false));
        }
    }

    /**
     * Fills the thirteen thumbnails in position order. Position 0 is the no-effect choice handled
     * by selectEffect.
     */
    private void initEffectList() {
        this.effectResIds = new ArrayList<>();
        this.effectResIds.add(R.drawable.filter01);
        this.effectResIds.add(R.drawable.face_filter02);
        this.effectResIds.add(R.drawable.face_filter03);
        this.effectResIds.add(R.drawable.face_filter04);
        this.effectResIds.add(R.drawable.face_filter05);
        this.effectResIds.add(R.drawable.face_filter06);
        this.effectResIds.add(R.drawable.face_filter07);
        this.effectResIds.add(R.drawable.face_filter08);
        this.effectResIds.add(R.drawable.face_filter09);
        this.effectResIds.add(R.drawable.face_filter10);
        this.effectResIds.add(R.drawable.face_filter11);
        this.effectResIds.add(R.drawable.face_filter12);
        this.effectResIds.add(R.drawable.face_filter13);
        this.effectList.setAdapter(new EffectAdapter());
    }

    /**
     * Within 500 ms of a back or done click, every button is ignored. A tab click clears the lock
     * right away, so tab clicks never hold back the click that follows.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignore repeated clicks within 500 ms
                if (SystemClock.elapsedRealtime() - lastClickTime >= 500 || !clickLocked) {
                    lastClickTime = SystemClock.elapsedRealtime();
                    clickLocked = true;
                    if (view == backButton) {
                        onBackPressed();
                    } else if (view == doneButton) {
                        // An open panel is closed first. With a panel open, onBackPressed only
                        // hides it, so this call does not bring up the leave dialog.
                        if (faceEffectTab.isActivated() || editTab.isActivated()) {
                            onBackPressed();
                        }
                        // With no effect chosen, resultBitmap is null, so the activity finishes
                        // without setting a result and the caller gets the default cancelled code.
                        if (resultBitmap != null) {
                            // A copy is handed to EditorActivity so that it does not share pixels
                            // with this activity's working bitmap.
                            EditorActivity.sourceBitmap = resultBitmap.copy(resultBitmap.getConfig(), true);
                            setResult(RESULT_OK);
                        }
                        finish();
                    } else if (view == faceEffectButton) {
                        // The edit panel is closed first, so at most one panel is open at a time.
                        // Tapping the button of the face panel while it is open closes that panel.
                        clickLocked = false;
                        if (editTab.isActivated()) {
                            onBackPressed();
                        }
                        if (faceEffectTab.isActivated()) {
                            onBackPressed();
                            return;
                        }
                        faceEffectTab.setActivated(true);
                        faceEffectTab.setImageResource(R.drawable.face_effects_presed);
                        faceEffectsPanel.setVisibility(View.VISIBLE);
                    } else if (view == editButton) {
                        clickLocked = false;
                        if (faceEffectTab.isActivated()) {
                            onBackPressed();
                        }
                        if (editTab.isActivated()) {
                            onBackPressed();
                        } else if (!effectList.getTag().toString().equals("0")) {
                            editTab.setActivated(true);
                            editTab.setImageResource(R.drawable.edit_presed);
                            editPanel.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
    }

    // Warps the face region(s) with a mesh scaled by the scale seek bar and draws them onto the result
    private void applyMeshWarp() {

        // Rebuilds meshCoords from the cached offsets for the current scale bar position.
        // computeMesh must already have run for the current overlay, because faceBitmap, the grid
        // size and the offsets come from it.
        for (int index = 0; index < this.meshVertexCount; index += 2) {
            // The seek bar position goes to ViewUtils.mapRange with end values chosen per effect,
            // and the result is cut to a whole number. Every tag from 1 to 12 replaces this -50
            // and 50 default below.
            float value = (int) ViewUtils.mapRange(scaleSeekBar.getMax(), scaleSeekBar.getProgress(), -50.0f, 50.0f);
            // Tags 1, 2, 3, 5, 8, 11 and 12 use the ends 50 and 0 (the else branch). Tag 4 uses 30
            // and 0, and tags 6, 7, 9 and 10 use -50 and 0.
            if (!(this.effectList.getTag().toString().equals("1") || this.effectList.getTag().toString().equals("2") || this.effectList.getTag().toString().equals("3") || this.effectList.getTag().toString().equals("5") || this.effectList.getTag().toString().equals("8") || this.effectList.getTag().toString().equals("11") || this.effectList.getTag().toString().equals("12"))) {
                if (this.effectList.getTag().toString().equals("4")) {
                    value = (int) ViewUtils.mapRange(this.scaleSeekBar.getMax(), this.scaleSeekBar.getProgress(), 30.0f, 0.0f);
                } else if (this.effectList.getTag().toString().equals("6") || this.effectList.getTag().toString().equals("7") || this.effectList.getTag().toString().equals("9") || this.effectList.getTag().toString().equals("10")) {
                    value = (int) ViewUtils.mapRange(this.scaleSeekBar.getMax(), this.scaleSeekBar.getProgress(), -50.0f, 0.0f);
                }
            } else {
                value = (int) ViewUtils.mapRange(this.scaleSeekBar.getMax(), this.scaleSeekBar.getProgress(), 50.0f, 0.0f);
            }
            // Vertices are stored row by row. Float pair k is at column k mod (grid + 1) and row k
            // div (grid + 1) of the undistorted grid. For a grid of 10 and cellSize 12, pair 13 is
            // column 2, row 1, with base (24, 12).
            int cell = index / 2;
            float column = cell % (this.meshGridSize + 1);
            float baseX = column * this.cellSize;
            float baseY = (cell / (this.meshGridSize + 1)) * this.cellSize;
            // Dividing by 75 turns the value into a factor on the offsets, so a value of 50 gives
            // 0.667. A positive factor moves each vertex away from the crop centre and a negative
            // one pulls it in. Example: offset -14.4 at base x 36 with value 50 gives 36 - 9.6 =
            // 26.4.
            float scale = value / 75.0f;
            // Tags 8 and 10 keep every vertex in its column, so those effects distort only
            // vertically. Tags 2 and 7 below keep the rows fixed and distort only horizontally.
            if (this.effectList.getTag().toString().equals("8") || this.effectList.getTag().toString().equals("10")) {
                this.meshCoords[index] = baseX;
            } else {
                this.meshCoords[index] = (this.meshOffsets[index] * scale) + baseX;
            }
            int next = index + 1;
            if (this.effectList.getTag().toString().equals("2") || this.effectList.getTag().toString().equals("7")) {
                this.meshCoords[next] = baseY;
            } else {
                this.meshCoords[next] = (this.meshOffsets[next] * scale) + baseY;
            }
        }
        // A fresh, transparent bitmap of the crop's size receives the mesh. If it came back
        // immutable, a mutable copy of the crop is used instead, because a Canvas needs a mutable
        // bitmap.
        Bitmap warpedBitmap = Bitmap.createBitmap(this.faceBitmap.getWidth(), this.faceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        if (!warpedBitmap.isMutable()) {
            warpedBitmap.recycle();
            warpedBitmap = this.faceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        Canvas canvas = new Canvas(warpedBitmap);
        // Border vertices lie at or beyond the radius and keep zero offset. For a square crop, the
        // warped image therefore still fills the whole rectangle and lines up with the original
        // crop.
        canvas.drawBitmapMesh(this.faceBitmap, this.meshGridSize, this.meshGridSize, this.meshCoords, 0, null, 0, null);
        // faceBitmap was cropped before any warp, so each scale change redraws from the same
        // unwarped crop instead of warping the previous result again.
        this.resultCanvas.drawBitmap(warpedBitmap, this.faceOffsetX, this.faceOffsetY, null);
        warpedBitmap.recycle();
        // Effect 12 repeats the same steps for the second eye's crop, always with the ends 50 and
        // 0 and with neither axis held fixed.
        if (this.effectList.getTag().toString().equals("12")) {
            for (int index = 0; index < this.secondMeshVertexCount; index += 2) {
                float value = (int) ViewUtils.mapRange(this.scaleSeekBar.getMax(), this.scaleSeekBar.getProgress(), 50.0f, 0.0f);
                int cell = index / 2;
                float column = cell % (this.secondMeshGridSize + 1);
                float baseX = column * this.secondCellSize;
                float baseY = (cell / (this.secondMeshGridSize + 1)) * this.secondCellSize;
                float scale = value / 75.0f;
                this.secondMeshCoords[index] = baseX + (this.secondMeshOffsets[index] * scale);
                int next = index + 1;
                this.secondMeshCoords[next] = baseY + (this.secondMeshOffsets[next] * scale);
            }
            Bitmap secondWarpedBitmap = Bitmap.createBitmap(this.secondFaceBitmap.getWidth(), this.secondFaceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (!secondWarpedBitmap.isMutable()) {
                secondWarpedBitmap.recycle();
                secondWarpedBitmap = this.secondFaceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas secondCanvas = new Canvas(secondWarpedBitmap);
            secondCanvas.drawBitmapMesh(this.secondFaceBitmap, this.secondMeshGridSize, this.secondMeshGridSize, this.secondMeshCoords, 0, null, 0, null);
            this.resultCanvas.drawBitmap(secondWarpedBitmap, this.secondOffsetX, this.secondOffsetY, null);
        }
        // The image view already shows resultBitmap itself, so after the canvas changes it only
        // needs a redraw.
        this.editorImageView.invalidate();
    }

    /**
     * Each seek bar gets its own instance of this listener. Only moves made by the user act, so
     * the setProgress calls in selectEffect do not trigger a warp or a resize.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == scaleSeekBar && fromUser) {
                    applyMeshWarp();
                } else if (seekBar == radiusSeekBar && fromUser) {
                    // The radius bar sets the overlay side to minOverlaySize plus progress, then
                    // shifts the overlay by half the change on each axis to keep its centre fixed.
                    // Going from 120 to 100, it moves right and down by 10.
                    int previousSize = overlaySize;
                    overlaySize = minOverlaySize + progress;
                    faceOverlay.getLayoutParams().width = overlaySize;
                    faceOverlay.getLayoutParams().height = overlaySize;
                    faceOverlay.requestLayout();
                    faceOverlay.setTranslationX(faceOverlay.getTranslationX() + (previousSize - overlaySize) / 2.0f);
                    faceOverlay.setTranslationY(faceOverlay.getTranslationY() + (previousSize - overlaySize) / 2.0f);
                    // A resize restarts from the untouched source, so the new crop does not pick
                    // up the previous warp. computeMesh reads overlaySize and the translation
                    // rather than the measured view, so it does not wait for the pending layout.
                    if (!effectList.getTag().toString().equals("12")) {
                        resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        resultCanvas = new Canvas(resultBitmap);
                        editorImageView.setImageBitmap(resultBitmap);
                        needsRemesh = true;
                        computeMesh();
                        applyMeshWarp();
                        return;
                    }
                    // For effect 12, both eye overlays take the same new size and centre shift
                    // before the rebuild.
                    secondFaceOverlay.getLayoutParams().width = overlaySize;
                    secondFaceOverlay.getLayoutParams().height = overlaySize;
                    secondFaceOverlay.requestLayout();
                    secondFaceOverlay.setTranslationX(secondFaceOverlay.getTranslationX() + (previousSize - overlaySize) / 2.0f);
                    secondFaceOverlay.setTranslationY(secondFaceOverlay.getTranslationY() + (previousSize - overlaySize) / 2.0f);
                    resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    resultCanvas = new Canvas(resultBitmap);
                    editorImageView.setImageBitmap(resultBitmap);
                    needsRemesh = true;
                    computeMesh();
                    applyMeshWarp();
                }
            }

            // computeMesh only does work when needsRemesh is set, so at the start of a scale drag
            // it normally reuses the cached crop and offsets.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (seekBar == scaleSeekBar) {
                    computeMesh();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    // Crops the region(s) under the overlay(s) and precomputes radial mesh offsets
    private void computeMesh() {
        // index is used only by the second-overlay loop further down.
        int index = 0;
        if (this.needsRemesh) {
            this.needsRemesh = false;
            // The overlay's layout translation is mapped into bitmap pixels by removing the image
            // translation and padding, then dividing by the image scale. Example: translation 150,
            // image offset 30, no padding and scale 1.5 give (150 - 30) / 1.5 = 80.
            this.editorImageView.getImageMatrix().getValues(this.matrixValues);
            this.faceOffsetX = (int) ((this.faceOverlay.getTranslationX() - this.matrixValues[2] - this.editorImageView.getPaddingLeft()) / this.matrixValues[0]);
            this.faceOffsetY = (int) ((this.faceOverlay.getTranslationY() - this.matrixValues[5] - this.editorImageView.getPaddingTop()) / this.matrixValues[4]);
            // This is the far corner of the overlay in bitmap pixels, so the crop spans
            // overlaySize divided by the matrix scale.
            int endX = (int) ((this.faceOverlay.getTranslationX() + this.overlaySize - this.matrixValues[2] - this.editorImageView.getPaddingLeft()) / this.matrixValues[0]);
            int endY = (int) ((this.faceOverlay.getTranslationY() + this.overlaySize - this.matrixValues[5] - this.editorImageView.getPaddingTop()) / this.matrixValues[4]);
            // The crop is skipped when it ends before the bitmap's first pixel or starts past its
            // far edge, and faceBitmap and the mesh then keep their earlier values. A negative
            // start is allowed, and the part of the crop outside resultBitmap stays transparent.
            if (!(endX < 1 || endY < 1 || this.faceOffsetX >= this.sourceBitmap.getWidth() || this.faceOffsetY >= this.sourceBitmap.getHeight())) {
                // The crop is copied out of resultBitmap by drawing it shifted by minus the crop
                // offset. Callers that set needsRemesh have just recopied resultBitmap from the
                // source.
                this.faceBitmap = Bitmap.createBitmap(endX - this.faceOffsetX, endY - this.faceOffsetY, Bitmap.Config.ARGB_8888);
                new Canvas(this.faceBitmap).drawBitmap(this.resultBitmap, -this.faceOffsetX, -this.faceOffsetY, null);
                // Uses about one cell per 5 crop pixels, capped at 10 per side. A crop 120 wide
                // gives min(24, 10) = 10, so 11 by 11 vertices, 242 floats and cells of 12 pixels.
                this.meshGridSize = Math.min((int) ((endX - this.faceOffsetX) / 5.0f), 10);
                int side = this.meshGridSize + 1;
                this.meshVertexCount = side * side * 2;
                this.meshOffsets = new float[this.meshVertexCount];
                this.meshCoords = new float[this.meshVertexCount];
                this.cellSize = (float) this.faceBitmap.getWidth() / this.meshGridSize;
                // A vertex at distance d from the centre gets strength (radius - d) / radius and
                // is offset by its vector from the centre times that strength. With radius 60, the
                // vertex at (36, 60) is 24 away, so its strength is 0.6 and its offset is (-14.4,
                // 0). The centre does not move, and the largest shift, a quarter of the radius,
                // comes at half the radius.
                float radius = this.faceBitmap.getWidth() / 2.0f;
                for (int vertex = 0; vertex < this.meshVertexCount; vertex += 2) {
                    int cell = vertex / 2;
                    float x = (cell % (this.meshGridSize + 1)) * this.cellSize;
                    float dy = ((cell / (this.meshGridSize + 1)) * this.cellSize) - radius;
                    float distance = (float) Math.sqrt(Math.pow(x - radius, 2.0d) + Math.pow(dy, 2.0d));
                    if (distance < radius) {
                        float strength = (radius - distance) / radius;
                        this.meshOffsets[vertex] = (x - radius) * strength;
                        this.meshOffsets[vertex + 1] = strength * dy;
                    } else {
                        this.meshOffsets[vertex] = 0.0f;
                        this.meshOffsets[vertex + 1] = 0.0f;
                    }
                }
            }
            // Effect 12 crops the second eye's overlay the same way, with the same overlaySize,
            // into the second set of fields.
            if (this.effectList.getTag().toString().equals("12")) {
                this.editorImageView.getImageMatrix().getValues(this.matrixValues);
                this.secondOffsetX = (int) ((this.secondFaceOverlay.getTranslationX() - this.matrixValues[2] - this.editorImageView.getPaddingLeft()) / this.matrixValues[0]);
                this.secondOffsetY = (int) ((this.secondFaceOverlay.getTranslationY() - this.matrixValues[5] - this.editorImageView.getPaddingTop()) / this.matrixValues[4]);
                int secondEndX = (int) ((this.secondFaceOverlay.getTranslationX() + this.overlaySize - this.matrixValues[2] - this.editorImageView.getPaddingLeft()) / this.matrixValues[0]);
                int secondEndY = (int) ((this.secondFaceOverlay.getTranslationY() + this.overlaySize - this.matrixValues[5] - this.editorImageView.getPaddingTop()) / this.matrixValues[4]);
                if (!(secondEndX < 1 || secondEndY < 1 || this.secondOffsetX >= this.sourceBitmap.getWidth() || this.secondOffsetY >= this.sourceBitmap.getHeight())) {
                    this.secondFaceBitmap = Bitmap.createBitmap(secondEndX - this.secondOffsetX, secondEndY - this.secondOffsetY, Bitmap.Config.ARGB_8888);
                    new Canvas(this.secondFaceBitmap).drawBitmap(this.resultBitmap, -this.secondOffsetX, -this.secondOffsetY, null);
                    this.secondMeshGridSize = Math.min((int) ((secondEndX - this.secondOffsetX) / 5.0f), 10);
                    int secondSide = this.secondMeshGridSize + 1;
                    this.secondMeshVertexCount = secondSide * secondSide * 2;
                    this.secondMeshOffsets = new float[this.secondMeshVertexCount];
                    this.secondMeshCoords = new float[this.secondMeshVertexCount];
                    this.secondCellSize = (float) this.secondFaceBitmap.getWidth() / this.secondMeshGridSize;
                    float secondRadius = this.secondFaceBitmap.getWidth() / 2.0f;
                    while (index < this.secondMeshVertexCount) {
                        int cell = index / 2;
                        float x = (cell % (this.secondMeshGridSize + 1)) * this.secondCellSize;
                        float dy = ((cell / (this.secondMeshGridSize + 1)) * this.secondCellSize) - secondRadius;
                        float dx = x - secondRadius;
                        float distance = (float) Math.sqrt(Math.pow(dx, 2.0d) + Math.pow(dy, 2.0d));
                        if (distance < secondRadius) {
                            float strength = (secondRadius - distance) / secondRadius;
                            this.secondMeshOffsets[index] = dx * strength;
                            this.secondMeshOffsets[index + 1] = strength * dy;
                        } else {
                            this.secondMeshOffsets[index] = 0.0f;
                            this.secondMeshOffsets[index + 1] = 0.0f;
                        }
                        index += 2;
                    }
                }
            }
        }
    }

    // The detector leaves out the landmarks it can't see, as on a face turned aside. An effect
    // that needs one of them falls back to no effect.
    private void clearEffect() {
        Toast.makeText(this, "Face features not found", Toast.LENGTH_SHORT).show();
        // Resetting the tag and calling selectEffect(0) leaves the untouched source shown, editing
        // disabled and no overlay in the layout, because selectEffect removed the old overlays
        // before it reached the landmark check.
        this.effectList.setTag("0");
        this.effectList.getAdapter().notifyDataSetChanged();
        selectEffect(0);
    }

    // Places the overlay(s) on the first detected face for the chosen effect and applies it
    private void selectEffect(int position) {
        // Only the first face in EditorActivity.detectedFaces is used, so that list must hold at
        // least one face before any effect is chosen.
        SparseArray<Face> faces = EditorActivity.detectedFaces;
        Face face = faces.valueAt(0);
        // Old overlays leave the layout before new ones are made, so only the current effect's
        // overlays exist. A failure to remove one is only logged.
        try {
            this.mainLayout.removeView(this.faceOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.mainLayout.removeView(this.secondFaceOverlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Position 0 hides the editing controls and shows the untouched source.
        this.editPanel.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        this.editContainer.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        this.editButton.setEnabled(position != 0);
        if (position == 0) {
            this.resultBitmap = null;
            this.editorImageView.setImageBitmap(this.sourceBitmap);
            return;
        }
        // Each effect below sets the overlay size and place and recopies the source into
        // resultBitmap, then falls through to computeMesh and applyMeshWarp. This flag makes
        // computeMesh crop afresh.
        this.needsRemesh = true;
        // These effects put a square overlay on the face box, with a side equal to the smaller of
        // the face width and height. For a 200 by 240 face: side 200, minimum 100, and a radius
        // bar with max 100 and progress 100, so the bar starts at its end.
        if (position == 1 || position == 2 || position == 7 || position == 8 || position == 10 || position == 11) {
            int size = (int) Math.min(face.getWidth(), face.getHeight());
            this.overlaySize = size;
            this.minOverlaySize = size / 2;
            this.radiusSeekBar.setMax(size - this.minOverlaySize);
            this.radiusSeekBar.setProgress(this.minOverlaySize);
            this.resultBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.resultCanvas = new Canvas(this.resultBitmap);
            this.editorImageView.setImageBitmap(this.resultBitmap);
            this.faceOverlay = new ImageView(this);
            this.faceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.faceOverlay, 1);
            this.faceOverlay.setTranslationX(face.getPosition().x);
            // Effect 11 raises the overlay by a quarter of its side.
            if (position == 11) {
                this.faceOverlay.setTranslationY(face.getPosition().y - this.overlaySize * 0.25f);
            } else {
                this.faceOverlay.setTranslationY(face.getPosition().y);
            }
            // This call comes from code, not the user, so the listener ignores it. The warp with
            // this position happens in the calls at the end of the method.
            this.scaleSeekBar.setProgress(40);
        } else if (position == 3) {
            // Effect 3 needs both mouth corners and centres an enlarged box on the mouth.
            Landmark rightMouth = null;
            Landmark leftMouth = null;
            for (Landmark landmark : face.getLandmarks()) {
                if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                    rightMouth = landmark;
                } else if (landmark.getType() == Landmark.LEFT_MOUTH) {
                    leftMouth = landmark;
                }
            }
            if (leftMouth == null || rightMouth == null) {
                clearEffect();
                return;
            }
            // Left and right are the subject's, so the left corner lies on the image's right.
            int mouthWidth = (int) (leftMouth.getPosition().x - rightMouth.getPosition().x);
            // The box is the mouth width plus half of it. A mouth 80 wide gives margin 40, side
            // 120, minimum 60, and bar max and progress 60. The box starts 20 left of the
            // image-left corner and 48 (120 / 2.5) above the corner's height.
            int margin = mouthWidth / 2;
            this.overlaySize = mouthWidth + margin;
            this.minOverlaySize = this.overlaySize / 2;
            this.radiusSeekBar.setMax(this.overlaySize - this.minOverlaySize);
            this.radiusSeekBar.setProgress(this.minOverlaySize);
            this.resultBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.resultCanvas = new Canvas(this.resultBitmap);
            this.editorImageView.setImageBitmap(this.resultBitmap);
            this.faceOverlay = new ImageView(this);
            this.faceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.faceOverlay, 1);
            this.faceOverlay.setTranslationX(rightMouth.getPosition().x - margin / 2.0f);
            this.faceOverlay.setTranslationY(leftMouth.getPosition().y - (int) (this.overlaySize / 2.5f));
            this.scaleSeekBar.setProgress(30);
        } else if (position == 4) {
            // Effect 4 uses the face box like the first group, but lowered by a fifth of its side.
            int size = (int) Math.min(face.getWidth(), face.getHeight());
            this.overlaySize = size;
            this.minOverlaySize = size / 2;
            this.radiusSeekBar.setMax(size - this.minOverlaySize);
            this.radiusSeekBar.setProgress(this.minOverlaySize);
            this.resultBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.resultCanvas = new Canvas(this.resultBitmap);
            this.editorImageView.setImageBitmap(this.resultBitmap);
            this.faceOverlay = new ImageView(this);
            this.faceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.faceOverlay, 1);
            this.faceOverlay.setTranslationX(face.getPosition().x);
            this.faceOverlay.setTranslationY(face.getPosition().y + this.overlaySize * 0.2f);
            this.scaleSeekBar.setProgress(40);
        } else if (position == 5 || position == 9) {
            // Effects 5 and 9 need both mouth corners and the nose base. Their box is as wide as
            // the mouth and centred on the nose base.
            Landmark rightMouth = null;
            Landmark leftMouth = null;
            Landmark nose = null;
            for (Landmark landmark : face.getLandmarks()) {
                if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                    rightMouth = landmark;
                } else if (landmark.getType() == Landmark.LEFT_MOUTH) {
                    leftMouth = landmark;
                } else if (landmark.getType() == Landmark.NOSE_BASE) {
                    nose = landmark;
                }
            }
            if (leftMouth == null || rightMouth == null || nose == null) {
                clearEffect();
                return;
            }
            // For a mouth 90 wide: side 90, minimum 60, and bar max 30 with progress 30, so the
            // bar again starts at its end.
            int mouthWidth = (int) (leftMouth.getPosition().x - rightMouth.getPosition().x);
            this.overlaySize = mouthWidth;
            this.minOverlaySize = (int) (mouthWidth / 1.5f);
            this.radiusSeekBar.setMax(mouthWidth - this.minOverlaySize);
            this.radiusSeekBar.setProgress(this.overlaySize - this.minOverlaySize);
            this.resultBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.resultCanvas = new Canvas(this.resultBitmap);
            this.editorImageView.setImageBitmap(this.resultBitmap);
            this.faceOverlay = new ImageView(this);
            this.faceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.faceOverlay, 1);
            this.faceOverlay.setTranslationX(nose.getPosition().x - this.overlaySize / 2.0f);
            this.faceOverlay.setTranslationY(nose.getPosition().y - (int) (this.overlaySize / 2.0f));
            this.scaleSeekBar.setProgress(30);
        } else if (position == 6) {
            // Effect 6 places the face box without shifting it.
            int size = (int) Math.min(face.getWidth(), face.getHeight());
            this.overlaySize = size;
            this.minOverlaySize = size / 2;
            this.radiusSeekBar.setMax(size - this.minOverlaySize);
            this.radiusSeekBar.setProgress(this.minOverlaySize);
            this.resultBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.resultCanvas = new Canvas(this.resultBitmap);
            this.editorImageView.setImageBitmap(this.resultBitmap);
            this.faceOverlay = new ImageView(this);
            this.faceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.faceOverlay, 1);
            this.faceOverlay.setTranslationX(face.getPosition().x);
            this.faceOverlay.setTranslationY(face.getPosition().y);
            this.scaleSeekBar.setProgress(40);
        } else if (position == 12) {
            // Effect 12 needs the mouth corners and both eyes. It sizes two boxes by the mouth
            // width and centres one on each eye landmark.
            Landmark rightMouth = null;
            Landmark leftMouth = null;
            Landmark leftEye = null;
            Landmark rightEye = null;
            for (Landmark landmark : face.getLandmarks()) {
                if (landmark.getType() == Landmark.LEFT_EYE) {
                    leftEye = landmark;
                } else if (landmark.getType() == Landmark.RIGHT_EYE) {
                    rightEye = landmark;
                } else if (landmark.getType() == Landmark.RIGHT_MOUTH) {
                    rightMouth = landmark;
                } else if (landmark.getType() == Landmark.LEFT_MOUTH) {
                    leftMouth = landmark;
                }
            }
            if (leftMouth == null || rightMouth == null || leftEye == null || rightEye == null) {
                clearEffect();
                return;
            }
            int mouthWidth = (int) (leftMouth.getPosition().x - rightMouth.getPosition().x);
            this.overlaySize = mouthWidth;
            this.minOverlaySize = (int) (mouthWidth / 1.5f);
            this.radiusSeekBar.setMax(mouthWidth - this.minOverlaySize);
            this.radiusSeekBar.setProgress(this.overlaySize - this.minOverlaySize);
            this.resultBitmap = this.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            this.resultCanvas = new Canvas(this.resultBitmap);
            this.editorImageView.setImageBitmap(this.resultBitmap);
            this.faceOverlay = new ImageView(this);
            this.faceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.faceOverlay, 1);
            this.faceOverlay.setTranslationX(leftEye.getPosition().x - this.overlaySize * 0.5f);
            this.faceOverlay.setTranslationY(leftEye.getPosition().y - this.overlaySize * 0.5f);
            // The second overlay feeds the second set of mesh fields in computeMesh and
            // applyMeshWarp.
            this.secondFaceOverlay = new ImageView(this);
            this.secondFaceOverlay.setLayoutParams(new ConstraintLayout.LayoutParams(this.overlaySize, this.overlaySize));
            this.mainLayout.addView(this.secondFaceOverlay, 1);
            this.secondFaceOverlay.setTranslationX(rightEye.getPosition().x - this.overlaySize * 0.5f);
            this.secondFaceOverlay.setTranslationY(rightEye.getPosition().y - this.overlaySize * 0.5f);
            this.scaleSeekBar.setProgress(30);
        } else {
            // Any position not handled above stops here without building a mesh.
            return;
        }
        // The crop must be taken after resultBitmap was recopied above and before the warp, which
        // reads the crop and offsets that computeMesh made.
        computeMesh();
        applyMeshWarp();
    }

    /**
     * Back closes at most one thing per press: the effects panel first, otherwise the edit panel,
     * otherwise the activity itself, asking first unless no effect is chosen.
     */
    @Override
    public void onBackPressed() {
        if (this.faceEffectTab.isActivated()) {
            this.faceEffectTab.setActivated(false);
            this.faceEffectTab.setImageResource(R.drawable.face_effects_unpresed);
            this.faceEffectsPanel.setVisibility(View.GONE);
        } else if (this.editTab.isActivated()) {
            this.editTab.setActivated(false);
            this.editTab.setImageResource(R.drawable.edit2_unpresed);
            this.editPanel.setVisibility(View.GONE);
        } else {
            // The dialog is built on every press but shown only when an effect is chosen. Yes
            // calls the superclass directly, so it skips the panel checks above.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to go back without save?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    FaceEffectActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton("No", null);
            if (this.effectList.getTag().toString().equals("0")) {
                super.onBackPressed();
            } else {
                builder.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout is drawn behind the status bar. That is why the header is made as tall as the
        // status bar plus a toolbar, and the ivSb strip as tall as the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_face_effect);
        findViewById(R.id.llHeader).getLayoutParams().height = ViewUtils.getStatusBarHeight(this) + ViewUtils.getToolbarHeight(this);
        findViewById(R.id.ivSb).getLayoutParams().height = ViewUtils.getStatusBarHeight(this);
        this.backButton = findViewById(R.id.ivBack);
        this.doneButton = findViewById(R.id.ivDone);
        this.editorContainer = findViewById(R.id.flEditor);
        this.mainLayout = findViewById(R.id.clMain);
        this.editorImageView = findViewById(R.id.ivEditor);
        this.faceEffectTab = findViewById(R.id.ivFaceEffect);
        this.faceEffectButton = findViewById(R.id.ivFaceEffect2);
        this.faceEffectsPanel = findViewById(R.id.llFaceEffects);
        this.effectList = findViewById(R.id.rcFaceEffects);
        this.effectList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        this.editContainer = findViewById(R.id.flEdit);
        this.editTab = findViewById(R.id.ivEdit);
        this.editButton = findViewById(R.id.ivEdit2);
        this.editPanel = findViewById(R.id.llEdit);
        this.scaleSeekBar = findViewById(R.id.sbScale);
        this.radiusSeekBar = findViewById(R.id.sbRadius);
        // Each button gets its own listener object, but the debounce fields those listeners use
        // are shared.
        this.backButton.setOnClickListener(createClickListener());
        this.doneButton.setOnClickListener(createClickListener());
        this.faceEffectButton.setOnClickListener(createClickListener());
        this.editButton.setOnClickListener(createClickListener());
        this.scaleSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        this.radiusSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
        // The editor's size is known only after layout, so the bitmap is prepared in a layout
        // listener. The listener stays registered, and the zero check makes later layout passes do
        // nothing once a size is stored.
        this.editorContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (editorWidth == 0 || editorHeight == 0) {
                    editorWidth = editorContainer.getWidth();
                    editorHeight = editorContainer.getHeight();
                    // A copy of EditorActivity.backupBitmap is resized to the container. The
                    // stored size and the container then take the resized bitmap's dimensions.
                    sourceBitmap = EditorActivity.backupBitmap.copy(EditorActivity.backupBitmap.getConfig(), true);
                    sourceBitmap = ViewUtils.resizeBitmap(sourceBitmap, editorWidth, editorHeight);
                    editorImageView.setImageBitmap(sourceBitmap);
                    editorWidth = sourceBitmap.getWidth();
                    editorHeight = sourceBitmap.getHeight();
                    editorContainer.getLayoutParams().width = editorWidth;
                    editorContainer.getLayoutParams().height = editorHeight;
                }
            }
        });
        // The edit area starts hidden and disabled because no effect has been applied yet.
        initEffectList();
        this.editContainer.setVisibility(View.INVISIBLE);
        this.editButton.setEnabled(false);
    }
}
