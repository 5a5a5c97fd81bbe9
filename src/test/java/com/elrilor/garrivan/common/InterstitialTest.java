/*
 * Robolectric tests of two message popups, run with native graphics so that real layout and
 * drawing happen. Each test opens a popup from a bubble intent built the way the wallpaper builds
 * it, drives its buttons and touches, and checks layout, broadcasts, started services, the soft
 * keyboard and whether the Activity finishes. Animations run on the wall clock, so the tests sleep
 * through real frames instead of advancing a fake clock.
 */
package com.elrilor.garrivan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elrilor.garrivan.facebook.FacebookInterstitial;
import com.elrilor.garrivan.facebook.PostService;
import com.elrilor.garrivan.sms.SMSInterstitial;
import com.elrilor.garrivanSdk.BubbleMessage;
import com.elrilor.garrivanSdk.MessageSender;
import com.garrivan.wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InterstitialTest {

    /** Opens the popup as the wallpaper does: its Activity with the bubble's message intent. */
    private static <T extends Activity> T open(Class<T> type, String text, String... keyValues) {
        // keyValues is read as name/value pairs; an odd count throws on the last name.
        BubbleMessage message = new BubbleMessage("Ann", "sync-1", null, null, null, new Intent(), 0);
        message.setWrappedLine1(text);
        for (int i = 0; i < keyValues.length; i += 2) {
            message.addKeyValue(keyValues[i], keyValues[i + 1]);
        }
        // The message is wrapped twice: first into the intent the wallpaper receives, with
        // provider and package extras, then as the event_intent extra of the Intent that starts
        // the popup.
        Intent event = MessageSender.populateMessageIntent(message, new Intent("com.elrilor.garrivan.wallpaper_receiver"));
        event.putExtra("com.elrilor.garrivan.provider", "com.elrilor.garrivan.SMSService");
        event.putExtra("com.elrilor.garrivan.package", "com.elrilor.garrivan");
        Intent start = new Intent().putExtra("com.elrilor.garrivan.event_intent", event);
        // setup() takes the Activity through create, start and resume, so its views exist before
        // the test reads them.
        return Robolectric.buildActivity(type, start).setup().get();
    }

    /** Draws frames of the view until its 300 ms animations (timed by the wall clock) are over. */
    private static void frames(View view) throws InterruptedException {
        View root = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // About ten 40 ms frames fit in the 400 ms, which leaves 100 ms beyond the animations; the
        // do-while always draws at least once.
        long end = System.currentTimeMillis() + 400, now;
        do {
            Thread.sleep(40);
            now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper();
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
        } while (now < end);
        // A last idle runs whatever the final frame posted.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void smsPopupShowsMessageAndItsButtonsAct() throws Exception {
        SMSInterstitial popup = open(SMSInterstitial.class, "See http://example.com/a now");
        InterstitialView view = (InterstitialView) popup.findViewById(R.id.sms_interstitial);
        frames(view);
        assertEquals("Ann\nSee http://example.com/a now", view.messageText.getText().toString());
        View show = popup.findViewById(R.id.show);
        View close = popup.findViewById(R.id.close);
        // The show button must sit below the message text and to the left of close.
        assertTrue(show.getTop() >= view.messageText.getBottom() && show.getRight() <= close.getLeft());

        // A touch 20 pixels below the popup's view, outside it, must close the popup.
        popup.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, view.getBottom() + 20, 0));
        assertTrue(popup.isFinishing());

        popup = open(SMSInterstitial.class, "hi");
        popup.findViewById(R.id.close).performClick();
        assertTrue(popup.isFinishing());

        popup = open(SMSInterstitial.class, "hi");
        popup.findViewById(R.id.provider).performClick();
        // The provider button's broadcast is expected to be the first of the test, carrying action
        // 5 and the bubble's sync id.
        Intent removed = shadowOf(popup.getApplication()).getBroadcastIntents().get(0);
        assertEquals(5, removed.getIntExtra("com.elrilor.garrivan.garrivan_action", 0));
        assertEquals("sync-1", removed.getStringExtra("com.elrilor.garrivan.syncid"));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void facebookCommentGrowsOutOfItsButtonAndHidesAfterSending() throws Exception {
        FacebookInterstitial popup = open(FacebookInterstitial.class, "Lunch?", "postId", "p1", "accessToken", "t", "fromId", "7");
        InterstitialView view = (InterstitialView) popup.findViewById(R.id.fb_interstitial);
        View button = popup.findViewById(R.id.comment);
        EditText edit = (EditText) popup.findViewById(R.id.commentText);
        // The comment field grows out of the button, so its top must equal the button's top both
        // after growing and after shrinking back.
        int buttonTop = button.getTop();
        button.performClick();
        frames(view);
        assertTrue(view.commentMode && edit.isShown() && edit.hasFocus());
        assertEquals(buttonTop, edit.getTop());
        assertTrue(edit.getHeight() > button.getHeight() && edit.getBottom() < view.getHeight());
        InputMethodManager imm = (InputMethodManager) popup.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        edit.setText("Yes");
        popup.findViewById(R.id.commentButton).performClick();
        frames(view);
        assertEquals("Yes", shadowOf(popup.getApplication()).getNextStartedService().getStringExtra(PostService.EXTRA_COMMENT));
        assertFalse(view.commentMode);
        assertFalse(edit.isShown());
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertEquals(buttonTop, edit.getTop());

        // Only one frame is drawn before sending here, so send is pressed while the field is still
        // growing; the popup must still end with everything hidden.
        View send = popup.findViewById(R.id.commentButton);
        button.performClick();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(send.isShown());
        send.performClick();
        frames(view);
        assertFalse(view.commentMode || edit.isShown() || send.isShown() || shadowOf(imm).isSoftInputVisible());
    }
}
