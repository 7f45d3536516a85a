/*
 * Asks the system media scanner to index one path. scanFile creates an instance that connects,
 * scans once connected, and disconnects when the scan completes.
 */
package com.torsato.shared.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class FileScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
	String mPath = null;
	MediaScannerConnection mMediaScannerConnection;

	public static void scanFile (Context context, String file)
	{
		new FileScanner (context, file);
	}

	FileScanner (Context context, String file)
	{
		mMediaScannerConnection = new MediaScannerConnection (context, this);
		mPath = file;
		mMediaScannerConnection.connect ();
	}

	@Override
	public void onMediaScannerConnected ()
	{
		try
		{
			// A null MIME type leaves the scanner to infer the type from the file.
			mMediaScannerConnection.scanFile (mPath, null);
		}
		catch (Exception e)
		{
			Log.loge (e);
		}
	}

	@Override 
	public void onScanCompleted (String path, Uri uri)
	{
		Log.logi ("File Scanned: " + path);
		// Ends the connection once this path is done.
		mMediaScannerConnection.disconnect ();
	}

}
