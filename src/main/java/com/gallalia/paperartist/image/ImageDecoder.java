/*
 * Process-wide singleton that decodes encoded bytes into ARGB_8888 bitmaps without density
 * scaling, rotating them upright when asked. Decoding is synchronized because every call shares
 * one Options object and its 64 KB scratch buffer.
 */
package com.gallalia.paperartist.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

// Decodes pictures into upright ARGB bitmaps, reusing one decode buffer
public class ImageDecoder
{
	private static ImageDecoder mInstance = null;
	private final BitmapFactory.Options mOptions = new BitmapFactory.Options();
	
	// =================================================================
	private ImageDecoder()
	{
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mOptions.inScaled = false;
		// BitmapFactory uses this as scratch space for each decode instead of allocating its own.
		mOptions.inTempStorage = new byte[64 * 1024];
	}
	
	// =================================================================
	public static synchronized ImageDecoder getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ImageDecoder();
		}
		return mInstance;
	}
	
	// =================================================================
	// The picture turned by rotation degrees, or null when it can't be decoded
	public synchronized Image decodeData(byte[] data, int rotation)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, mOptions);
		if (bitmap == null)
		{
			return null;
		}
		if (rotation != 0)
		{
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// The filter flag smooths the rotated pixels; at 90 or 270 degrees width and height
			// swap, so 4000x3000 becomes 3000x4000.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return new Image(bitmap);
	}
}
