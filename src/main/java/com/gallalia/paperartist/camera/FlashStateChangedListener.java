/*
 * Receives flash mode and status codes whenever CameraManager applies or detects a flash change.
 */
package com.gallalia.paperartist.camera;

public interface FlashStateChangedListener
{
	// flashMode: CameraManager.FLASH_MODE_*, flashStatus: CameraManager.FLASH_STATUS_*
	void onFlashStateChanged(int flashMode, int flashStatus);
}
