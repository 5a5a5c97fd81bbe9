/*
 * SMS variant of the shared interstitial view with no button row, no listeners and no expand or
 * collapse animation. Both layout factories return null and the own-row height is zero, so layout
 * only gives the message text the whole height and turns web URLs in it into links.
 */
package com.elrilor.garrivan.sms;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;

import com.elrilor.garrivan.common.BubbleCache;
import com.elrilor.garrivan.common.LayoutAction;

public class InterstitialView extends com.elrilor.garrivan.common.InterstitialView {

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

    @Override
    protected void recordPopupShown() {
        getTracker().sendSetting(14, 66);
    }

    @Override
    protected LayoutAction createCollapsedLayout(BubbleCache bubbleCache)
    {
        // No collapsed state
        return null;
    }

    @Override
    protected LayoutAction createExpandedLayout(BubbleCache bubbleCache)
    {
        // Already completely expanded.
        return null;
    }

    @Override
    protected void initListeners()
    {
        // No listeners
    }

    /**
     * Zero height because this variant has no button row.
     */
    @Override
    protected int getOwnRowHeight() {
        return 0;
    }

    @Override
    protected void layoutChildren(int width, int height) {
        // The full height goes to the message because getOwnRowHeight reserves nothing for
        // buttons.
        setMessageHeight(height);
        Linkify.addLinks(messageText, Linkify.WEB_URLS);
    }
}
