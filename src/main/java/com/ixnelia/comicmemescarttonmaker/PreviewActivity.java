/*
 * Shows one saved image full screen, using the path in the p1 extra, with banner and interstitial
 * ads and buttons to go back, share or delete. Every exit goes through onBackPressed, which holds
 * a one-second progress dialog and then calls finishAfterAd to go back, try the interstitial and
 * finish. Deleting removes both the file and its MediaStore row and sets RESULT_OK, which is how
 * MyWorkActivity knows to rescan. The three buttons share one click timer held by the activity, so
 * a tap on any of them blocks the others for 500 ms.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;

public class PreviewActivity extends AppCompatActivity {
    ImageView backButton, shareButton, deleteButton;
    ImageView previewImage;

    /**
     * Absolute path from the p1 extra, used for the preview, the share uri and the delete.
     */
    String filePath;

    /**
     * Banner width in dp is the screen width in pixels divided by density, truncated; 720 px at
     * density 2.0 gives 360 dp.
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
    private AdView adView;
    private FrameLayout adContainer;
    // Full Ads
    private InterstitialAd interstitialAd;
    /**
     * Shared by all three buttons' listeners, unlike MyWorkActivity, where each listener keeps its
     * own.
     */
    private long lastClickTime = 0;
    private boolean clicked = false;
    String logTag = "Full_ads";

    /**
     * Runs after the one-second dialog. When the p2 extra is true it first opens MyWorkActivity,
     * then performs the normal Back, shows the interstitial if one has loaded, and finishes.
     */
    private void finishAfterAd(ProgressDialog progressDialog) {
        progressDialog.dismiss();
        if(getIntent().getBooleanExtra("p2", false))
            startActivity(new Intent(PreviewActivity.this, MyWorkActivity.class));
        super.onBackPressed();
        showInterstitialAd();
        finish();
    }

    private View.OnClickListener createClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - lastClickTime < 500 && clicked) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                clicked = true;

                if (view == backButton) {
                    onBackPressed();
                } else if (view == shareButton) {
                    // Builds an ACTION_SEND with an image type, a promotional text that carries
                    // the store link made from the package name, and the file as a content uri.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/*");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I created amazing photo using " + getString(R.string.app_name) +
                        " app. Tap to link download now.\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
                // Other apps get a content uri from the app's file provider, with read access to it.
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PreviewActivity.this, getPackageName() + ".fileprovider", new File(filePath)));
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(sendIntent);
                } else if(view == deleteButton) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PreviewActivity.this);
                    builder.setMessage("Are you sure you want to delete?");
                    builder.setPositiveButton("Yes", (dialogInterface, i) -> {
                        new File(filePath).delete();
                        // Also removes the MediaStore row whose _data column equals the path, so
                        // the media index no longer lists the deleted image.
                        getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{filePath});
                        Toast.makeText(PreviewActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells MyWorkActivity, which started this screen with request
                        // code 101, to rescan the folder.
                        setResult(RESULT_OK);
                        onBackPressed();
                    });
                    builder.setNegativeButton("No", null);
                    builder.show();
                }
            }
        };
    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Xác định kích thước quảng cáo
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);// Đặt kích thước quảng cáo trước khi tải
        // Tải quảng cáo
        adView.loadAd(adRequest);
    }

    // Full Screen
    private void loadFullScreenAd() {
        // Loading starts in onCreate. interstitialAd stays null until onAdLoaded, and a failure
        // sets it back to null, so showInterstitialAd skips the ad in that case.
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.shining_full_ads), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(logTag, loadAdError.getMessage());
                        interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i(logTag, "onAdLoaded");
                    }
                });
    }


    /**
     * Shows the ad only if it has loaded by the time the user leaves; otherwise it just logs.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Thiết lập cờ UI để bố cục tràn dưới thanh trạng thái
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(R.layout.activity_preview);
        loadFullScreenAd();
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

        shareButton = findViewById(R.id.ivShare);
        deleteButton = findViewById(R.id.ivDelete);
        previewImage = findViewById(R.id.ivPreview);

        backButton.setOnClickListener(createClickListener());
        shareButton.setOnClickListener(createClickListener());
        deleteButton.setOnClickListener(createClickListener());

        // The p1 path is decoded with BitmapFactory with no sampling options.
        filePath = getIntent().getStringExtra("p1");
        previewImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
    }

    @Override
    public void onBackPressed() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Showing ads...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Every Back press, including from the delete dialog, waits one second behind the dialog
        // before finishAfterAd runs. The dialog can't be cancelled, so a second Back in that time
        // is ignored.
        new Handler().postDelayed(() -> finishAfterAd(progressDialog), 1000); // Show dialog for 1 second
    }
}
