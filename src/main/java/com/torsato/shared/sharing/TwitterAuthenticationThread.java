/*
 * Fetches an OAuth request token off the UI thread, stores it on the activity, then signals
 * TwitterHandler.
 */
package com.torsato.shared.sharing;

import com.torsato.shared.util.Log;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

class TwitterAuthenticationThread extends Thread
{
	private TwitterAuthenticationActivity mTwitterAuthenticationActivity;
	private TwitterHandler mCallbackHandler;
	private Twitter mTwitterService;
	
	public TwitterAuthenticationThread(TwitterAuthenticationActivity twitterAuthenticationActivity, TwitterHandler callbackHandler, Twitter twitterService)
	{
		mTwitterAuthenticationActivity = twitterAuthenticationActivity;
		mCallbackHandler = callbackHandler;
		mTwitterService = twitterService;
	}
	
	public void run()
	{
		try
		{
			RequestToken requestToken = mTwitterService.getOAuthRequestToken(TwitterSharer.CALLBACK_URL);
			// The token is set before the message is sent, so onAuthentication sees it.
			mTwitterAuthenticationActivity.setRequestToken(requestToken);
		}
		catch (TwitterException exception)
		{
			Log.logi("Twitter error requesting token: " + exception.getMessage());
		}
		
		// The message is sent on success and on failure, so the activity always moves on; after a
		// failure the token is null.
		mCallbackHandler.sendEmptyMessage(TwitterHandler.ON_AUTHENTICATION_MESSAGE);
	}
}
