/*
 * Chooses which sharers are offered for an item, shows the sharing dialog, and runs a one-off
 * prompt asking the user to share the app. The constructor makes a single instance of each sharer
 * and registers that same object in several lists. A sharer that receives activity results is
 * therefore the same one the dialog uses. share and shareUsing pick a list by item type and hand
 * it to ShareDialogCondensed. The prompt's answer is stored in shared preferences under
 * REQUEST_APP_SHARE_KEY.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torsato.shared.util.StringUtil;
import com.torsato.shared.util.Util;

import java.util.ArrayList;

public class SharingManager 
{
	private static final String REQUEST_APP_SHARE_KEY = "RequestAppShare";
	
	private ArrayList<Sharer>mResultListeners = new ArrayList<Sharer>();
	private ArrayList<Sharer>mAppSharers = new ArrayList<Sharer>();
	private ArrayList<Sharer>mImageSharers = new ArrayList<Sharer>();
	private ArrayList<Sharer>mVideoSharers = new ArrayList<Sharer>();
	
	public SharingManager()
	{
		FacebookSharer facebookSharer = new FacebookSharer();
		TwitterSharer twitterSharer = new TwitterSharer();
		YouTubeSharer youtubeSharer = new YouTubeSharer();
		GoogleDriveSharer googleDriveSharer = new GoogleDriveSharer();
		EmailSharer emailSharer = new EmailSharer();
		IntentSharer intentSharer = new IntentSharer();
		
		// Only these four sharers receive activity results; the email and intent sharers are never
		// forwarded any.
		mResultListeners.add(facebookSharer);
		mResultListeners.add(twitterSharer);
		mResultListeners.add(youtubeSharer);
		mResultListeners.add(googleDriveSharer);
		
		mAppSharers.add(facebookSharer);
		mAppSharers.add(twitterSharer);
		mAppSharers.add(emailSharer);
		mAppSharers.add(intentSharer);
		
		mImageSharers.add(facebookSharer);
		mImageSharers.add(twitterSharer);
		mImageSharers.add(googleDriveSharer);
		mImageSharers.add(emailSharer);
		mImageSharers.add(intentSharer);
		
		mVideoSharers.add(youtubeSharer);
		mVideoSharers.add(googleDriveSharer);
		mVideoSharers.add(emailSharer);
		mVideoSharers.add(intentSharer);
	}
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// Every result goes to all four listeners in list order, whatever the request code,
		// because this method does no filtering of its own.
		for (int i = 0; i < mResultListeners.size(); i ++)
		{
			mResultListeners.get(i).onActivityResult(activity, requestCode, resultCode, data);
		}
	}
	
	public boolean shouldRequestAppShare(Activity activity)
	{
		// Defaults to true, so the prompt is wanted until saveRequestAppShareProperty has stored
		// false.
		return Util.getSharedPreferences(activity).getBoolean(REQUEST_APP_SHARE_KEY, true);
	}
	
	public void requestAppShareDialog(Activity activity)
	{
		createSharingRequestDialog(activity).show();
	}
	
	// Show a share dialog
	public void share(Activity activity, SharingListener listener, final ShareItem shareItem, String[] hiddenSharers)
	{	
		ArrayList<Sharer> availableSharers;
		
		if (shareItem.getType() == ShareItem.TYPE_IMAGE)
		{
			availableSharers = mImageSharers;
		}
		else if (shareItem.getType() == ShareItem.TYPE_VIDEO)
		{
			availableSharers = mVideoSharers;
		}
		else
		{
			// Any type other than image or video, including TYPE_APP, falls through to the app
			// sharers.
			availableSharers = mAppSharers;
		}
		
		ShareDialogCondensed shareDialog = new ShareDialogCondensed(activity, listener, availableSharers, shareItem, hiddenSharers);
		shareDialog.show();
	}
	
	public void shareUsing(Activity activity, SharingListener listener, final ShareItem shareItem, String[] hiddenSharers, String sharerToUse)
	{	
		ArrayList<Sharer> availableSharers;
		
		if (shareItem.getType() == ShareItem.TYPE_IMAGE)
		{
			availableSharers = mImageSharers;
		}
		else if (shareItem.getType() == ShareItem.TYPE_VIDEO)
		{
			availableSharers = mVideoSharers;
		}
		else
		{
			availableSharers = mAppSharers;
		}
		
		// Uses the same selection as share, and passes sharerToUse to the dialog as an extra
		// argument.
		ShareDialogCondensed shareDialog = new ShareDialogCondensed(activity, listener, availableSharers, shareItem, hiddenSharers, sharerToUse);
		shareDialog.show();
	}
	
	private void saveRequestAppShareProperty(Activity activity)
	{
		SharedPreferences.Editor preferencesEditor = Util.getSharedPreferences(activity).edit();
		preferencesEditor.putBoolean(REQUEST_APP_SHARE_KEY, false);
		// commit writes synchronously, so the value is stored before the activity may finish.
		preferencesEditor.commit();
	}
	
	private AlertDialog createSharingRequestDialog(Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The activity is copied into a final local so the anonymous click listeners can capture
		// it.
		final Activity thisActivity = activity;
		
		builder.setMessage(StringUtil.formatString(activity, R.string.app_share_dialog_message));
		// The dialog cannot be cancelled, so back does not dismiss it and one of the three buttons
		// must be chosen.
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// Shares the app with no listener and no hidden sharers, then stops future
				// prompts.
				share(thisActivity, null, new ShareItem(ShareItem.TYPE_APP), null);
				saveRequestAppShareProperty(thisActivity);
			}
		});
		
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				// Declining only this time stores nothing, so shouldRequestAppShare stays true and
				// the prompt returns next time. The activity is finished either way.
				thisActivity.finish();
			}
		});
		builder.setNegativeButton(activity.getString(R.string.app_share_dialog_never_again), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
				// Stores false so the prompt is never requested again, then finishes the activity.
				saveRequestAppShareProperty(thisActivity);
				thisActivity.finish();
			}
		});
		
		AlertDialog feedbackRequestDialog = builder.create();
		feedbackRequestDialog.setOwnerActivity(activity);
		return feedbackRequestDialog;
	}	
}
