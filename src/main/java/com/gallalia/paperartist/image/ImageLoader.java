package com.gallalia.paperartist.image;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallalia.paperartist.MediaUtil;
import com.gallalia.paperartist.NativeLib;
import com.gallalia.paperartist.PaperArtistBaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Loads pictures from content:, file: and android.resource: Uris
public class ImageLoader
{
	// =================================================================
	// JPEG data goes to the engine as it is when the engine decodes JPEG itself; the rest is decoded here.
	// Null when the data can't be decoded.
	public static Image loadImage(PaperArtistBaseActivity activity, Uri uri) throws IOException
	{
		byte[] data = readData(activity, uri);
		int rotation = getRotation(data);
		Image image;
		if (isJpeg(data) && NativeLib.hasNativeJpegLoad())
		{
			image = new Image(data, rotation);
		}
		else
		{
			image = ImageDecoder.getInstance().decodeData(data, rotation);
		}
		if (image != null)
		{
			image.setSource(uri, activity.getDisparityImage(uri), isPaperArtistImage(activity, uri));
		}
		return image;
	}
	
	// =================================================================
	// True for the pictures that the app saved itself (not for the originals that it keeps apart)
	public static boolean isPaperArtistImage(Context context, Uri uri)
	{
		String path = null;
		if ("file".equals(uri.getScheme()))
		{
			path = uri.getPath();
		}
		else if ("content".equals(uri.getScheme()))
		{
			try
			{
				Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						path = cursor.getString(0);
					}
					cursor.close();
				}
			}
			catch (RuntimeException e)
			{
				// Providers that don't hold files have no such column
			}
		}
		return (path != null) && MediaUtil.isProcessedPicturePath(path);
	}
	
	// =================================================================
	private static byte[] readData(Context context, Uri uri) throws IOException
	{
		InputStream input = context.getContentResolver().openInputStream(uri);
		if (input == null)
		{
			throw new IOException("Cannot open " + uri);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int count;
		while ((count = input.read(buffer)) > 0)
		{
			data.write(buffer, 0, count);
		}
		input.close();
		return data.toByteArray();
	}
	
	// =================================================================
	private static boolean isJpeg(byte[] data)
	{
		return (data.length > 2) && ((data[0] & 0xff) == 0xff) && ((data[1] & 0xff) == 0xd8);
	}
	
	// =================================================================
	// The rotation that the picture's EXIF orientation asks for, in degrees
	private static int getRotation(byte[] data)
	{
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try
		{
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		catch (IOException e)
		{
		}
		return
			(orientation == ExifInterface.ORIENTATION_ROTATE_90)  ? 90 :
			(orientation == ExifInterface.ORIENTATION_ROTATE_180) ? 180 :
			(orientation == ExifInterface.ORIENTATION_ROTATE_270) ? 270 :
			0;
	}
}
