/*
 * Exchanges the single-use token carried in the callback URL for a session token and saves it
 * under YOUTUBE_SESSION_TOKEN_KEY. It then reports the outcome to the handler as arg1 1 for
 * success or 0 for failure.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;

import com.google.gdata.client.http.AuthSubUtil;
import com.torsato.shared.util.Log;
import com.torsato.shared.util.Util;

class YouTubeAuthorisationThread extends Thread {
	
	private Activity mActivity = null;
	private String mUrl = null;
	private YouTubeHandler mCallbackHandler = null;
	
	public YouTubeAuthorisationThread(Activity activity, String url, YouTubeHandler callbackHandler) {
		mActivity = activity;
		mUrl = url;
		mCallbackHandler = callbackHandler;
	}

	@Override
	public void run() {
		boolean success = false;
		
		try {
			Uri tokenUrl = Uri.parse(mUrl);
			String token = tokenUrl.getQueryParameter("token");
			// Any exception from parsing, the exchange or saving skips the rest of the block, so
			// success stays false.
			Uri authSubUrl = Uri.parse(ShareConfig.getValue(YouTubeSharer.AUTH_SUB_URL_KEY, "https://www.google.com"));
			String sessionToken = AuthSubUtil.exchangeForSessionToken(authSubUrl.getScheme(), authSubUrl.getEncodedAuthority(), token, null);
        
			SharedPreferences sharedPreferences = Util.getSharedPreferences(mActivity);
			SharedPreferences.Editor editor = sharedPreferences.edit();
        
			editor.putString(YouTubeSharer.YOUTUBE_SESSION_TOKEN_KEY, sessionToken);
			// commit writes synchronously, so the token is in preferences before the handler
			// message lets the sharer retry its held items.
			editor.commit();
			success = true;
			Log.logi("YouTube authorisation done");
		}
		catch(Exception e) {
			Log.logi("Error in YouTube autorisation");
		}
		
		// Return result
		Message msg = new Message();
		msg.what = YouTubeHandler.ON_AUTHORISATION_MESSAGE;
		msg.arg1 = success?1:0;
		mCallbackHandler.sendMessage(msg);
	}
}
