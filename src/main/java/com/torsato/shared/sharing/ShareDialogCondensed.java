package com.torsato.shared.sharing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The share dialog that SharingManager shows: a caption field over the sharers offered for the item,
 * each with its icon and name, less the hidden ones and those whose app is not installed. Choosing
 * one shares the item with the typed caption through it. Given the name of the sharer to use, a
 * Share button stands in for the list.
 */
class ShareDialogCondensed extends AlertDialog
{
	private Activity mActivity;
	private SharingListener mListener;
	private ShareItem mShareItem;
	private EditText mCaptionField;

	public ShareDialogCondensed(Activity activity, SharingListener listener, ArrayList<Sharer> sharers, ShareItem shareItem, String[] hiddenSharers)
	{
		this(activity, listener, sharers, shareItem, hiddenSharers, null);
	}

	public ShareDialogCondensed(Activity activity, SharingListener listener, ArrayList<Sharer> sharers, ShareItem shareItem, String[] hiddenSharers, String sharerToUse)
	{
		super(activity);
		mActivity = activity;
		mListener = listener;
		mShareItem = shareItem;
		setOwnerActivity(activity);
		setTitle(R.string.share_dialog_title);

		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		mCaptionField = new EditText(activity);
		mCaptionField.setHint(R.string.share_dialog_caption);
		mCaptionField.setText(shareItem.getCaption());
		layout.addView(mCaptionField);

		List<String> hidden = Arrays.asList(hiddenSharers != null ? hiddenSharers : new String[0]);

		for (final Sharer sharer : sharers)
		{
			if (hidden.contains(sharer.getName()) || (!sharer.isFullyIntegrated() && SendSharer.findInstalledPackage(activity, sharer.getAppPackage()) == null))
			{
				continue;
			}

			if (sharerToUse == null)
			{
				TextView row = new TextView(activity);
				row.setText(sharer instanceof IntentSharer ? activity.getString(R.string.intent_sharer_name) : sharer.getName());
				row.setCompoundDrawablesWithIntrinsicBounds(sharer.getIcon(), 0, 0, 0);
				row.setCompoundDrawablePadding(padding);
				row.setPadding(padding, padding, padding, padding);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View view)
					{
						share(sharer);
					}
				});
				layout.addView(row);
			}
			else if (sharer.getName().equals(sharerToUse))
			{
				setButton(BUTTON_POSITIVE, activity.getString(R.string.share_dialog_share), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						share(sharer);
					}
				});
			}
		}

		setView(layout);
	}

	private void share(Sharer sharer)
	{
		dismiss();
		mShareItem.setCaption(mCaptionField.getText().toString());
		ShareQueue.getInstance().initialise(mActivity.getApplicationContext());
		sharer.share(mActivity, mShareItem);

		if (mListener != null)
		{
			mListener.onSharingFinished(true);
		}
	}
}
