package com.elrilor.garrivan.settings;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.garrivan.wallpaper.GarrivanUtils;
import com.garrivan.wallpaper.R;

/**
 * Shows the picked picture in a PictureCropView whose frame has the wallpaper's shape. The view's
 * OK button saves the crop as the background.
 */
public class PictureCropActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture_crop);
        PictureCropView cropView = (PictureCropView) findViewById(R.id.crop_view);
        Uri uri = getIntent().getParcelableExtra("com.picrop.uri");
        cropView.setAspectRatio(getIntent().getFloatExtra("com.picrop.scale", 1.5f));
        cropView.setBitmap(GarrivanUtils.decodeBitmapIdeal(getContentResolver(), uri,
                getIntent().getIntExtra("com.picrop.width", 0), getIntent().getIntExtra("com.picrop.height", 0)));
        if (cropView.bitmap == null) {
            Toast.makeText(this, "Unable to load picture", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
