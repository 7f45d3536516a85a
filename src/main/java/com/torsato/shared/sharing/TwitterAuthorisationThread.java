/*
 * Exchanges the verifier from a Twitter callback URL for an access token on a background thread.
 * It saves the token and its secret to shared preferences and reports the outcome to
 * TwitterHandler.
 */
package com.torsato.shared.sharing;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;

import com.torsato.shared.util.Log;
import com.torsato.shared.util.Util;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

class TwitterAuthorisationThread extends Thread
{
	private TwitterAuthenticationActivity mTwitterAuthenticationActivity;
	private TwitterHandler mCallbackHandler;
	private Twitter mTwitterService;
	private String mUrl;
	
	public TwitterAuthorisationThread(TwitterAuthenticationActivity twitterAuthenticationActivity, TwitterHandler callbackHandler, Twitter twitterService, String url)
	{
		mTwitterAuthenticationActivity = twitterAuthenticationActivity;
		mCallbackHandler = callbackHandler;
		mTwitterService = twitterService;
		mUrl = url;
	}

	public void run()
	{
		Uri uri = Uri.parse(mUrl);
		boolean success = false;
		
		try
		{
			// For a URL ending in ?oauth_verifier=XYZ this yields XYZ. Without that parameter no
			// request is made and success stays false.
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			
			if (oauthVerifier != null)
			{
				// Uses the request token that TwitterAuthenticationThread stored on the activity.
				AccessToken accessToken = mTwitterService.getOAuthAccessToken(mTwitterAuthenticationActivity.getRequestToken(), oauthVerifier);
				
				SharedPreferences.Editor preferencesEditor = Util.getSharedPreferences(mTwitterAuthenticationActivity).edit();
				preferencesEditor.putString(TwitterSharer.TWITTER_ACCESS_TOKEN_KEY, accessToken.getToken());
				preferencesEditor.putString(TwitterSharer.TWITTER_ACCESS_TOKEN_SECRET_KEY, accessToken.getTokenSecret());
				preferencesEditor.commit();
				
				success = true;
				Log.logi("Twitter authorisation complete");
			}
		}
		catch (Exception e)
		{
			// Any exception from parsing, the exchange or saving leaves success false.
			Log.logi("Error authorising Twitter: " + e.getMessage());
		}
		
		Message msg = new Message();
		msg.what = TwitterHandler.ON_AUTHORISATION_MESSAGE;
		// TwitterHandler reads 1 as success and anything else as failure.
		msg.arg1 = success ? 1 : 0;
		mCallbackHandler.sendMessage(msg);
	}
}
