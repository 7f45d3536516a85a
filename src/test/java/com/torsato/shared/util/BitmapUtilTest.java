/*
 * Checks BitmapUtil's downscaling on real JPEG files in a temporary folder. rescaleImage writes a
 * smaller copy into the cache folder or returns the original path; loadRescaled gives the bytes
 * either way; calculateSampleSize steps in powers of two. Expected sizes follow from the sample
 * size: 1500x1000 with a 1024 limit gets factor 2, so 750x500.
 */
package com.torsato.shared.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {
	@Rule public TemporaryFolder mFolder = new TemporaryFolder();

	private String writeJpeg(int width, int height) throws Exception {
		File file = mFolder.newFile(width + "x" + height + ".jpg");
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file.getPath();
	}

	private static int[] bounds(byte[] jpeg) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the header dimensions into outWidth and outHeight, with no pixels decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		return new int[] { options.outWidth, options.outHeight };
	}

	@Test
	public void largePictureIsRescaledIntoTheCacheAndSmallOneKept() throws Exception {
		String cacheDir = mFolder.newFolder("cache").getPath();
		String large = writeJpeg(1500, 1000);
		String rescaled = BitmapUtil.rescaleImage(cacheDir, large, 1024);
		// The copy has a fixed name in the cache folder, so each rescale overwrites the last one.
		assertEquals(cacheDir + "/TempImage.jpeg", rescaled);
		assertArrayEquals(new int[] { 750, 500 }, bounds(Files.readAllBytes(new File(rescaled).toPath())));

		String small = writeJpeg(300, 200);
		// A picture within the limit comes back as its own path, with no copy made.
		assertEquals(small, BitmapUtil.rescaleImage(cacheDir, small, 1024));
	}

	@Test
	public void loadRescaledGivesTheBytesEitherWay() throws Exception {
		assertArrayEquals(new int[] { 1000, 500 }, bounds(BitmapUtil.loadRescaled(writeJpeg(2000, 1000), 1024)));
		String small = writeJpeg(300, 200);
		assertArrayEquals(Files.readAllBytes(new File(small).toPath()), BitmapUtil.loadRescaled(small, 1024));
	}

	@Test
	public void sampleSizeSteps() {
		// The larger side decides: 1024 stays 1; 1025 (even as height) and 2048 give 2; 2049 gives
		// 4; 4097 gives 8.
		assertEquals(1, BitmapUtil.calculateSampleSize(1024, 100, 1024));
		assertEquals(2, BitmapUtil.calculateSampleSize(100, 1025, 1024));
		assertEquals(2, BitmapUtil.calculateSampleSize(2048, 100, 1024));
		assertEquals(4, BitmapUtil.calculateSampleSize(2049, 100, 1024));
		assertEquals(8, BitmapUtil.calculateSampleSize(4097, 100, 1024));
	}
}
