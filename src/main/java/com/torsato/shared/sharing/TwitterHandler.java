/*
 * Runs the Twitter login callbacks on this handler's looper. An authentication message opens the
 * sign-in page, and an authorisation message finishes the activity, with arg1 == 1 meaning
 * success.
 */
package com.torsato.shared.sharing;

import android.os.Handler;
import android.os.Message;

class TwitterHandler extends Handler 
{
	private TwitterAuthenticationActivity mActivity;
	
	public static int ON_AUTHENTICATION_MESSAGE = 1;
	public static int ON_AUTHORISATION_MESSAGE = 2;
	
	TwitterHandler(TwitterAuthenticationActivity activity)
	{
		mActivity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) 
	{
		if (msg.what == ON_AUTHENTICATION_MESSAGE)
		{
			mActivity.onAuthentication();
		}
		else if (msg.what == ON_AUTHORISATION_MESSAGE)
		{
			if (msg.arg1 == 1)
			{
				mActivity.onAuthorisation(true);
			}
			else
			{
				mActivity.onAuthorisation(false);
			}
		}
	}
}
