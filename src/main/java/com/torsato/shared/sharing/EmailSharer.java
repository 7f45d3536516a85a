/*
 * Sends a share through whatever app handles email, starting from the common send intent and
 * changing only its MIME type and subject.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Intent;

import com.torsato.shared.util.Util;

/** Sends the item by email; an app share takes the app's name as its subject */
public class EmailSharer extends SendSharer
{
	public void share(Activity activity, ShareItem item)
	{
		Intent intent = createSendIntent(item);
		String subject = Util.getApplicationLabel(activity);

		if (item.getType() == ShareItem.TYPE_IMAGE)
		{
			subject = activity.getString(R.string.share_image_email_title);
		}
		else if (item.getType() == ShareItem.TYPE_VIDEO)
		{
			subject = activity.getString(R.string.share_video_email_title);
		}

		// Replaces the item's MIME type set by createSendIntent; the text and any stream extras
		// stay.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(intent);
	}

	public String getName()
	{
		return "Email";
	}

	public int getIcon()
	{
		return android.R.drawable.ic_dialog_email;
	}

	public String getAppPackage()
	{
		return null;
	}

	/**
	 * True, so the share dialog lists it without searching the installed apps.
	 */
	public boolean isFullyIntegrated()
	{
		return true;
	}
}
