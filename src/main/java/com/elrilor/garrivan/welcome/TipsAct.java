/*
 * Activity that only inflates the tips layout; drawing and layout live in that layout's views.
 */
package com.elrilor.garrivan.welcome;

import android.app.Activity;
import android.os.Bundle;

import com.garrivan.wallpaper.R;

public class TipsAct extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tips);
    }
}
