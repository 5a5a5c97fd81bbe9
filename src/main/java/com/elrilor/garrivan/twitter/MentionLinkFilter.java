/*
 * Linkify filter that turns a matched mention into a mobile profile link by dropping the leading
 * character, so "@bob" yields a path ending in "bob".
 */
package com.elrilor.garrivan.twitter;

import android.text.util.Linkify;

import java.util.regex.Matcher;

class MentionLinkFilter implements Linkify.TransformFilter {
    final InterstitialView view;

    MentionLinkFilter(InterstitialView view) {
        this.view = view;
    }

    @Override
    public String transformUrl(Matcher match, String url) {
        return "http://mobile.twitter.com/" + url.substring(1);
    }
}
