package com.elrilor.garrivan.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its DimensionListener the old and new height whenever its height
 * changes, for example when the soft keyboard opens.
 */
public class MaxLinearLayout extends LinearLayout {
	private DimensionListener dimensionListener;

	public MaxLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensionListener(DimensionListener listener) {
		dimensionListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (dimensionListener != null && h != oldh) {
			dimensionListener.onSize(oldh, h);
		}
	}
}
