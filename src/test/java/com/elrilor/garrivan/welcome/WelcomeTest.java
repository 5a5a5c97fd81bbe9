/*
 * Walks through three screens in one test. StartupAct's button opens the live wallpaper chooser.
 * TipsAct's view, measured at 480 px wide, is taller than its bottom part. AboutAct shows "V1.0",
 * its fifth child opens the product site, and a long press on its image sets DEBUG in the
 * settings.
 */
package com.elrilor.garrivan.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivan.wallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void startupTipsAndAboutScreensWork() {
        StartupAct act = Robolectric.buildActivity(StartupAct.class).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) act.findViewById(android.R.id.content);
        // The button is found by position, as the second child of the first layout.
        Button set = (Button) ((LinearLayout) root.getChildAt(0)).getChildAt(1);
        set.performClick();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.getAction());

        TipsAct tips = Robolectric.buildActivity(TipsAct.class).setup().get();
        ViewGroup tipsRoot = (ViewGroup) tips.findViewById(android.R.id.content);
        TipsView tipsView = (TipsView) tipsRoot.getChildAt(0);
        // A height spec of 0 means UNSPECIFIED with size 0, so the view picks its own height.
        tipsView.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY), 0);
        // tips_bottom is measured in the same pass, as part of the tips view.
        assertTrue(tipsView.getMeasuredHeight() > tips.findViewById(R.id.tips_bottom).getMeasuredHeight());

        AboutAct about = Robolectric.buildActivity(AboutAct.class).setup().get();
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
        ViewGroup aboutRoot = (ViewGroup) about.findViewById(R.id.text_version).getParent();
        // The link is found by position: index 4 among the version text's siblings.
        aboutRoot.getChildAt(4).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.product-site.example", link.getDataString());
        about.findViewById(R.id.imageView1).performLongClick();
        // The long press must store DEBUG as true in the "settings" preferences.
        assertTrue(about.getSharedPreferences("settings", 0).getBoolean("DEBUG", false));
    }
}
