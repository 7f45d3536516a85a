/*
 * Runs ImageLoader.loadImage on its own thread and always ends by calling the activity's
 * onImageLoaded from that thread, with the image or null and an error code. Zero means success; a
 * null image maps to ERROR_DECODE, OutOfMemoryError to ERROR_OUT_OF_MEMORY and any other throwable
 * to ERROR_READ.
 */
package com.gallalia.paperartist.image;

import android.net.Uri;

import com.gallalia.paperartist.PaperArtistBaseActivity;
import com.torsato.shared.util.Log;

// Loads a picture off the UI thread and hands it to the activity, or the error code when it fails
public class ImageDecodeThread extends Thread
{
	public final static int ERROR_READ = 1;
	public final static int ERROR_DECODE = 2;
	public final static int ERROR_OUT_OF_MEMORY = 3;
	
	private final PaperArtistBaseActivity mActivity;
	private final Uri mUri;
	private final boolean mUserImport;
	
	// =================================================================
	public ImageDecodeThread(PaperArtistBaseActivity activity, Uri uri, boolean userImport)
	{
		mActivity = activity;
		mUri = uri;
		mUserImport = userImport;
	}
	
	// =================================================================
	@Override public void run()
	{
		Image image = null;
		int errorCode = 0;
		try
		{
			image = ImageLoader.loadImage(mActivity, mUri);
			if (image == null)
			{
				errorCode = ERROR_DECODE;
			}
		}
		catch (OutOfMemoryError e)
		{
			// This branch must stay ahead of the Throwable catch, or memory failures would be
			// reported as ERROR_READ.
			Log.loge("Out of memory while loading " + mUri);
			errorCode = ERROR_OUT_OF_MEMORY;
		}
		catch (Throwable e)
		{
			Log.loge(e);
			errorCode = ERROR_READ;
		}
		mActivity.onImageLoaded(image, mUserImport, errorCode);
	}
}
