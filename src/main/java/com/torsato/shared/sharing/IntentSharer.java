package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Intent;

/**
 * Offers the item to every app that takes it, through the system's chooser. Its name in the share
 * dialog is the string intent_sharer_name; getName() gives the name that hiddenSharers use.
 */
public class IntentSharer extends SendSharer
{
	public void share(Activity activity, ShareItem item)
	{
		activity.startActivity(Intent.createChooser(createSendIntent(item), activity.getString(R.string.intent_sharer_dialog_title)));
	}

	public String getName()
	{
		return "Intent";
	}

	public int getIcon()
	{
		return R.drawable.icon_apps;
	}

	public String getAppPackage()
	{
		return null;
	}

	public boolean isFullyIntegrated()
	{
		return true;
	}
}
