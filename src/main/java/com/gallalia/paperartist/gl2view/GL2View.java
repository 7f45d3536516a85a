/*
 * Hosts the engine's GLES 2.0 rendering on a GLSurfaceView that draws only when a render is
 * requested. Its renderer forwards surface creation, size changes and each frame to NativeLib on
 * the GL thread, tagged with the app instance id set by the activity, and passes the activity's
 * four callback interfaces with every frame.
 */
package com.gallalia.paperartist.gl2view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.gallalia.paperartist.NativeLib;
import com.gallalia.paperartist.PaperArtistBaseActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The engine's surface: GLES 2, drawn when the app asks for a frame
public class GL2View extends GLSurfaceView
{
	private final PaperArtistBaseActivity mActivity;
	/**
	 * Volatile because the activity sets it while the renderer reads it on the GL thread; 0 is
	 * sent until it is set.
	 */
	private volatile int mAppInstanceId = 0;
	
	// =================================================================
	public GL2View(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The view must be inflated by a PaperArtistBaseActivity; any other context fails this
		// cast.
		mActivity = (PaperArtistBaseActivity)context;
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	// =================================================================
	public void setAppInstanceId(int appInstanceId)
	{
		mAppInstanceId = appInstanceId;
	}
	
	// =================================================================
	private class Renderer implements GLSurfaceView.Renderer
	{
		@Override public void onSurfaceCreated(GL10 unused, EGLConfig config)
		{
			// The vendor string is read here because GL queries need a current context, which
			// exists on this thread.
			mActivity.setGpuVendorName(GLES20.glGetString(GLES20.GL_VENDOR));
			NativeLib.onSurfaceCreated(mAppInstanceId, mActivity.isShaderCachingEnabled());
		}
		
		@Override public void onSurfaceChanged(GL10 unused, int width, int height)
		{
			NativeLib.onSurfaceChanged(mAppInstanceId, width, height);
		}
		
		@Override public void onDrawFrame(GL10 unused)
		{
			NativeLib.onDrawFrame(
				mAppInstanceId,
				mActivity.mCameraInterfaceInstance,
				mActivity.mImportExportInterfaceInstance,
				mActivity.mResourceInterfaceInstance,
				mActivity.mSystemInterfaceInstance);
		}
	}
}
