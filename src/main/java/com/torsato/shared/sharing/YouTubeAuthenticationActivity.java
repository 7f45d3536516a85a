/*
 * Runs the YouTube login. onCreate starts a thread that fetches the AuthSub request URL, stores it
 * here and posts to mHandler. The handler's onAuthentication call then shows that URL in a
 * WebView, or cancels when none was obtained. A page reaching the callback URL starts a second
 * thread that stores the session token, and onAuthorisation turns its outcome into the activity
 * result the sharer checks for RESULT_OK.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.torsato.shared.util.Log;
import com.torsato.shared.util.Util;

public class YouTubeAuthenticationActivity extends Activity {
	
	/**
	 * Built while the activity is constructed, so its messages are handled on the UI thread rather
	 * than on the worker threads.
	 */
	private YouTubeHandler mHandler = new YouTubeHandler(this);
	private String mAuthenticationUrl = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(Util.getApplicationLabel(this) + " YouTube Login");		
		YouTubeAuthenticationThread thread = new YouTubeAuthenticationThread(this, mHandler);
		thread.start();
	}

	public void onUrlLoad(WebView view, String url) {
		String callbackUrl = YouTubeSharer.CALLBACK_URL;
		// Any other URL is loaded into the same view so the login pages stay inside it.
		if(url.startsWith(callbackUrl))
			authorise(url);
		else
			view.loadUrl(url);
	}

	public void authorise(String url) {
		YouTubeAuthorisationThread thread = new YouTubeAuthorisationThread(this, url, mHandler);
		thread.start();
	}
	
	public void onAuthentication() {
		if(mAuthenticationUrl != null) {
			Log.logi("Launching browser for YouTube authentication");
			WebView webView = new WebView(this);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new YoutTubeWebViewClient(this));
			webView.loadUrl(mAuthenticationUrl);
			setContentView(webView);
			
		}
		else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
	
	public void onAuthorisation(boolean success) {
		if(success) {
			setResult(RESULT_OK);
		}
		else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	public void setAuthenticationUrl(String authenticationUrl) {
		mAuthenticationUrl = authenticationUrl;
	}
}
