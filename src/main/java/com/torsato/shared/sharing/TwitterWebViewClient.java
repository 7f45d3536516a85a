/*
 * Sends every URL the login WebView would open to TwitterAuthenticationActivity.onUrlLoad;
 * returning true stops the WebView loading it itself.
 */
package com.torsato.shared.sharing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class TwitterWebViewClient extends WebViewClient {
	
	TwitterAuthenticationActivity mActivity;
	
	TwitterWebViewClient(TwitterAuthenticationActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		mActivity.onUrlLoad(view, url);
		return true;
	}
}
