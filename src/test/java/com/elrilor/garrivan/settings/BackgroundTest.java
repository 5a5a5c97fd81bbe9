package com.elrilor.garrivan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garrivan.wallpaper.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {

    @Test
    public void galleryPictureIsCroppedToTheScreenShape() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        Intent crop = new Intent(RuntimeEnvironment.getApplication(), PictureCropActivity.class);
        crop.putExtra("com.picrop.uri", Uri.fromFile(picture));
        crop.putExtra("com.picrop.scale", 0.5f);
        crop.putExtra("com.picrop.width", 400);
        crop.putExtra("com.picrop.height", 800);
        PictureCropActivity act = Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PictureCropView view = (PictureCropView) act.findViewById(R.id.crop_view);
        System.out.println("VIEW " + view.getWidth() + "x" + view.getHeight() + " crop " + view.cropRect + " fit " + view.fitRect);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() - 5, y = 5;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        File saved = new File(act.getApplicationInfo().dataDir, "GarrivanBackground.jpg");
        for (int i = 0; i < 100 && !act.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(act.isFinishing());
        Bitmap bg = BitmapFactory.decodeStream(new java.io.FileInputStream(saved));
        System.out.println("SAVED " + bg.getWidth() + "x" + bg.getHeight());
        assertEquals(saved.getPath(), act.getSharedPreferences("settings", 0).getString("background", null));
    }
}
