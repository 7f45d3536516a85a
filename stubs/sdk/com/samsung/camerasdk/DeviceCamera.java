/*
 * Stand-in for the DeviceCamera class of Samsung's camera SDK, which no registry serves: the
 * backend that ParametersEx builds on a Galaxy Camera. All it shares with the emulator stands in
 * DeviceBase; what it adds is the hardware that the Galaxy Camera's lens has and the emulator
 * lacks: optical image stabilisation and a focus-assist lamp.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;

public class DeviceCamera extends DeviceBase
{
	public DeviceCamera(Camera camera)
	{
		super(camera);
	}

	@Override
	public boolean isOisSupported()
	{
		return true;
	}

	@Override
	public boolean isFocusAssistLampSupported()
	{
		return true;
	}
}
