/*
 * Wraps the legacy android.hardware.Camera API for opening a camera, sizing its preview, and
 * reading or writing zoom and other parameters. Many parameters are read as raw strings and parsed
 * here. Supported size lists are built from the "...-size-values" string, plus the camera's
 * current size, and then matched by pixel area to a requested size. Captured images, given as a
 * Bitmap or as encoded bytes, are inserted into the MediaStore and then handed to FileScanner.
 * Both save methods share one static Time for naming and dating entries.
 */
package com.torsato.shared.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.SurfaceHolder;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraUtil {

	/**
	 * Shared by both savePicture overloads; each call resets it with setToNow before reading it.
	 */
	private static Time mTime = new Time ();
	
	/**
	 * Opens the default camera and binds its preview to the surface; returns null if either step
	 * throws.
	 */
	public static Camera initializeCamera(SurfaceHolder surfaceHolder) {
		Camera camera = null;
		
		try {
		     camera = Camera.open();
		} catch (Throwable t) {
			Log.loge(t);
			return null;
		}
		
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (Throwable t)
		{
			Log.loge(t);
			// Releasing here frees the hardware when the preview binding fails, since the caller
			// receives null and could not release it.
			camera.release();
			camera = null;
		}
		
		return camera;
	}
	
	/**
	 * Camera.open(int) exists only from API 9; below that the index is ignored and the default
	 * camera opens, hence the lint suppression.
	 */
	@SuppressLint("NewApi")
	public static Camera initializeCamera(int cameraNumber) {
		try {
			if (Build.VERSION.SDK_INT >= 9)
				return Camera.open (cameraNumber);
			else
				return Camera.open ();
		} catch (Throwable t) {
			Log.loge(t);
			return null;
		}
	}

	/**
	 * The parameters must be applied before startPreview, so the preview starts at the chosen
	 * size; the callback is then cleared.
	 */
	public static void setupPreview(Camera camera, int width, int height) {
		Camera.Parameters params = camera.getParameters();
		Size previewSize = getClosestPreviewSize(params, width, height);
		params.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
		camera.setParameters(params);

		Log.logi( "CameraUtil", "Setting preview size: " + previewSize );    		

		camera.startPreview();
		camera.setPreviewCallback(null);
	}
	
	public static boolean isZoomSupported(Camera camera) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (params != null) {
				String isZoomSupported = params.get("zoom-supported");
				if (isZoomSupported != null) {
					// Exact, case-sensitive match: only the string "true" counts as supported, and
					// a missing key gives false.
					return isZoomSupported.compareTo("true") == 0;
				}
			}
		}

		return false;
	}
	
	public static int getMaxZoom(Camera camera)  {
		try {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				if (params != null) {
					String stringMaxZoom = params.get("max-zoom");
					if (stringMaxZoom != null) {
						return Integer.valueOf(stringMaxZoom);
					}
				}
			}
		} catch (Exception e) { }
		
		// Fallback when there is no camera, no "max-zoom" key, or the value fails to parse as an
		// integer.
		return 1;
	}
	
	public static void setZoom(Camera camera, int zoomLevel) {
		try {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				if (params != null) {
					params.set("zoom", zoomLevel);
	                camera.setParameters(params);	
				}
			}	
		} catch (Exception e) { }		
	}
	
	public static List<String> getSupportedValues(Camera.Parameters params, String key) {
		List<String> values = new ArrayList<String>();		
		try {
			String unsplittedValues = params.get(key);
			if (unsplittedValues != null) {
				// Splits on commas or spaces, so "a, b" yields "a", an empty string, and "b"; each
				// piece is trimmed.
				String[] splittedValues = unsplittedValues.split("[, ]");

				for (int i = 0; i < splittedValues.length; ++i)
					values.add (splittedValues[i].trim());			
			}
		} catch (Throwable t) {	}
		
		
		return values;
	}

	public static void setValue(Camera camera, String key, String value) {
		// getParameters sits outside the try, so its exceptions reach the caller; only failures in
		// set or setParameters are swallowed.
		Camera.Parameters params = camera.getParameters();
		
		try {
			params.set(key, value);
			camera.setParameters(params);
		} catch (Throwable t) { }
	}
	
	public static List<Size> getSupportedPictureSizes(Camera.Parameters params) {
		List<Size> result = getSupportedSizes("picture-size-values", params);
		// The current picture size is appended, so the list always has at least one entry even
		// when the key is missing; it may duplicate a listed size.
		result.add(new Size(params.getPictureSize().width, params.getPictureSize().height));
		
		return result;
	}
	
	public static List<Size> getSupportedPreviewSizes(Camera.Parameters params) {
		List<Size> result = getSupportedSizes("preview-size-values", params);
		result.add(new Size(params.getPreviewSize().width, params.getPreviewSize().height));
		
		return result;
	}
	
	public static List<Size> getSupportedSizes(String key, Camera.Parameters params) {
		List<Size> result = new ArrayList<Size> ();
		String sizeValues = null;
		
		try {
			sizeValues = params.get(key);
			if (sizeValues != null) {
				String[] sizes = sizeValues.split (",");
				for (int i = 0; i < sizes.length; ++i) {
					// Entries look like "640x480". Any entry that does not split into exactly two
					// parts is skipped, while a non-numeric part aborts parsing and returns only
					// the sizes found so far.
					String[] sizeDim = sizes[i].trim().split("x");
					
					if (sizeDim.length == 2) {
						String widthString = sizeDim[0].trim();
						String heightString = sizeDim[1].trim();
						Size size = new Size (Integer.valueOf(widthString), Integer.valueOf(heightString));
						result.add(size);
						Log.logi("Size detected: " + size);
					} 
				}
			}
		} catch (Exception e) {
			Log.loge(e);
		} 
		
		return result;
	}
	
	/**
	 * The key argument is not read here. With an empty list, the requested size itself is
	 * returned.
	 */
	public static Size getClosestSize(String key, List<Size> sizes, int width, int height) {
		float minDistance = Float.MAX_VALUE;
		// Default to requested size
		Size size = new Size (width, height);
		
		for (int i = 0; i < sizes.size(); ++i) {
			Size candidateSize = sizes.get (i);
			// Distance is the difference in pixel area, not in shape: for a 640x480 request
			// (307200), 800x600 (480000, diff 172800) beats 320x240 (76800, diff 230400).
			float distance = Math.abs (width * height - candidateSize.getWidth() * candidateSize.getHeight ());
			
			// Strict less-than keeps the earliest of equally close candidates, so duplicates do
			// not change the result.
			if (distance < minDistance) {
				size.setWidth(candidateSize.getWidth());
				size.setHeight(candidateSize.getHeight());
				minDistance = distance;
			}
		}
		
		
		Log.logi("Closest size to " + width + "x" + height + " is " + size );    		
		
		return size;
	}
	
	public static Size getClosestPictureSize(Camera.Parameters params, int width, int height) {
		List<Size> sizes = getSupportedPictureSizes(params);
		
		return getClosestSize("picture-size-values", sizes, width, height);
	}
	
	public static Size getClosestPreviewSize(Camera.Parameters params, int width, int height) {
		List<Size> sizes = getSupportedPreviewSizes(params);
		
		return getClosestSize("picture-size-values", sizes, width, height);
	}
	
	public static void setPreviewSize(Camera camera, int width, int height) {
		Camera.Parameters params = camera.getParameters();
		try {
			params.setPreviewSize(width, height);
			camera.setParameters(params);
			Log.logi("Preview size set: " + width + "x" + height);    		
		} catch (Exception e) {
			Log.logi("Failed to set preview size: " + e.getMessage());    		
		}
	}
    
	public static Uri savePicture(Bitmap bitmap, int quality, String formatName, Context context) {
		Uri uri = null;
		
		try {
			ContentResolver contentResolver = context.getContentResolver();

			mTime.setToNow();
			// The name is the current time as year-month-day hour.minute.second, followed by a
			// space, formatName and ".jpg"; it is used for the title, display name and
			// description.
			String filename = mTime.format("%Y-%m-%d %H.%M.%S") + " " + formatName + ".jpg";

			ContentValues values = new ContentValues (3);
			values.put (MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put (MediaStore.Images.Media.TITLE, filename);
			values.put (MediaStore.Images.Media.DATE_TAKEN, mTime.toMillis(false));
			values.put (MediaStore.Images.Media.DISPLAY_NAME, filename);
			values.put (MediaStore.Images.Media.DESCRIPTION, filename);

			// Inserting creates the MediaStore row and yields the content URI that the JPEG is
			// then written into.
			uri = contentResolver.insert (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream outputStream = contentResolver.openOutputStream (uri);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
			outputStream.close();
			
			FileScanner.scanFile (context, uri.getPath ());
		} catch (Exception e) {
			uri = null;
		}

		return uri;
	}

	// Writes the given bytes as-is; no compression or format control
	public static Uri savePicture(byte[] data, Context context) {
		Uri uri = null;

		try {
			ContentResolver contentResolver = context.getContentResolver();

			mTime.setToNow();

			ContentValues values = new ContentValues (3);
			values.put (MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			values.put (MediaStore.Images.Media.TITLE, mTime.format("%Y-%m-%d %H.%M.%S") + " .jpg");
			values.put (MediaStore.Images.Media.DATE_TAKEN, mTime.toMillis(false));

			uri = contentResolver.insert (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream outputStream = contentResolver.openOutputStream (uri);
			// The inner finally closes the stream even when the write throws, before the outer
			// handler runs.
			try {
				outputStream.write (data);
			} finally {
				outputStream.close ();
			}

			FileScanner.scanFile (context, uri.getPath ());
		} catch (Exception e) {
			// Deletes the row inserted above, so a failed write leaves no empty image entry
			// behind.
			if (uri != null) {
				context.getContentResolver().delete (uri, null, null);
			}
			uri = null;
		}

		return uri;
	}
	
	@SuppressWarnings("deprecation")
	public static void rescanExternalStorage(Context context) {
		// Below API 19 a media-mounted broadcast for the whole storage root triggers a rescan;
		// from API 19 on, the root path is passed to FileScanner.
		if (Build.VERSION.SDK_INT < 19) {
			Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
			context.sendBroadcast( new Intent(Intent.ACTION_MEDIA_MOUNTED, uri) );
		} else {
			FileScanner.scanFile (context, Environment.getExternalStorageDirectory().getPath());
		}
	}
	

}
