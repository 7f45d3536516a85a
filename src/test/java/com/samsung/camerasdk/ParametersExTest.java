/*
 * Checks a camera parameters wrapper against Robolectric's shadow camera. The wrapper picks its
 * backend from the device brand and model set in ShadowBuild before construction. One camera model
 * gets the full lens controls, an emulator gets the same calls without lens hardware, and other
 * devices are refused. Values set on the wrapper reach the camera through updateParameters, and
 * values the camera reports come back through reloadParameters.
 */
package com.samsung.camerasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ParametersExTest
{
	/**
	 * JUnit builds a new test instance for each test, so each test opens its own camera.
	 */
	private Camera mCamera = Camera.open();

	/**
	 * The model must be set before construction, because the constructor chooses the backend.
	 */
	private ParametersEx onGalaxyCamera()
	{
		ShadowBuild.setModel("EK-GC100");
		return new ParametersEx(mCamera);
	}

	/** Robolectric's camera shares one parameters object; a real camera holds a copy of its own */
	private Camera.Parameters copyOnCamera()
	{
		// Parameters taken from camera 1 give a separate object. It is filled with camera 0's
		// flattened values and installed on camera 0. A value set on the returned object
		// afterwards, such as current-iso or flash-status, acts as a value the camera reports on
		// the next reload.
		Camera.Parameters copy = Camera.open(1).getParameters();
		copy.unflatten(mCamera.getParameters().flatten());
		mCamera.setParameters(copy);
		return copy;
	}

	@Test
	public void galaxyCameraSettingsAreAppliedReloadedAndReadBack()
	{
		ParametersEx parameters = onGalaxyCamera();
		copyOnCamera();
		// The settings stay in the wrapper until updateParameters pushes them. The camera then
		// holds them as string values.
		parameters.setPictureSize(800, 600);
		parameters.setFlashMode(ParametersEx.FLASH_MODE_OFF);
		parameters.setIso(400);
		parameters.setMeteringMode(ParametersEx.METERING_SPOT);
		parameters.setShutterSpeed(8000);
		parameters.setAperture(35);
		parameters.setContrast(1);
		parameters.setOis(true);
		parameters.setPictureMode(ParametersEx.PICTURE_MODE_MANUAL);
		parameters.updateParameters();

		Camera.Parameters applied = mCamera.getParameters();
		assertEquals(800, applied.getPictureSize().width);
		assertEquals("400", applied.get("iso"));
		assertEquals("35", applied.get("aperture"));

		// current-iso is written on the camera's side because it is a reported value, which
		// reloadParameters reads back.
		copyOnCamera().set("current-iso", 400);
		parameters.reloadParameters();
		assertEquals(600, parameters.getPictureSize().height);
		assertEquals(ParametersEx.FLASH_MODE_OFF, parameters.getFlashMode());
		assertEquals(400, parameters.getCurrentIso());
		assertEquals(ParametersEx.METERING_SPOT, parameters.getMeteringMode());
		assertEquals(8000, parameters.getShutterSpeed());
		assertEquals(35, parameters.getAperture());
		assertEquals(1, parameters.getContrast());
		assertTrue(parameters.getOis());
		assertEquals(ParametersEx.PICTURE_MODE_MANUAL, parameters.getPictureMode());
	}

	@Test
	public void changedStatusFlagsAreRaisedBySettersAndReloadsAndClearedByReset()
	{
		ParametersEx parameters = onGalaxyCamera();
		assertEquals(0, parameters.getChangedStatusFlags());
		// Flags combine by bitwise OR. Starting a continuous zoom raises the zoom status flag and
		// the ISO change raises its flag, while setContrast raises none.
		parameters.setOpticalZoomContinuousTele();
		parameters.setContrast(2);
		parameters.setIso(200);
		assertEquals(ParametersEx.FLAG_ISO | ParametersEx.FLAG_ZOOM_STATUS, parameters.getChangedStatusFlags());
		assertEquals(ParametersEx.ZOOM_STATUS_BUSY, parameters.getOpticalZoomStatus());

		parameters.resetChangedStatusFlags();
		assertEquals(0, parameters.getChangedStatusFlags());
		// The settings are pushed first, so the following copy carries them and only flash-status
		// differs on reload.
		parameters.updateParameters();
		copyOnCamera().set("flash-status", ParametersEx.FLASH_STATUS_CHARGING);
		parameters.reloadParameters();
		assertEquals(ParametersEx.FLAG_FLASH_STATUS, parameters.getChangedStatusFlags());
		assertEquals(ParametersEx.FLASH_STATUS_CHARGING, parameters.getFlashStatus());

		// A second reload with the flash status unchanged raises no flag, so the flags mark
		// changes rather than values.
		parameters.resetChangedStatusFlags();
		parameters.reloadParameters();
		assertEquals(0, parameters.getChangedStatusFlags());
	}

	@Test
	public void flattenAndUnflattenRoundTrip()
	{
		ParametersEx parameters = onGalaxyCamera();
		parameters.setIso(800);
		parameters.setPreviewSize(320, 240);
		String flattened = parameters.flatten();
		parameters.setIso(100);
		parameters.setPreviewSize(640, 480);

		// Unflattening restores ISO 800 and the 320 by 240 preview over the later edits.
		// Flattening again gives the same string.
		parameters.unflatten(flattened);
		assertEquals(800, parameters.getIso());
		assertEquals(320, parameters.getPreviewSize().width);
		assertEquals(flattened, parameters.flatten());
	}

	@Test
	public void emulatorBackendServesTheSameCallsWithoutLensHardware()
	{
		// A generic brand with an emulator model selects the emulator backend.
		ShadowBuild.setBrand("generic");
		ShadowBuild.setModel("sdk_gphone64_x86_64");
		ParametersEx parameters = new ParametersEx(mCamera);
		parameters.setIso(1600);
		parameters.setExposureCompensation(2);
		parameters.setOis(true);
		parameters.updateParameters();
		parameters.reloadParameters();

		assertEquals(1600, parameters.getIso());
		// OIS is reported unsupported here, so setOis(true) leaves it false.
		assertEquals(2, parameters.getCurrentExposureValue());
		assertFalse(parameters.isOisSupported());
		assertFalse(parameters.getOis());
	}

	@Test(expected = RuntimeException.class)
	public void otherDevicesAreRefused()
	{
		ShadowBuild.setBrand("samsung");
		ShadowBuild.setModel("GT-I9300");
		new ParametersEx(mCamera);
	}

	@Test
	public void aperturesNarrowAsTheLensZoomsIn()
	{
		// max-zoom is put on the camera before construction. At zoom step 5 the supported
		// apertures run from 45 to 80. Aperture 28 is valid at zoom 0. At zoom 10, 28 and 64 are
		// invalid, while 63 and APERTURE_AUTO are valid.
		mCamera.getParameters().set("max-zoom", 10);
		ParametersEx parameters = onGalaxyCamera();
		assertEquals(Arrays.asList(45, 50, 56, 63, 71, 80), parameters.getSupportedApertures(5));
		assertTrue(parameters.isValidAperture(28));

		parameters.setZoom(10);
		assertFalse(parameters.isValidAperture(28));
		assertFalse(parameters.isValidAperture(64));
		assertTrue(parameters.isValidAperture(63));
		assertTrue(parameters.isValidAperture(ParametersEx.APERTURE_AUTO));
	}

	@Test
	public void aRangeOfOneValueIsUnsupported()
	{
		// Minimum and maximum sharpness both 0 leave a single value, which counts as unsupported.
		// Contrast keeps the camera's own range and stays supported.
		mCamera.getParameters().set("min-sharpness", 0);
		mCamera.getParameters().set("max-sharpness", 0);
		ParametersEx parameters = onGalaxyCamera();
		assertFalse(parameters.isSharpnessSupported());
		assertTrue(parameters.isContrastSupported());
	}
}
