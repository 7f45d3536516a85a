/*
 * Stand-in for the engine, the native library "paperartist", which is not rebuilt: a Robolectric
 * shadow of NativeLib. It draws nothing. It gives instance ids and keeps what the app sends it
 * (events, textures, shaders, imports, photos, preview frames, camera state) in its public static
 * fields. The picture that it holds (the "source" texture, an import or a photo, whichever came
 * last) is kept as a real bitmap, and saveJpeg writes it as a JPEG. A run or a test plays the
 * engine's requests through the activity's interface instances (see requestTexture).
 */
package com.gallalia.paperartist;

import android.graphics.Bitmap;

import com.gallalia.paperartist.camera.PreviewFrame;
import com.gallalia.paperartist.image.Image;
import com.gallalia.paperartist.image.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(NativeLib.class)
public class ShadowNativeLib
{
	public static boolean nativeJpegLoad = true;
	public static final List<String> events = new ArrayList<String>();
	public static final Map<String, Bitmap> textures = new LinkedHashMap<String, Bitmap>();
	public static final List<String> shaders = new ArrayList<String>();
	public static Bitmap picture;
	public static Bitmap depth;
	public static Bitmap photo;
	public static boolean photoFailed;
	public static Bitmap imported;
	public static String importResult;
	public static String shareResult;
	public static final List<PreviewFrame> previewFrames = new ArrayList<PreviewFrame>();
	public static String cameraState;
	private static String sError;
	private static String sRequestedTexture;
	private static int sLastInstanceId;
	
	// A fresh engine, for each test
	public static synchronized void reset()
	{
		nativeJpegLoad = true;
		events.clear();
		textures.clear();
		shaders.clear();
		picture = depth = photo = imported = null;
		photoFailed = false;
		importResult = shareResult = cameraState = sError = sRequestedTexture = null;
		previewFrames.clear();
	}
	
	// The engine asks for a texture by name, as it does from its frame
	public static synchronized void requestTexture(ResourceInterface resources, String name)
	{
		sRequestedTexture = name;
		try
		{
			resources.requestTextureResourceData(name);
		}
		finally
		{
			sRequestedTexture = null;
		}
	}
	
	private static synchronized void keepTexture(Bitmap bitmap)
	{
		String name = (sRequestedTexture != null) ? sRequestedTexture : "texture " + textures.size();
		textures.put(name, bitmap);
		if (name.equals("source"))
		{
			picture = bitmap;
		}
	}
	
	private static Bitmap decode(byte[] jpegData, int rotation)
	{
		Image image = ImageDecoder.getInstance().decodeData(jpegData, rotation);
		return (image != null) ? image.getBitmap() : null;
	}
	
	// Instances and events
	@Implementation protected static String getCppBuildTime() { return "engine stand-in"; }
	@Implementation protected static synchronized int getOrCreateInstance(int id) { return (id != 0) ? id : ++sLastInstanceId; }
	@Implementation protected static synchronized void destroyInstance(int id) { events.add("destroy " + id); }
	@Implementation protected static synchronized boolean enqueueMessageEvent(int id, int message)
	{
		events.add("message " + message);
		return true;
	}
	@Implementation protected static synchronized void enqueueTouchEvent(int id, int action, float x, float y, float pressure, int touchId, long timestamp)
	{
		events.add("touch " + action + " " + x + "," + y);
	}
	@Implementation protected static synchronized boolean enqueueKeyEvent(int id, int keyId, int action, long timestamp)
	{
		events.add("key " + keyId + " " + action);
		return true;
	}
	@Implementation protected static synchronized boolean hasError() { return sError != null; }
	@Implementation protected static synchronized String getLastErrorMessage() { return sError; }
	
	// Rendering: this engine draws nothing
	@Implementation protected static void onSurfaceCreated(int id, boolean isShaderCachingEnabled) { }
	@Implementation protected static void onSurfaceChanged(int id, int width, int height) { }
	@Implementation protected static void onDrawFrame(int id, CameraInterface camera, ImportExportInterface importExport, ResourceInterface resources, SystemInterface system) { }
	
	// Resources
	@Implementation protected static boolean hasNativeJpegLoad() { return nativeJpegLoad; }
	@Implementation protected static synchronized boolean setTextureData(int[] samples, int width, int height)
	{
		if (samples.length != width * height)
		{
			sError = "Texture data of " + samples.length + " samples for " + width + "x" + height;
			return false;
		}
		keepTexture(Bitmap.createBitmap(samples, width, height, Bitmap.Config.ARGB_8888));
		return true;
	}
	@Implementation protected static synchronized boolean setTextureDataJpeg(byte[] jpegData, int rotation)
	{
		Bitmap bitmap = decode(jpegData, rotation);
		if (bitmap != null)
		{
			keepTexture(bitmap);
		}
		return bitmap != null;
	}
	@Implementation protected static synchronized boolean setDepthData(int[] samples, int width, int height, int rotation)
	{
		depth = Bitmap.createBitmap(samples, width, height, Bitmap.Config.ARGB_8888);
		return true;
	}
	@Implementation protected static synchronized void setShaderProgramData(byte[] data)
	{
		shaders.add(new String(data, 0, data.length - 1));
	}
	
	// Camera
	@Implementation protected static synchronized void setCameraState(boolean cameraSwitchSupported, boolean cameraShutterDisabled,
		boolean isStepZoomSupported, boolean isSmoothZoomSupported, float zoomLevel, int flashStatus, int flashMode, boolean cameraStopped)
	{
		cameraState = "switch=" + cameraSwitchSupported + " shutterDisabled=" + cameraShutterDisabled
			+ " stepZoom=" + isStepZoomSupported + " smoothZoom=" + isSmoothZoomSupported + " zoom=" + zoomLevel
			+ " flashStatus=" + flashStatus + " flashMode=" + flashMode + " stopped=" + cameraStopped;
	}
	@Implementation protected static synchronized void setPreviewImage(byte[] buffer, int width, int height, boolean isXMirrored, boolean isYMirrored, boolean isRotated90, int cameraId)
	{
		previewFrames.add(new PreviewFrame(buffer.clone(), width, height, isXMirrored, isYMirrored, isRotated90, cameraId));
	}
	@Implementation protected static synchronized void setPhoto(int[] samples, int width, int height)
	{
		photo = picture = Bitmap.createBitmap(samples, width, height, Bitmap.Config.ARGB_8888);
	}
	@Implementation protected static synchronized void setPhotoJpeg(byte[] jpegData, int rotation)
	{
		photo = picture = decode(jpegData, rotation);
	}
	@Implementation protected static synchronized void setPhotoFailed() { photoFailed = true; }
	
	// Import, save and share
	@Implementation protected static synchronized void setImport(int[] samples, int width, int height)
	{
		imported = picture = Bitmap.createBitmap(samples, width, height, Bitmap.Config.ARGB_8888);
	}
	@Implementation protected static synchronized void setImportJpeg(byte[] jpegData, int rotation)
	{
		imported = picture = decode(jpegData, rotation);
	}
	@Implementation protected static synchronized void setImportDepth(int[] samples, int width, int height, int rotation)
	{
		depth = Bitmap.createBitmap(samples, width, height, Bitmap.Config.ARGB_8888);
	}
	@Implementation protected static synchronized void setImportResult(boolean succeeded, boolean cancelled, boolean failed)
	{
		importResult = succeeded ? "succeeded" : cancelled ? "cancelled" : failed ? "failed" : "none";
	}
	@Implementation protected static synchronized void setShareResult(boolean succeeded, boolean cancelled, boolean failed)
	{
		shareResult = succeeded ? "succeeded" : cancelled ? "cancelled" : failed ? "failed" : "none";
	}
	@Implementation protected static synchronized boolean saveJpeg(String path)
	{
		if (picture == null)
		{
			return false;
		}
		try
		{
			FileOutputStream out = new FileOutputStream(path);
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
