/*
 * Shows the splash layout, and in night mode swaps its image for the m23 drawable. One second
 * later it opens MainActivity and finishes itself, so Back does not return to the splash.
 */
package ru.garsalor.audiobooks;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Class for load screen.
 */
public class SplashActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The mask keeps only the night-mode bits of uiMode. Only NIGHT_YES changes the image; the
        // other values keep the layout's default.
        int nightModeFlags =
                getApplication().getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                ImageView imageView = findViewById(R.id.splashscreen);
                // getIdentifier returns 0 if no drawable has this name.
                int image_id = getResources().getIdentifier("m23", "drawable",
                        getPackageName());
                imageView.setImageResource(image_id);
                break;
        }
        /* New Handler to start the Menu-Activity
         * and close SplashScreen-Activity
         * after one second.*/
        new Handler().postDelayed(() -> {
            Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(mainIntent);
            // Finishing removes the splash from the back stack once MainActivity has been started.
            finish();
        }, 1000);
    }

}
