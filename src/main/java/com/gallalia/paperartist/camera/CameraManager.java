/*
 * Drives the android.hardware.Camera API for the activity: startPreview opens the current camera
 * id, picks a preview size, starts NV21 preview into a small pool of callback buffers and reports
 * flash and zoom state through the activity's listeners. Each frame is wrapped in a PreviewFrame
 * and given to the activity, which must hand the buffer back through recycleBuffer, since frames
 * arriving with no free buffer are dropped. Flash, zoom and picture calls act on the open camera;
 * when isGalaxyCamera is true a ParametersEx supplies flash status and optical zoom, polled on
 * each preview frame. stopPreview releases everything and runs before every start.
 */
package com.gallalia.paperartist.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;

import com.gallalia.paperartist.Definitions;
import com.gallalia.paperartist.PaperArtistBaseActivity;
import com.samsung.camerasdk.ParametersEx;
import com.torsato.shared.util.CameraUtil;
import com.torsato.shared.util.Log;
import com.torsato.shared.util.Size;

import java.util.List;

// Runs the camera for the activity: preview frames in callback buffers, flash, zoom, pictures
public class CameraManager implements Camera.PreviewCallback, Camera.OnZoomChangeListener
{
	/**
	 * Codes are consecutive from FLASH_MODE_OFF, so code minus FLASH_MODE_OFF indexes FlashModes.
	 */
	public final static int FLASH_MODE_OFF = 1;
	public final static int FLASH_MODE_AUTO = 2;
	public final static int FLASH_MODE_ON = 3;
	
	/**
	 * Status codes sent along with the mode to the flash listener.
	 */
	public final static int FLASH_STATUS_READY = 11;
	public final static int FLASH_STATUS_CHARGING = 12;
	public final static int FLASH_STATUS_OFF = 13;
	
	// Camera flash modes in the order that cycleFlashMode steps through, for FLASH_MODE_OFF, _AUTO and _ON
	private final static String[] FlashModes =
	{
		Camera.Parameters.FLASH_MODE_OFF,
		Camera.Parameters.FLASH_MODE_AUTO,
		Camera.Parameters.FLASH_MODE_ON,
	};
	/**
	 * Several buffers let the camera fill one while the activity still holds others.
	 */
	private final static int NumPreviewBuffers = 3;
	/**
	 * stepZoom moves by about a tenth of the zoom range per step.
	 */
	private final static int NumZoomSteps = 10;
	
	private final PaperArtistBaseActivity mActivity;
	private final SurfaceView mCameraView;
	private Camera       mCamera = null;
	private ParametersEx mParametersEx = null;
	/**
	 * Camera index; cycleCamera advances it and it is kept across restarts.
	 */
	private int          mCameraId = 0;
	private boolean      mIsFrontCamera = false;
	private boolean      mIsRotated90 = false;
	/**
	 * Degrees passed with each picture taken, worked out from the sensor and display rotation in
	 * startPreview.
	 */
	private int          mPictureRotation = 0;
	private int          mPreviewWidth = 0;
	private int          mPreviewHeight = 0;
	/**
	 * Size of one NV21 frame at the current preview size; recycleBuffer rejects buffers of any
	 * other length.
	 */
	private int          mBufferSize = 0;
	private int          mFlashMode = FLASH_MODE_OFF;
	/**
	 * Set while a capture is pending so canTakePicture refuses a second one; cleared by the
	 * callback, a failed call or stopPreview.
	 */
	private boolean      mIsTakingPicture = false;
	private String       mGpuVendorName = null;
	
	// =================================================================
	public CameraManager(PaperArtistBaseActivity activity, SurfaceView cameraView)
	{
		mActivity = activity;
		mCameraView = cameraView;
	}
	
	// =================================================================
	public boolean startPreview(int approxWidth, int approxHeight)
	{
		// Releases any open camera first, so a restart never holds two cameras open.
		stopPreview();
		// During a call the camera is not opened; returning true reports the call rather than a
		// failure.
		if (isCallInProgress())
		{
			mActivity.mCameraInterfaceInstance.onCallInProgress();
			return true;
		}
		// An id at or past the camera count is reported as a failure.
		if (mCameraId >= Camera.getNumberOfCameras())
		{
			return false;
		}
		mCamera = CameraUtil.initializeCamera(mCameraId);
		if (mCamera == null)
		{
			return false;
		}
		
		try
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
			// getRotation gives 0 to 3 quarter turns; times 90 gives degrees.
			int displayRotation = mActivity.getWindowManager().getDefaultDisplay().getRotation() * 90;
			mIsFrontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
			// Sensors mounted at 90 or 270 degrees give frames whose width and height are swapped
			// relative to a portrait display.
			mIsRotated90 = (info.orientation % 180) != 0;
			// Example: a back camera at 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0;
			// a front camera at 270 with the display at 90 gives (270 + 90) % 360 = 0.
			mPictureRotation = mIsFrontCamera ?
				(info.orientation + displayRotation) % 360 :
				(info.orientation - displayRotation + 360) % 360;
			
			// The supported preview size closest in area to the one that the activity wants
			Camera.Parameters params = mCamera.getParameters();
			// Target area in pixels, worked out by the activity from the engine's request and the
			// view size.
			int desiredArea = mActivity.getDesiredPreviewRes(approxWidth, approxHeight, mCameraView.getWidth(), mCameraView.getHeight());
			// Chosen by area rather than exact dimensions, so the aspect ratio can differ from the
			// view.
			Size size = CameraUtil.getClosestSize("preview-size-values", CameraUtil.getSupportedPreviewSizes(params), desiredArea, 1);
			mPreviewWidth = size.getWidth();
			mPreviewHeight = size.getHeight();
			params.setPreviewSize(mPreviewWidth, mPreviewHeight);
			// NV21 is the format that the buffer size below and PreviewFrame rely on.
			params.setPreviewFormat(ImageFormat.NV21);
			mCamera.setParameters(params);
			
			mCamera.setPreviewDisplay(mCameraView.getHolder());
			// NV21 uses 12 bits per pixel: 640x480 gives 640 * 480 * 12 / 8 = 460800 bytes.
			mBufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
			for (int i = 0; i < NumPreviewBuffers; ++i)
			{
				mCamera.addCallbackBuffer(new byte[mBufferSize]);
			}
			// Frames are delivered only into buffers added to the pool; one arriving with none
			// free is dropped.
			mCamera.setPreviewCallbackWithBuffer(this);
			mCamera.startPreview();
			Log.logr("Camera " + mCameraId + " preview started: " + size);
			
			if (Definitions.isGalaxyCamera())
			{
				// ParametersEx exists only while a preview runs on matching devices; its presence
				// switches flash status and continuous zoom over to it.
				mParametersEx = new ParametersEx(mCamera);
			}
			// Unknown or unsupported flash strings map to FLASH_MODE_OFF.
			mFlashMode = getFlashModeCode(params.getFlashMode());
			reportFlashState();
			// Reported as a fraction of the maximum, e.g. zoom 15 of 30 gives 0.5, or -1 when the
			// camera cannot zoom.
			mActivity.getZoomChangedListener().onZoomChanged(isStepZoomSupported() ? (float)params.getZoom() / CameraUtil.getMaxZoom(mCamera) : -1);
			return true;
		}
		catch (Exception e)
		{
			Log.loge(e);
			// Releases the partly set-up camera so none stays open after a failed start.
			stopPreview();
			return false;
		}
	}
	
	// =================================================================
	public void stopPreview()
	{
		if (mCamera != null)
		{
			// Detaching the callback first stops frames from arriving while the camera shuts down.
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mParametersEx = null;
		// A pending picture ends with its camera, so the flag must not block the next session.
		mIsTakingPicture = false;
	}
	
	// =================================================================
	public boolean cycleCamera(int approxWidth, int approxHeight)
	{
		stopPreview();
		int numCameras = Camera.getNumberOfCameras();
		if (numCameras > 0)
		{
			// Wraps round: with two cameras the id goes 0, 1, 0; with none it stays unchanged.
			mCameraId = (mCameraId + 1) % numCameras;
		}
		return startPreview(approxWidth, approxHeight);
	}
	
	// =================================================================
	@Override public void onPreviewFrame(byte[] data, Camera camera)
	{
		if (data != null)
		{
			// The buffer is handed over, not copied, and stays out of the pool until recycleBuffer
			// returns it; the front camera is flagged as X-mirrored.
			mActivity.onPreviewFrame(new PreviewFrame(data, mPreviewWidth, mPreviewHeight, mIsFrontCamera, false, mIsRotated90, mCameraId));
		}
		if (mParametersEx != null)
		{
			// Polling here ties the extended flash and zoom updates to the preview frame rate.
			checkParametersEx();
		}
	}
	
	// =================================================================
	// Gives a used preview buffer back to the camera
	public void recycleBuffer(byte[] buffer)
	{
		// A local copy keeps the null check and the call on the same camera even if mCamera
		// changes meanwhile.
		Camera camera = mCamera;
		// The length check keeps buffers from an earlier preview size out of the pool.
		if ((camera != null) && (buffer.length == mBufferSize))
		{
			try
			{
				camera.addCallbackBuffer(buffer);
			}
			catch (RuntimeException e)
			{
				// The camera was released meanwhile
			}
		}
	}
	
	// =================================================================
	public boolean isFrontCamera()
	{
		return mIsFrontCamera;
	}
	
	// =================================================================
	public boolean isCameraSwitchSupported()
	{
		return Camera.getNumberOfCameras() > 1;
	}
	
	// =================================================================
	public boolean canTakePicture()
	{
		return (mCamera != null) && !mIsTakingPicture;
	}
	
	// =================================================================
	public boolean takePicture()
	{
		try
		{
			mIsTakingPicture = true;
			// Captured now so the picture is tagged with the rotation in force when it was
			// requested.
			final int rotation = mPictureRotation;
			mCamera.takePicture(null, null, new Camera.PictureCallback()
			{
				@Override public void onPictureTaken(byte[] data, Camera camera)
				{
					// Cleared before the handoff so the activity may start another capture from
					// onPictureTaken.
					mIsTakingPicture = false;
					mActivity.onPictureTaken(data, rotation);
				}
			});
			return true;
		}
		catch (RuntimeException e)
		{
			Log.loge(e);
			mIsTakingPicture = false;
			return false;
		}
	}
	
	// =================================================================
	// Flash: off, auto and on in turn, skipping those that the camera lacks
	public void cycleFlashMode()
	{
		if (mCamera != null)
		{
			List<String> supportedModes = mCamera.getParameters().getSupportedFlashModes();
			// A null list means the camera offers no flash modes, so nothing changes.
			for (int i = 1; (supportedModes != null) && (i <= FlashModes.length); ++i)
			{
				// From AUTO (2): i = 1 gives (2 - 1 + 1) % 3 + 1 = 3 (ON), i = 2 gives 1 (OFF), i
				// = 3 returns to AUTO; the first supported mode is applied.
				int mode = (mFlashMode - FLASH_MODE_OFF + i) % FlashModes.length + FLASH_MODE_OFF;
				if (supportedModes.contains(FlashModes[mode - FLASH_MODE_OFF]))
				{
					setFlashMode(mode);
					break;
				}
			}
		}
	}
	
	// =================================================================
	public void setFlashOff()
	{
		if (mCamera != null)
		{
			setFlashMode(FLASH_MODE_OFF);
		}
	}
	
	// =================================================================
	private void setFlashMode(int mode)
	{
		// Needs an open camera; setFlashOff and cycleFlashMode check mCamera before calling.
		Camera.Parameters params = mCamera.getParameters();
		params.setFlashMode(FlashModes[mode - FLASH_MODE_OFF]);
		mCamera.setParameters(params);
		mFlashMode = mode;
		reportFlashState();
	}
	
	// =================================================================
	private static int getFlashModeCode(String flashMode)
	{
		for (int i = 0; i < FlashModes.length; ++i)
		{
			if (FlashModes[i].equals(flashMode))
			{
				return FLASH_MODE_OFF + i;
			}
		}
		// Null or unknown strings fall back to off.
		return FLASH_MODE_OFF;
	}
	
	// =================================================================
	// A Galaxy Camera tells whether its flash is charging; other cameras have a flash or none
	private int getFlashStatus()
	{
		if (mParametersEx != null)
		{
			String status = mParametersEx.getFlashStatus();
			// Any other status string, including null, counts as off.
			return
				ParametersEx.FLASH_STATUS_READY.equals(status)    ? FLASH_STATUS_READY :
				ParametersEx.FLASH_STATUS_CHARGING.equals(status) ? FLASH_STATUS_CHARGING :
				FLASH_STATUS_OFF;
		}
		List<String> supportedModes = mCamera.getParameters().getSupportedFlashModes();
		// Without ParametersEx there is no charging state: a camera that supports FLASH_MODE_ON is
		// reported as ready.
		return ((supportedModes != null) && supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) ?
			FLASH_STATUS_READY : FLASH_STATUS_OFF;
	}
	
	// =================================================================
	private void reportFlashState()
	{
		mActivity.getFlashStateChangedListener().onFlashStateChanged(mFlashMode, getFlashStatus());
	}
	
	// =================================================================
	// Zoom levels go from 0 (widest) to 1 (longest); -1 when the camera can't zoom
	public boolean isStepZoomSupported()
	{
		return CameraUtil.isZoomSupported(mCamera);
	}
	
	// =================================================================
	public boolean isSmoothZoomSupported()
	{
		// ParametersEx counts as smooth zoom because continuous zoom then drives its optical zoom
		// instead.
		return (mParametersEx != null) || ((mCamera != null) && mCamera.getParameters().isSmoothZoomSupported());
	}
	
	// =================================================================
	public float stepZoom(int direction)
	{
		if (!isStepZoomSupported())
		{
			return -1;
		}
		int maxZoom = CameraUtil.getMaxZoom(mCamera);
		// With a maximum of 30 the step is 3; a maximum below 10 still moves by 1.
		int step = Math.max(1, maxZoom / NumZoomSteps);
		// direction is a signed number of steps; setZoom clamps the result.
		return setZoom(mCamera.getParameters().getZoom() + direction * step, maxZoom);
	}
	
	// =================================================================
	public float setZoomLevel(float level)
	{
		if (!isStepZoomSupported())
		{
			return -1;
		}
		int maxZoom = CameraUtil.getMaxZoom(mCamera);
		// Level 0.5 with a maximum of 30 rounds to zoom 15; levels outside 0 to 1 are clamped by
		// setZoom.
		return setZoom(Math.round(level * maxZoom), maxZoom);
	}
	
	// =================================================================
	private float setZoom(int zoom, int maxZoom)
	{
		// Clamping to 0..maxZoom keeps the returned fraction within 0 to 1 when maxZoom is
		// positive.
		zoom = Math.max(0, Math.min(maxZoom, zoom));
		CameraUtil.setZoom(mCamera, zoom);
		return (float)zoom / maxZoom;
	}
	
	// =================================================================
	// A Galaxy Camera moves its optical zoom; other cameras zoom smoothly when they can
	public void startContinuousZoom(int direction)
	{
		if (mParametersEx != null)
		{
			if (direction > 0)
			{
				mParametersEx.setOpticalZoomContinuousTele();
			}
			else
			{
				mParametersEx.setOpticalZoomContinuousWide();
			}
			// ParametersEx changes take effect only after updateParameters; the resulting zoom is
			// read back in checkParametersEx.
			mParametersEx.updateParameters();
		}
		else if (isSmoothZoomSupported())
		{
			// The listener reports each intermediate level; the target is the end of the range, so
			// zoom runs until stopContinuousZoom or that end.
			mCamera.setZoomChangeListener(this);
			mCamera.startSmoothZoom((direction > 0) ? CameraUtil.getMaxZoom(mCamera) : 0);
		}
	}
	
	// =================================================================
	public void stopContinuousZoom()
	{
		if (mParametersEx != null)
		{
			mParametersEx.setOpticalZoomStop();
			mParametersEx.updateParameters();
		}
		else if (isSmoothZoomSupported())
		{
			mCamera.stopSmoothZoom();
		}
	}
	
	// =================================================================
	@Override public void onZoomChange(int zoomValue, boolean stopped, Camera camera)
	{
		// Converts the raw level to the same 0 to 1 fraction as the other zoom reports.
		mActivity.getZoomChangedListener().onZoomChanged((float)zoomValue / CameraUtil.getMaxZoom(camera));
	}
	
	// =================================================================
	// The Galaxy Camera's flash status and optical zoom, as they change
	private void checkParametersEx()
	{
		// Reloaded before reading the flags so they reflect the latest device state.
		mParametersEx.reloadParameters();
		int flags = mParametersEx.getChangedStatusFlags();
		if ((flags & ParametersEx.FLAG_FLASH_STATUS) != 0)
		{
			reportFlashState();
		}
		if ((flags & ParametersEx.FLAG_ZOOM_LEVEL) != 0)
		{
			// Math.max(1, ...) avoids dividing by zero when the maximum zoom is reported as 0.
			mActivity.getZoomChangedListener().onZoomChanged((float)mParametersEx.getZoom() / Math.max(1, mParametersEx.getMaxZoom()));
		}
		// Resetting after handling reports each change once rather than on every frame.
		mParametersEx.resetChangedStatusFlags();
	}
	
	// =================================================================
	private boolean isCallInProgress()
	{
		TelephonyManager telephonyManager = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing counts as well as an active call, since any state other than idle is treated as
		// busy.
		return (telephonyManager != null) && (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
	}
	
	// =================================================================
	public void setGpuVendorName(String name)
	{
		mGpuVendorName = name;
		Log.logr("GPU vendor: " + mGpuVendorName);
	}
}
