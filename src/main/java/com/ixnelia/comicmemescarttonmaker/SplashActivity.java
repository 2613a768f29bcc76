/*
 * Plays an animated splash GIF, then opens MainActivity and finishes. If MainActivity.adsShown is
 * already true the switch happens at once; otherwise it waits 3400 ms.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class SplashActivity extends AppCompatActivity {
    ImageView splashImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The ads SDK is initialized here with an empty completion callback, so nothing waits on
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Không cần xử lý logic ở đây nếu không cần thiết
            }
        });
        splashImage = findViewById(R.id.iv1);

        // Glide plays the GIF resource and caches it on disk with DiskCacheStrategy.ALL.
        Glide.with(this)
                .asGif()
                .load(R.drawable.splash_gif)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                .into(splashImage);

        // The static flag on MainActivity decides whether there is a delay; finish removes the
        // splash, so Back from MainActivity does not return to it.
        if (MainActivity.adsShown) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }, 3400);
        }
    }
}
