package com.elrilor.garrivan.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garrivan.wallpaper.AttrIds;
import com.garrivan.wallpaper.R;

/**
 * The popup a bubble opens: the bubble's message, a row of Show, provider and Close buttons under
 * it, then the subclass's own row (getOwnRowHeight() tall). A subclass with a comment field grows it
 * out of one of its buttons (createExpandedLayout) and back (createCollapsedLayout), animated by
 * the view's BubbleCache. Children are measured and placed while the view is measured.
 */
public abstract class InterstitialView extends ViewGroup {
	private static final String[] MESSAGE_KEYS = { "title", "wrapped_line1", "line1", "line2" };

	private final BubbleCache cache = new BubbleCache(this);

	private final SdkClient tracker = new SdkClient(getContext());

	private int width;

	public Intent messageIntent;

	protected TextView messageText;

	/** True from createExpandedLayout until the collapsed comment field is hidden again. */
	public boolean commentMode;

	/** Where the next row goes while laying out. */
	protected int nextTop;

	protected int leftPadding;

	protected int paddingTop;

	protected int rightPadding;

	public int paddingBottom;

	protected int buttonSpacing;

	/** Width of the send button that stands right of the comment field. */
	protected int trailingInset;

	protected int bottomMargin;

	protected int rowHeight;

	public InterstitialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (12 * density);
		// Padding comes from AttrIds.paddingAttrs as in the weather view: left, top, right, bottom.
		TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.paddingAttrs);
		leftPadding = a.getDimensionPixelSize(0, padding);
		paddingTop = a.getDimensionPixelSize(1, padding);
		rightPadding = a.getDimensionPixelSize(2, padding);
		paddingBottom = a.getDimensionPixelSize(3, padding);
		a.recycle();

		buttonSpacing = (int) (8 * density);
		bottomMargin = buttonSpacing;
		trailingInset = (int) (80 * density);
		rowHeight = (int) (48 * density);
	}

	/** Grows the comment field; returns the action that resizes this view, or null. */
	protected abstract LayoutAction createExpandedLayout(BubbleCache bubbleCache);

	/** Shrinks the comment field back; returns the action that resizes this view, or null. */
	protected abstract LayoutAction createCollapsedLayout(BubbleCache bubbleCache);

	protected abstract void initListeners();

	/** Height of the subclass's own row. */
	protected abstract int getOwnRowHeight();

	/** Places the message (setMessageHeight) and the subclass's row from nextTop down. */
	protected abstract void layoutChildren(int width, int height);

	/** Records that the popup is shown. */
	protected abstract void recordPopupShown();

	/** The app's own intent for the item, or null to use the bubble's "view" key. */
	protected Intent createNativeIntent(Activity activity) {
		return null;
	}

	public SdkClient getTracker() {
		return tracker;
	}

	void recordShown() {
		tracker.sendSetting(12, "shown");
	}

	/**
	 * Shows the message of the bubble's message intent.
	 */
	public void bindEvent(Intent intent) {
		messageIntent = intent;
		StringBuilder text = new StringBuilder();
		for (String key : MESSAGE_KEYS) {
			String line = intent.getStringExtra("com.elrilor.garrivan." + key);
			if (!TextUtils.isEmpty(line)) {
				text.append(text.length() > 0 ? "\n" : "").append(line);
			}
		}
		messageText.setText(text);
		recordPopupShown();
		requestLayout();
	}

	public void enterCommentMode() {
		createExpandedLayout(cache);
	}

	public void exitCommentMode() {
		// A grow still running would show Send again and, once over, raise the keyboard.
		cache.clear();
		release();
		findViewById(R.id.commentButton).setVisibility(View.GONE);
		createCollapsedLayout(cache);
	}

	/**
	 * Lets the soft keyboard go.
	 */
	public void release() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * Places the message at nextTop, as tall as height leaves after the rows, and the Show,
	 * provider and Close buttons under it; nextTop then moves below them.
	 */
	protected void setMessageHeight(int height) {
		int contentWidth = width - (leftPadding + rightPadding);
		int rest = height - (nextTop + buttonSpacing + rowHeight + getOwnRowHeight() + bottomMargin + paddingBottom);
		messageText.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Math.max(rest, 0), MeasureSpec.AT_MOST));
		messageText.layout(leftPadding, nextTop, leftPadding + contentWidth, nextTop + messageText.getMeasuredHeight());
		nextTop = messageText.getBottom() + buttonSpacing;

		int buttonWidth = contentWidth / 3;
		int left = leftPadding;
		for (int id : new int[] { R.id.show, R.id.provider, R.id.close }) {
			View button = findViewById(id);
			button.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
			button.layout(left, nextTop, left + buttonWidth, nextTop + rowHeight);
			left += buttonWidth;
		}
		nextTop += rowHeight;
	}

	/**
	 * Moves the send button from fromTop to toTop at the right edge, beside the comment field.
	 */
	protected void positionButtons(int fromTop, int toTop, BubbleCache bubbleCache) {
		View send = findViewById(R.id.commentButton);
		int right = width - rightPadding;
		send.measure(MeasureSpec.makeMeasureSpec(trailingInset, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
		bubbleCache.animate(send, new Rect(right - trailingInset, toTop, right, toTop + rowHeight),
				new Rect(right - trailingInset, fromTop, right, fromTop + rowHeight));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		messageText = (TextView) findViewById(R.id.message);
		findViewById(R.id.show).setOnClickListener(new ShowClickListener(this));
		findViewById(R.id.provider).setOnClickListener(new ProviderClickListener(this));
		findViewById(R.id.close).setOnClickListener(new CloseClickListener(this));
		initListeners();
	}

	/**
	 * The height ends below the last row, or in comment mode below the comment field.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		width = MeasureSpec.getSize(widthMeasureSpec);
		nextTop = paddingTop;
		layoutChildren(width, MeasureSpec.getSize(heightMeasureSpec));
		int bottom = commentMode ? findViewById(R.id.commentText).getBottom() : nextTop;
		setMeasuredDimension(width, bottom + bottomMargin + paddingBottom);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The children were placed in onMeasure, or are moved by the cache's actions.
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		cache.step();
		super.dispatchDraw(canvas);
	}
}
