/*
 * Stand-in for the DeviceEmulator class of Samsung's camera SDK, which no registry serves: the
 * backend that ParametersEx builds on the emulator. All it shares with the Galaxy Camera stands in
 * DeviceBase; an emulated camera has no lens hardware, so it has neither optical image
 * stabilisation nor a focus-assist lamp.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;

public class DeviceEmulator extends DeviceBase
{
	public DeviceEmulator(Camera camera)
	{
		super(camera);
	}

	@Override
	public boolean isOisSupported()
	{
		return false;
	}

	@Override
	public boolean isFocusAssistLampSupported()
	{
		return false;
	}
}
