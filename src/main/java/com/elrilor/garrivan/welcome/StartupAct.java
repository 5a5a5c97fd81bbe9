package com.elrilor.garrivan.welcome;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garrivan.wallpaper.R;

public class StartupAct extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("WP", "Got result code " + resultCode);
        // Request code 1 matches showPicker. The activity finishes whatever resultCode the chooser
        // returns, so backing out of it closes this screen too.
        if (requestCode == 1) {
            finish();
        }
    }

    /**
     * Takes a View so it can serve as an android:onClick handler.
     */
    public void onCancel(View target) {
        // The user clicked not to show the chooser.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup);
    }

    /**
     * Starts the live wallpaper picker.
     */
    public void showPicker(View target) {
        Intent intent = new Intent();
        // With no activity for this action, startActivityForResult throws
        // ActivityNotFoundException, handled below.
        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        try {
            startActivityForResult(intent, 1);

            // Shown while the chooser is in front; this activity stays open until the result
            // arrives.
            Toast.makeText(this, R.string.startuptoast, Toast.LENGTH_LONG).show();

            // Do NOT finish() here. onActivityResult() finishes this
            // activity once the chooser returns.
        } catch (ActivityNotFoundException ex) {
            // No wallpaper chooser activity present on the device; tell the user.
            Toast.makeText(this,
                    "Wallpaper Chooser not available.",
                    Toast.LENGTH_LONG).show();

            // We finish() here, because there is no point of staying around.
            finish();
        }
    }
}
