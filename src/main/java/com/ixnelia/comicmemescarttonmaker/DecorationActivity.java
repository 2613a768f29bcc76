/*
 * Lets the user decorate a background picture with image stickers, speech-bubble text stickers and
 * freehand drawing, all layered in one frame. When done, it saves the frame as a PNG and opens a
 * preview. Sticker images, bubbles, fonts and gradients come from four folders under
 * ViewUtils.baseDir, sorted by path. A list position is the index each sticker stores. Which
 * option panel is open is held only in the tool buttons' activated flags: the shared click
 * listener opens panels and onBackPressed closes one per call. Selecting either kind of sticker
 * clears both selections first, so currentSticker and currentTextSticker each hold at most one
 * view.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnelia.comicmemescarttonmaker.sticker.StickerView;
import com.ixnelia.comicmemescarttonmaker.sticker.TextStickerView;
import com.ixnelia.comicmemescarttonmaker.uttils.LineDraw;
import com.ixnelia.comicmemescarttonmaker.uttils.SbColorPicker;
import com.ixnelia.comicmemescarttonmaker.uttils.SbColorPicker.OnColorChangeListener;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

/**
 * Each option panel is made visible when its button is activated and hidden when onBackPressed
 * clears that flag, so the flags alone say which panel is open.
 */
public class DecorationActivity extends AppCompatActivity {

    ImageView backButton;
    ImageView doneButton;
    /**
     * Shows "Draw" while draw mode is on and "Decoration" after leaving it.
     */
    TextView titleView;

    FrameLayout editorFrame;
    ImageView editorImage;
    /**
     * Freehand layer; the draw tools push erase mode, brush color and brush size into it.
     */
    LineDraw drawView;

    /**
     * Main tool bar. It gives way to bottomTextLayout while a text sticker is selected and to
     * drawLayout in draw mode.
     */
    LinearLayout bottomLayout;
    ImageView textStickerButton;
    ImageView imageStickerButton;
    public static ImageView drawButton;

    LinearLayout bottomTextLayout;
    ImageView styleButton;
    LinearLayout styleLayout;
    RecyclerView styleRecycler;
    ImageView txtColorButton;
    LinearLayout txtColorLayout;
    SbColorPicker txtColorPicker;
    ImageView gradientButton;
    LinearLayout gradientLayout;
    RecyclerView gradientRecycler;
    ImageView shadowButton;
    LinearLayout shadowLayout;
    SeekBar shadowSeekBar;
    SbColorPicker shadowColorPicker;
    ImageView opacityButton;
    LinearLayout opacityLayout;
    SeekBar opacitySeekBar;
    ImageView flipBubbleButton;
    LinearLayout flipLayout;
    ImageView flipHorizontalButton;
    ImageView flipVerticalButton;

    LinearLayout drawLayout;
    ImageView eraseButton;
    ImageView drawSizeButton;
    LinearLayout drawSizeLayout;
    SeekBar drawSizeSeekBar;
    ImageView drawColorButton;
    LinearLayout drawColorLayout;
    SbColorPicker drawColorPicker;

    /**
     * editorWidth and editorHeight stay zero until the first layout pass, then hold the resized
     * background size used to center new stickers. screenWidth and screenHeight choose sticker box
     * sizes and the size of the saved image.
     */
    int editorWidth, editorHeight, screenWidth, screenHeight;

    /**
     * Must be non-null by the editor's first layout, where it is replaced by a copy resized to the
     * frame and shown in editorImage.
     */
    public static Bitmap backgroundBitmap;

    /**
     * Absolute paths in plain string order, so a list index is the value stickers store as their
     * font, gradient or bubble position.
     */
    ArrayList<String> textStickerFiles, fontFiles, gradientFiles, imageStickerFiles;

    /**
     * Current selections, null when nothing of that kind is selected; removeAllStickers and
     * deselectTextStickers reset them to null.
     */
    TextStickerView currentTextSticker;
    StickerView currentSticker;


    /**
     * Debounce state shared by the tool buttons and both sticker pickers. A tap is dropped only if
     * it comes within 500 ms of the last accepted tap and clickLocked is still true. Branches that
     * just toggle a panel clear clickLocked at once, so they are never throttled.
     */
    private long lastClickTime = 0L;
    private boolean clickLocked = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is laid out under the status bar, so the next two lines reserve that space by
        // hand: the header gets status bar plus toolbar height, and ivSb gets the status bar
        // height alone.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_decoration);

        findViewById(R.id.llHeader).getLayoutParams().height = ViewUtils.getStatusBarHeight(this) + ViewUtils.getToolbarHeight(this);
        findViewById(R.id.ivSb).getLayoutParams().height = ViewUtils.getStatusBarHeight(this);

        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        titleView = findViewById(R.id.tvTitle);

        editorFrame = findViewById(R.id.flEditor);
        editorImage = findViewById(R.id.ivEditor);
        drawView = findViewById(R.id.lineDraw);

        bottomLayout = findViewById(R.id.llBottom);
        textStickerButton = findViewById(R.id.ivTextSticker);
        imageStickerButton = findViewById(R.id.ivImageSticker);
        drawButton = findViewById(R.id.ivDraw);

        bottomTextLayout = findViewById(R.id.llBottomTxtSticker);
        styleButton = findViewById(R.id.ivStyle);
        styleLayout = findViewById(R.id.llStyle);
        styleRecycler = findViewById(R.id.rcStyle);
        styleRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        txtColorButton = findViewById(R.id.ivTxtColor);
        txtColorLayout = findViewById(R.id.llTxtColor);
        txtColorPicker = findViewById(R.id.sbTxtColor);
        gradientButton = findViewById(R.id.ivTxtGradient);
        gradientLayout = findViewById(R.id.llTxtGradient);
        gradientRecycler = findViewById(R.id.rcTxtGradient);
        gradientRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        shadowButton = findViewById(R.id.ivTxtShadow);
        shadowLayout = findViewById(R.id.llTxtShadow);
        shadowSeekBar = findViewById(R.id.sbTxtShadow);
        shadowColorPicker = findViewById(R.id.sbTxtShadowColor);
        opacityButton = findViewById(R.id.ivTxtOpacity);
        opacityLayout = findViewById(R.id.llTxtOpacity);
        opacitySeekBar = findViewById(R.id.sbTxtOpacity);
        flipBubbleButton = findViewById(R.id.ivTxtFlip);
        flipLayout = findViewById(R.id.llTxtFlip);
        flipHorizontalButton = findViewById(R.id.ivFlipHorizontal);
        flipVerticalButton = findViewById(R.id.ivFlipVertical);

        drawLayout = findViewById(R.id.llBottomDraw);
        eraseButton = findViewById(R.id.ivDrawErase);
        drawSizeButton = findViewById(R.id.ivDrawSize);
        drawSizeLayout = findViewById(R.id.llDrawSize);
        drawSizeSeekBar = findViewById(R.id.sbDrawSize);
        drawColorButton = findViewById(R.id.ivDrawColor);
        drawColorLayout = findViewById(R.id.llDrawColor);
        drawColorPicker = findViewById(R.id.sbDrawColor);


        // A touch on the bare editor area deselects every sticker and closes text panels; see
        // touchListener.
        editorFrame.setOnTouchListener(touchListener());

        // Each button gets its own listener object, but all of them share the activity's debounce
        // fields and pick a branch by comparing the view's identity.
        backButton.setOnClickListener(createToolClickListener());
        doneButton.setOnClickListener(createToolClickListener());
        textStickerButton.setOnClickListener(createToolClickListener());
        styleButton.setOnClickListener(createToolClickListener());
        txtColorButton.setOnClickListener(createToolClickListener());
        gradientButton.setOnClickListener(createToolClickListener());
        shadowButton.setOnClickListener(createToolClickListener());
        opacityButton.setOnClickListener(createToolClickListener());
        flipBubbleButton.setOnClickListener(createToolClickListener());
        flipHorizontalButton.setOnClickListener(createToolClickListener());
        flipVerticalButton.setOnClickListener(createToolClickListener());
        imageStickerButton.setOnClickListener(createToolClickListener());
        drawButton.setOnClickListener(createToolClickListener());
        eraseButton.setOnClickListener(createToolClickListener());
        drawSizeButton.setOnClickListener(createToolClickListener());
        drawColorButton.setOnClickListener(createToolClickListener());

        // Color and seek bar changes go straight to the selected text sticker or to drawView. No
        // Apply step exists.
        txtColorPicker.setOnColorChangeListener(textColorListener());
        shadowSeekBar.setOnSeekBarChangeListener(seekBarListener());
        shadowColorPicker.setOnColorChangeListener(shadowColorListener());
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener());
        drawSizeSeekBar.setOnSeekBarChangeListener(seekBarListener());
        drawColorPicker.setOnColorChangeListener(drawColorListener());


        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Runs on every layout pass, but the zero check makes the body run once, as soon as the
        // frame has a real size. The background is resized to the frame, then the frame is set to
        // the resized bitmap's size. Example: if resizeBitmap turns a 1080 by 1500 frame target
        // into a 1080 by 1350 bitmap, the frame and editorWidth/editorHeight become 1080 by 1350.
        editorFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (editorWidth == 0 || editorHeight == 0) {
                    editorWidth = editorFrame.getWidth();
                    editorHeight = editorFrame.getHeight();

                    backgroundBitmap = ViewUtils.resizeBitmap(backgroundBitmap, editorWidth, editorHeight);
                    editorImage.setImageBitmap(backgroundBitmap);

                    editorWidth = backgroundBitmap.getWidth();
                    editorHeight = backgroundBitmap.getHeight();
                    editorFrame.getLayoutParams().width = editorWidth;
                    editorFrame.getLayoutParams().height = editorHeight;
                }
            }
        });
        // Records the main bar height once and gives the draw bar the same height. The two bars
        // replace each other, so they occupy the same space.
        bottomLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (bottomHeight == 0) {
                    bottomHeight = bottomLayout.getHeight();
                    ((LinearLayout.LayoutParams) drawLayout.getLayoutParams()).height = bottomHeight;
                }
            }
        });


        // Attaches the font and gradient adapters, so it has to run after styleRecycler and
        // gradientRecycler are found.
        loadStickerFiles();
    }

    /**
     * Hides the controls of every image sticker and clears the image selection; the sticker views
     * stay in the frame. Any child that is not a StickerView fails the cast and is skipped in the
     * catch.
     */
    private void removeAllStickers() {
        int count = editorFrame.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                ((StickerView) editorFrame.getChildAt(i)).hideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentSticker = null;
    }

    /**
     * Same as removeAllStickers, but for text stickers: controls hide, views stay, other children
     * are skipped through the catch, and the text selection is cleared.
     */
    private void deselectTextStickers() {
        int count = editorFrame.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                ((TextStickerView) editorFrame.getChildAt(i)).hideControls();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentTextSticker = null;
    }


    /**
     * Fills the four path lists. File.listFiles returns null for a missing folder, so each of the
     * four loops throws a NullPointerException if its folder is absent. The first three fail
     * through requireNonNull; the last fails in the for-each.
     */
    private void loadStickerFiles() {
        textStickerFiles = new ArrayList<>();
        for (File file : Objects.requireNonNull(new File(ViewUtils.baseDir, "text_stickers").listFiles())) {
            textStickerFiles.add(file.getAbsolutePath());
        }
        // Plain String order on the whole path, so "10.png" sorts before "2.png". File naming
        // therefore decides which list position, and so which bubble padding case, each file gets.
        Collections.sort(textStickerFiles, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name1.compareTo(name2);
            }
        });


        fontFiles = new ArrayList<>();
        for (File file : Objects.requireNonNull(new File(ViewUtils.baseDir, "font").listFiles())) {
            fontFiles.add(file.getAbsolutePath());
        }
        Collections.sort(fontFiles, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name1.compareTo(name2);
            }
        });
        // The adapter reads fontFiles on every bind, so the list is filled before it is attached.
        styleRecycler.setAdapter(new FontAdapter());


        gradientFiles = new ArrayList<>();
        for (File file : Objects.requireNonNull(new File(ViewUtils.baseDir, "gradients").listFiles())) {
            gradientFiles.add(file.getAbsolutePath());
        }
        Collections.sort(gradientFiles, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name1.compareTo(name2);
            }
        });
        gradientRecycler.setAdapter(new GradientAdapter());


        // Only read by StickerAdapter, which is built anew each time the image picker opens.
        imageStickerFiles = new ArrayList<>();
        for (File file : new File(ViewUtils.baseDir, "image_stickers").listFiles()) {
            imageStickerFiles.add(file.getAbsolutePath());
        }
        Collections.sort(imageStickerFiles, new Comparator<String>() {
            @Override
            public int compare(String name1, String name2) {
                return name1.compareTo(name2);
            }
        });
    }


    /**
     * Central dispatch for every tool button. Almost every branch returns, so only the two flip
     * branches reach the padding code at the end.
     */
    private View.OnClickListener createToolClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated taps within 500 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 500 && clickLocked) {
                    return;
                }
                // Every accepted tap stamps the time and locks. Panel branches and back unlock at
                // once. Done, both pickers and draw stay locked, so a repeat on them is dropped.
                // Example: done at 10000 ms, done again at 10300 ms gives 300 < 500 with the lock
                // set, so the second tap is ignored.
                lastClickTime = SystemClock.elapsedRealtime();
                clickLocked = true;

                // Text option buttons keep the selected text sticker, since they act on it. Any
                // other button drops the text selection. Image sticker controls are hidden for
                // every button.
                if(v != styleButton && v!= txtColorButton && v != gradientButton && v != shadowButton
                        && v != opacityButton && v != flipBubbleButton && v != flipHorizontalButton && v != flipVerticalButton){
                    deselectTextStickers();
                }
                removeAllStickers();


                if (v == backButton) {
                    clickLocked = false;
                    onBackPressed();
                    return;
                } else if (v == doneButton) {
                    // Closes one open panel first. Then, outside draw mode, the frame is saved. In
                    // draw mode the tap only leaves draw mode, so saving needs another tap after
                    // the 500 ms lock. Example: in draw mode with the size panel open, the first
                    // onBackPressed closes that panel and the one in the else branch leaves draw
                    // mode.
                    if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated()
                            || shadowButton.isActivated() || opacityButton.isActivated() || flipBubbleButton.isActivated()
                            || drawSizeButton.isActivated() || drawColorButton.isActivated()) {
                        onBackPressed();
                    }
                    if(!drawButton.isActivated()) {
                        saveAndPreview();
                    }else{
                        onBackPressed();
                    }
                    return;
                } else if (v == textStickerButton) {
                    showTextStickerPicker();
                    return;
                } else if (v == imageStickerButton) {
                    showStickerPicker();
                    return;
                } else if (v == styleButton) {
                    clickLocked = false;
                    // Closing another open text panel first keeps at most one visible. Tapping the
                    // active button again closes its own panel through onBackPressed. The five
                    // text option branches below follow the same pattern.
                    if (txtColorButton.isActivated() || gradientButton.isActivated() || shadowButton.isActivated()
                            || opacityButton.isActivated() || flipBubbleButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!styleButton.isActivated()) {
                        styleButton.setActivated(true);
                        styleButton.setImageResource(R.drawable.font_presed);
                        styleLayout.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                    return;
                } else if (v == txtColorButton) {
                    clickLocked = false;
                    if (styleButton.isActivated() || gradientButton.isActivated() || shadowButton.isActivated()
                            || opacityButton.isActivated() || flipBubbleButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!txtColorButton.isActivated()) {
                        txtColorButton.setActivated(true);
                        txtColorButton.setImageResource(R.drawable.color_presed);
                        txtColorLayout.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                    return;
                } else if (v == gradientButton) {
                    clickLocked = false;
                    if (styleButton.isActivated() || txtColorButton.isActivated() || shadowButton.isActivated()
                            || opacityButton.isActivated() || flipBubbleButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!gradientButton.isActivated()) {
                        gradientButton.setActivated(true);
                        gradientButton.setImageResource(R.drawable.gradient_presed);
                        gradientLayout.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                    return;
                } else if (v == shadowButton) {
                    clickLocked = false;
                    if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated()
                            || opacityButton.isActivated() || flipBubbleButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!shadowButton.isActivated()) {
                        shadowButton.setActivated(true);
                        shadowButton.setImageResource(R.drawable.shadow_presed);
                        shadowLayout.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                    return;
                } else if (v == opacityButton) {
                    clickLocked = false;
                    if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated()
                            || shadowButton.isActivated() || flipBubbleButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!opacityButton.isActivated()) {
                        opacityButton.setActivated(true);
                        opacityButton.setImageResource(R.drawable.opacity_presed);
                        opacityLayout.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                    return;
                } else if (v == flipBubbleButton) {
                    clickLocked = false;
                    if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated()
                            || shadowButton.isActivated() || opacityButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!flipBubbleButton.isActivated()) {
                        flipBubbleButton.setActivated(true);
                        flipBubbleButton.setImageResource(R.drawable.flip_bubble_presed);
                        flipLayout.setVisibility(View.VISIBLE);
                    } else {
                        onBackPressed();
                    }
                    return;
                } else if (v == flipHorizontalButton) {
                    clickLocked = false;
                    if (currentTextSticker == null) {
                        return;
                    }
                    // Mirrors the bubble bitmap and swaps the left and right paddings, so the text
                    // stays inside the mirrored shape. Example: bubble 3 with bL 20 and bR 55 ends
                    // with bL 55 and bR 20. There is no return, so control falls to the padding
                    // code at the end.
                    currentTextSticker.setBg(ViewUtils.flipBitmap(currentTextSticker.bgBitmap, true, false));

                    int tempL = currentTextSticker.getbL();
                    currentTextSticker.setbL(currentTextSticker.getbR());
                    currentTextSticker.setbR(tempL);
                } else if (v == flipVerticalButton) {
                    clickLocked = false;
                    if (currentTextSticker == null) {
                        return;
                    }
                    // Vertical flip swaps top and bottom instead. Example: bubble 3 with bT 95 and
                    // bB 50 ends with bT 50 and bB 95.
                    currentTextSticker.setBg(ViewUtils.flipBitmap(currentTextSticker.bgBitmap, false, true));

                    int tempT = currentTextSticker.getbT();
                    currentTextSticker.setbT(currentTextSticker.getbB());
                    currentTextSticker.setbB(tempT);
                } else if (v == drawButton) {
                    // Toggles draw mode. Entering it hides the main bar, shows the draw bar and
                    // copies the brush color into the picker so the picker starts at the current
                    // color. The lock is not released here.
                    if (drawButton.isActivated()) {
                        onBackPressed();
                    } else {
                        drawButton.setActivated(true);
                        bottomLayout.setVisibility(View.GONE);
                        drawLayout.setVisibility(View.VISIBLE);
                        titleView.setText("Draw");

                        drawColorPicker.setColor(drawView.getBrushColor());
                        drawView.invalidate();
                    }
                    return;
                } else if (v == eraseButton) {
                    clickLocked = false;
                    // Closes an open size or color panel, then toggles erase mode. Erase has no
                    // panel, so onBackPressed never clears it; only this branch and the color
                    // branch turn it off.
                    if (drawSizeButton.isActivated() || drawColorButton.isActivated()) {
                        onBackPressed();
                    }
                    if (!eraseButton.isActivated()) {
                        eraseButton.setActivated(true);
                        eraseButton.setImageResource(R.drawable.erase_presed);
                        drawView.setEraseMode(true);
                    } else {
                        eraseButton.setActivated(false);
                        eraseButton.setImageResource(R.drawable.erase_unpresed);
                        drawView.setEraseMode(false);
                    }
                    return;
                } else if (v == drawSizeButton) {
                    clickLocked = false;
                    // An open color panel is closed first. If the size panel itself is already
                    // open, onBackPressed closes it, so a second tap hides it again.
                    if (drawColorButton.isActivated()) {
                        onBackPressed();
                    }
                    if (drawSizeButton.isActivated()) {
                        onBackPressed();
                    } else {
                        drawSizeButton.setActivated(true);
                        drawSizeButton.setImageResource(R.drawable.draw_size_presed);
                        drawSizeLayout.setVisibility(View.VISIBLE);
                    }
                    return;
                } else if (v == drawColorButton) {
                    clickLocked = false;
                    if (drawSizeButton.isActivated()) {
                        onBackPressed();
                    }
                    if (drawColorButton.isActivated()) {
                        onBackPressed();
                    } else {
                        drawColorButton.setActivated(true);
                        drawColorButton.setImageResource(R.drawable.draw_color_presed);
                        drawColorLayout.setVisibility(View.VISIBLE);
                        // Opening the color panel also leaves erase mode, so the next stroke uses
                        // the chosen color.
                        if (eraseButton.isActivated()) {
                            eraseButton.setActivated(false);
                            eraseButton.setImageResource(R.drawable.erase_unpresed);
                            drawView.setEraseMode(false);
                        }
                    }
                    return;
                } else {
                    return;
                }


                // After a flip, recompute the text padding from the swapped bubble borders
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentTextSticker.bubbleLayout.getLayoutParams();
                // Each stored padding goes through ViewUtils.dpToPx, then is multiplied by the
                // bubble layout width and divided by 900 with integer division. Example: if
                // dpToPx(55) is 165 and the width is 460, the left padding is 165 * 460 / 900 =
                // 84.
                currentTextSticker.textLayout.setPadding(
                        ViewUtils.dpToPx(currentTextSticker.getbL())*params.width/900,
                        ViewUtils.dpToPx(currentTextSticker.getbT())*params.width/900,
                        ViewUtils.dpToPx(currentTextSticker.getbR())*params.width/900,
                        ViewUtils.dpToPx(currentTextSticker.getbB())*params.width/900);
            }
        };
    }


    private OnColorChangeListener drawColorListener() {
        return new OnColorChangeListener() {
            @Override
            public void onColorChange(int intPos, int value, int color) {
                // Every picker change becomes the brush color; erase mode is left as it is.
                drawView.setBrushColor(color);
            }
        };
    }

    private OnColorChangeListener textColorListener() {
        return new OnColorChangeListener() {
            @Override
            public void onColorChange(int intPos, int value, int color) {
                // Tag "0" marks a programmatic setColor(); skip that one callback
                if (txtColorPicker.getTag().equals("0")) {
                    // The tag goes back to "1" so later user changes are applied. It has to be set
                    // to "0" before each setColor made in code.
                    txtColorPicker.setTag("1");
                    return;
                }
                if (currentTextSticker == null) {
                    return;
                }

                // A solid color replaces any gradient. Position -1 matches no row, so after the
                // rebind no gradient item is highlighted. The color is applied after that.
                currentTextSticker.setGradientPos(-1);
                gradientRecycler.getAdapter().notifyDataSetChanged();
                gradientRecycler.scrollToPosition(currentTextSticker.getGradientPos());

                currentTextSticker.setColorText(color);
            }
        };
    }

    private OnColorChangeListener shadowColorListener() {
        return new OnColorChangeListener() {
            @Override
            public void onColorChange(int intPos, int value, int color) {
                if (currentTextSticker == null) {
                    return;
                }

                // Applied only while a text sticker is selected.
                currentTextSticker.setShadowColor(color);
            }
        };
    }


    /**
     * One listener serves three bars, told apart by identity. fromUser is not checked, so progress
     * set in code, as when a sticker is selected, also writes back to the sticker.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (seekBar == shadowSeekBar) {
                    if (currentTextSticker == null) {
                        return;
                    }
                    currentTextSticker.setShadowBlur(shadowSeekBar.getProgress());
                } else if (seekBar == opacitySeekBar) {
                    if (currentTextSticker == null) {
                        return;
                    }
                    currentTextSticker.setOpacity(opacitySeekBar.getProgress());
                } else if(seekBar == drawSizeSeekBar){
                    // The brush size comes from ViewUtils.mapRange, given the bar maximum, the
                    // progress and the bounds 10 and 50. Unlike the other bars, it needs no
                    // selected sticker.
                    drawView.setBrushSize(ViewUtils.mapRange(drawSizeSeekBar.getMax(), drawSizeSeekBar.getProgress(), 10.0F, 50.0F));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    /**
     * Callbacks for an image sticker. Selecting one closes an open style, color, gradient, shadow
     * or opacity panel and clears every selection. It then selects and raises the tapped sticker
     * and brings back the main bar.
     */
    private StickerView.StickerListener stickerListener(){
        return new StickerView.StickerListener() {
            @Override
            public void onSelect(StickerView stickerView) {
                if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated() || shadowButton.isActivated() || opacityButton.isActivated()) {
                    onBackPressed();
                }
                removeAllStickers();
                deselectTextStickers();
                currentSticker = stickerView;
                currentSticker.showControls();
                currentSticker.bringToFront();
                bottomLayout.setVisibility(View.VISIBLE);
                bottomTextLayout.setVisibility(View.GONE);
            }

            @Override
            public void onDelete(StickerView stickerView) {
                // The view leaves the frame and the selection is cleared, so no later action
                // reaches the removed sticker.
                editorFrame.removeView(stickerView);
                currentSticker = null;
                bottomLayout.setVisibility(View.VISIBLE);
                bottomTextLayout.setVisibility(View.GONE);
            }
        };
    }

    private TextStickerView.TextStickerListener textStickerListener(){
        return new TextStickerView.TextStickerListener() {
            @Override
            public void onSelect(TextStickerView textStickerView) {
                // Selecting a text sticker shows the text bar and loads every control from the
                // state stored on that sticker.
                removeAllStickers();
                deselectTextStickers();
                currentTextSticker = textStickerView;
                currentTextSticker.bringToFront();


                currentTextSticker.showControls();

                bottomLayout.setVisibility(View.GONE);
                bottomTextLayout.setVisibility(View.VISIBLE);


                // Rebinding moves the font highlight to this sticker's font position.
                styleRecycler.getAdapter().notifyDataSetChanged();
                styleRecycler.scrollToPosition(currentTextSticker.getFontPos());

                // Tag "0" makes textColorListener skip the callback from this setColor. Without
                // it, that callback would reset the sticker's gradient position to -1.
                txtColorPicker.setTag("0");
                txtColorPicker.setColor(currentTextSticker.getColorText());

                gradientRecycler.getAdapter().notifyDataSetChanged();
                gradientRecycler.scrollToPosition(currentTextSticker.getGradientPos());

                // These setProgress calls send the same values back to the sticker through
                // seekBarListener.
                shadowSeekBar.setProgress(currentTextSticker.getShadowBlur());
                shadowColorPicker.setColor(currentTextSticker.getShadowColor());

                opacitySeekBar.setProgress(currentTextSticker.getOpacity());
            }

            @Override
            public void onDelete(TextStickerView textStickerView) {
                // Closes an open text panel and clears selections before removing the view, so
                // currentTextSticker no longer points at it.
                if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated()
                        || shadowButton.isActivated() || opacityButton.isActivated() || flipBubbleButton.isActivated()) {
                    onBackPressed();
                }
                deselectTextStickers();
                removeAllStickers();

                editorFrame.removeView(textStickerView);

                bottomLayout.setVisibility(View.VISIBLE);
                bottomTextLayout.setVisibility(View.GONE);
            }

            @Override
            public void onEdit(TextStickerView textStickerView) {
                // Opens the text dialog in update mode; bg and pos are only read when a new
                // sticker is made.
                currentTextSticker = textStickerView;
                showTextDialog(false, null, 0);
            }
        };
    }

    /**
     * Shared text dialog. With isNew true it builds a text sticker from bubble bitmap bg and its
     * list position pos. With isNew false it edits currentTextSticker, which must already be set.
     * An outside touch does not dismiss it; only OK with text or cancel do.
     */
    private void showTextDialog(boolean isNew, Bitmap bg, int pos) {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_add_text);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        final EditText et1 = dialog.findViewById(R.id.et1);

        if (!isNew) {
            et1.setText(currentTextSticker.getText());
            et1.setSelection(et1.getText().length());
            ((TextView) dialog.findViewById(R.id.tvTitle)).setText("Update Text");
        }

        et1.requestFocus();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.findViewById(R.id.ivOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input keeps the dialog open, shows an error and brings the keyboard back.
                if (TextUtils.isEmpty(et1.getText())) {
                    et1.setError("Please enter text");
                    et1.requestFocus();
                    ViewUtils.showKeyboard(DecorationActivity.this, et1);
                } else {
                    ViewUtils.hideKeyboard(DecorationActivity.this, et1);
                    if(isNew) {

                        currentTextSticker = new TextStickerView(DecorationActivity.this, textStickerListener());
                        // The sticker's own font position picks the font path, so fontFiles must
                        // contain that index.
                        currentTextSticker.setFont(fontFiles.get(currentTextSticker.getFontPos()));
                        currentTextSticker.setBg(bg);
                        currentTextSticker.setBgPos(pos);

                        FrameLayout.LayoutParams params;
                        // Screens wider than 720 px get a 460 px square box, others a 330 px one.
                        if(screenWidth > 720){
                            params = new FrameLayout.LayoutParams(460,460);
                        }else{
                            params = new FrameLayout.LayoutParams(330, 330);
                        }
                        // Centers the box. Example: editorWidth 1080 and width 460 give leftMargin
                        // 540 - 230 = 310; editorHeight 1350 gives topMargin (1350 - 460) / 2 =
                        // 445.
                        params.leftMargin = editorWidth / 2 - params.width / 2;
                        params.topMargin = (editorHeight - params.height) / 2;
                        currentTextSticker.setLayoutParams(params);
                        currentTextSticker.setText(et1.getText().toString());
                        editorFrame.addView(currentTextSticker);

                        // Text padding (left, top, right, bottom) inside each bubble background
                        int bL=0, bT=0, bR=0, bB=0;
                        // pos is the bubble's index in the sorted text_stickers list. Any position
                        // without a case keeps all four paddings at zero.
                        switch (pos){
                            case 0: bL=40; bT=85; bR=40; bB=50; break;
                            case 1: bL=45; bT=95; bR=45; bB=50; break;
                            case 2: bL=15; bT=125; bR=15; bB=30; break;
                            case 3: bL=20; bT=95; bR=55; bB=50; break;
                            case 4: bL=20; bT=90; bR=15; bB=50; break;
                            case 5: bL=25; bT=65; bR=25; bB=20; break;
                            case 6: bL=40; bT=70; bR=35; bB=65; break;
                            case 7: bL=25; bT=95; bR=45; bB=100; break;
                            case 8: bL=35; bT=55; bR=50; bB=75; break;
                            case 9: bL=45; bT=60; bR=50; bB=55; break;
                            case 10: bL=25; bT=90; bR=25; bB=55; break;
                            case 11: bL=35; bT=85; bR=55; bB=75; break;
                            case 12: bL=35; bT=100; bR=65; bB=75; break;
                            case 13: bL=20; bT=75; bR=35; bB=40; break;
                            case 14: bL=30; bT=80; bR=30; bB=20; break;
                            case 15: bL=35; bT=105; bR=70; bB=70; break;
                            case 16: bL=15; bT=65; bR=15; bB=20; break;
                            case 17: bL=45; bT=95; bR=25; bB=45; break;
                            case 18: bL=40; bT=90; bR=45; bB=45; break;
                            case 19: bL=35; bT=80; bR=30; bB=55; break;
                            case 20: bL=30; bT=100; bR=55; bB=75; break;
                            case 21: bL=25; bT=95; bR=25; bB=65; break;
                            case 22: bL=50; bT=40; bR=70; bB=45; break;
                            case 23: bL=55; bT=90; bR=50; bB=80; break;
                        }
                        // Stored on the sticker so the flip buttons can swap them later and redo
                        // the padding.
                        currentTextSticker.setbL(bL);
                        currentTextSticker.setbT(bT);
                        currentTextSticker.setbR(bR);
                        currentTextSticker.setbB(bB);
                        // Same scaling as the flip code, using this sticker's box width.
                        currentTextSticker.textLayout.setPadding(ViewUtils.dpToPx(bL)*params.width/900, ViewUtils.dpToPx(bT)*params.width/900, ViewUtils.dpToPx(bR)*params.width/900,ViewUtils.dpToPx(bB)*params.width/900);
                        // From here the code repeats textStickerListener.onSelect, so the new
                        // sticker starts selected with every control synced to it.
                        currentTextSticker.showControls();
                        currentTextSticker.bringToFront();
                        bottomLayout.setVisibility(View.GONE);
                        bottomTextLayout.setVisibility(View.VISIBLE);

                        styleRecycler.getAdapter().notifyDataSetChanged();
                        styleRecycler.scrollToPosition(currentTextSticker.getFontPos());

                        txtColorPicker.setTag("0");
                        txtColorPicker.setColor(currentTextSticker.getColorText());

                        gradientRecycler.getAdapter().notifyDataSetChanged();
                        gradientRecycler.scrollToPosition(currentTextSticker.getGradientPos());

                        shadowSeekBar.setProgress(currentTextSticker.getShadowBlur());
                        shadowColorPicker.setColor(currentTextSticker.getShadowColor());

                        opacitySeekBar.setProgress(currentTextSticker.getOpacity());

                    }else{
                        // Update mode changes only the text; bubble, paddings and style stay as
                        // they were.
                        currentTextSticker.setText(et1.getText().toString());
                    }

                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.ivCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * A touch on the frame closes an open text panel, clears both selections and restores the main
     * bar. Returning false leaves the event unconsumed.
     */
    private View.OnTouchListener touchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v == editorFrame) {
                    if (styleButton.isActivated() || txtColorButton.isActivated() || gradientButton.isActivated()
                            || shadowButton.isActivated() || opacityButton.isActivated() || flipBubbleButton.isActivated()) {
                        onBackPressed();
                    }
                    removeAllStickers();
                    deselectTextStickers();
                    bottomLayout.setVisibility(View.VISIBLE);
                    bottomTextLayout.setVisibility(View.GONE);
                }
                return false;
            }
        };
    }

    /**
     * The editor snapshot is taken on the UI thread in onPreExecute, because views must not be
     * drawn off the main thread. Only the PNG write runs in the background. A failed write keeps
     * this screen open with a toast. The preview is started before EditorActivity.instance is
     * finished, and that instance must be non-null.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveAndPreview() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            Bitmap bitmap;
            File file;
            boolean saved;

            @Override
            protected Void doInBackground(Void... voids) {
                // Files go to a folder named after the app plus "My Work" on external storage. The
                // name holds the current time in milliseconds, so each save makes a new file.
                file = Environment.getExternalStorageDirectory();
                file = new File(file, DecorationActivity.this.getString(R.string.app_name) + "/My Work");
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(file, "PHOTO-" + System.currentTimeMillis() + ".png");

                // saved takes compress's result. Any exception, including failure to open the
                // file, leaves saved false, so onPostExecute keeps this screen open.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } catch (Exception ex) {
                    saved = false;
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The progress dialog closes before the result is checked, on success and on
                // failure.
                progressDialog.dismiss();
                if (!saved) {
                    Toast.makeText(DecorationActivity.this, "Failed to save", Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(DecorationActivity.this, PreviewActivity.class);
                intent.putExtra("p1", file.getAbsolutePath());
                intent.putExtra("p2", true);
                startActivity(intent);

                DecorationActivity.this.finish();
                EditorActivity.instance.finish();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(DecorationActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                Bitmap bmp = ViewUtils.getBitmapFromView(editorFrame);
                // The snapshot is scaled to the screen size before the background thread writes
                // it.
                bitmap = ViewUtils.resizeBitmap(bmp, screenWidth, screenHeight);
            }
        }.execute();
    }

    /**
     * Both pickers use the same dialog layout and a two-column grid; only the adapter differs. An
     * outside touch closes the picker without change.
     */
    private void showStickerPicker() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_txt_sticker_bg);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RecyclerView recyclerView = dialog.findViewById(R.id.rc1);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new StickerAdapter(dialog));
        dialog.show();
    }

    private void showTextStickerPicker() {
        final Dialog dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_select_txt_sticker_bg);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RecyclerView recyclerView = dialog.findViewById(R.id.rc1);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new TextStickerAdapter(dialog));
        dialog.show();
    }

    /**
     * Zero until the main bar's first layout; see the listener in onCreate.
     */
    int bottomHeight = 0;

    /**
     * Closes exactly one thing per call, checked in this order: the six text panels, the draw size
     * and color panels, then draw mode. With nothing open it asks before leaving, and only Yes
     * runs the default back handling.
     */
    @Override
    public void onBackPressed() {
        LinearLayout temp;
        if (styleButton.isActivated()) {
            styleButton.setActivated(false);
            styleButton.setImageResource(R.drawable.font_unpresed);
            temp = styleLayout;
        } else if (txtColorButton.isActivated()) {
            txtColorButton.setActivated(false);
            txtColorButton.setImageResource(R.drawable.color_unpresed);
            temp = txtColorLayout;
        } else if (gradientButton.isActivated()) {
            gradientButton.setActivated(false);
            gradientButton.setImageResource(R.drawable.gradient_unpresed);
            temp = gradientLayout;
        } else if (shadowButton.isActivated()) {
            shadowButton.setActivated(false);
            shadowButton.setImageResource(R.drawable.shadow_unpresed);
            temp = shadowLayout;
        } else if (opacityButton.isActivated()) {
            opacityButton.setActivated(false);
            opacityButton.setImageResource(R.drawable.opacity_unpresed);
            temp = opacityLayout;
        } else if (flipBubbleButton.isActivated()) {
            flipBubbleButton.setActivated(false);
            flipBubbleButton.setImageResource(R.drawable.flip_bubble_unpresed);
            temp = flipLayout;
        } else if (drawSizeButton.isActivated()) {
            drawSizeButton.setActivated(false);
            drawSizeButton.setImageResource(R.drawable.draw_size_unpresed);
            temp = drawSizeLayout;
        } else if (drawColorButton.isActivated()) {
            drawColorButton.setActivated(false);
            drawColorButton.setImageResource(R.drawable.draw_color_unpresed);
            temp = drawColorLayout;
        } else if (drawButton.isActivated()) {
            // Leaving draw mode brings back the main bar and title. It returns early because it
            // hides drawLayout itself rather than a panel.
            drawButton.setActivated(false);
            drawLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            titleView.setText("Decoration");
            drawView.invalidate();
            return;
        }else{

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to go back without save?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DecorationActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton("No", null);
            builder.show();
            return;
        }
        // Hides the panel picked by the branch that cleared its button.
        temp.setVisibility(View.GONE);
    }


    /**
     * Grid of image stickers from imageStickerFiles. A tap closes the picker and adds a new
     * selected sticker centered in the editor.
     */
    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        Dialog dialog;

        public StickerAdapter(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public int getItemCount() {
            return imageStickerFiles.size();
        }

        @Override
        public void onBindViewHolder(StickerViewHolder holder, final int position) {
            Glide.with(DecorationActivity.this).load(imageStickerFiles.get(position)).into(holder.thumbnail);

            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the debounce fields with the tool buttons and leaves the lock set, so
                    // taps on locked targets in the next 500 ms are dropped.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 500 && clickLocked) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    clickLocked = true;

                    dialog.dismiss();

                    deselectTextStickers();
                    removeAllStickers();

                    currentSticker = new StickerView(DecorationActivity.this, stickerListener());
                    // The decoded image is resized to the editor size, then placed in a 450 px box
                    // on screens wider than 720 px, otherwise 350 px. It is centered the same way
                    // as text stickers.
                    currentSticker.setImageBitmap(ViewUtils.resizeBitmap(BitmapFactory.decodeFile(imageStickerFiles.get(position)), editorWidth, editorHeight));

                    FrameLayout.LayoutParams params;
                    if(screenWidth > 720){
                        params = new FrameLayout.LayoutParams(450,450);
                    }else{
                        params = new FrameLayout.LayoutParams(350, 350);
                    }
                    params.leftMargin = editorWidth / 2 - params.width / 2;
                    params.topMargin = (editorHeight - params.height) / 2;
                    currentSticker.setLayoutParams(params);
                    editorFrame.addView(currentSticker);
                    currentSticker.bringToFront();
                    currentSticker.showControls();
                }
            });
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new StickerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_txt_sticker, viewGroup, false));
        }

        private class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView clickView;

            public StickerViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);
                // Clicks are taken on iv2, not on the thumbnail.
                clickView = view.findViewById(R.id.iv2);
                // Fit center scales the whole sticker image to fit inside its cell.
                thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        }
    }

    /**
     * Grid of speech bubbles. A tap closes the picker and opens the text dialog with the bubble
     * resized to the editor size, plus its position, which picks the padding case.
     */
    private class TextStickerAdapter extends RecyclerView.Adapter<TextStickerAdapter.TextStickerViewHolder> {

        Dialog dialog;

        public TextStickerAdapter(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public int getItemCount() {
            return textStickerFiles.size();
        }

        @Override
        public void onBindViewHolder(TextStickerViewHolder holder, final int position) {
            Glide.with(DecorationActivity.this).load(textStickerFiles.get(position)).into(holder.thumbnail);

            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SystemClock.elapsedRealtime() - lastClickTime < 500 && clickLocked) {
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    clickLocked = true;

                    dialog.dismiss();
                    // The bubble bitmap is decoded and resized here. The sticker itself is only
                    // created when the dialog's OK accepts non-empty text.
                    showTextDialog(true, ViewUtils.resizeBitmap(BitmapFactory.decodeFile(textStickerFiles.get(position)), editorWidth, editorHeight), position);
                }
            });
        }

        @Override
        public TextStickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new TextStickerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_txt_sticker, viewGroup, false));
        }

        private class TextStickerViewHolder extends RecyclerView.ViewHolder {

            ImageView thumbnail;
            ImageView clickView;

            public TextStickerViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.iv1);

                clickView = view.findViewById(R.id.iv2);
            }
        }
    }

    /**
     * Horizontal font list over fontFiles. The row at the selected sticker's font position gets
     * the selected color. With no sticker selected, recycled rows keep whatever background they
     * had.
     */
    private class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {

        @Override
        public int getItemCount() {
            return fontFiles.size();
        }

        @Override
        public void onBindViewHolder(FontViewHolder holder, final int position) {
            // A Typeface is created from the font file on every bind, so each row previews its own
            // font.
            holder.fontLabel.setTypeface(Typeface.createFromFile(fontFiles.get(position)));

            if (currentTextSticker != null) {
                holder.fontFrame.setBackgroundColor(getResources().getColor((currentTextSticker.getFontPos() == position) ? R.color.selected : R.color.normal));
            }

            holder.fontLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current font does nothing. Otherwise the sticker takes the new
                    // position and font, and the whole list rebinds to move the highlight.
                    if (currentTextSticker.getFontPos() == position) {
                        return;
                    }

                    currentTextSticker.setFontPos(position);
                    currentTextSticker.setFont(fontFiles.get(currentTextSticker.getFontPos()));
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public FontViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new FontViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_txt_style, viewGroup, false));
        }

        private class FontViewHolder extends RecyclerView.ViewHolder {

            FrameLayout fontFrame;
            TextView fontLabel;

            public FontViewHolder(View view) {
                super(view);
                fontFrame = view.findViewById(R.id.flFont);
                fontLabel = view.findViewById(R.id.tvFont);
            }
        }
    }

    /**
     * Horizontal gradient list over gradientFiles, highlighted by the selected sticker's gradient
     * position the same way the font list is.
     */
    private class GradientAdapter extends RecyclerView.Adapter<GradientAdapter.GradientViewHolder> {

        @Override
        public int getItemCount() {
            return gradientFiles.size();
        }

        @Override
        public void onBindViewHolder(final GradientViewHolder holder, final int position) {
            Glide.with(DecorationActivity.this).load(gradientFiles.get(position)).into(holder.thumbnail);

            if (currentTextSticker != null) {
                holder.cardView.setCardBackgroundColor(getResources().getColor((currentTextSticker.getGradientPos() == position) ? R.color.selected : R.color.normal));
            }

            holder.clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the current gradient does nothing. Otherwise the bitmap is decoded
                    // from file, applied, and its position stored so the highlight follows it. A
                    // later solid color resets that position to -1.
                    if (currentTextSticker.getGradientPos() == position) {
                        return;
                    }

                    currentTextSticker.setGradient(BitmapFactory.decodeFile(gradientFiles.get(position)));
                    currentTextSticker.setGradientPos(position);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public GradientViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new GradientViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_txt_gradient, viewGroup, false));
        }

        private class GradientViewHolder extends RecyclerView.ViewHolder {

            CardView cardView;
            ImageView thumbnail;
            ImageView clickView;

            public GradientViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.cardTop);
                thumbnail = view.findViewById(R.id.iv1);
                clickView = view.findViewById(R.id.iv2);
            }
        }
    }
}
