/*
 * Tests CameraUtil against Robolectric's camera parameters and a MediaProvider registered under
 * MediaStore's authority. It covers size parsing and choosing, zoom, splitting of value lists, and
 * saving pictures. In the save tests, CameraUtil's insert, openFile and call requests reach
 * MediaProvider. The assertions then read back the inserted values, the written file and the
 * queued scan requests, with nextScan waiting for scans that arrive later.
 */
package com.torsato.shared.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilTest {
	/** The device's media store: keeps each inserted picture in a file and records scan requests */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Only the last insert's values are kept.
		 */
		ContentValues mValues;
		File mFile;
		/**
		 * A concurrent queue, so requests can be added from another thread while nextScan polls.
		 */
		final ConcurrentLinkedQueue<String> mScanned = new ConcurrentLinkedQueue<String>();
		boolean mFull = false;

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			mValues = values;
			// Values are recorded even when mFull makes the insert return null, the case
			// aFailingSaveGivesNull relies on.
			return mFull ? null : Uri.withAppendedPath(uri, "1");
		}
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				// Each open makes a new temporary file; mFile points at the latest.
				mFile = File.createTempFile("media", ".jpg");
				return ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_WRITE);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// Recorded as method and argument joined by a space, for example "scan_file " and a
			// path.
			mScanned.add(method + " " + arg);
			return new Bundle();
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private final Context mContext = RuntimeEnvironment.getApplication();
	private MediaProvider mMedia;

	private void assertStoredAndScanned(Uri uri) throws Exception {
		// The URI must be the one insert returned: the external images URI with "1" appended.
		assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), uri);
		assertEquals("image/jpeg", mMedia.mValues.getAsString(MediaStore.Images.Media.MIME_TYPE));
		byte[] jpeg = Files.readAllBytes(mMedia.mFile.toPath());
		// Width 64 shows the file holds the 64x32 bitmap, decodable as JPEG.
		assertEquals(64, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		assertEquals("scan_file " + uri.getPath(), nextScan());
	}

	private String nextScan() throws InterruptedException {
		// At most 100 waits of 20 ms, about 2 seconds. poll returns null if nothing came, which
		// fails the caller's equality.
		for (int i = 0; i < 100 && mMedia.mScanned.isEmpty(); i++) {
			Thread.sleep(20);
		}
		return mMedia.mScanned.poll();
	}

	@Test
	public void previewAndPictureSizesAreParsedAndTheClosestChosen() {
		Camera.Parameters params = Camera.open().getParameters();
		// Spaces after commas are tolerated; the parsed list keeps the given order, and 640x480
		// follows at the end.
		params.set("preview-size-values", "176x144, 320x240,1280x720");
		List<Size> sizes = CameraUtil.getSupportedPreviewSizes(params);
		assertEquals("[176x144, 320x240, 1280x720, 640x480]", sizes.toString());
		assertEquals("640x480", CameraUtil.getClosestPreviewSize(params, 800, 400).toString());
		assertEquals("1280x960", CameraUtil.getClosestPictureSize(params, 2000, 1000).toString());
		assertEquals("800x600", CameraUtil.getClosestPictureSize(params, 900, 500).toString());
	}

	@Test
	public void zoomSupportMaximumAndSetting() {
		Camera camera = Camera.open();
		CameraUtil.setValue(camera, "zoom-supported", "false");
		camera.getParameters().remove("max-zoom");
		assertFalse(CameraUtil.isZoomSupported(camera));
		// With zoom reported unsupported, the maximum is expected to be 1.
		assertEquals(1, CameraUtil.getMaxZoom(camera));
		CameraUtil.setValue(camera, "zoom-supported", "true");
		CameraUtil.setValue(camera, "max-zoom", "30");
		// setZoom writes the "zoom" value that getInt reads back.
		CameraUtil.setZoom(camera, 12);
		assertTrue(CameraUtil.isZoomSupported(camera));
		assertEquals(30, CameraUtil.getMaxZoom(camera));
		assertEquals(12, camera.getParameters().getInt("zoom"));
	}

	@Test
	public void supportedValuesAreSplit() {
		Camera.Parameters params = Camera.open().getParameters();
		assertEquals(Arrays.asList("auto", "on", "off"), CameraUtil.getSupportedValues(params, "flash-mode-values"));
		// An absent key gives an empty list, not null.
		assertTrue(CameraUtil.getSupportedValues(params, "no-such-values").isEmpty());
	}

	@Test
	public void picturesAreStoredThroughMediaStoreAndScanned() throws Exception {
		// Registering under MediaStore.AUTHORITY routes CameraUtil's resolver calls here.
		mMedia = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		assertStoredAndScanned(CameraUtil.savePicture(bitmap, 90, "Sketch", mContext));
		// The title ends with the given name plus ".jpg", after a space.
		assertTrue(mMedia.mValues.getAsString(MediaStore.Images.Media.TITLE).endsWith(" Sketch.jpg"));

		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// The byte overload is expected to store the JPEG unchanged, as the next line checks.
		assertStoredAndScanned(CameraUtil.savePicture(jpeg.toByteArray(), mContext));
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(mMedia.mFile.toPath()));

		// A rescan asks for a scan of the external storage root.
		CameraUtil.rescanExternalStorage(mContext);
		assertEquals("scan_file " + Environment.getExternalStorageDirectory().getPath(), nextScan());
	}

	@Test
	public void aFailingSaveGivesNull() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY).mFull = true;
		assertNull(CameraUtil.savePicture(new byte[] { 1, 2, 3 }, mContext));
	}
}
