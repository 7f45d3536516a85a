/*
 * Shares items to YouTube: with a session token stored in preferences it queues a
 * YouTubeShareTask, otherwise it holds the item and starts YouTubeAuthenticationActivity under
 * request code 20003. The host's onActivityResult must be forwarded here so an OK result retries
 * the held items with authorisation disabled. If the token is still absent, that retry drops the
 * items rather than reopening login. Only the token's presence is checked, not whether YouTube
 * still accepts it.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Intent;

import com.torsato.shared.util.Util;

import java.util.ArrayList;

public class YouTubeSharer implements Sharer {

	/**
	 * Callback URL to receive the information about verification from YouTube
	 */
	public static final String CALLBACK_URL = "http://callback.example";

	/**
	 * Namespace keys for YouTube preferences
	 */
	public static final String APP_ID_KEY = "YouTubeAppId";
	public static final String YOUTUBE_SESSION_TOKEN_KEY = "YouTubeSessionTokenKey";
	public static final String UPLOAD_URL_KEY = "YouTubeUploadUrl";
	public static final String AUTH_SUB_URL_KEY = "YouTubeAuthSubUrl";
	
	/**
	 * Held across calls until an OK result; a cancelled login leaves them queued for the next
	 * successful one.
	 */
	private ArrayList<ShareItem> mPendingItems = new ArrayList<ShareItem>();

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode == 20003 && resultCode == Activity.RESULT_OK) {
			for (int i = 0; i < mPendingItems.size(); i++) {
				doShare(activity, mPendingItems.get(i), false);
			}
			mPendingItems.clear();
		}
	}

	@Override
	public void share(Activity activity, ShareItem item) {
		doShare(activity, item, true);
	}
	
	public void doShare(Activity activity, ShareItem item, boolean allowAuthorization) {
		
		// Session token stored in shared preferences
		String sessionToken = Util.getSharedPreferences(activity).getString(YouTubeSharer.YOUTUBE_SESSION_TOKEN_KEY, null);
		if (sessionToken != null) {
			// Authorised and good to go
			YouTubeShareTask task = new YouTubeShareTask(activity, sessionToken, item, getAppId());
			ShareQueue.getInstance().addTask(task);
		} else if (allowAuthorization){
			// We need to get access
			mPendingItems.add(item);
			Intent authenticateActivity = new Intent(activity, YouTubeAuthenticationActivity.class);
			activity.startActivityForResult(authenticateActivity, 20003);
		}
	}

	@Override
	public String getName() {
		return "YouTube";
	}

	@Override
	public int getIcon() {
		return R.drawable.icon_youtube;
	}

	/**
	 * Read from ShareConfig on every call and passed to each upload's YouTubeService.
	 */
	public static String getAppId() {
		return ShareConfig.getValue(APP_ID_KEY);
	}

	@Override
	public String getAppPackage() {
		return ".youtube.";
	}

	@Override
	public boolean isFullyIntegrated() {
		return true;
	}
}
