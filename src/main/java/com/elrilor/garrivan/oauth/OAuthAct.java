package com.elrilor.garrivan.oauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the sign-in page named by extra com.elrilor.garrivan.oauth.url in a WebView and catches its
 * redirect to the app's own scheme (fbconnect://success#access_token=..,
 * x-oauthflow-twitter://callback?oauth_verifier=..). Always returns RESULT_OK with
 * com.elrilor.garrivan.oauth.code (1 signed in, 2 denied, 3 page error, 4 back pressed) and
 * com.elrilor.garrivan.oauth.value, a Bundle of the redirect's parameters.
 */
public class OAuthAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new RedirectClient(this));
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("com.elrilor.garrivan.oauth.url"));
	}

	@Override
	public void onBackPressed() {
		finishWithResult(4, new Bundle());
	}

	void finishWithResult(int code, Bundle value) {
		Intent data = new Intent();
		data.putExtra("com.elrilor.garrivan.oauth.code", code);
		data.putExtra("com.elrilor.garrivan.oauth.value", value);
		setResult(RESULT_OK, data);
		finish();
	}
}
