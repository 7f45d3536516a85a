/*
 * Immutable record of one NV21 preview frame plus the orientation flags and camera id the engine
 * needs to draw it. The buffer is held by reference, so whoever receives it hands it back through
 * CameraManager.recycleBuffer and must not use it afterwards.
 */
package com.gallalia.paperartist.camera;

// One preview frame (NV21) in a callback buffer that goes back to the camera once used
public class PreviewFrame
{
	private final byte[] mBuffer;
	private final int mWidth;
	private final int mHeight;
	/**
	 * CameraManager sets X-mirroring for the front camera and never sets Y-mirroring.
	 */
	private final boolean mIsXMirrored;
	private final boolean mIsYMirrored;
	private final boolean mIsRotated90;
	private final int mCameraId;
	
	// =================================================================
	public PreviewFrame(byte[] buffer, int width, int height, boolean isXMirrored, boolean isYMirrored, boolean isRotated90, int cameraId)
	{
		mBuffer = buffer;
		mWidth = width;
		mHeight = height;
		mIsXMirrored = isXMirrored;
		mIsYMirrored = isYMirrored;
		mIsRotated90 = isRotated90;
		mCameraId = cameraId;
	}
	
	public byte[] getBuffer()      { return mBuffer; }
	public int getWidth()          { return mWidth; }
	public int getHeight()         { return mHeight; }
	public boolean isXMirrored()   { return mIsXMirrored; }
	public boolean isYMirrored()   { return mIsYMirrored; }
	public boolean isRotated90()   { return mIsRotated90; }
	public int getCameraId()       { return mCameraId; }
}
