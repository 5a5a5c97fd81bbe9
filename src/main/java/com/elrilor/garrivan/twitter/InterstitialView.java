/*
 * Twitter variant of the shared interstitial view. bindEvent reads the tweet id and favourite flag
 * from the event intent, and layoutChildren links URLs, mentions and hashtags and lays out a
 * favourite, retweet and reply button row under the message. The buttons' listeners send commands
 * to PostService as intents carrying the tweet id. Expanding swaps the button row for a comment
 * field and saves the view's frame in bounds; collapsing restores the buttons and animates back to
 * that saved frame, so a collapse relies on an earlier expand.
 */
package com.elrilor.garrivan.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.GarrivanUtils;
import com.elrilor.garrivan.common.BubbleCache;
import com.elrilor.garrivan.common.LayoutAction;
import com.elrilor.garrivanSdk.BubbleMessage;

import java.util.regex.Pattern;

public class InterstitialView extends com.elrilor.garrivan.common.InterstitialView {

	/**
	 * Frame captured by createExpandedLayout before it grows the view; createCollapsedLayout
	 * animates back to it.
	 */
	private Rect bounds;
	
	private Linkify.TransformFilter mentionFilter = new MentionLinkFilter(this);
	private Linkify.TransformFilter hashtagFilter = new HashtagLinkFilter(this);
	
	/**
	 * Current favourite state, set by updateFavoriteIcon and sent as it stands by sendFavorite.
	 */
	boolean favorited;
	
	/**
	 * Tweet id from the event's statusid extra. It stays 0 until a non-empty id is bound, and
	 * PostService returns early for any non-follow command whose id is 0.
	 */
	private long tweetId;
	
	public InterstitialView(Context context) {
		this(context, null);
	}
	
	public InterstitialView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public InterstitialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * PostService's POST_COMMENT branch posts this text as a new status, but the tweet id still
	 * rides along and must be non-zero for the service to act.
	 */
	void postComment(String comment) {
		Intent postIntent = createServiceIntent(PostService.POST_COMMENT);
		postIntent.putExtra(PostService.EXTRA_COMMENT, comment);
		getContext().startService(postIntent);
	}
	
	void updateFavoriteIcon(boolean fav) {
		this.favorited = fav;
		ImageButton button = (ImageButton) findViewById(R.id.tw_fav);
		if (fav) {
			button.setImageResource(R.drawable.icon_fave_on);	
		} else {
			button.setImageResource(R.drawable.icon_fave_off);	
		}
	}
	
	/**
	 * Every service command carries its command code and the current tweet id.
	 */
	private Intent createServiceIntent(int cmd) {
		Intent postIntent = new Intent(getContext(), PostService.class);
		postIntent.putExtra(PostService.EXTRA_CMD, cmd);
		postIntent.putExtra(PostService.EXTRA_GID, tweetId);
		return postIntent;
	}
	
	final void sendFavorite() {
		Intent postIntent = createServiceIntent(PostService.POST_FAV);
		postIntent.putExtra(PostService.EXTRA_FAV, favorited);
		getContext().startService(postIntent);
	}
	
	final void sendRetweet() {
		Intent postIntent = createServiceIntent(PostService.POST_CMD);
		// POST_CMD and POST_RETWEET are both 1, so this rewrite leaves the command unchanged and
		// the service handles it as a retweet.
		postIntent.putExtra(PostService.EXTRA_CMD, PostService.POST_RETWEET);
		getContext().startService(postIntent);
	}
	
	/**
	 * Returns an explicit intent for the Twitter app's tweet screen only when the use_twitter_app
	 * preference is on and the package manager resolves that activity; otherwise it returns null.
	 */
	@Override
	protected Intent createNativeIntent(Activity activity)
	{
		Intent native_intent = null;
		boolean useTwitterapp = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE)
				.getBoolean("use_twitter_app", false);
		if (useTwitterapp) {
			Intent twitterAppIntent = new Intent(Intent.ACTION_VIEW);
			twitterAppIntent.setClassName("com.twitter.android", "com.twitter.android.TweetActivity");
			twitterAppIntent
					.setData(Uri
							.parse("content://com.twitter.android.provider.TwitterProvider/status_groups_view/id/"
									+ tweetId));
			if (activity.getPackageManager()
					.resolveActivity(twitterAppIntent, 0) != null) {
				native_intent = twitterAppIntent;
			}
		}
		return native_intent;
	}

	@Override
	protected LayoutAction createExpandedLayout(BubbleCache bubbleCache) {
		ImageButton favButton = (ImageButton) findViewById(R.id.tw_fav);
		ImageButton retweetButton = (ImageButton) findViewById(R.id.tw_retweet);
		ImageButton commentButton = (ImageButton) findViewById(R.id.tw_reply);
		EditText commentText = (EditText) findViewById(R.id.commentText);
		
		// The comment field is three text lines tall, so a font spacing of 20 px gives 60 px.
		int editHeight = (int) (3.0F * commentText.getPaint().getFontSpacing());
		
		int rowTop = commentButton.getTop();
		
		Rect commentSourceRect = new Rect(commentButton.getLeft(), commentButton.getTop(),
				commentButton.getRight(), commentButton.getBottom());
		// The field starts at the reply button's top and spans from leftPadding to the right edge,
		// less the button spacing, right padding and trailing inset.
		Rect commentViewRect = new Rect(leftPadding, rowTop, getRight() - (buttonSpacing + rightPadding + trailingInset), rowTop + editHeight);
		
		// Hide and position the comment view.
		commentText.measure(MeasureSpec.makeMeasureSpec(commentSourceRect.width(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(commentSourceRect.height(), MeasureSpec.EXACTLY));
		// The comment field is animated between the reply button's rectangle and its full-width
		// rectangle, the same pair used in reverse on collapse.
		bubbleCache.animate(commentText, commentViewRect, commentSourceRect);
		
		positionButtons(commentButton.getTop(), rowTop, bubbleCache);

		// Saved before the view grows so that the collapse step can return to this frame.
		bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
		// The expanded height ends below the comment field plus bottomMargin and paddingBottom.
		LayoutAction layoutAction = bubbleCache.animate(this, new Rect(getLeft(), getTop(), getRight(), commentViewRect.bottom + bottomMargin + paddingBottom), bounds);
		layoutAction.setListener(new CommentFocusListener(this, commentText));
		
		// The buttons are hidden while the comment field takes their row; createCollapsedLayout
		// makes them visible again.
		favButton.setVisibility(View.INVISIBLE);
		retweetButton.setVisibility(View.INVISIBLE);
		commentButton.setVisibility(View.INVISIBLE);
		
		commentMode = true;
		requestLayout();

		return layoutAction;
	}

	/**
	 * Reverses the expand step: it shows the buttons, moves the comment field back onto the reply
	 * button and animates the view back to the frame in bounds, which only an earlier expand sets.
	 */
	@Override
	protected LayoutAction createCollapsedLayout(BubbleCache bubbleCache) {
		ImageButton favButton = (ImageButton) findViewById(R.id.tw_fav);
		ImageButton retweetButton = (ImageButton) findViewById(R.id.tw_retweet);
		ImageButton commentButton = (ImageButton) findViewById(R.id.tw_reply);
		
		favButton.setVisibility(View.VISIBLE);
		retweetButton.setVisibility(View.VISIBLE);
		commentButton.setVisibility(View.VISIBLE);
		
		EditText commentText = (EditText) findViewById(R.id.commentText);
		Rect prevCommentEditRect = new Rect(commentText.getLeft(), commentText.getTop(), 
				commentText.getRight(), commentText.getBottom());
		Rect commentButtonRect = new Rect(commentButton.getLeft(), commentButton.getTop(),
				commentButton.getRight(), commentButton.getBottom());
		bubbleCache.animate(commentText, commentButtonRect, prevCommentEditRect);
		
		Rect boundRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
		LayoutAction layoutAction = bubbleCache.animate(this, bounds, boundRect);
		layoutAction.setListener(new CommentHideListener(this));
		requestLayout();
		
		return layoutAction;
	}

	/**
	 * Wires the three row buttons and the comment submit button to listeners that each hold this
	 * view.
	 */
	@Override
	protected void initListeners() {
		ImageButton favButton = (ImageButton) findViewById(R.id.tw_fav);
		ImageButton retweetButton = (ImageButton) findViewById(R.id.tw_retweet);
		ImageButton commentButton = (ImageButton) findViewById(R.id.tw_reply);
	    favButton.setOnClickListener(new FavoriteClickListener(this));
	    retweetButton.setOnClickListener(new RetweetClickListener(this));
	    commentButton.setOnClickListener(new ReplyClickListener(this));
	    Button commentPostButton = (Button) findViewById(R.id.commentButton);
	    commentPostButton.setOnClickListener(new CommentSubmitClickListener(this));
	}
	
	@Override
	protected void layoutChildren(int width, int height) {
		// Each button gets a third of the text width. With width 330 and 15 px padding on each
		// side, textWidth is 300 and the buttons sit at x 15, 115 and 215, each 100 wide; integer
		// division drops any remainder.
		int textWidth = width - (leftPadding + rightPadding);
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		// Buttons are measured at exactly rowHeight, the same height that getOwnRowHeight
		// reserves.
		int buttonHeightSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);

		setMessageHeight(height);

		// Web URLs are linked first because this mask-based call clears existing URL spans, so the
		// mention and hashtag links added after it are kept.
		Linkify.addLinks(messageText, Linkify.WEB_URLS);

    	Pattern pattern = Pattern.compile("@\\w+");
    	Linkify.addLinks(messageText, pattern, null, null, mentionFilter);
    	
    	pattern = Pattern.compile("#\\w+");
    	Linkify.addLinks(messageText, pattern, null, null, hashtagFilter);

		int buttonX = leftPadding;
		int buttonWidth = textWidth / 3;
		
		// vertical offset.
		int twitterRowY = nextTop;

		ImageButton twFav = (ImageButton) findViewById(R.id.tw_fav);
		twFav.measure(widthSpec, buttonHeightSpec);

		// The row height is the tallest of the three measured buttons, so all three share one
		// height.
		int buttonHeight = twFav.getMeasuredHeight();
		buttonHeight = Math.max(buttonHeight, 0);

		ImageButton retweetButton = (ImageButton) findViewById(R.id.tw_retweet);
		retweetButton.measure(widthSpec, buttonHeightSpec);
		buttonHeight = Math.max(buttonHeight, retweetButton.getMeasuredHeight());
		
		ImageButton twReply = (ImageButton) findViewById(R.id.tw_reply);
		twReply.measure(widthSpec, buttonHeightSpec);
		buttonHeight = Math.max(buttonHeight, twReply.getMeasuredHeight());

		twFav.layout(buttonX, twitterRowY, buttonX + buttonWidth, twitterRowY + buttonHeight);
		buttonX += buttonWidth;
		
		retweetButton.layout(buttonX, twitterRowY, buttonX + buttonWidth, twitterRowY + buttonHeight);
		buttonX += buttonWidth;
		
		twReply.layout(buttonX, twitterRowY, buttonX + buttonWidth, twitterRowY + buttonHeight);
		// Advancing nextTop puts anything laid out later below the button row.
		nextTop += buttonHeight;
	}

	/**
	 * Reads statusid and fav before the base binding runs. An empty statusid leaves tweetId
	 * unchanged, and fav is true only for the exact string "true".
	 */
	@Override
	public void bindEvent(Intent eventIntent) {
		String statusId = BubbleMessage
				.getExtraValueFromIntent("statusid", eventIntent);
		if (!TextUtils.isEmpty(statusId)) {
			this.tweetId = GarrivanUtils.parseLongOrZero(statusId);
		}
		boolean fav = "true".equals(BubbleMessage.getExtraValueFromIntent("fav", eventIntent));
		updateFavoriteIcon(fav);
		super.bindEvent(eventIntent);
	}
	
	@Override
	protected void recordPopupShown() {
		getTracker().sendSetting(14, 63);
	}
	
	@Override
	protected int getOwnRowHeight() {
		return rowHeight;
	}
}
