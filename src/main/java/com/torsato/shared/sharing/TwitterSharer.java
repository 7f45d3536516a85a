/*
 * Shares items to Twitter by queueing a TwitterShareTask when an access token is stored in shared
 * preferences. Without a token, it starts TwitterAuthenticationActivity for result and holds the
 * item until that activity returns. The host must forward its onActivityResult here. A RESULT_OK
 * for request code 20002 retries every held item with authentication disabled, so if the token is
 * still missing the items are dropped instead of looping back into login. Consumer key, secret and
 * tag come from ShareConfig; the token pair comes from preferences under the two token keys.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsato.shared.util.Log;
import com.torsato.shared.util.Util;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterSharer implements Sharer {
	/**
	 * Callback URL to receive the information about verification from twitter
	 */
	public static final String CALLBACK_SCHEME = "exampleandroidtwitter";
	public static final String CALLBACK_URL = CALLBACK_SCHEME + ":///";

	/**
	 * Namespace keys for Twitter preferences
	 */
	public static final String CONSUMER_KEY_KEY = "TwitterConsumerKey";
	public static final String CONSUMER_SECRET_KEY = "TwitterConsumerSecret";
	public static final String TAG_KEY = "TwitterTag";

	/**
	 * Namespace keys for the access token
	 */
	public static final String TWITTER_ACCESS_TOKEN_KEY = "TwitterAccesToken";
	public static final String TWITTER_ACCESS_TOKEN_SECRET_KEY = "TwitterAccesTokenSecret";
	
	/**
	 * Items waiting for authentication; they stay here until a RESULT_OK arrives for request code
	 * 20002, so a cancelled login leaves them for the next successful one.
	 */
	private ArrayList <ShareItem> mPendingItems = new ArrayList <ShareItem>();

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if(requestCode == 20002 && resultCode == Activity.RESULT_OK) {
			for(int i =0; i < mPendingItems.size(); i++) {
				doShare(activity, mPendingItems.get(i), false);
			}
			// Safe to clear after the loop because doShare with authentication disabled never adds
			// to this list.
			mPendingItems.clear();
		}
	}

	@Override
	public void share(Activity activity, ShareItem item) {
		doShare(activity, item, true);
	}
	
	/**
	 * A new Twitter client is built on every call, so consumer credentials and the stored token
	 * are read fresh each time.
	 */
	public void doShare(Activity activity, ShareItem item, boolean allowAuthentication) {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(getConsumerKey(), getConsumerSecret());
		
		AccessToken accessToken = getAccessToken(activity);
		if(accessToken != null){
			twitter.setOAuthAccessToken(accessToken);
			TwitterShareTask task = new TwitterShareTask(activity, twitter, item);
			ShareQueue.getInstance().addTask(task);
		} else if(allowAuthentication){
			// Each call made without a token queues the item and starts another login activity;
			// everything held so far is retried on the next OK result.
			mPendingItems.add(item);

			Intent authenticateActivity = new Intent(activity, TwitterAuthenticationActivity.class);
			activity.startActivityForResult(authenticateActivity, 20002);
		}
	}

	@Override
	public String getName() {
		return "Twitter";
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_twitter;
	}
	
	/**
	 * Returns null unless both token and secret are stored; any exception while reading is logged
	 * and also gives null, which doShare treats as not logged in.
	 */
	private AccessToken getAccessToken(Activity activity) {
		AccessToken accessToken = null;
		
		try {
			SharedPreferences sharedPreferences = Util.getSharedPreferences(activity);
			String accessTokenValue = sharedPreferences.getString(TwitterSharer.TWITTER_ACCESS_TOKEN_KEY, null);
			String accessTokenSecret = sharedPreferences.getString(TwitterSharer.TWITTER_ACCESS_TOKEN_SECRET_KEY, null);
			
			if(accessTokenValue != null && accessTokenSecret != null){
				accessToken = new AccessToken(accessTokenValue, accessTokenSecret);							
			}	
		}
		catch(Exception e) {
			Log.logi("Error getting acces token: " + e.getMessage());
		}

		
		return accessToken;
	}

	public static String getConsumerKey() {
		return ShareConfig.getValue(CONSUMER_KEY_KEY);
	}

	public static String getConsumerSecret() {
		return ShareConfig.getValue(CONSUMER_SECRET_KEY);
	}
	
	public static String getTag() {
		return ShareConfig.getValue(TAG_KEY);
	}

	@Override
	public String getAppPackage() {
		return ".twitter.";
	}

	@Override
	public boolean isFullyIntegrated() {
		return true;
	}

}
