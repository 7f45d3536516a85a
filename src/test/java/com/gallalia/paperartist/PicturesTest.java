/*
 * Drives the painting activity through each way a picture reaches or leaves the engine in these
 * tests: the default image at start, pictures sent or edited from other apps, gallery import,
 * saving, sharing and failures. Each test starts the activity through the base class. It then
 * checks the shadowed native library, toasts, dialogs and started intents, since that is where the
 * activity's results show. Import and share outcomes are only seen on a later request, so those
 * tests repeat the request inside waitFor until the shadow records an outcome.
 */
package com.gallalia.paperartist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.provider.MediaStore;

import com.gallalia.paperartist.image.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

// Opening, importing, saving and sharing pictures
public class PicturesTest extends AppTestBase
{
	/**
	 * Pictures written for a test go in the application's cache folder. Only the refused-picture
	 * test writes to the app's own processed-picture path instead.
	 */
	private final File mFolder = RuntimeEnvironment.getApplication().getCacheDir();
	
	@Test public void startHandsTheDefaultImageToTheEngine() throws Exception
	{
		startApp();
		Bitmap source = waitForSource();
		assertEquals(96, source.getWidth());
		assertColour(DefaultImageColour, source.getPixel(48, 32));
	}
	
	@Test public void pictureSentFromAnotherAppIsOpenedTurnedByItsExif() throws Exception
	{
		// The JPEG is 60 by 40 with a 90 degree orientation tag. Once turned it must come out 40
		// wide and 60 high, and (20, 30) is the centre of the turned picture.
		File picture = writeJpeg(new File(mFolder, "sent.jpg"), 60, 40, Color.RED, ExifInterface.ORIENTATION_ROTATE_90);
		startWith(Intent.ACTION_SEND, Uri.fromFile(picture));
		Bitmap source = waitForSource();
		assertEquals(40, source.getWidth());
		assertEquals(60, source.getHeight());
		assertColour(Color.RED, source.getPixel(20, 30));
	}
	
	@Test public void pictureEditedFromAnotherAppsContentIsOpened() throws Exception
	{
		ShadowNativeLib.nativeJpegLoad = false;
		Uri uri = Uri.parse("content://com.example.gallery/pictures/7");
		// A 30 by 20 picture tagged with a 270 degree turn becomes 20 wide and 30 high, so (10,
		// 15) is its centre.
		byte[] jpeg = Files.readAllBytes(writeJpeg(new File(mFolder, "edit.jpg"), 30, 20, Color.GREEN, ExifInterface.ORIENTATION_ROTATE_270).toPath());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// No file lies behind the content URI. Registering the bytes makes the resolver serve them
		// when the activity opens that URI.
		shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(jpeg));
		startWith(Intent.ACTION_EDIT, uri);
		Bitmap source = waitForSource();
		assertEquals(20, source.getWidth());
		assertColour(Color.GREEN, source.getPixel(10, 15));
	}
	
	@Test public void pictureThatTheAppSavedItselfIsRefused() throws Exception
	{
		// Writing to the path the app uses for its own processed pictures makes this picture look
		// like the app's output. The activity answers with a toast and finishes instead of loading
		// it.
		File saved = writeJpeg(new File(MediaUtil.getProcessedPicturePath()), 30, 20, Color.BLUE, ExifInterface.ORIENTATION_NORMAL);
		startWith(Intent.ACTION_SEND, Uri.fromFile(saved));
		assertEquals(mActivity.getString(R.string.aleady_processed), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.isFinishing());
	}
	
	@Test public void withMediaNotMountedTheAppTellsAndEnds() throws Exception
	{
		// The storage state is set before start, because the activity checks it while starting.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		startApp();
		assertEquals(mActivity.getString(R.string.error_unmounted_memory), ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.isFinishing());
	}
	
	/**
	 * Asks service 0 for an import, then checks that a chooser wrapping a GET_CONTENT request for
	 * any image type was started, and hands back the given result. A null picture gives a null
	 * data intent, as a cancelled picker would.
	 */
	private void pickFromGallery(int resultCode, Uri picture) throws Exception
	{
		mActivity.mImportExportInterfaceInstance.requestImport(0);
		Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// The result is delivered between pause and resume, the order it arrives in on a device
		// where the picker covered the activity.
		mController.pause();
		shadowOf(mActivity).receiveResult(chooser, resultCode, (picture == null) ? null : new Intent().setData(picture));
		mController.resume();
	}
	
	@Test public void importFromTheGalleryReachesTheEngineByTheNextRequest() throws Exception
	{
		startApp();
		waitForSource();
		File picture = writeJpeg(new File(mFolder, "gallery.jpg"), 50, 30, Color.YELLOW, ExifInterface.ORIENTATION_NORMAL);
		pickFromGallery(Activity.RESULT_OK, Uri.fromFile(picture));
		// The picked picture is only handed over on a later import request, so the request repeats
		// until the shadow holds the imported bitmap. A 50 by 30 picture has its centre at (25,
		// 15).
		waitFor(() ->
		{
			mActivity.mImportExportInterfaceInstance.requestImport(0);
			return ShadowNativeLib.imported != null;
		});
		assertEquals(50, ShadowNativeLib.imported.getWidth());
		assertColour(Color.YELLOW, ShadowNativeLib.imported.getPixel(25, 15));
		assertFalse(mActivity.mImportExportInterfaceInstance.isImporting());
	}
	
	/**
	 * Repeats import requests until the shadow reports the given result string, such as cancelled
	 * or failed.
	 */
	private void waitForImportResult(String result) throws Exception
	{
		waitFor(() ->
		{
			mActivity.mImportExportInterfaceInstance.requestImport(0);
			return result.equals(ShadowNativeLib.importResult);
		});
	}
	
	@Test public void cancelledFailedAndCameraImportsAreReported() throws Exception
	{
		startApp();
		pickFromGallery(Activity.RESULT_CANCELED, null);
		waitForImportResult("cancelled");
		
		File broken = new File(mFolder, "broken.jpg");
		// Three bytes that no decoder can read make the import fail and raise the fail_to_load
		// dialog.
		Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
		pickFromGallery(Activity.RESULT_OK, Uri.fromFile(broken));
		waitForImportResult("failed");
		assertTrue(dialogMessage(latestDialog()).contains(mActivity.getString(R.string.fail_to_load)));
		
		// The previous failed result is cleared; otherwise the next wait would pass at once
		// without service 1 being tried.
		ShadowNativeLib.importResult = null;
		assertFalse(mActivity.mImportExportInterfaceInstance.isImportServiceSupported(1));
		mActivity.mImportExportInterfaceInstance.requestImport(1);
		waitForImportResult("failed");
	}
	
	/**
	 * Returns the written file. The toast is cleared first so waitFor sees only this save's toast.
	 * Its second line is the path relative to the public Pictures folder: for the saving string, a
	 * newline and "Paper Pictures/x.jpg", the substring after the first newline is "Paper
	 * Pictures/x.jpg".
	 */
	private File save() throws Exception
	{
		ShadowToast.reset();
		mActivity.mImportExportInterfaceInstance.requestSave(false);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(mActivity.getString(R.string.saving) + "\nPaper Pictures/"));
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), toast.substring(toast.indexOf('\n') + 1));
	}
	
	@Test public void saveWritesTheEnginesPictureIntoPaperPicturesAndMediaStore() throws Exception
	{
		startApp();
		waitForSource();
		File saved = save();
		assertColour(DefaultImageColour, BitmapFactory.decodeFile(saved.getPath()).getPixel(48, 32));
		// EXIF text is ASCII, so the app's name comes out as question marks
		assertTrue(new ExifInterface(new FileInputStream(saved)).getAttribute(ExifInterface.TAG_SOFTWARE).endsWith(" 1.0 (1)"));
		// The first insert on the resolver must be the MediaStore entry for this file, under the
		// same name and the relative path inside Pictures.
		ShadowContentResolver.InsertStatement insert = shadowOf(mActivity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		assertEquals(saved.getName(), insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		assertEquals("Pictures/Paper Pictures/", insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
	}
	
	@Test public void shareOffersTheSavedPictureAndCanBeRestricted() throws Exception
	{
		startApp();
		waitForSource();
		save();
		// Share requests repeat until the shadow reports success, since the outcome is read on a
		// later request.
		waitFor(() ->
		{
			mActivity.mImportExportInterfaceInstance.requestShare(0);
			return "succeeded".equals(ShadowNativeLib.shareResult);
		});
		// The chooser wraps the ACTION_SEND intent, whose stream extra points at the shared JPEG.
		Intent send = nextStartedActivity(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		InputStream sharedPicture = mActivity.getContentResolver().openInputStream(shared);
		assertColour(DefaultImageColour, BitmapFactory.decodeStream(sharedPicture).getPixel(48, 32));
		sharedPicture.close();
		assertTrue(ImageLoader.isPaperArtistImage(mActivity, shared));
		assertTrue(mActivity.mImportExportInterfaceInstance.isShareServiceSupported(0));
		
		// An app restriction with allow_sharing set to false, put in through the UserManager
		// shadow, must turn share service 0 off. The check is made after a pause and resume of the
		// activity.
		Bundle restrictions = new Bundle();
		restrictions.putBoolean("allow_sharing", false);
		shadowOf((UserManager)mActivity.getSystemService(UserManager.class)).setApplicationRestrictions(mActivity.getPackageName(), restrictions);
		mController.pause().resume();
		assertFalse(mActivity.mImportExportInterfaceInstance.isShareServiceSupported(0));
	}
	
	@Test public void theEnginesErrorLeadsToTheReportAndTheEnd() throws Exception
	{
		startApp();
		// Three ints cannot fill a 2 by 2 texture of four pixels, so the call fails and raises the
		// engine's error dialog. Its OK starts a report email carrying the last error message, and
		// the activity finishes.
		assertFalse(NativeLib.setTextureData(new int[3], 2, 2));
		waitFor(() -> latestDialog() != null);
		clickOk(latestDialog());
		Intent email = nextStartedActivity(Intent.ACTION_SENDTO);
		assertEquals(mActivity.getBugReportEmailAddress(), email.getData().getSchemeSpecificPart());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(NativeLib.getLastErrorMessage()));
		assertTrue(mActivity.isFinishing());
	}
	
	/**
	 * The engine refuses the six bytes written here. The activity falls back to the default image
	 * and shows a dialog ending with the error code text for code 51.
	 */
	@Test public void aPictureThatTheEngineRefusesBringsBackTheDefaultImage() throws Exception
	{
		File broken = new File(mFolder, "refused.jpg");
		Files.write(broken.toPath(), new byte[] { (byte)0xff, (byte)0xd8, (byte)0xff, 0, 1, 2 });
		startWith(Intent.ACTION_SEND, Uri.fromFile(broken));
		assertColour(DefaultImageColour, waitForSource().getPixel(1, 1));
		assertTrue(dialogMessage(latestDialog()).endsWith(mActivity.getString(R.string.error_code).replace("[err]", "51")));
	}
}
