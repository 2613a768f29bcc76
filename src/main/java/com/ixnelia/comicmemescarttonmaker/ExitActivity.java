package com.ixnelia.comicmemescarttonmaker;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Ends the app: closes every screen of the task, the main screen included.
 */
public class ExitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes this activity and every activity below it with the same affinity.
        finishAffinity();
    }
}
