/*
 * Camera operations handed to the native engine with each drawn frame: support check, preview
 * start and stop, state queries and updates, preview images and photos.
 */
package com.gallalia.paperartist;

// The engine's calls into the camera
public interface CameraInterface
{
	boolean isCameraSupported();
	void startPreview(int approxWidth, int approxHeight);
	void getState();
	void updateState(
		boolean cycleCamera,
		boolean cycleFlashMode,
		boolean disableFlash,
		int stepZoomAction,
		int smoothZoomAction,
		float zoomSliderValue);
	void stopPreview();
	void requestPreviewImage();
	void requestPhoto();
}
