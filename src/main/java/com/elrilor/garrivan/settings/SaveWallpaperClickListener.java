/*
 * Copies the current system wallpaper into the app's background file. The wallpaper bitmap is
 * written as a JPEG to GarrivanBackground.jpg in the app data directory, that path is stored under
 * "background" in the "settings" preferences, a settings broadcast is sent, and the dialog is
 * cancelled. It writes the same file PictureCropView's save task is given and the same key
 * ResetBackgroundClickListener sets to "0".
 */
package com.elrilor.garrivan.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

class SaveWallpaperClickListener implements View.OnClickListener {
    final BackgroundPickerDialog dialog;

    SaveWallpaperClickListener(BackgroundPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Dialog d = dialog.getDialog();
        // Nothing happens when getDialog returns null.
        if (d != null) {
            WallpaperManager wpm = WallpaperManager.getInstance(dialog.getContext());
            wpm.getDesiredMinimumWidth();
            wpm.getDesiredMinimumHeight();
            Bitmap bitmap = null;
            try {
                // An OutOfMemoryError while loading the wallpaper leaves bitmap null, which leads
                // to the retry toast below.
                BitmapDrawable bmd = (BitmapDrawable)wpm.getDrawable();
                bitmap = bmd.getBitmap();
            } catch (OutOfMemoryError e2) {
                Log.d("WP", "Previous Wallpaper OutOfMemoryError");
            }

            if (bitmap != null) {
                try {
                    FileOutputStream out = new FileOutputStream(dialog.getContext().getApplicationInfo().dataDir + "/GarrivanBackground.jpg");
                    // Saved at quality 100. The preference is updated only when compress reports
                    // success, and only after the stream is closed.
                    boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    if (written) {

                        SharedPreferences settings = ((Activity)dialog.getContext()).getSharedPreferences("settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("background", dialog.getContext().getApplicationInfo().dataDir + "/GarrivanBackground.jpg");
                        editor.commit();
                        ((Activity)dialog.getContext()).sendBroadcast(new Intent("aro.garrivan.settings"));
                    }

                } catch (IOException e) {
                    // the background file could not be written; the setting stays unchanged
                    Toast.makeText(dialog.getContext(), "Unable to save new background to file", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(dialog.getContext(), "Out of memory loading previous background. Try again.", Toast.LENGTH_LONG).show();
            }
            // The dialog is cancelled after every outcome, including a failed write or a missing
            // bitmap.
            d.cancel();
        }
    }
}
