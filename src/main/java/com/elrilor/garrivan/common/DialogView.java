package com.elrilor.garrivan.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The blank screen shown while a sign-in page is being opened; its Activity posts on it.
 */
public class DialogView extends View {
	public DialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
