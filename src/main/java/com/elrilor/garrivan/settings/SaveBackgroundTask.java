/*
 * Crops the view's bitmap and writes it as a JPEG in the background while an indeterminate
 * progress dialog is shown. doInBackground turns each outcome into a SaveResult. onPostExecute, on
 * the UI thread, closes the dialog and then either records the new background and finishes the
 * activity, or shows a toast.
 */
package com.elrilor.garrivan.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

class SaveBackgroundTask extends AsyncTask<String, Void, SaveResult> {

    final PictureCropView cropView;
    ProgressDialog progressDialog;

    SaveBackgroundTask(PictureCropView view) {
        super();
        cropView = view;
    }

    @Override
    protected SaveResult doInBackground(String... paths) {
        try {
            try {
                // This must run before createBitmap, which reads mappedCropRect.
                cropView.mapScreenCropToImage();
                // The int casts truncate the float bounds, so a left of 10.7 and a width of 100.9
                // become 10 and 100.
                Bitmap cropped = Bitmap.createBitmap(cropView.bitmap,
                        (int) cropView.mappedCropRect.left,
                        (int) cropView.mappedCropRect.top,
                        (int) cropView.mappedCropRect.width(),
                        (int) cropView.mappedCropRect.height());
                FileOutputStream out = new FileOutputStream(paths[0]);
                // compress returns false rather than throwing when encoding fails, and that case
                // is reported as unknown.
                boolean written = cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();

                if (written) {
                    // Both bitmaps are recycled and the view's reference is cleared only after a
                    // successful write.
                    cropView.bitmap.recycle();
                    cropView.bitmap = null;
                    cropped.recycle();
                    return SaveResult.ok;
                } else {
                    return SaveResult.unknown;
                }
            } catch (IOException ex) {
                return SaveResult.fileError;
            }
        } catch (OutOfMemoryError e) {
            return SaveResult.outOfMemory;
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = ProgressDialog.show(cropView.getContext(), "Saving Image", "Please Wait...", true);
    }

    @Override
    protected void onPostExecute(SaveResult result) {
        progressDialog.cancel();

        switch (result) {
            case ok:
                // The view's context must be an Activity. The stored path comes from the data
                // directory, not paths[0], so the save must target that file.
                Activity a = (Activity) cropView.getContext();
                SharedPreferences s = a.getSharedPreferences("settings", Activity.MODE_PRIVATE);
                SharedPreferences.Editor e = s.edit();
                e.putString("background", a.getApplicationInfo().dataDir + "/GarrivanBackground.jpg");
                e.commit();
                a.sendBroadcast(new Intent("aro.garrivan.settings"));
                a.finish();
                break;
            case unknown:
                Toast.makeText(cropView.getContext(), "Unable to save new background", Toast.LENGTH_SHORT).show();
                break;
            case fileError:
                Toast.makeText(cropView.getContext(), "Unable to save new background to file", Toast.LENGTH_SHORT).show();
                break;
            case outOfMemory:
                Toast.makeText(cropView.getContext(), "Unable to allocate memory for new background", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
