/*
 * Checks each Change background option end to end under Robolectric. The wallpaper is rendered
 * through WallpaperHost, and after every pick the pixel at (5, 5) is sampled once the wallpaper is
 * visible again. The SystemWallpaper shadow turns the system wallpaper bitmap into a drawable, so
 * the previous option has a picture to read. The gallery path is followed through the ACTION_PICK
 * result, PictureCropActivity driven by touch events, the drawn colour, and the aspect ratio of
 * the file saved under "background". Visibility is switched off before each pick and back on
 * before each render.
 */
package com.elrilor.garrivan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.WallpaperHost;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which the pixel reads, the JPEG encoding and the
 * bounds decoding below all need. The Config line puts the SystemWallpaper shadow on every
 * WallpaperManager in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BackgroundTest.SystemWallpaper.class)
public class BackgroundTest {

    /** Robolectric keeps the system wallpaper but gives no drawable of it: this gives one. */
    @Implements(WallpaperManager.class)
    public static class SystemWallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Wraps whatever getBitmap(FLAG_SYSTEM) holds, and the test fills that through
            // setBitmap before it picks the previous option.
            return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
        }
    }

    /** Opens Change background and clicks one of its buttons */
    private static void pick(PrefSettings settings, int button) {
        // Position 1 of the list is taken to be Change background, so this helper depends on the
        // order of the preferences.
        settings.getListView().performItemClick(null, 1, 0);
        // The most recent dialog is the one this click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // Each button must close the dialog by itself, or this assertion fails.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void previousWallpaperThenAGalleryPictureCroppedToTheScreenShapeThenTheDefaultAreShown() throws Exception {
        // A 480 x 800 screen, which matches the blue bitmap and the width and height later passed
        // to the crop screen.
        WallpaperHost host = new WallpaperHost(480, 800);
        // commit writes synchronously, so the setting is in place before show() starts the
        // wallpaper.
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("weather_enabled", false).commit();
        host.show();
        host.run(200);
        // The untouched background colour at the corner, which the reset step must match exactly
        // at the end.
        int defaultColor = host.screen.getPixel(5, 5);
        WallpaperService.Engine engine = host.engine;
        // The settings cover the wallpaper until the home screen shows it again.
        engine.onVisibilityChanged(false);

        PrefSettings settings = Robolectric.buildActivity(PrefSettings.class).setup().get();
        Bitmap blue = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        // Becomes the system wallpaper that the shadow's getDrawable returns when the previous
        // option reads it.
        WallpaperManager.getInstance(host.app).setBitmap(blue);
        pick(settings, R.id.previous);
        engine.onVisibilityChanged(true);
        host.run(200);
        int shown = host.screen.getPixel(5, 5);
        // Loose bounds rather than an exact colour, so scaling or filtering of the picture does
        // not fail the check.
        assertTrue(Color.blue(shown) > 200 && Color.red(shown) < 60 && Color.green(shown) < 60);

        // The picture goes to the same file: only the settings broadcast makes the wallpaper reload it.
        engine.onVisibilityChanged(false);
        pick(settings, R.id.gallery);
        // The pick request is kept so its result can be delivered back to that same request.
        Intent gallery = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picture = new File(host.app.getCacheDir(), "picked.jpg");
        // A landscape 1200 x 900 picture, so cropping must change it to the portrait ratio of 480
        // / 800 = 0.6.
        Bitmap red = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        red.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // After the gallery result, settings starts the crop screen, passing the picked Uri as an
        // extra.
        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra("com.picrop.uri"));
        // Robolectric's wallpaper manager wants no size (0 x 0): the test gives the screen's.
        crop.putExtra("com.picrop.scale", 0.6f).putExtra("com.picrop.width", 480).putExtra("com.picrop.height", 800);
        PictureCropActivity cropAct = Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get();
        // Runs the posted main-thread work, such as layout, so that view sizes are set before
        // getWidth is read.
        shadowOf(Looper.getMainLooper()).idle();
        PictureCropView view = (PictureCropView) cropAct.findViewById(R.id.crop_view);
        // A tap 5 px in from the top-right corner; the loop below waits for the activity to finish
        // after it.
        float x = view.getWidth() - 5, y = 5;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Polls at most 100 times at 50 ms each, about 5 s, sleeping on the wall clock between
        // idles because the work after the tap needs real time and not only looper idling.
        for (int i = 0; i < 100 && !cropAct.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(cropAct.isFinishing());
        engine.onVisibilityChanged(true);
        host.run(200);
        shown = host.screen.getPixel(5, 5);
        assertTrue(Color.red(shown) > 200 && Color.green(shown) < 60 && Color.blue(shown) < 60);
        // The path of the saved picture, as stored by the settings under "background".
        String saved = host.app.getSharedPreferences("settings", 0).getString("background", null);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // inJustDecodeBounds fills only outWidth and outHeight, without decoding any pixels.
        BitmapFactory.decodeStream(new FileInputStream(saved), null, size);
        // 0.6 is both the scale extra and 480 / 800. The 0.01 tolerance absorbs rounding to whole
        // pixels; for example, 720 x 1200 gives exactly 0.6.
        assertEquals(0.6f, size.outWidth / (float) size.outHeight, 0.01f);

        engine.onVisibilityChanged(false);
        // Reset must bring back the colour sampled before any change was made.
        pick(settings, R.id.reset);
        engine.onVisibilityChanged(true);
        host.run(200);
        assertEquals(defaultColor, host.screen.getPixel(5, 5));
    }
}
