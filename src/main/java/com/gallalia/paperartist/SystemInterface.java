/*
 * Calls the native engine makes into the host app with each frame, for wake locks, battery, toasts
 * and dialogs, sounds, exit, screen size, managed and native memory figures, and settings kept as
 * one string.
 */
package com.gallalia.paperartist;

// The engine's calls into the system: dialogs, toasts, sounds, power, memory and settings
public interface SystemInterface
{
	void requestWakeLock(boolean preventSleeping, boolean preventDimming);
	int getBatteryPercentage();
	void displayToast(String message);
	void displayErrorDialog(String message);
	void displayAppInfoDialog();
	int getDialogResult();
	void playSound(int soundId);
	void exit(boolean requireConfirmation);
	boolean isLargeScreenSupported();
	int getMemoryUsageManaged();
	int getMemoryPeakManaged();
	int getMemoryLimitManaged();
	int getMemoryUsageNative();
	int getMemoryPeakNative();
	int getMemoryLimitNative();
	String loadSettings();
	void saveSettings(String data);
}
