/*
 * Uploads one ShareItem's video file to YouTube as a queued share task. The constructor prepares
 * everything that needs the Activity: the app label, an AuthSub-authorised YouTubeService and the
 * localized titles. As a result, execute only needs the item's path and MIME type. execute builds
 * a public VideoEntry with title, categories and keywords, posts it to the signed-in user's
 * uploads feed, and reports success only when that insert returns.
 */
package com.torsato.shared.sharing;

import android.app.Activity;

import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.mediarss.MediaCategory;
import com.google.gdata.data.media.mediarss.MediaDescription;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.media.mediarss.MediaTitle;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.torsato.shared.util.Log;
import com.torsato.shared.util.StringUtil;
import com.torsato.shared.util.Util;

import java.io.File;
import java.net.URL;

class YouTubeShareTask extends ShareTask {
	private YouTubeService mYouTubeService;
	private String mAppName;
	
	private ShareItem mShareItem = null;
	
	private String mTitle;
	private String mVideoTitle;
	
	public YouTubeShareTask(Activity activity, String sessionToken, ShareItem item, String appId) {
		mAppName = Util.getApplicationLabel(activity);
		// The app label is both the client name given to the service and the first keyword on the
		// upload.
		mYouTubeService = new YouTubeService(mAppName, appId);
		mYouTubeService.setAuthSubToken(sessionToken);
		
		mShareItem = item;
		
		// Task title and video title, falling back to a default when there is no caption
		mTitle = StringUtil.formatString(activity, R.string.upload_youtube);
		mVideoTitle = mShareItem.getCaption().isEmpty() ? StringUtil.formatString(
				activity, R.string.share_video_title) : mShareItem.getCaption();
	}
	
	@Override
	protected boolean requiresNotifications() {
		return true;
	}

	@Override
	protected String getTitle() {
		return mTitle;
	}
	
	@Override
	protected String getSubtitle() {
		// Shows only the file name, or an empty string when the item has no path.
		return mShareItem.getPath() != null ? new File(mShareItem.getPath()).getName() : "";
	}
	
	@Override
	public void execute() {
		try {
			Log.logi("YouTube uploading video");
			
			VideoEntry newEntry = new VideoEntry();
			YouTubeMediaGroup mg = newEntry.getOrCreateMediaGroup(); 
			mg.setTitle(new MediaTitle());
			mg.getTitle().setPlainTextContent(mVideoTitle);
			mg.addCategory(new MediaCategory("http://gdata.youtube.com/schemas/2007/categories.cat","Film"));
			mg.setKeywords(new MediaKeywords());
			mg.getKeywords().addKeyword(mAppName);
			mg.getKeywords().addKeyword("App");
			mg.getKeywords().addKeyword("Android");
			mg.setDescription(new MediaDescription());
			mg.getDescription().setPlainTextContent("");
			mg.setPrivate(false);
			mg.addCategory(new MediaCategory("http://gdata.youtube.com/schemas/2007/developertags.cat","mydevtag"));
			// The video content comes from the file at the item's path, labelled with the item's
			// MIME type.
			MediaFileSource ms = new MediaFileSource(new File(mShareItem.getPath()), mShareItem.getMimeType());
			newEntry.setMediaSource(ms);
			
			String uploadUrl=ShareConfig.getValue(YouTubeSharer.UPLOAD_URL_KEY, "https://uploads.gdata.youtube.com/feeds/api/users/default/uploads");
			// The default user in the feed path is the account the session token belongs to.
			mYouTubeService.insert(new URL(uploadUrl), newEntry);
			
			Log.logi("YouTube upload complete");
			setSuccess(true);
		}
		catch(Exception e) {
			// Failures are only logged, and the setSuccess(true) call is skipped.
			Log.logi("Error uploading video to YouTube: " + e.getMessage());
		}
	}
}
