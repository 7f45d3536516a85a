package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import java.io.File;

/**
 * A sharer that hands the item to another app through ACTION_SEND: the caption as text, then the
 * picture or video as a stream, or the app's address for an app share. Unless a sharer says
 * otherwise, the intent goes to the installed app whose package name holds getAppPackage().
 */
abstract class SendSharer implements Sharer
{
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	public void share(Activity activity, ShareItem item)
	{
		Intent intent = createSendIntent(item);
		intent.setPackage(findInstalledPackage(activity, getAppPackage()));
		activity.startActivity(intent);
	}

	public boolean isFullyIntegrated()
	{
		return false;
	}

	protected static Intent createSendIntent(ShareItem item)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		String text = item.getCaption();

		if (item.getType() == ShareItem.TYPE_APP)
		{
			intent.setType("text/plain");
			text += " " + ShareConfig.getAppIndirectUrl();
		}
		else
		{
			intent.setType(item.getMimeType());
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.getPath())));
		}

		intent.putExtra(Intent.EXTRA_TEXT, text.trim());
		return intent;
	}

	/** The first installed package whose name holds packagePart, or null */
	static String findInstalledPackage(Context context, String packagePart)
	{
		if (packagePart != null)
		{
			for (ApplicationInfo application : context.getPackageManager().getInstalledApplications(0))
			{
				if (application.packageName.contains(packagePart))
				{
					return application.packageName;
				}
			}
		}

		return null;
	}
}
