package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Intent;

/** A way to share an item, offered by the share dialog */
public interface Sharer
{
	/** The host's activity results, forwarded through SharingManager */
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	void share(Activity activity, ShareItem item);
	String getName();
	int getIcon();
	/** A part of the package name of the app that the sharer needs */
	String getAppPackage();
	/** False when the sharer is offered only while its app is installed */
	boolean isFullyIntegrated();
}
