package com.elrilor.garrivan.welcome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void startupButtonOpensLiveWallpaperChooser() {
        StartupAct act = Robolectric.buildActivity(StartupAct.class).setup().get();
        android.view.ViewGroup root = (android.view.ViewGroup) act.findViewById(android.R.id.content);
        Button set = (Button) ((LinearLayout) root.getChildAt(0)).getChildAt(1);
        set.performClick();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, started.getAction());
    }
}
