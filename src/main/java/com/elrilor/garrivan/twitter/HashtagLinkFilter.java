/*
 * Linkify filter that turns a matched hashtag into a mobile search link: the leading character is
 * dropped and the rest follows "%23", the URL-encoded "#", so "#android" becomes a query for
 * "%23android".
 */
package com.elrilor.garrivan.twitter;

import android.text.util.Linkify;

import java.util.regex.Matcher;

class HashtagLinkFilter implements Linkify.TransformFilter {
    final InterstitialView view;

    HashtagLinkFilter(InterstitialView view) {
        this.view = view;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return "http://mobile.twitter.com/searches?q=%23" + url.substring(1);
    }
}
