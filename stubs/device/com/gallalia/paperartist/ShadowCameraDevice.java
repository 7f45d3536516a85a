/*
 * Stand-in for the camera device under Robolectric, over Robolectric's own camera shadow: a back
 * camera and a front camera that both see the scene that a run sets (setScene). Preview frames of
 * the scene (NV21, the preview size) fill the callback buffers while the preview runs,
 * takePicture hands its JPEG callback a real JPEG of the scene, and the lens zooms in ten steps,
 * smooth zoom moving one step per frame time and telling the zoom listener.
 */
package com.gallalia.paperartist;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera
{
	private final static int FrameTimeMs = 33;
	private static Bitmap sScene = null;
	
	@RealObject private Camera mCamera;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayDeque<byte[]> mFreeBuffers = new ArrayDeque<byte[]>();
	private Camera.OnZoomChangeListener mZoomListener = null;
	private int mZoomTarget = -1;
	
	public static void setScene(Bitmap scene)
	{
		sScene = scene;
	}
	
	private static Bitmap getScene()
	{
		if (sScene == null)
		{
			sScene = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			sScene.eraseColor(Color.rgb(90, 160, 220));
		}
		return sScene;
	}
	
	@Implementation protected static int getNumberOfCameras()
	{
		// Always two cameras here, whereas Camera.getNumberOfCameras reports the device's own
		// count.
		return 2;
	}
	
	@Implementation protected static void getCameraInfo(int cameraId, Camera.CameraInfo cameraInfo)
	{
		cameraInfo.facing = (cameraId == 0) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		cameraInfo.orientation = (cameraId == 0) ? 90 : 270;
	}
	
	// The lens zooms in ten steps, smoothly too
	@Implementation @Override protected Camera.Parameters getParameters()
	{
		Camera.Parameters params = super.getParameters();
		if (params.get("zoom-supported") == null)
		{
			params.set("zoom-supported", "true");
			params.set("smooth-zoom-supported", "true");
			params.set("max-zoom", 10);
			params.set("zoom", 0);
		}
		return params;
	}
	
	@Implementation @Override protected void addCallbackBuffer(byte[] buffer)
	{
		super.addCallbackBuffer(buffer);
		mFreeBuffers.add(buffer);
		deliverFrames();
	}
	
	@Implementation @Override protected void startPreview()
	{
		super.startPreview();
		deliverFrames();
	}
	
	// Each free buffer gets the next frame of the scene
	private void deliverFrames()
	{
		while (isPreviewing() && !mFreeBuffers.isEmpty())
		{
			final byte[] buffer = mFreeBuffers.poll();
			mHandler.postDelayed(new Runnable()
			{
				@Override public void run()
				{
					if (isPreviewing() && !isReleased())
					{
						Camera.Size size = mCamera.getParameters().getPreviewSize();
						toNv21(Bitmap.createScaledBitmap(getScene(), size.width, size.height, true), buffer);
						invokePreviewCallback(buffer);
					}
				}
			}, FrameTimeMs);
		}
	}
	
	private static void toNv21(Bitmap frame, byte[] buffer)
	{
		int width = frame.getWidth();
		int height = frame.getHeight();
		int[] pixels = new int[width * height];
		frame.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				int c = pixels[y * width + x];
				int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
				buffer[y * width + x] = (byte)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (((x | y) & 1) == 0)
				{
					int uv = width * height + (y / 2) * width + x;
					buffer[uv] = (byte)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					buffer[uv + 1] = (byte)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
	}
	
	/**
	 * The shutter and raw callbacks go unused, unlike the platform, which calls the shutter
	 * callback at capture; the JPEG is the scene at its own size, not at the parameters' picture
	 * size.
	 */
	@Implementation @Override protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg)
	{
		stopPreview();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		getScene().compress(Bitmap.CompressFormat.JPEG, 95, data);
		final byte[] jpegData = data.toByteArray();
		mHandler.post(new Runnable()
		{
			@Override public void run()
			{
				if (jpeg != null)
				{
					jpeg.onPictureTaken(jpegData, mCamera);
				}
			}
		});
	}
	
	@Implementation protected void setZoomChangeListener(Camera.OnZoomChangeListener listener)
	{
		mZoomListener = listener;
	}
	
	@Implementation protected void startSmoothZoom(int value)
	{
		// No range check here; the platform throws IllegalArgumentException for an invalid zoom
		// value.
		mZoomTarget = value;
		mHandler.postDelayed(new Runnable()
		{
			@Override public void run()
			{
				Camera.Parameters params = mCamera.getParameters();
				if ((mZoomTarget < 0) || isReleased())
				{
					return;
				}
				int zoom = params.getZoom() + Integer.signum(mZoomTarget - params.getZoom());
				params.setZoom(zoom);
				boolean stopped = (zoom == mZoomTarget);
				if (mZoomListener != null)
				{
					mZoomListener.onZoomChange(zoom, stopped, mCamera);
				}
				if (stopped)
				{
					mZoomTarget = -1;
				}
				else
				{
					mHandler.postDelayed(this, FrameTimeMs);
				}
			}
		}, FrameTimeMs);
	}
	
	@Implementation protected void stopSmoothZoom()
	{
		// Nothing reaches the zoom listener after this, whereas the platform reports the stop to
		// the listener.
		mZoomTarget = -1;
	}
}
