/*
 * Builds unique, timestamped JPEG paths in a folder under the shared pictures directory, with a
 * subfolder for camera originals, and registers finished files with the MediaStore.
 * getProcessedPicturePath and getOriginalPicturePath both create the folder and pick a free name;
 * isProcessedPicturePath recognises processed files by the name of their parent folder.
 * addToMediaDatabase inserts an entry pointing at the file below API 34, and from API 34 copies
 * the file's bytes into the new entry instead.
 */
package com.gallalia.paperartist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.torsato.shared.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Where the app keeps its pictures, and their entries in the media store
public class MediaUtil
{
	// Processed pictures go into this folder of the public pictures directory, the camera's originals into a folder inside it
	private final static String FolderName = "Paper Pictures";
	private final static String OriginalsFolderName = "Originals";
	
	// =================================================================
	public static String getProcessedPicturePath()
	{
		return getNewPicturePath(getFolder(), "PaperArtist");
	}
	
	// =================================================================
	public static String getOriginalPicturePath()
	{
		return getNewPicturePath(new File(getFolder(), OriginalsFolderName), "Original");
	}
	
	// =================================================================
	public static boolean isProcessedPicturePath(String path)
	{
		// Only the direct parent counts, so a file in the Originals subfolder, whose parent is
		// named Originals, is not reported as processed.
		File folder = new File(path).getParentFile();
		return (folder != null) && folder.getName().equals(FolderName);
	}
	
	// =================================================================
	// Since Android 14 the media store takes no file paths: it gets its own copy of the picture
	public static Uri addToMediaDatabase(String path, int rotation, Context context)
	{
		Uri uri = null;
		try
		{
			File file = new File(path);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, file.getName());
			values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Rotation in degrees, as CameraManager computes it, so viewers can show the JPEG
			// upright without rewriting it.
			values.put(MediaStore.Images.Media.ORIENTATION, rotation);
			// lastModified is in milliseconds, the unit DATE_TAKEN uses, and is 0 if the file does
			// not exist.
			values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
			if (Build.VERSION.SDK_INT < 34)
			{
				values.put(MediaStore.Images.Media.DATA, path);
			}
			else
			{
				// RELATIVE_PATH is the file's folder relative to the storage root: for example
				// root /storage/emulated/0/ and folder /storage/emulated/0/Pictures/Paper
				// Pictures/ give Pictures/Paper Pictures/; a folder outside the root falls back to
				// the plain pictures directory.
				String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParent() + "/";
				String folder = file.getParent() + "/";
				values.put(MediaStore.Images.Media.RELATIVE_PATH, folder.startsWith(root) ? folder.substring(root.length()) : Environment.DIRECTORY_PICTURES);
			}
			ContentResolver contentResolver = context.getContentResolver();
			uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			// A null uri means the insert failed and is returned as is; otherwise from API 34 the
			// new entry gets its own copy of the file's bytes.
			if ((uri != null) && (Build.VERSION.SDK_INT >= 34))
			{
				OutputStream output = contentResolver.openOutputStream(uri);
				Files.copy(file.toPath(), output);
				output.close();
			}
			Log.logi("Added to media database: " + uri);
		}
		catch (Exception e)
		{
			// Failures are only logged; the uri reached so far is returned, null when the insert
			// itself failed.
			Log.loge(e);
		}
		return uri;
	}
	
	// =================================================================
	private static File getFolder()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FolderName);
	}
	
	// =================================================================
	private static String getNewPicturePath(File folder, String prefix)
	{
		// Creates any missing parent folders; an existing folder is left as it is.
		folder.mkdirs();
		// Timestamp to the second; Locale.US keeps the digits ASCII whatever the device language.
		String name = prefix + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File file = new File(folder, name + ".jpg");
		// Two pictures in the same second get NAME.jpg and NAME_2.jpg, a third NAME_3.jpg; a path
		// is only taken once its file exists, so the caller must create it before asking for the
		// next one.
		for (int i = 2; file.exists(); ++i)
		{
			file = new File(folder, name + "_" + i + ".jpg");
		}
		return file.getAbsolutePath();
	}
}
