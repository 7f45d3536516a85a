/*
 * Shows the app's dialogs for fatal errors, crash reporting and optional feedback, and builds the
 * resulting email intents. One instance is tied to one Activity, whose per-activity preferences
 * store whether to ask for feedback again. The error and feedback dialogs store the email address,
 * exception or message in fields. Their button listeners later read those fields to compose a
 * mailto intent, and then finish the activity. The error dialog is created at most once per
 * instance, so later error reports are ignored.
 */
package com.torsato.shared.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class FeedbackManager  {
	public static final String CAMERA_ERROR_TITLE_STRING = "Could not access Camera";
	/**
	 * Public texts that callers can pass to showFatalErrorDialog(String, String).
	 */
	public static final String CAMERA_ERROR_DETAILS_STRING = "Please close any other Apps that might be using the Camera hardware and try again. If this problem persists please try restarting your device.";

	public static final String SD_CARD_ERROR_TITLE_STRING = "Could not access external storage";
	public static final String SD_CARD_ERROR_DETAILS_STRING = "Please make sure that your external storage (usually an SD card) is mounted.";

	private static final String ERROR_MESSAGE_STRING = 
		"We are sorry, an error has occurred that will force this App to close. " +
		"An automatic email will be created containing useful information we can " +
		"use to fix this issue. Please contact us to get a refund.";
	
	private static final String FEEDBACK_STRING = "Feedback";
	private static final String FEEDBACK_REQUEST_STRING = 
		"Thanks for using this App. Would you mind giving us some feedback so we can " +
		"improve it in the future? It won't take you more than 10 seconds";
	
	private static final String FEEDBACK_TITLE_STRING = "Please choose from the following options:";
	
	private static final String FEEDBACK_YES_STRING = "OK";
	private static final String FEEDBACK_NOT_NOW_STRING = "No Thanks";
	private static final String FEEDBACK_DO_NOT_ASK_STRING = "Don't ask again";
	private static final String FEEDBACK_LIKED_STRING = "I liked this App";
	private static final String FEEDBACK_DID_NOT_LIKE_STRING = "I didn't like the App";
	private static final String FEEDBACK_DID_NOT_WORK_STRING = "The App didn't work";
	
	/**
	 * Preference key that defaults to true. It is set to false once the user accepts or declines
	 * for good, and is never set back to true here.
	 */
	private static final String SHOW_FEEDBACK_DIALOG_KEY = "ShowFeedbackDialog";
	
	/**
	 * Owner of every dialog. Each terminal button calls finish on it.
	 */
	private Activity mActivity = null;
	
	private AlertDialog mErrorDialog = null;
	private AlertDialog mFeedbackRequestDialog = null;
	/**
	 * Built together with the request dialog, because the request dialog's OK button shows this
	 * one.
	 */
	private AlertDialog mFeedbackInputDialog = null;
	
	private Throwable mException = null;
	private String mErrorMessage = null;
	private String mSupportEmail = null;
	private String mEmail = null;
	
	private static final String APP_STRING = "App";
	private static final String DEVICE_STRING = "Device";
	private static final String ERROR_STRING = "Error";
	private static final String EXTRA_INFORMATION_STRING = "Extra Information";
	
	private final static int OPTION_WORKED_LIKED = 0;
	private final static int OPTION_WORKED_DID_NOT_LIKE = 1;
	private final static int OPTION_DID_NOT_WORK = 2;
	
	/**
	 * Position in this array is the item index passed to sendFeedbackMessage, so the order must
	 * match OPTION_WORKED_LIKED (0), OPTION_WORKED_DID_NOT_LIKE (1) and OPTION_DID_NOT_WORK (2).
	 */
	private final String[] FEEDBACK_INPUT_ITEMS = { FEEDBACK_LIKED_STRING, FEEDBACK_DID_NOT_LIKE_STRING, FEEDBACK_DID_NOT_WORK_STRING };
	
	public FeedbackManager(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Returns false without showing anything once the preference has been cleared. Otherwise it
	 * stores the feedback address and shows the request dialog.
	 */
	public boolean showFeedbackRequestDialog(String email) {
		boolean shown = false;
		
		SharedPreferences preferences = mActivity.getPreferences (Context.MODE_PRIVATE);
		boolean showFeedbackDialog = preferences.getBoolean(SHOW_FEEDBACK_DIALOG_KEY, true);

		if (showFeedbackDialog) {
			mEmail = email;
			
			// Both dialogs are created before showing, because the request dialog's OK listener
			// dereferences mFeedbackInputDialog.
			mFeedbackRequestDialog = createFeedbackRequestDialog ();
			mFeedbackInputDialog = createFeedbackInputDialog ();
			mFeedbackRequestDialog.show();
			
			shown = true;
		} 
		
		return shown;
	}
	
	/**
	 * The ints are string resource ids, resolved through the activity before the dialog is built.
	 */
	public AlertDialog showFatalErrorDialog(int titleString, int detailsString) {
		AlertDialog dialog = createFatalErrorDialog (
			mActivity.getString (titleString), 
			mActivity.getString (detailsString));

		dialog.show ();
		
		return dialog;
	}
	
	public AlertDialog showFatalErrorDialog(String title, String details) {
		AlertDialog dialog = createFatalErrorDialog (title, details);

		dialog.show ();
		
		return dialog;
	}
	
	/**
	 * Only the first call on an instance shows a dialog, because mErrorDialog is never reset; the
	 * Throwable's message becomes the title and the full trace goes into the email.
	 */
	public void showExceptionDialog(Throwable t, String supportEmail) {
		if (mErrorDialog == null) {
			mErrorDialog = createErrorDialog (t.getMessage());
			mException = t;
			mSupportEmail = supportEmail;
			
			mErrorDialog.show();
		}
	}
	
	/**
	 * Same one-shot guard as showExceptionDialog, but it stores a plain message for the email
	 * instead of an exception.
	 */
	public void showErrorDialog(String title, String errorMessage, String supportEmail) {
		if (mErrorDialog == null) {
			mErrorDialog = createErrorDialog (title);
			mErrorMessage = errorMessage;
			mSupportEmail = supportEmail;
			
			mErrorDialog.show();
		}
	}
	
	private AlertDialog createFatalErrorDialog (String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder (mActivity);
		
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		builder.setMessage(message);
		// Not cancelable, so the only way out is OK, which finishes the activity.
		builder.setCancelable(false);
		builder.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mActivity.finish ();
			}
		});
		
		AlertDialog alertDialog = builder.create ();		
		alertDialog.setOwnerActivity(mActivity);
		return alertDialog;
	}
	
	/**
	 * Pressing OK both launches the error email and finishes the activity; mException or
	 * mErrorMessage must already be set, as the two show methods do before calling show.
	 */
	private AlertDialog createErrorDialog (String errorTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder (mActivity);
		
		builder.setTitle(ERROR_STRING + ": " + errorTitle);
		builder.setMessage(ERROR_MESSAGE_STRING);
		builder.setCancelable(false);
		builder.setPositiveButton(FEEDBACK_YES_STRING, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				sendErrorMessage ();
				mActivity.finish ();
			}
		});		
		
		AlertDialog alertDialog = builder.create ();		
		alertDialog.setOwnerActivity(mActivity);
		return alertDialog;
	}

	/**
	 * Written synchronously with commit, so the next showFeedbackRequestDialog call sees false.
	 */
	private void saveShowDialogProperty() {
		SharedPreferences preferences = mActivity.getPreferences (Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit ();
		
		editor.putBoolean(SHOW_FEEDBACK_DIALOG_KEY, false);
		editor.commit ();
	}
	
	private AlertDialog createFeedbackRequestDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder (mActivity);
		
		builder.setMessage(FEEDBACK_REQUEST_STRING);
		builder.setCancelable(false);
		// Accepting shows the choice list and clears the preference, so the request is not shown
		// again even if no option is chosen.
		builder.setPositiveButton(FEEDBACK_YES_STRING, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				mFeedbackInputDialog.show ();
				saveShowDialogProperty();
			}
		});
		// Leaves the preference untouched, so the request appears again on a later call; the
		// activity is still finished.
		builder.setNeutralButton(FEEDBACK_NOT_NOW_STRING, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				mActivity.finish(); // Exit App
			}
		});
		// Clears the preference and exits without sending anything.
		builder.setNegativeButton(FEEDBACK_DO_NOT_ASK_STRING, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				saveShowDialogProperty();
				mActivity.finish();
			}
		});		
		
		AlertDialog alertDialog = builder.create ();		
		alertDialog.setOwnerActivity(mActivity);
		return alertDialog;
	}
	
	private AlertDialog createFeedbackInputDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder (mActivity);
		
		builder.setTitle(FEEDBACK_TITLE_STRING);
		// Selecting any item sends the email for that index and finishes the activity.
		builder.setItems(FEEDBACK_INPUT_ITEMS, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	sendFeedbackMessage (item);
		    	mActivity.finish ();
		    }
		});
		
		AlertDialog alertDialog = builder.create ();		
		alertDialog.setOwnerActivity(mActivity);
		return alertDialog;
	}
	
	private void sendFeedbackMessage (int option) {
		String message = new String ();

		// The mailto URI addresses the email to mEmail, which was stored by
		// showFeedbackRequestDialog.
		Intent sendIntent = new Intent (Intent.ACTION_SENDTO, Uri.fromParts("mailto", mEmail, null));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, Util.getApplicationInfo(mActivity) + " " + FEEDBACK_STRING);
		
		message += FEEDBACK_STRING + ": ";
		// An index outside 0 to 2 leaves the body as just "Feedback: " plus the device line.
		switch (option) {
			case OPTION_WORKED_LIKED:
				message += FEEDBACK_LIKED_STRING;
				break;
			case OPTION_WORKED_DID_NOT_LIKE:
				message += FEEDBACK_DID_NOT_LIKE_STRING;
				break;
			case OPTION_DID_NOT_WORK:
				message += FEEDBACK_DID_NOT_WORK_STRING;
				break;
		}
		message += "\n";
		
		message += DEVICE_STRING + ": " + Util.getPhoneInfo() + "\n";
		sendIntent.putExtra (Intent.EXTRA_TEXT, message);
		try {
			mActivity.startActivity(sendIntent);
		} catch (ActivityNotFoundException notFound) {
			Log.loge(notFound);
		}
	}
	
	/**
	 * Builds the body as an error header, any stored message, app and device lines, then for an
	 * exception its message and stack trace plus one level of cause. The exception message
	 * therefore appears twice.
	 */
	private void sendErrorMessage () {
		Throwable e = mException;
		String message = new String ();
		
		message += ERROR_STRING + ": ";
		if (e != null)
			message += e.getMessage() + "\n";
		
		if (mErrorMessage != null)
			message += mErrorMessage + "\n";

		// Addressed to mSupportEmail, which was stored by the show method that created the error
		// dialog.
		Intent sendIntent = new Intent (Intent.ACTION_SENDTO, Uri.fromParts("mailto", mSupportEmail, null));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, Util.getApplicationInfo(mActivity) + " " + ERROR_STRING);
		
		message += APP_STRING + ": " + Util.getApplicationInfo (mActivity) + "\n";
		message += DEVICE_STRING + ": " + Util.getPhoneInfo() + "\n";
		
		if (e != null) {
			message += "\n" + EXTRA_INFORMATION_STRING + ":\n\n";
			message += e.getMessage() + "\n";
			message += getStackTraceInfo (e);
			
			if (e.getCause () != null) {
				message += e.getCause().getMessage() + "\n";
				message += getStackTraceInfo (e.getCause ());
			}
		}
		
		sendIntent.putExtra (Intent.EXTRA_TEXT, message);
		try {
			mActivity.startActivity (sendIntent);
		} catch (ActivityNotFoundException notFound) {
			Log.loge(notFound);
		}
	}
	
	/**
	 * Puts each stack frame on its own line, indented by three spaces; an empty trace gives an
	 * empty string.
	 */
	private String getStackTraceInfo (Throwable e) {
		String message = "";
		StackTraceElement[] stackTraces = e.getStackTrace ();
		
		for (int i = 0; i < stackTraces.length; ++i) {
			message += "   " + stackTraces[i].toString () + "\n"; 
		}
		
		return message;
	}
}
