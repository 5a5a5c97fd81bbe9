/*
 * Checks PictureCropView's frame by calling onGesture directly at the coordinates of the view's
 * own cropRect. It then calls draw repeatedly over wall-clock time so the view's animation can
 * run. The second test checks that a crop intent naming an unreadable picture finishes the
 * activity, and that a gesture on the view afterwards throws nothing.
 */
package com.elrilor.garrivan.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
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
public class CropZoomTest {

    /** A frame narrowed by its left edge is zoomed back near 66% of the view (as far as the picture allows) by the BubbleCache. */
    @Test
    public void narrowedFrameZoomsBackToTwoThirdsOfTheView() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // A blank 1200 x 900 JPEG, where only the size of the picture matters.
        Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        // A 0.5 scale with a 400 x 800 target, so the frame is half as wide as it is tall.
        Intent crop = new Intent(RuntimeEnvironment.getApplication(), PictureCropActivity.class).putExtra("com.picrop.uri", Uri.fromFile(picture))
                .putExtra("com.picrop.scale", 0.5f).putExtra("com.picrop.width", 400).putExtra("com.picrop.height", 800);
        PictureCropView view = (PictureCropView) Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get().findViewById(R.id.crop_view);
        float y = view.cropRect.centerY();
        // Starts the gesture on the frame's left edge at mid height, with no MotionEvent.
        view.onGesture(12, view.cropRect.left, y, 0, null);
        // Moves the same left edge 60 px to the right.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, view.cropRect.left + 60, y, 0);
        view.onGesture(13, move.getX(), y, 0, move);
        // The drag narrows the frame to about 75 px, within 1 px.
        assertEquals(75, view.cropRect.width(), 1);
        view.onGesture(18, move.getX(), y, 0, move);
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // draw is called every 40 ms for about 400 ms of real time, which gives the zoom-back
        // animation frames in which to advance.
        long end = System.currentTimeMillis() + 400, now;
        do {
            Thread.sleep(40);
            now = System.currentTimeMillis();
            view.draw(new Canvas(frame));
        } while (now < end);
        // The frame ends wider than 60% of the view, which is below the two-thirds target that the
        // picture's size can cap.
        assertTrue(view.cropRect.width() > view.getWidth() * 0.6f);
    }

    /** A picture that can't be read closes the crop screen; a pinch on it meanwhile does nothing. */
    @Test
    public void pinchWithNoPictureDoesNothing() {
        // A file that is never written, so reading the picture fails while the activity is being
        // set up.
        Intent crop = new Intent(RuntimeEnvironment.getApplication(), PictureCropActivity.class)
                .putExtra("com.picrop.uri", Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg")));
        PictureCropActivity activity = Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get();
        assertTrue(activity.isFinishing());
        ((PictureCropView) activity.findViewById(R.id.crop_view)).onGesture(24, 100, 100, 20, null);
    }
}
