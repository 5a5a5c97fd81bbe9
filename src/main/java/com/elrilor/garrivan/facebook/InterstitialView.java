/*
 * Specializes the shared interstitial popup for a Facebook post, with a comment button and a like
 * button under the message. The view switches between that row and a comment editor through
 * animated LayoutActions. Expanding hides the buttons, grows the edit field out of the comment
 * button and shrinks the view to fit it, saving the full bounds; collapsing reverses both. Likes
 * and comments leave as PostService intents built from the message intent's postId and accessToken
 * extras. The liked flag is shared with LikeClickListener, and commentMode with HideEditRunnable.
 */
package com.elrilor.garrivan.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garrivan.wallpaper.GarrivanUtils;
import com.garrivan.wallpaper.R;
import com.elrilor.garrivan.common.BubbleCache;
import com.elrilor.garrivan.common.LayoutAction;
import com.elrilor.garrivan.common.MaxLinearLayout;
import com.elrilor.garrivanSdk.BubbleMessage;

@SuppressWarnings("boxing")
class InterstitialView extends com.elrilor.garrivan.common.InterstitialView
{
    /**
     * Full view bounds saved on entering comment mode; createCollapsedLayout animates back to them, so it
     * must only run after createExpandedLayout.
     */
    private Rect bounds;
    /**
     * Once true it stays true. It is set by a tap or by a "true" like flag in a bound intent, and
     * it blocks any repeat like.
     */
    boolean liked = false;
    
    public InterstitialView(Context context)
    {
        this(context, null);
    }
    
    public InterstitialView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public InterstitialView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Each PostService request carries the command, the accessToken extra of messageIntent, the
     * post id and the target URL, so an event must already be bound.
     */
    private Intent buildIntent(int cmd, String postId, String url) {
        Intent intent = new Intent(getContext(), PostService.class);
        intent.putExtra(PostService.EXTRA_CMD, cmd);
        intent.putExtra(PostService.EXTRA_ACCESS, BubbleMessage.getExtraValueFromIntent("accessToken", messageIntent)); 
        intent.putExtra(PostService.EXTRA_ID, postId);
        intent.putExtra(PostService.EXTRA_URL, url);
        return intent;
    }
    
    void postComment(String text)
    {
        String postId = BubbleMessage.getExtraValueFromIntent("postId", messageIntent);
        String url = FacebookService.baseUrl(FacebookService.GRAPH_KEY, "https://graph.facebook.com/" + postId + "/comments");
        Intent intent = buildIntent(PostService.CMD_COMMENT, postId, url);
        intent.putExtra(PostService.EXTRA_COMMENT, text);
        getContext().startService(intent);
    }
    
    /**
     * Like postComment but against the likes edge and without text; PostService returns -1 for a
     * successful like.
     */
    final void postLike()
    {
        String postId = BubbleMessage.getExtraValueFromIntent("postId", messageIntent);
        String url = FacebookService.baseUrl(FacebookService.GRAPH_KEY, "https://graph.facebook.com/" + postId + "/likes");
        Intent intent = buildIntent(PostService.CMD_LIKE, postId, url);
        getContext().startService(intent);
    }
    
    /**
     * Returns an intent that opens the sender's profile in the Facebook app, or null. It gives
     * null if the setting is off, if nothing resolves the component, if the package lookup fails,
     * or if no signature matches.
     */
    @Override
    protected Intent createNativeIntent(Activity activity)
    {
        Intent profileIntent = null;
        
        SharedPreferences sp = activity.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Defaults to true, so the app path is tried unless the setting was turned off.
        boolean use_facebook_app = sp.getBoolean("use_facebook_app", true);
        if (use_facebook_app)
        {
            String id = BubbleMessage.getExtraValueFromIntent("fromId", messageIntent);
            
            profileIntent = new Intent(Intent.ACTION_VIEW);
            profileIntent.setClassName("com.facebook.katana", "com.facebook.katana.ProfileTabHostActivity");
            // The extra is a long; a non-numeric fromId is passed as 0.
            profileIntent.putExtra("extra_user_id", GarrivanUtils.parseLongOrZero(id));
            
            ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(profileIntent, 0);
            // resolveActivity returns null when no installed package provides that explicit
            // component.
            if (resolveInfo == null)
            {
                profileIntent = null;
            }
            else
            {
                String packageName = resolveInfo.activityInfo.packageName;
                
                PackageInfo packageInfo;
                try
                {
                    packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // The resolved package could not be looked up, so no intent is returned.
                    return null;
                }
                
                // only hand off to the Facebook app when it carries Facebook's signing certificate
                Signature[] signatures = packageInfo.signatures;
                for (Signature sig : signatures)
                {
                    final String key = "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2";
                    // One matching signature among the package's signatures is enough. The key is
                    // compared against the exact hex char string that toCharsString returns.
                    if (key.equals(sig.toCharsString()))
                    {
                        return profileIntent;
                    }
                }
                
                // No signature matched, so the caller gets null.
                profileIntent = null;
            }
        }
        
        return profileIntent;
    }

    /**
     * Enters comment mode: the edit field animates from the comment button's rect to a rect three
     * text lines tall, while this view shrinks to end just below the field. Returns the view's own
     * action, whose CommentFocusListener later focuses the field.
     */
    @Override
    protected LayoutAction createExpandedLayout(BubbleCache cache)
    {
        View comment = findViewById(R.id.comment);
        View like = findViewById(R.id.like);
        
        EditText editText = (EditText) findViewById(R.id.commentText);
        // Three lines of font spacing, truncated: a spacing of 20.5 gives 61 pixels.
        final int editHeight = (int)(3*editText.getPaint().getFontSpacing());
        
        int comment_top = comment.getTop();
        
        Rect button = new Rect(comment.getLeft(), comment.getTop(), comment.getRight(), comment.getBottom());
        // The right edge leaves room for buttonSpacing, rightPadding and trailingInset beside the
        // field.
        Rect edit = new Rect(leftPadding, comment_top, getRight() - (buttonSpacing + rightPadding + trailingInset), comment_top + editHeight);
        
        // Measures the field at the button's exact size first, matching where its animation
        // starts.
        editText.measure(MeasureSpec.makeMeasureSpec(button.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(button.height(), MeasureSpec.EXACTLY));
        // Every animate call here passes the view, then its destination rect, then its starting
        // rect.
        cache.animate(editText, edit, button);
        
        positionButtons(like.getTop(), comment_top, cache);

        // Saved before the resize so createCollapsedLayout can restore the full height.
        bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
        // The new bottom is the edit bottom plus bottomMargin and paddingBottom.
        Rect target = new Rect(getLeft(), getTop(), getRight(), edit.bottom + bottomMargin + paddingBottom);
        LayoutAction action = cache.animate(this, target, bounds);
        action.setListener(new CommentFocusListener(this, editText));
        
        // INVISIBLE rather than GONE keeps the buttons' layout positions, which
        // createCollapsedLayout reads as the field's return rect.
        comment.setVisibility(View.INVISIBLE);
        like.setVisibility(View.INVISIBLE);
        // Cleared again by HideEditRunnable once the collapse action finishes.
        commentMode = true;
        
        requestLayout();
        
        return action;
    }

    @Override
    protected void initListeners()
    {
        // Connects the comment, like and send buttons to their listeners, each holding a reference
        // to this view.
        Button commentButton = (Button) findViewById(R.id.comment);
        commentButton.setOnClickListener(new CommentClickListener(this));
        
        ImageButton likeButton = (ImageButton) findViewById(R.id.like);
        likeButton.setOnClickListener(new LikeClickListener(this));
        
        Button sendButton = (Button) findViewById(R.id.commentButton);
        sendButton.setOnClickListener(new SendCommentClickListener(this));
    }

    /**
     * Lays out the button row starting at nextTop. The like button is right-aligned and centered
     * in a rowHeight row, while the comment button stretches from leftPadding to buttonSpacing
     * short of the like button. Afterwards nextTop moves past the row.
     */
    @Override
    protected void layoutChildren(int widthMeasureSpec, int heightMeasureSpec)
    {
        ViewParent parent = getParent();
        if (parent instanceof MaxLinearLayout)
        {
            MaxLinearLayout ml = (MaxLinearLayout) parent;
            // A fresh CommentScrollListener is handed to the parent on every layout pass.
            ml.setDimensionListener(new CommentScrollListener(this));
        }
        
        // Both spec arguments serve as pixel sizes here, both for makeMeasureSpec and for the like
        // button's right edge.
        int widthLessPadding = widthMeasureSpec - rightPadding;
        
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);
        int childExactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY);
        
        setMessageHeight(heightMeasureSpec);

        // Turns web URLs in the message text into clickable links.
        Linkify.addLinks(messageText, Linkify.WEB_URLS);
        
        Button comment = (Button) findViewById(R.id.comment);
        // An exact rowHeight spec fixes the comment button at rowHeight.
        comment.measure(childWidthMeasureSpec, childExactHeightMeasureSpec);
        
        ImageButton like = (ImageButton) findViewById(R.id.like);
        like.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        
        // Example: rowHeight 48 and a like height of 32 place the like top 8 pixels below nextTop.
        int likeTop = nextTop + (rowHeight - like.getMeasuredHeight())/2;
        like.layout(widthLessPadding - like.getMeasuredWidth(), likeTop, widthLessPadding, likeTop + like.getMeasuredHeight());
        
        comment.layout(leftPadding, nextTop, like.getLeft() - buttonSpacing, nextTop + comment.getMeasuredHeight());
        nextTop = comment.getBottom();
    }
    
    @Override
    public void bindEvent(Intent intent)
    {
        String liked_flag = BubbleMessage.getExtraValueFromIntent(FacebookService.FACEBOOK_MESSAGE_LIKE_KEY, intent);
        // An intent without the flag never clears an earlier like.
        liked = liked || "true".equals(liked_flag);
        
        if (liked)
        {
            ImageButton like = (ImageButton) findViewById(R.id.like);
            like.setImageResource(R.drawable.ic_fb_liked);
        }
        
        super.bindEvent(intent);
    }
    
    /**
     * Undoes createExpandedLayout. The field animates from its current rect back onto the comment
     * button, and the view animates from its current size to the saved full bounds. Then
     * HideCommentListener hides the field.
     */
    @Override
    protected LayoutAction createCollapsedLayout(BubbleCache cache)
    {
        View comment = findViewById(R.id.comment);
        View like = findViewById(R.id.like);
        
        // The buttons show again before the animation starts, so they are visible while the field
        // shrinks back onto the comment button.
        comment.setVisibility(View.VISIBLE);
        like.setVisibility(View.VISIBLE);
        
        EditText editText = (EditText) findViewById(R.id.commentText);
        Rect edit = new Rect(editText.getLeft(), editText.getTop(), editText.getRight(), editText.getBottom());
        Rect button = new Rect(comment.getLeft(), comment.getTop(), comment.getRight(), comment.getBottom());
        cache.animate(editText, button, edit);

        Rect target = new Rect(getLeft(), getTop(), getRight(), getBottom());
        LayoutAction action = cache.animate(this, bounds, target);
        action.setListener(new HideCommentListener(this));
        
        requestLayout();
        
        return action;
    }

    @Override
    protected void recordPopupShown() {
        // Tracker setting 14/57 marks a shown popup; a like sends 14/55 and a sent comment 14/56.
        getTracker().sendSetting(14, 57);
    }

    @Override
    protected int getOwnRowHeight()
    {
        // Reports this subclass's button row height to the base class.
        return rowHeight;
    }
}
