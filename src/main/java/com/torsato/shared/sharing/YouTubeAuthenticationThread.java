/*
 * Fetches the AuthSub request URL off the UI thread and passes it to the activity, then always
 * posts ON_AUTHENTICATION_MESSAGE. On failure the URL stays null, which the activity treats as a
 * cancelled login.
 */
package com.torsato.shared.sharing;

import android.net.Uri;

import com.google.gdata.client.http.AuthSubUtil;
import com.torsato.shared.util.Log;

class YouTubeAuthenticationThread extends Thread {
	
	private YouTubeAuthenticationActivity mYouTubeAuthenticationActivity = null;
	private YouTubeHandler mCallbackHandler = null;
	
	public YouTubeAuthenticationThread (YouTubeAuthenticationActivity youTubeAuthenticationActivity, YouTubeHandler callbackHandler) {
		mYouTubeAuthenticationActivity = youTubeAuthenticationActivity;
		mCallbackHandler = callbackHandler;
	}
	
	@Override
	public void run() {
		try {
			Log.logi("YouTube requesting URL");
			// Requests a session-capable, non-secure token whose redirect goes to
			// YouTubeSharer.CALLBACK_URL.
			Uri authSubUrl = Uri.parse(ShareConfig.getValue(YouTubeSharer.AUTH_SUB_URL_KEY, "https://www.google.com"));
			String authenticationUrl = AuthSubUtil.getRequestUrl(
					authSubUrl.getScheme(), authSubUrl.getEncodedAuthority(),
					YouTubeSharer.CALLBACK_URL,
					"http://gdata.youtube.com", false,
					true);

			mYouTubeAuthenticationActivity.setAuthenticationUrl(authenticationUrl);
		} catch(Exception e) {
			Log.logi("Youtube error requesting url: " + e.getMessage());
		}
		
		mCallbackHandler.sendEmptyMessage(YouTubeHandler.ON_AUTHENTICATION_MESSAGE);
	}
}
