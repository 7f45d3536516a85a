/*
 * Installs a default uncaught-exception handler that logs the throwable, opens an email draft with
 * app, phone and log details, then passes the exception on to whichever handler was installed
 * before. setExceptionHandler chains the new handler in front of the previous one, unwrapping an
 * earlier instance of itself so each crash produces one report. generateEmail can also be called
 * directly to send a report without a crash.
 */
package com.gallalia.paperartist;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.torsato.shared.util.Log;
import com.torsato.shared.util.Util;

// The error report: an email with the app, the phone and the last lines of the log
public class ErrorReporting
{
	// =================================================================
	private static class ExceptionHandler implements Thread.UncaughtExceptionHandler
	{
		private final String mEmail;
		private final Activity mActivity;
		/**
		 * Kept so the crash still reaches the handler that was installed before; null when there
		 * was none.
		 */
		private final Thread.UncaughtExceptionHandler mPreviousHandler;
		
		ExceptionHandler(String email, Activity activity, Thread.UncaughtExceptionHandler previousHandler)
		{
			mEmail = email;
			mActivity = activity;
			mPreviousHandler = previousHandler;
		}
		
		@Override public void uncaughtException(Thread thread, Throwable e)
		{
			Log.loge(e);
			generateEmail(mEmail, mActivity);
			if (mPreviousHandler != null)
			{
				// Forwarding lets the previous handler run its own handling after the report has
				// been started.
				mPreviousHandler.uncaughtException(thread, e);
			}
		}
	}
	
	// =================================================================
	// Reports uncaught exceptions, then hands them on to the handler that was there
	public static void setExceptionHandler(String email, Activity activity)
	{
		Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (previousHandler instanceof ExceptionHandler)
		{
			// Installed by an earlier activity: replace it rather than report twice
			previousHandler = ((ExceptionHandler)previousHandler).mPreviousHandler;
		}
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(email, activity, previousHandler));
	}
	
	// =================================================================
	public static void generateEmail(String email, Activity activity)
	{
		// Body layout: the prompt, blank lines for the user's own text, then app info, phone info
		// and the log buffer when one exists.
		String body = activity.getString(R.string.describe_problem) + "\n\n\n";
		body += Util.getApplicationInfo(activity) + "\n";
		body += Util.getPhoneInfo() + "\n\n";
		if (Log.getBuffer() != null)
		{
			body += Log.getBuffer().toString();
		}
		
		// A SENDTO intent with a mailto uri limits the targets to email apps, addressed to the
		// caller's email.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.error_report));
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// Without an email app the report is dropped after logging, and no exception leaves
			// this method.
			Log.logr("No activity to support email intent");
		}
	}
}
