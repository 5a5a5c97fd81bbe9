package com.elrilor.garrivan.oauth;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Lets http(s) pages load in the WebView and ends OAuthAct on a redirect to any other scheme. */
class RedirectClient extends WebViewClient {

	final OAuthAct activity;

	RedirectClient(OAuthAct activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			return false;
		}
		// Facebook puts the values in the fragment, Twitter in the query.
		String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
		Bundle value = new Bundle();
		if (params != null) {
			for (String pair : params.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					value.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
				}
			}
		}
		// Signed in only with a token (Facebook) or a verifier (Twitter); an error, a denial or any
		// other link without them is code 2.
		activity.finishWithResult(value.containsKey("access_token") || value.containsKey("oauth_verifier") ? 1 : 2, value);
		return true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		activity.finishWithResult(3, new Bundle());
	}
}
