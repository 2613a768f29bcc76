/*
 * Lists the images in the My Work folder under external storage as a two-column grid, highest file
 * name first, and lets the user open one in PreviewActivity or check several and delete them.
 * loadFiles scans the folder on a background thread and swaps in new filePaths and selectedFlags
 * lists. The adapter, the toolbar click listener and onBackPressed all read those lists by index,
 * so the two must stay the same length. Selection mode is keyed on selectBar's visibility: the
 * adapter copies it to each cell's check views, and Back leaves that mode before leaving the
 * screen. Returning from PreviewActivity with RESULT_OK rescans the folder.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MyWorkActivity extends AppCompatActivity {
    ImageView backButton, selectButton, selectAllButton, deleteAllButton;
    TextView emptyText;
    RecyclerView recyclerView;
    LinearLayout selectBar;

    /**
     * Absolute paths of the listed images; each loadFiles run replaces the whole list, and it is
     * indexed in step with selectedFlags.
     */
    ArrayList<String> filePaths;
    /**
     * One flag per entry in filePaths telling whether that cell is checked; all false after each
     * load.
     */
    ArrayList<Boolean> selectedFlags;
    /**
     * Running count of checked cells, kept by the per-cell toggle and the select-all button and
     * compared with selectedFlags.size() to pick the select-all icon.
     */
    int selectedCount = 0;

    /**
     * Time of the last preview launch, used to drop a second cell tap within 500 ms.
     */
    long lastPreviewTime = 0;
    /**
     * Set after a deletion so the next cell tap opens a preview even inside the 500 ms window;
     * that tap clears it.
     */
    boolean refreshNeeded = false;

    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.75 gives 392 dp, because the cast truncates 392.7.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Each call returns a new listener with its own click timer, and onCreate makes one per
     * button, so the 500 ms guard only stops repeat taps on the same button.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            private long lastClickTime = 0;
            private boolean hasClicked = false;

            @Override
            public void onClick(View view) {
                // hasClicked lets the very first tap through even when elapsedRealtime is itself
                // under 500 ms.
                if (SystemClock.elapsedRealtime() - lastClickTime < 500 && hasClicked) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                hasClicked = true;

                if (view == backButton) {
                    onBackPressed();
                } else if (view == selectButton) {
                    selectButton.setVisibility(View.GONE);
                    selectBar.setVisibility(View.VISIBLE);
                    // Entering selection mode starts the count at zero; the flags were cleared
                    // when the mode was last left through onBackPressed, and they are all false
                    // after a load.
                    selectedCount = 0;
                    updateSelectAllIcon();
                    // Rebinding every cell makes each one copy selectBar's new visibility onto its
                    // check views.
                    recyclerView.getAdapter().notifyDataSetChanged();

                } else if (view == selectAllButton) {
                    // Tag "0" means not every item is checked, so the tap checks all of them; tag
                    // "1" unchecks all. With 4 files and 2 checked the tag is "0", so the count
                    // becomes 4 and updateSelectAllIcon then switches the tag to "1".
                    if (selectAllButton.getTag().toString().equals("0")) {
                        selectedCount = filePaths.size();
                    } else {
                        selectedCount = 0;
                    }
                    for (int i = 0; i < selectedFlags.size(); i++) {
                        selectedFlags.set(i, selectAllButton.getTag().toString().equals("0"));
                    }
                    updateSelectAllIcon();
                    recyclerView.getAdapter().notifyDataSetChanged();

                } else if (view == deleteAllButton) {
                    // Checks the flags rather than selectedCount, so the prompt appears only when
                    // at least one cell is actually checked.
                    boolean nothingSelected = true;
                    for (boolean val : selectedFlags) {
                        if (val) {
                            nothingSelected = false;
                            break;
                        }
                    }
                    if (nothingSelected) {
                        Toast.makeText(MyWorkActivity.this, "Please select a photo", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyWorkActivity.this);
                    // selectedCount picks the singular or plural wording.
                    builder.setMessage("Are you sure you want to delete "+ (selectedCount > 1?"all selected photos?":"photo?"));
                    builder.setPositiveButton("Yes", (dialog, i) -> {
                        // Deletes files by index, so filePaths and selectedFlags must still be
                        // aligned at this point; the result of delete is not checked.
                        for (int j = 0; j < selectedFlags.size(); j++) {
                            if (selectedFlags.get(j)) {
                                new File(filePaths.get(j)).delete();
                            }
                        }
                        Toast.makeText(MyWorkActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        refreshNeeded = true;  // Đặt trạng thái cần tải lại
                        // Clicking back leaves selection mode through onBackPressed, which clears
                        // the flags and restores the select button. loadFiles then rescans the
                        // folder so the deleted entries drop out.
                        backButton.callOnClick();
                        loadFiles();
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
            }
        };
    }

    /**
     * Shows the filled check and tag "1" only when the count equals the number of items; with an
     * empty list 0 equals 0, so it also shows as all checked.
     */
    private void updateSelectAllIcon() {
        if (selectedCount == selectedFlags.size()) {
            selectAllButton.setTag("1");
            selectAllButton.setImageResource(R.drawable.ic_chk_1);
        } else {
            selectAllButton.setTag("0");
            selectAllButton.setImageResource(R.drawable.ic_chk_0);
        }
    }

    /**
     * Reads filePaths and selectedFlags from the activity directly, so it must be replaced or
     * notified whenever loadFiles swaps those lists; onPostExecute does this by setting a new
     * adapter.
     */
    private class MyWorkAdapter extends RecyclerView.Adapter<MyWorkAdapter.WorkViewHolder> {
        @Override
        public WorkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new WorkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_work, parent, false));
        }

        /**
         * The last cell gets a 6 dp bottom margin and every other cell gets zero, which also
         * resets the margin on recycled views; the thumbnail is then loaded through Glide.
         */
        @Override
        public void onBindViewHolder(WorkViewHolder holder, int position) {
            ((RelativeLayout.LayoutParams) holder.thumbFrame.getLayoutParams()).bottomMargin =
                    position == filePaths.size() - 1 ? ViewUtils.dpToPx(6) : 0;

            Glide.with(MyWorkActivity.this).load(filePaths.get(position)).into(
                    holder.photo);

            // The check views follow selectBar, so they are visible exactly while selection mode
            // is on.
            holder.checkToggle.setVisibility(selectBar.getVisibility());
            holder.checkOverlay.setVisibility(selectBar.getVisibility());

            holder.checkToggle.setImageResource(selectedFlags.get(position) ? R.drawable.ic_chk_1 : R.drawable.ic_chk_0);

            holder.previewArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap on the picture toggles the check instead of opening
                    // the preview.
                    if (holder.checkToggle.getVisibility() == View.VISIBLE) {
                        holder.checkToggle.callOnClick();
                        return;
                    }
                    // The refreshNeeded exception lets the first tap after a deletion through
                    // without waiting out the 500 ms.
                    if (SystemClock.elapsedRealtime() - lastPreviewTime < 500 && !refreshNeeded) {
                        return;
                    }
                    lastPreviewTime = SystemClock.elapsedRealtime();
                    refreshNeeded = false;
                    Intent intent = new Intent(MyWorkActivity.this, PreviewActivity.class);
                    intent.putExtra("p1", filePaths.get(position));
                    // onActivityResult matches request code 101 and rescans when the preview
                    // reports a deletion with RESULT_OK.
                    startActivityForResult(intent, 101);
                }
            });

            holder.checkToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips this cell's flag and moves selectedCount by one to match, then
                    // refreshes the select-all icon and rebinds all cells.
                    selectedFlags.set(position, !selectedFlags.get(position));
                    if (selectedFlags.get(position)) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateSelectAllIcon();
                    MyWorkAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return filePaths.size();
        }

        private class WorkViewHolder extends RecyclerView.ViewHolder {
            FrameLayout thumbFrame;
            ImageView photo, checkOverlay, previewArea, checkToggle;

            /**
             * Each cell's height is half the screen width minus ViewUtils.dpToPx(12); on a 1080 px
             * wide screen that is 540 minus that amount.
             */
            public WorkViewHolder(View itemView) {
                super(itemView);
                thumbFrame = itemView.findViewById(R.id.fl1);
                photo = itemView.findViewById(R.id.iv1);
                checkOverlay = itemView.findViewById(R.id.iv2);
                previewArea = itemView.findViewById(R.id.iv3);
                checkToggle = itemView.findViewById(R.id.ivToggle);
                // check overlay đè lên, xem preview, bấm vô check.

                thumbFrame.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels / 2 - ViewUtils.dpToPx(12);
            }
        }
    }


    /**
     * Scans on an AsyncTask behind a progress dialog that can't be cancelled, so the grid can't be
     * used until the new lists are in place.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadFiles() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog progressDialog;
            // The scan fills fresh lists, which replace the fields on the UI thread in
            // onPostExecute, so the live adapter is not changed mid-scan.
            ArrayList<String> paths = new ArrayList<>();
            ArrayList<Boolean> flags = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(MyWorkActivity.this);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // The folder is the app name followed by /My Work under the external storage root.
                File directory = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name) + "/My Work");
                // A missing or unreadable folder leaves both lists empty, which shows the empty
                // text.
                if (!directory.exists())
                    return null;
                final File[] files = directory.listFiles();
                if (files == null)
                    return null;
                for (File file : files) {
                    paths.add(file.getAbsolutePath());
                    flags.add(false);
                }

                // Sorting by path then reversing gives descending name order, so names that sort
                // by time put the newest first. Only the paths are sorted; the flags stay all
                // false, so order does not matter there.
                Collections.sort(paths, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                });
                Collections.reverse(paths);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                progressDialog.dismiss();

                filePaths = paths;
                selectedFlags = flags;
                // A fresh adapter is bound to the new lists.
                recyclerView.setAdapter(new MyWorkAdapter());

                // An empty folder hides the grid and the select button and shows the empty text
                // instead.
                if (filePaths.isEmpty()) {
                    selectButton.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    selectButton.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        }.execute();
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Xác định kích thước quảng cáo
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);// Đặt kích thước quảng cáo trước khi tải
        // Tải quảng cáo
        adView.loadAd(adRequest);

    }

    /**
     * Sets up the banner, sizes the header from the status bar and toolbar heights, wires one
     * click listener per button, then starts the first scan. loadFiles comes after recyclerView,
     * selectButton and emptyText are found because onPostExecute uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thiết lập cờ UI để bố cục tràn dưới thanh trạng thái
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_my_work);

        // Khởi tạo SDK quảng cáo
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Không cần xử lý logic ở đây nếu không cần thiết
            }
        });

        // Tìm và gắn banner trong layout XML
        adContainer = findViewById(R.id.ad_view_container);
        // Tạo banner quảng cáo
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.shining_banner_ads)); // Ad Unit ID từ strings.xml
        adContainer.addView(adView); // Thêm banner vào container

        // Tải quảng cáo
        loadBannerAd();
        findViewById(R.id.llHeader).getLayoutParams().height = ViewUtils.getStatusBarHeight(this) + ViewUtils.getToolbarHeight(this);
        findViewById(R.id.ivSb).getLayoutParams().height = ViewUtils.getStatusBarHeight(this);
        backButton = findViewById(R.id.ivBack);
        selectButton = findViewById(R.id.ivSelect);
        selectBar = findViewById(R.id.llSelect);
        selectAllButton = findViewById(R.id.ivSelectAll);
        deleteAllButton = findViewById(R.id.ivDeleteAll);

        emptyText = findViewById(R.id.tvEmpty);

        recyclerView = findViewById(R.id.rcMyWork);
        // Two columns, matching the half-width cell height set in WorkViewHolder.
        recyclerView.setLayoutManager(new GridLayoutManager(MyWorkActivity.this, 2));
        backButton.setOnClickListener(createClickListener());
        selectButton.setOnClickListener(createClickListener());
        selectAllButton.setOnClickListener(createClickListener());
        deleteAllButton.setOnClickListener(createClickListener());

        loadFiles();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and clears every flag; only a second Back leaves the
        // screen. selectedCount is not reset here; the select button sets it to zero when the mode
        // is entered again.
        if (selectBar.getVisibility() == View.VISIBLE) {
            selectBar.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            for (int i = 0; i < selectedFlags.size(); i++) {
                selectedFlags.set(i, false);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 101) {
            loadFiles();
        }
    }
}
