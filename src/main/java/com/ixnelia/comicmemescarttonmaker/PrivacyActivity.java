/*
 * Shows the privacy policy page bundled in the app's assets in a WebView, under a header sized to
 * the status bar plus toolbar, with a back button that calls onBackPressed.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;

public class PrivacyActivity extends AppCompatActivity {
    ImageView backButton;
    WebView privacyWebView;

    private View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if(view == backButton) {
                   onBackPressed();
               }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        findViewById(R.id.llHeader).getLayoutParams().height = ViewUtils.getStatusBarHeight(this) + ViewUtils.getToolbarHeight(this);
        findViewById(R.id.ivSb).getLayoutParams().height = ViewUtils.getStatusBarHeight(this);

        backButton = findViewById(R.id.ivBack);
        privacyWebView = findViewById(R.id.webPrivacy);

        // JavaScript is enabled for the local asset page loaded next; no other URL is loaded here.
        privacyWebView.getSettings().setJavaScriptEnabled(true);
        privacyWebView.loadUrl("file:///android_asset/privacy_policy.html");
        backButton.setOnClickListener(createBackListener());

    }
}
