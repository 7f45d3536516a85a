/*
 * Runs on the thread that created it and turns messages from the YouTube worker threads into
 * activity calls. Authentication messages call onAuthentication; authorisation messages pass
 * success when arg1 is 1.
 */
package com.torsato.shared.sharing;

import android.os.Handler;
import android.os.Message;

class YouTubeHandler extends Handler {
	public static int ON_AUTHENTICATION_MESSAGE = 1;
	public static int ON_AUTHORISATION_MESSAGE = 2;
	
	private YouTubeAuthenticationActivity mActivity = null;

	YouTubeHandler(YouTubeAuthenticationActivity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if(msg.what == ON_AUTHENTICATION_MESSAGE) {
			mActivity.onAuthentication();
		}
		else if (msg.what == ON_AUTHORISATION_MESSAGE) {
			// Any arg1 other than 1 counts as a failed login.
			if(msg.arg1 == 1)
				mActivity.onAuthorisation(true);
			else
				mActivity.onAuthorisation(false);
		}
	}
}
