/*
 * Holds a picture in one of two forms, encoded JPEG bytes with the rotation to apply or a decoded
 * bitmap, plus source details set afterwards. Each constructor sets one form and leaves the other
 * null, so callers check getBitmap or getJpegData to choose a path. Width and height come from the
 * bitmap when present, otherwise from a bounds-only decode of the JPEG data.
 */
package com.gallalia.paperartist.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

// A picture for the engine: JPEG data that the engine decodes with its rotation, or a bitmap
public class Image
{
	private byte[]  mJpegData = null;
	private int     mRotation = 0;
	private Bitmap  mBitmap = null;
	private Uri     mUri = null;
	private Bitmap  mDisparityImage = null;
	private boolean mIsFiltered = false;
	
	// =================================================================
	public Image(byte[] jpegData, int rotation)
	{
		mJpegData = jpegData;
		mRotation = rotation;
	}
	
	// =================================================================
	public Image(Bitmap bitmap)
	{
		mBitmap = bitmap;
	}
	
	// =================================================================
	// Where the picture came from, its disparity (depth) image, and whether the app made it
	public void setSource(Uri uri, Bitmap disparityImage, boolean isFiltered)
	{
		mUri = uri;
		mDisparityImage = disparityImage;
		mIsFiltered = isFiltered;
	}
	
	public byte[] getJpegData()        { return mJpegData; }
	public int getRotation()           { return mRotation; }
	public Bitmap getBitmap()          { return mBitmap; }
	public Uri getUri()                { return mUri; }
	public Bitmap getDisparityImage()  { return mDisparityImage; }
	public boolean isFiltered()        { return mIsFiltered; }
	
	// =================================================================
	public int getWidth()
	{
		// For JPEG data the size is the stored one before mRotation: 4000x3000 stored with
		// rotation 90 still reports width 4000. Each call parses the header again.
		return (mBitmap != null) ? mBitmap.getWidth() : getJpegBounds().outWidth;
	}
	
	// =================================================================
	public int getHeight()
	{
		return (mBitmap != null) ? mBitmap.getHeight() : getJpegBounds().outHeight;
	}
	
	// =================================================================
	private BitmapFactory.Options getJpegBounds()
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header, so no pixel memory is allocated; outWidth and outHeight are -1 if
		// the data can't be parsed.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(mJpegData, 0, mJpegData.length, options);
		return options;
	}
}
