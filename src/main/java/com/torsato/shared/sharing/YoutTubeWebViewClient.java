/*
 * Sends every URL the login WebView would open to YouTubeAuthenticationActivity.onUrlLoad;
 * returning true keeps the WebView from loading it on its own.
 */
package com.torsato.shared.sharing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class YoutTubeWebViewClient extends WebViewClient {
	
	private YouTubeAuthenticationActivity mActivity;
	
	YoutTubeWebViewClient(YouTubeAuthenticationActivity activity) {
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		mActivity.onUrlLoad(view, url);
		return true;
	}
}
