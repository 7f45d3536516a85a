/*
 * Runs the in-app camera through the activity's camera interface against a shadowed device that
 * shows a single-colour scene, and checks what reaches ShadowNativeLib: preview frames, camera
 * state text and photos. Each test sets the scene, starts the app and starts a 640 by 480 preview;
 * frames, state and photos are read by polling, since they arrive through the looper and other
 * threads. Other tests cover the saved original and its EXIF, a model-specific flash and zoom
 * path, and a camera kept closed during a call or under restrictions.
 */
package com.gallalia.paperartist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.UserManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.gallalia.paperartist.camera.PreviewFrame;
import com.gallalia.paperartist.image.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

// The in-app camera, as the engine runs it through the camera interface
public class CameraTest extends AppTestBase
{
	/**
	 * Taken from the activity by startPreview; the helpers below need it set first.
	 */
	private PaperArtistBaseActivity.CameraInterfaceInstance mCamera;
	
	private void startPreview(int sceneColour) throws Exception
	{
		// A 320 by 240 scene of one colour, while the preview asked for is 640 by 480.
		Bitmap scene = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		scene.eraseColor(sceneColour);
		ShadowCameraDevice.setScene(scene);
		startApp();
		mCamera = mActivity.mCameraInterfaceInstance;
		mCamera.startPreview(640, 480);
	}
	
	// The next frame from the camera, once the ones that it sent before have been taken
	private PreviewFrame nextFrame(int cameraId) throws Exception
	{
		// Cleared first so only frames sent after this call count.
		ShadowNativeLib.previewFrames.clear();
		waitFor(() ->
		{
			mCamera.requestPreviewImage();
			int count = ShadowNativeLib.previewFrames.size();
			// Waits for the newest frame to come from the given camera, so after a switch the
			// frames still arriving from the old camera are passed over.
			return (count > 0) && (ShadowNativeLib.previewFrames.get(count - 1).getCameraId() == cameraId);
		});
		return ShadowNativeLib.previewFrames.get(ShadowNativeLib.previewFrames.size() - 1);
	}
	
	private String state(int stepZoomAction, int smoothZoomAction, float zoom)
	{
		// With the three booleans false only the zoom arguments change between calls; idling lets
		// the update apply before getState writes the state text that ShadowNativeLib keeps.
		mCamera.updateState(false, false, false, stepZoomAction, smoothZoomAction, zoom);
		shadowOf(Looper.getMainLooper()).idle();
		mCamera.getState();
		return ShadowNativeLib.cameraState;
	}
	
	@Test public void previewFramesOfTheSceneReachTheEngine() throws Exception
	{
		startPreview(Color.RED);
		PreviewFrame frame = nextFrame(0);
		assertEquals(640, frame.getWidth());
		assertEquals(480, frame.getHeight());
		assertTrue(frame.isRotated90());
		assertFalse(frame.isXMirrored());
		assertEquals(0, frame.getCameraId());
		assertEquals(82, frame.getBuffer()[0] & 0xff);
	}
	
	@Test public void flashZoomAndSwitchingUpdateTheState() throws Exception
	{
		startPreview(Color.RED);
		nextFrame(0);
		assertTrue(state(5000, 6000, 0).contains("switch=true shutterDisabled=false stepZoom=true smoothZoom=true zoom=0.0 flashStatus=2 flashMode=2"));
		// Each flash request is followed by a plain state read whose end shows the resulting flash
		// mode: 1 after the second boolean, 0 after the third.
		mCamera.updateState(false, true, false, 5000, 6000, 0);
		assertTrue(state(5000, 6000, 0).endsWith("flashMode=1 stopped=false"));
		mCamera.updateState(false, false, true, 5000, 6000, 0);
		assertTrue(state(5000, 6000, 0).endsWith("flashMode=0 stopped=false"));
		
		// The assertions trace zoom from 0.0: action 5001 gives 0.1, action 5003 with 0.5 gives
		// 0.5, and action 5002 then gives 0.4, a step of 0.1 each way.
		assertTrue(state(5001, 6000, 0).contains("zoom=0.1 "));
		assertTrue(state(5003, 6000, 0.5f).contains("zoom=0.5 "));
		assertTrue(state(5002, 6000, 0).contains("zoom=0.4 "));
		state(5000, 6001, 0);
		// One 6001 call is followed by polling, since zoom is not expected at 1.0 right after that
		// single update.
		waitFor(() -> state(5000, 6000, 0).contains("zoom=1.0 "));
		
		// The first boolean switches camera: frames then come from camera 1, mirrored in x, and
		// zoom is back at 0.0.
		mCamera.updateState(true, false, false, 5000, 6000, 0);
		PreviewFrame frame = nextFrame(1);
		assertTrue(frame.isXMirrored());
		assertEquals(1, frame.getCameraId());
		assertTrue(state(5000, 6000, 0).contains("zoom=0.0 "));
	}
	
	@Test public void onAGalaxyCameraTheFlashStatusAndOpticalZoomComeFromTheCamerasSdk() throws Exception
	{
		// Set before startPreview, so the app sees this model from its start.
		ShadowBuild.setModel("EK-GC100");
		startPreview(Color.RED);
		nextFrame(0);
		assertTrue(state(5000, 6000, 0).contains("flashStatus=0"));
		// The test sets flash-status and zoom on camera 0's parameters and polls until the state
		// reflects them: zoom 5 shows as zoom=0.5 and charging as flashStatus=1.
		Camera.Parameters lens = Camera.open(0).getParameters();
		lens.set("flash-status", "charging");
		lens.set("zoom", 5);
		waitFor(() ->
		{
			mCamera.requestPreviewImage();
			return state(5000, 6000, 0).contains("zoom=0.5 flashStatus=1");
		});
		// On this model a 6001 action is expected to leave tele in the parameters'
		// optical-zoom-action.
		state(5000, 6001, 0);
		assertEquals("tele", lens.get("optical-zoom-action"));
	}
	
	// The original picture of a photo taken of a green scene
	private File takePhoto() throws Exception
	{
		startPreview(Color.GREEN);
		nextFrame(0);
		waitFor(() ->
		{
			// Asked again on each round until ShadowNativeLib holds a photo.
			mCamera.requestPhoto();
			return ShadowNativeLib.photo != null;
		});
		// The original lands in Paper Pictures/Originals under the public pictures folder; the
		// first file that listFiles gives is returned.
		File originals = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Paper Pictures/Originals");
		return originals.listFiles()[0];
	}
	
	@Test public void aPhotoIsSavedAsAnOriginalAndHandedToTheEngine() throws Exception
	{
		File original = takePhoto();
		// Width 240 from a 320 by 240 scene, so width and height are swapped; 120, 160 is the
		// centre pixel of a 240 by 320 picture.
		assertEquals(240, ShadowNativeLib.photo.getWidth());
		assertColour(Color.GREEN, ShadowNativeLib.photo.getPixel(120, 160));
		
		ExifInterface exif = new ExifInterface(new FileInputStream(original));
		// The original is tagged ROTATE_90 in EXIF and 90 in the first MediaStore insert, and
		// ImageLoader does not count it as a processed picture.
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertTrue(exif.getAttribute(ExifInterface.TAG_SOFTWARE).endsWith(" 1.0 (1)"));
		assertEquals(90, (int)shadowOf(mActivity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.ORIENTATION));
		assertFalse(ImageLoader.isPaperArtistImage(mActivity, Uri.fromFile(original)));
	}
	
	@Test public void aPhotoThatTheAppDecodesItselfIsSavedUprightAndTaggedUpright() throws Exception
	{
		// With native JPEG loading off the app decodes the photo itself; the asserts then expect
		// width 240 with NORMAL orientation and 0 in MediaStore, so the stored pixels are already
		// turned.
		ShadowNativeLib.nativeJpegLoad = false;
		ExifInterface exif = new ExifInterface(new FileInputStream(takePhoto()));
		assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		assertEquals(240, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
		assertEquals(0, (int)shadowOf(mActivity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.ORIENTATION));
	}
	
	@Test public void duringACallOrWhenRestrictedTheCameraIsNotOpened() throws Exception
	{
		// The off-hook call state is set before the app starts; the toast and stopped=true show
		// that the preview did not start.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		startPreview(Color.RED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mActivity.getString(R.string.unable_to_start_preview_during_call), ShadowToast.getTextOfLatestToast());
		assertTrue(state(5000, 6000, 0).endsWith("stopped=true"));
		
		Bundle restrictions = new Bundle();
		restrictions.putBoolean("allow_camera", false);
		// A restriction with allow_camera false only shows after a pause and resume, as the two
		// isCameraSupported checks around them expect.
		shadowOf(mActivity.getSystemService(UserManager.class)).setApplicationRestrictions(mActivity.getPackageName(), restrictions);
		assertTrue(mCamera.isCameraSupported());
		mController.pause().resume();
		assertFalse(mCamera.isCameraSupported());
	}
}
