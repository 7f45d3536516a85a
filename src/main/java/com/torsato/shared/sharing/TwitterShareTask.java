/*
 * Posts a tweet as a queued share task. An image item is rescaled and tweeted with its caption and
 * tag; any other item is tweeted as caption, app link and tag. Strings and the cache path are read
 * from the activity at construction, and the activity itself is not kept.
 */
package com.torsato.shared.sharing;

import android.app.Activity;

import com.torsato.shared.util.BitmapUtil;
import com.torsato.shared.util.Log;
import com.torsato.shared.util.StringUtil;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

class TwitterShareTask extends ShareTask
{
	private Twitter mTwitterService;
	private ShareItem mShareItem;
	private String mTitle;
	private String mCaption;
	private String mCacheDir;
	
	public TwitterShareTask(Activity context, Twitter twitterService, ShareItem shareItem)
	{
		mTwitterService = twitterService;
		mShareItem = shareItem;
		mTitle = StringUtil.formatString(context, R.string.upload_twitter);
		// An empty caption is replaced by the default image caption, but shareApp still uses the
		// item's raw caption.
		mCaption = shareItem.getCaption().isEmpty() ? StringUtil.formatString(context, R.string.share_dialog_default_image_caption) :  shareItem.getCaption();
		mCacheDir = context.getCacheDir().toString();
	}

	protected boolean requiresNotifications()
	{
		// App shares run without notifications; every other type gets them.
		return mShareItem.getType() != ShareItem.TYPE_APP;
	}
	
	protected String getTitle()
	{
		return mTitle;
	}
	
	protected String getSubtitle()
	{
		// Only the file name is used, so a path ending in photo.jpg gives photo.jpg, and an item
		// without a path gives an empty subtitle.
		return mShareItem.getPath() != null ? new File(mShareItem.getPath()).getName() : "";
	}

	public void execute()
	{		
		if (mShareItem.getType() == ShareItem.TYPE_IMAGE)
		{
			shareImage();
		}
		else
		{
			shareApp();
		}
	}
	
	private void shareImage()
	{
		try
		{
			final int WIDTH = 1024;
			// The rescaled copy is written into the cache directory with a width argument of 1024,
			// and that copy is what gets tweeted.
			String rescalePath = BitmapUtil.rescaleImage(mCacheDir, mShareItem.getPath(), WIDTH);
			Log.logi("Rescaling image for twitter, at path: " + rescalePath);
			StatusUpdate statusUpdate = new StatusUpdate(mCaption + " " + TwitterSharer.getTag());
			statusUpdate.setMedia(new File(rescalePath));
			mTwitterService.updateStatus(statusUpdate);
			// This line is reached only if updateStatus returned, so a failed tweet keeps success
			// false and a failure notification follows.
			setSuccess(true);
			Log.logi("Twitter upload complete");
		}
		catch (TwitterException exception)
		{
			Log.logi("Twitter exception sharing image: " + exception.getMessage());
		}		
	}
	
	private void shareApp()
	{
		try
		{
			StatusUpdate statusUpdate = new StatusUpdate(mShareItem.getCaption() + 
														 " " + ShareConfig.getAppIndirectUrl() +
														 " " + TwitterSharer.getTag());
			
			mTwitterService.updateStatus(statusUpdate);			
			Log.logi("Tweet sent");
		}
		catch (TwitterException exception)
		{
			Log.logi("Twitter exception sharing app: " + exception.getMessage());
		}
	}
}
