/*
 * Produces a size-limited version of an image on disk, either as in-memory JPEG bytes or as a JPEG
 * file in a cache directory. Both public methods read only the image bounds first. Only when a
 * side exceeds the limit do they decode with a sample size from calculateSampleSize and recompress
 * at JPEG quality 100. Otherwise loadRescaled returns the file's own bytes and rescaleImage
 * returns the original path.
 */
package com.torsato.shared.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
	
	/**
	 * Load into a byte array an image that is no more than width x width pixels
	 */
	public static byte[] loadRescaled(String imagePath, int width) {
		// Set back to null on IOException, so a failed read or encode gives callers null rather
		// than partial data.
		byte[] data = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			final BitmapFactory.Options justBounds = new BitmapFactory.Options();
			
			// RGB_565 stores two bytes per pixel and no alpha, which halves decode memory compared
			// with ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		    options.inScaled = false;		    
		    justBounds.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
			// allocates no pixels, so the size test is cheap.
			BitmapFactory.decodeFile(imagePath, justBounds);
			
			if (justBounds.outWidth > width || justBounds.outHeight > width) {
				options.inSampleSize = calculateSampleSize(justBounds.outWidth, justBounds.outHeight, width);

				Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
				data = byteArrayOutputStream.toByteArray(); 
			} else {            
				// Images already within the limit are returned byte for byte, with no re-encoding.
				File f = new File(imagePath);
				data = new byte[(int)f.length()];
				FileInputStream fis = new FileInputStream(f);
				fis.read(data);
				fis.close();
			}	
		} catch (IOException e) {
			data = null;
		}
		
		return data;
	}
	
	/**
	 * Writes a smaller JPEG copy of the image into cacheDir if it exceeds width in either dimension.
	 * Otherwise the original path is returned.
	 */
	public static String rescaleImage(final String cacheDir, final String pictureLocation, int width) {
		// Defaults to the original path, so an IOException or an image within the limit both hand
		// back pictureLocation unchanged.
		String newPictureLocation = pictureLocation;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			final BitmapFactory.Options justBounds = new BitmapFactory.Options();
			
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		    options.inScaled = false;
		    justBounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(pictureLocation, justBounds);
			
			if (justBounds.outWidth > width || justBounds.outHeight > width) {
				options.inSampleSize = calculateSampleSize(justBounds.outWidth, justBounds.outHeight, width);

				Bitmap bitmap = BitmapFactory.decodeFile(pictureLocation, options);
				// The same fixed name is used on every call, so each rescale overwrites the
				// previous temporary copy.
				String tempPictureLocation = cacheDir+"/TempImage.jpeg";

				FileOutputStream out = new FileOutputStream(new File(tempPictureLocation));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	 			out.close(); 
	 			
	 			newPictureLocation = tempPictureLocation;
			} 
		} catch (IOException e) {
			
		}
		
		return newPictureLocation;
	}
	
	/**
	 * Picks a power-of-two decode factor from the longer side: for limit 1000, a 3000x2000 image
	 * has 3000 > 2000 but not > 4000, giving 4 (decoded 750x500). The factor never exceeds 8, so a
	 * 10000-pixel side with limit 1000 decodes to 1250.
	 */
	public static int calculateSampleSize(int width, int height, int maxImageSize)
	{
		int lMaxDimension = Math.max(width, height);
		int sampleSize = 1;

		if (lMaxDimension > (maxImageSize * 4))
			sampleSize = 8;
		else if (lMaxDimension > (maxImageSize * 2))
			sampleSize = 4;
		else if (lMaxDimension > maxImageSize)
			sampleSize = 2;

		Log.logi ( "Facebook image decoder: "
				+ width + "x" + height
				+ ", SampleSize: " + sampleSize );

		return sampleSize;
	}
}
