/*
 * Declares the JNI entry points of the native engine, all static and grouped by concern; the
 * instance and rendering calls take an app instance id, while the resource, camera and import
 * calls do not. The Java side pushes input events, surface lifecycle and frame calls into the
 * engine, and onDrawFrame hands over the four callback interfaces through which the engine makes
 * its own requests. Answers to those requests come back through the matching set methods: pixel
 * data, JPEG bytes, camera state, preview frames, photos, imports and share results, with
 * setPhotoFailed and the result flags reporting outcomes.
 */
package com.gallalia.paperartist;

// The JNI bridge to the engine, the native library "paperartist"
public class NativeLib
{
	// =================================================================
	// Instances and events
	public static native String getCppBuildTime();
	public static native int getOrCreateInstance(int appInstanceId);
	public static native void destroyInstance(int appInstanceId);
	public static native boolean enqueueMessageEvent(int appInstanceId, int message);
	public static native void enqueueTouchEvent(int appInstanceId, int action, float x, float y, float pressure, int touchId, long timestamp);
	public static native boolean enqueueKeyEvent(int appInstanceId, int keyId, int action, long timestamp);
	public static native boolean hasError();
	public static native String getLastErrorMessage();
	
	// =================================================================
	// Rendering: the surface and each frame, with the interfaces that the engine calls back
	public static native void onSurfaceCreated(int appInstanceId, boolean isShaderCachingEnabled);
	public static native void onSurfaceChanged(int appInstanceId, int width, int height);
	/**
	 * The four interfaces are passed on every frame, so the engine always gets the activity's
	 * current instances rather than ones stored once.
	 */
	public static native void onDrawFrame(
		int appInstanceId,
		CameraInterface cameraInterface,
		ImportExportInterface importExportInterface,
		ResourceInterface resourceInterface,
		SystemInterface systemInterface);
	
	// =================================================================
	// Resources
	public static native boolean hasNativeJpegLoad();
	public static native boolean setTextureData(int[] samples, int width, int height);
	/**
	 * Each JPEG setter pairs with a pixel-array setter: callers pass either encoded bytes with a
	 * rotation or decoded samples with their width and height.
	 */
	public static native boolean setTextureDataJpeg(byte[] jpegData, int rotation);
	public static native boolean setDepthData(int[] samples, int width, int height, int rotation);
	public static native void setShaderProgramData(byte[] data);
	
	// =================================================================
	// Camera
	public static native void setCameraState(
		boolean cameraSwitchSupported,
		boolean cameraShutterDisabled,
		boolean isStepZoomSupported,
		boolean isSmoothZoomSupported,
		float zoomLevel,
		int flashStatus,
		int flashMode,
		boolean cameraStopped);
	/**
	 * The flags describe how the buffer is oriented; CameraManager sends the front camera as
	 * X-mirrored and never sets Y-mirroring.
	 */
	public static native void setPreviewImage(byte[] buffer, int width, int height, boolean isXMirrored, boolean isYMirrored, boolean isRotated90, int cameraId);
	public static native void setPhoto(int[] samples, int width, int height);
	public static native void setPhotoJpeg(byte[] jpegData, int rotation);
	public static native void setPhotoFailed();
	
	// =================================================================
	// Import, save and share
	public static native void setImport(int[] samples, int width, int height);
	public static native void setImportJpeg(byte[] jpegData, int rotation);
	public static native void setImportDepth(int[] samples, int width, int height, int rotation);
	/**
	 * Three separate flags let success, cancellation and failure be told apart.
	 */
	public static native void setImportResult(boolean succeeded, boolean cancelled, boolean failed);
	public static native void setShareResult(boolean succeeded, boolean cancelled, boolean failed);
	public static native boolean saveJpeg(String path);
}
