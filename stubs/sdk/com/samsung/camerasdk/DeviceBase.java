/*
 * Stand-in for the DeviceBase class of Samsung's camera SDK, which no registry serves: written from
 * what ParametersEx calls. It keeps the Camera.Parameters of the camera handed in: the standard
 * settings go through their own typed calls, the SDK's extra settings are plain keys of the same
 * parameters, seeded with a default where the camera reports none. Apply() hands the parameters to
 * the camera and reloadParameters() reads them back. The changed-status flags gather the FLAG_ bits
 * of the watched values that a setter or a reload changed, until resetChangedStatusFlags.
 * DeviceCamera and DeviceEmulator add what the Galaxy Camera and the emulator do not share.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class DeviceBase
{
	private static final String KEY_ISO = "iso";
	private static final String KEY_ISO_VALUES = "iso-values";
	private static final String KEY_CURRENT_ISO = "current-iso";
	private static final String KEY_METERING = "metering";
	private static final String KEY_METERING_VALUES = "metering-values";
	// shutter speeds in microseconds
	private static final String KEY_SHUTTER_SPEED = "shutter-speed";
	private static final String KEY_SHUTTER_SPEED_VALUES = "shutter-speed-values";
	private static final String KEY_CURRENT_SHUTTER_SPEED = "current-shutter-speed";
	// apertures as ten times the f-number (28 is f/2.8)
	private static final String KEY_APERTURE = "aperture";
	private static final String KEY_APERTURE_VALUES = "aperture-values";
	private static final String KEY_CURRENT_APERTURE = "current-aperture";
	// the widest aperture of the lens at the wide and at the tele end of its zoom
	private static final String KEY_MIN_APERTURE_WIDE = "min-aperture-wide";
	private static final String KEY_MIN_APERTURE_TELE = "min-aperture-tele";
	private static final String KEY_EXPOSURE_COMPENSATION = "exposure-compensation";
	private static final String KEY_CURRENT_EXPOSURE_VALUE = "current-exposure-value";
	private static final String KEY_CONTRAST = "contrast";
	private static final String KEY_MIN_CONTRAST = "min-contrast";
	private static final String KEY_MAX_CONTRAST = "max-contrast";
	private static final String KEY_SATURATION = "saturation";
	private static final String KEY_MIN_SATURATION = "min-saturation";
	private static final String KEY_MAX_SATURATION = "max-saturation";
	private static final String KEY_SHARPNESS = "sharpness";
	private static final String KEY_MIN_SHARPNESS = "min-sharpness";
	private static final String KEY_MAX_SHARPNESS = "max-sharpness";
	private static final String KEY_OIS = "ois";
	private static final String KEY_PICTURE_MODE = "picture-mode";
	private static final String KEY_PICTURE_MODE_VALUES = "picture-mode-values";
	private static final String KEY_FOCUS_ASSIST_LAMP = "focus-assist-lamp";
	private static final String KEY_AUTO_CONTRAST = "auto-contrast";
	private static final String KEY_FLASH_COMPENSATION = "flash-compensation";
	private static final String KEY_MIN_FLASH_COMPENSATION = "min-flash-compensation";
	private static final String KEY_MAX_FLASH_COMPENSATION = "max-flash-compensation";
	private static final String KEY_FLASH_COMPENSATION_STEP = "flash-compensation-step";
	private static final String KEY_FLASH_STATUS = "flash-status";
	private static final String KEY_OPTICAL_ZOOM_ACTION = "optical-zoom-action";
	private static final String KEY_OPTICAL_ZOOM_STATUS = "optical-zoom-status";
	private static final String KEY_ZOOM = "zoom";

	/**
	 * Key and value pairs set where the camera reports no value of its own.
	 */
	private static final String[] DEFAULTS =
	{
		KEY_ISO, "0", KEY_ISO_VALUES, "100,200,400,800,1600,3200",
		KEY_METERING, ParametersEx.METERING_MATRIX, KEY_METERING_VALUES, "matrix,center,spot",
		KEY_SHUTTER_SPEED, "0",
		KEY_SHUTTER_SPEED_VALUES, "500,1000,2000,4000,8000,16667,33333,66667,125000,250000,500000,1000000,2000000,4000000,8000000,16000000",
		KEY_APERTURE, "0", KEY_APERTURE_VALUES, "28,32,35,40,45,50,56,63,71,80",
		KEY_MIN_APERTURE_WIDE, "28", KEY_MIN_APERTURE_TELE, "59",
		KEY_CONTRAST, "0", KEY_MIN_CONTRAST, "-2", KEY_MAX_CONTRAST, "2",
		KEY_SATURATION, "0", KEY_MIN_SATURATION, "-2", KEY_MAX_SATURATION, "2",
		KEY_SHARPNESS, "0", KEY_MIN_SHARPNESS, "-2", KEY_MAX_SHARPNESS, "2",
		KEY_OIS, "false", KEY_FOCUS_ASSIST_LAMP, "false", KEY_AUTO_CONTRAST, "false",
		KEY_PICTURE_MODE, ParametersEx.PICTURE_MODE_PROGRAM, KEY_PICTURE_MODE_VALUES, "program,a,s,m",
		KEY_FLASH_COMPENSATION, "0", KEY_MIN_FLASH_COMPENSATION, "-4", KEY_MAX_FLASH_COMPENSATION, "4",
		KEY_FLASH_COMPENSATION_STEP, "0.5",
		KEY_FLASH_STATUS, ParametersEx.FLASH_STATUS_OFF, KEY_OPTICAL_ZOOM_STATUS, ParametersEx.ZOOM_STATUS_IDLE,
	};

	/**
	 * The values that the changed-status flags watch, each with its flag: a setting and, where the
	 * camera reports one, the value it is using now.
	 */
	private static final String[] WATCHED_KEYS =
	{
		KEY_APERTURE, KEY_CURRENT_APERTURE, KEY_SHUTTER_SPEED, KEY_CURRENT_SHUTTER_SPEED,
		KEY_EXPOSURE_COMPENSATION, KEY_CURRENT_EXPOSURE_VALUE, KEY_ISO, KEY_CURRENT_ISO,
		KEY_FLASH_STATUS, KEY_OPTICAL_ZOOM_STATUS, KEY_ZOOM,
	};
	private static final int[] WATCHED_FLAGS =
	{
		ParametersEx.FLAG_APERTURE, ParametersEx.FLAG_APERTURE, ParametersEx.FLAG_SHUTTER, ParametersEx.FLAG_SHUTTER,
		ParametersEx.FLAG_EV, ParametersEx.FLAG_EV, ParametersEx.FLAG_ISO, ParametersEx.FLAG_ISO,
		ParametersEx.FLAG_FLASH_STATUS, ParametersEx.FLAG_ZOOM_STATUS, ParametersEx.FLAG_ZOOM_LEVEL,
	};

	private final Camera mCamera;
	private Camera.Parameters mParameters;
	/**
	 * The watched values as last seen, kept as text: the camera may hand back the very object that
	 * it was given, so a change shows only against a copy.
	 */
	private final String[] mSeenValues = new String[WATCHED_KEYS.length];
	private int mChangedStatusFlags = 0;

	public DeviceBase(Camera camera)
	{
		mCamera = camera;
		reloadParameters();
		resetChangedStatusFlags();
	}

	public abstract boolean isOisSupported();

	public abstract boolean isFocusAssistLampSupported();

	public void Apply()
	{
		mCamera.setParameters(mParameters);
	}

	public void reloadParameters()
	{
		mParameters = mCamera.getParameters();
		for (int i = 0; i < DEFAULTS.length; i += 2)
		{
			if (mParameters.get(DEFAULTS[i]) == null)
			{
				mParameters.set(DEFAULTS[i], DEFAULTS[i + 1]);
			}
		}
		noteChanges();
	}

	/**
	 * Raises the flag of each watched value that differs from the one last seen.
	 */
	private void noteChanges()
	{
		for (int i = 0; i < WATCHED_KEYS.length; i++)
		{
			String value = mParameters.get(WATCHED_KEYS[i]);
			if (value == null ? mSeenValues[i] != null : !value.equals(mSeenValues[i]))
			{
				mChangedStatusFlags |= WATCHED_FLAGS[i];
				mSeenValues[i] = value;
			}
		}
	}

	public int getChangedStatusFlags()
	{
		return mChangedStatusFlags;
	}

	public void resetChangedStatusFlags()
	{
		mChangedStatusFlags = 0;
	}

	private List<Integer> getInts(String key)
	{
		List<Integer> values = new ArrayList<Integer>();
		for (String value : mParameters.get(key).split(","))
		{
			values.add(Integer.parseInt(value));
		}
		return values;
	}

	/**
	 * The value that the camera reports under key, or otherwise the fallback.
	 */
	private int getReported(String key, int fallback)
	{
		String value = mParameters.get(key);
		return value != null ? Integer.parseInt(value) : fallback;
	}

	private boolean getBoolean(String key)
	{
		return Boolean.parseBoolean(mParameters.get(key));
	}

	// ISO, metering, shutter speed and aperture

	public List<Integer> getSupportedIso()
	{
		return getInts(KEY_ISO_VALUES);
	}

	public int getIso()
	{
		return mParameters.getInt(KEY_ISO);
	}

	public int getCurrentIso()
	{
		return getReported(KEY_CURRENT_ISO, getIso());
	}

	public void setIso(int value)
	{
		mParameters.set(KEY_ISO, value);
		noteChanges();
	}

	public List<String> getSupportedMeteringModes()
	{
		return Arrays.asList(mParameters.get(KEY_METERING_VALUES).split(","));
	}

	public String getMeteringMode()
	{
		return mParameters.get(KEY_METERING);
	}

	public void setMeteringMode(String metering)
	{
		mParameters.set(KEY_METERING, metering);
	}

	public List<Integer> getSupportedShutterSpeeds()
	{
		return getInts(KEY_SHUTTER_SPEED_VALUES);
	}

	public int getShutterSpeed()
	{
		return mParameters.getInt(KEY_SHUTTER_SPEED);
	}

	public int getCurrentShutterSpeed()
	{
		return getReported(KEY_CURRENT_SHUTTER_SPEED, getShutterSpeed());
	}

	public void setShutterSpeed(int time)
	{
		mParameters.set(KEY_SHUTTER_SPEED, time);
		noteChanges();
	}

	public List<Integer> getSupportedApertures()
	{
		return getSupportedApertures(getZoom());
	}

	/**
	 * The lens opens less as it zooms in: its widest aperture goes in step with the zoom from the
	 * wide end's to the tele end's, and the apertures wider than that drop out.
	 */
	public List<Integer> getSupportedApertures(int zoom)
	{
		int wide = mParameters.getInt(KEY_MIN_APERTURE_WIDE);
		int maxZoom = getMaxZoom();
		int widest = maxZoom > 0 ? wide + (mParameters.getInt(KEY_MIN_APERTURE_TELE) - wide) * zoom / maxZoom : wide;
		List<Integer> apertures = new ArrayList<Integer>();
		for (int value : getInts(KEY_APERTURE_VALUES))
		{
			if (value >= widest)
			{
				apertures.add(value);
			}
		}
		return apertures;
	}

	public int getAperture()
	{
		return mParameters.getInt(KEY_APERTURE);
	}

	public int getCurrentAperture()
	{
		return getReported(KEY_CURRENT_APERTURE, getAperture());
	}

	public void setAperture(int value)
	{
		mParameters.set(KEY_APERTURE, value);
		noteChanges();
	}

	/**
	 * Auto, or an aperture that the lens has at its present zoom.
	 */
	public boolean isValidAperture(int value)
	{
		return value == ParametersEx.APERTURE_AUTO || getSupportedApertures().contains(value);
	}

	// Contrast, saturation and sharpness: supported where their range holds more than one value

	public void setContrast(int value)
	{
		mParameters.set(KEY_CONTRAST, value);
	}

	public int getContrast()
	{
		return mParameters.getInt(KEY_CONTRAST);
	}

	public int getMinContrast()
	{
		return mParameters.getInt(KEY_MIN_CONTRAST);
	}

	public int getMaxContrast()
	{
		return mParameters.getInt(KEY_MAX_CONTRAST);
	}

	public boolean isContrastSupported()
	{
		return getMaxContrast() > getMinContrast();
	}

	public void setSaturation(int value)
	{
		mParameters.set(KEY_SATURATION, value);
	}

	public int getSaturation()
	{
		return mParameters.getInt(KEY_SATURATION);
	}

	public int getMinSaturation()
	{
		return mParameters.getInt(KEY_MIN_SATURATION);
	}

	public int getMaxSaturation()
	{
		return mParameters.getInt(KEY_MAX_SATURATION);
	}

	public boolean isSaturationSupported()
	{
		return getMaxSaturation() > getMinSaturation();
	}

	public void setSharpness(int value)
	{
		mParameters.set(KEY_SHARPNESS, value);
	}

	public int getSharpness()
	{
		return mParameters.getInt(KEY_SHARPNESS);
	}

	public int getMinSharpness()
	{
		return mParameters.getInt(KEY_MIN_SHARPNESS);
	}

	public int getMaxSharpness()
	{
		return mParameters.getInt(KEY_MAX_SHARPNESS);
	}

	public boolean isSharpnessSupported()
	{
		return getMaxSharpness() > getMinSharpness();
	}

	public void setAutoContrast(boolean value)
	{
		mParameters.set(KEY_AUTO_CONTRAST, Boolean.toString(value));
	}

	public boolean getAutoContrast()
	{
		return getBoolean(KEY_AUTO_CONTRAST);
	}

	// OIS and focus-assist lamp: a device without them keeps them off

	public boolean getOis()
	{
		return getBoolean(KEY_OIS);
	}

	public void setOis(boolean value)
	{
		if (isOisSupported())
		{
			mParameters.set(KEY_OIS, Boolean.toString(value));
		}
	}

	public void setFocusAssistLamp(boolean value)
	{
		if (isFocusAssistLampSupported())
		{
			mParameters.set(KEY_FOCUS_ASSIST_LAMP, Boolean.toString(value));
		}
	}

	public boolean getFocusAssistLamp()
	{
		return getBoolean(KEY_FOCUS_ASSIST_LAMP);
	}

	// Picture mode

	public void setPictureMode(String value)
	{
		mParameters.set(KEY_PICTURE_MODE, value);
	}

	public List<String> getSupportedPictureModes()
	{
		return Arrays.asList(mParameters.get(KEY_PICTURE_MODE_VALUES).split(","));
	}

	public String getPictureMode()
	{
		return mParameters.get(KEY_PICTURE_MODE);
	}

	// Exposure and flash

	public int getCurrentExposureValue()
	{
		return getReported(KEY_CURRENT_EXPOSURE_VALUE, getExposureCompensation());
	}

	public int getFlashCompensationValue()
	{
		return mParameters.getInt(KEY_FLASH_COMPENSATION);
	}

	public float getFlashCompensationStep()
	{
		return Float.parseFloat(mParameters.get(KEY_FLASH_COMPENSATION_STEP));
	}

	public int getMaxFlashCompensation()
	{
		return mParameters.getInt(KEY_MAX_FLASH_COMPENSATION);
	}

	public int getMinFlashCompensation()
	{
		return mParameters.getInt(KEY_MIN_FLASH_COMPENSATION);
	}

	public void setFlashCompensation(int value)
	{
		mParameters.set(KEY_FLASH_COMPENSATION, value);
	}

	public String getFlashStatus()
	{
		return mParameters.get(KEY_FLASH_STATUS);
	}

	// Optical zoom: a continuous move keeps the zoom busy until it stops

	public String getOpticalZoomStatus()
	{
		return mParameters.get(KEY_OPTICAL_ZOOM_STATUS);
	}

	private void moveOpticalZoom(String action, String status)
	{
		mParameters.set(KEY_OPTICAL_ZOOM_ACTION, action);
		mParameters.set(KEY_OPTICAL_ZOOM_STATUS, status);
		noteChanges();
	}

	public void setOpticalZoomContinuousWide()
	{
		moveOpticalZoom("wide", ParametersEx.ZOOM_STATUS_BUSY);
	}

	public void setOpticalZoomContinuousTele()
	{
		moveOpticalZoom("tele", ParametersEx.ZOOM_STATUS_BUSY);
	}

	public void setOpticalZoomStop()
	{
		moveOpticalZoom("stop", ParametersEx.ZOOM_STATUS_IDLE);
	}

	// Raw key-value access

	public String flatten()
	{
		return mParameters.flatten();
	}

	public void unflatten(String flattened)
	{
		mParameters.unflatten(flattened);
		noteChanges();
	}

	public String get(String key)
	{
		return mParameters.get(key);
	}

	public int getInt(String key)
	{
		return mParameters.getInt(key);
	}

	public void set(String key, String value)
	{
		mParameters.set(key, value);
		noteChanges();
	}

	public void set(String key, int value)
	{
		mParameters.set(key, value);
		noteChanges();
	}

	public void remove(String key)
	{
		mParameters.remove(key);
		noteChanges();
	}

	// Standard settings

	public String getColorEffect()
	{
		return mParameters.getColorEffect();
	}

	public void setColorEffect(String value)
	{
		mParameters.setColorEffect(value);
	}

	public int getExposureCompensation()
	{
		return mParameters.getExposureCompensation();
	}

	public void setExposureCompensation(int value)
	{
		mParameters.setExposureCompensation(value);
		noteChanges();
	}

	public float getExposureCompensationStep()
	{
		return mParameters.getExposureCompensationStep();
	}

	public int getMaxExposureCompensation()
	{
		return mParameters.getMaxExposureCompensation();
	}

	public int getMinExposureCompensation()
	{
		return mParameters.getMinExposureCompensation();
	}

	public String getFlashMode()
	{
		return mParameters.getFlashMode();
	}

	public void setFlashMode(String value)
	{
		mParameters.setFlashMode(value);
	}

	public List<String> getSupportedFlashModes()
	{
		return mParameters.getSupportedFlashModes();
	}

	public float getFocalLength()
	{
		return mParameters.getFocalLength();
	}

	public List<Area> getFocusAreas()
	{
		return mParameters.getFocusAreas();
	}

	public void setFocusAreas(List<Area> focusAreas)
	{
		mParameters.setFocusAreas(focusAreas);
	}

	public void getFocusDistances(float[] distances)
	{
		mParameters.getFocusDistances(distances);
	}

	public String getFocusMode()
	{
		return mParameters.getFocusMode();
	}

	public void setFocusMode(String value)
	{
		mParameters.setFocusMode(value);
	}

	public List<String> getSupportedFocusModes()
	{
		return mParameters.getSupportedFocusModes();
	}

	public float getHorizontalViewAngle()
	{
		return mParameters.getHorizontalViewAngle();
	}

	public float getVerticalViewAngle()
	{
		return mParameters.getVerticalViewAngle();
	}

	public int getJpegQuality()
	{
		return mParameters.getJpegQuality();
	}

	public void setJpegQuality(int value)
	{
		mParameters.setJpegQuality(value);
	}

	public Size getJpegThumbnailSize()
	{
		return mParameters.getJpegThumbnailSize();
	}

	public void setJpegThumbnailSize(int width, int height)
	{
		mParameters.setJpegThumbnailSize(width, height);
	}

	public List<Size> getSupportedJpegThumbnailSizes()
	{
		return mParameters.getSupportedJpegThumbnailSizes();
	}

	public int getMaxNumDetectedFaces()
	{
		return mParameters.getMaxNumDetectedFaces();
	}

	public int getMaxNumFocusAreas()
	{
		return mParameters.getMaxNumFocusAreas();
	}

	public int getPictureFormat()
	{
		return mParameters.getPictureFormat();
	}

	public void setPictureFormat(int value)
	{
		mParameters.setPictureFormat(value);
	}

	public List<Integer> getSupportedPictureFormats()
	{
		return mParameters.getSupportedPictureFormats();
	}

	public Size getPictureSize()
	{
		return mParameters.getPictureSize();
	}

	public void setPictureSize(int width, int height)
	{
		mParameters.setPictureSize(width, height);
	}

	public List<Size> getSupportedPictureSizes()
	{
		return mParameters.getSupportedPictureSizes();
	}

	public Size getPreferredPreviewSizeForVideo()
	{
		return mParameters.getPreferredPreviewSizeForVideo();
	}

	public List<Size> getSupportedVideoSizes()
	{
		return mParameters.getSupportedVideoSizes();
	}

	public int getPreviewFormat()
	{
		return mParameters.getPreviewFormat();
	}

	public void setPreviewFormat(int value)
	{
		mParameters.setPreviewFormat(value);
	}

	public List<Integer> getSupportedPreviewFormats()
	{
		return mParameters.getSupportedPreviewFormats();
	}

	public void getPreviewFpsRange(int[] range)
	{
		mParameters.getPreviewFpsRange(range);
	}

	public void setPreviewFpsRange(int minimum, int maximum)
	{
		mParameters.setPreviewFpsRange(minimum, maximum);
	}

	public List<int[]> getSupportedPreviewFpsRange()
	{
		return mParameters.getSupportedPreviewFpsRange();
	}

	public Size getPreviewSize()
	{
		return mParameters.getPreviewSize();
	}

	public void setPreviewSize(int width, int height)
	{
		mParameters.setPreviewSize(width, height);
	}

	public List<Size> getSupportedPreviewSizes()
	{
		return mParameters.getSupportedPreviewSizes();
	}

	public String getSceneMode()
	{
		return mParameters.getSceneMode();
	}

	public void setSceneMode(String value)
	{
		mParameters.setSceneMode(value);
	}

	public List<String> getSupportedSceneModes()
	{
		return mParameters.getSupportedSceneModes();
	}

	public List<String> getSupportedColorEffects()
	{
		return mParameters.getSupportedColorEffects();
	}

	public String getWhiteBalance()
	{
		return mParameters.getWhiteBalance();
	}

	public void setWhiteBalance(String value)
	{
		mParameters.setWhiteBalance(value);
	}

	public List<String> getSupportedWhiteBalance()
	{
		return mParameters.getSupportedWhiteBalance();
	}

	public int getZoom()
	{
		return mParameters.getZoom();
	}

	public void setZoom(int value)
	{
		mParameters.setZoom(value);
		noteChanges();
	}

	public int getMaxZoom()
	{
		return mParameters.getMaxZoom();
	}

	public List<Integer> getZoomRatios()
	{
		return mParameters.getZoomRatios();
	}

	public boolean isSmoothZoomSupported()
	{
		return mParameters.isSmoothZoomSupported();
	}

	public boolean isZoomSupported()
	{
		return mParameters.isZoomSupported();
	}

	public boolean isVideoSnapshotSupported()
	{
		return mParameters.isVideoSnapshotSupported();
	}

	public void setRecordingHint(boolean value)
	{
		mParameters.setRecordingHint(value);
	}

	public void setRotation(int value)
	{
		mParameters.setRotation(value);
	}

	public void setGpsAltitude(double altitude)
	{
		mParameters.setGpsAltitude(altitude);
	}

	public void setGpsLatitude(double latitude)
	{
		mParameters.setGpsLatitude(latitude);
	}

	public void setGpsLongitude(double longitude)
	{
		mParameters.setGpsLongitude(longitude);
	}

	public void setGpsProcessingMethod(String processing_method)
	{
		mParameters.setGpsProcessingMethod(processing_method);
	}

	public void setGpsTimestamp(long timestamp)
	{
		mParameters.setGpsTimestamp(timestamp);
	}

	public void removeGpsData()
	{
		mParameters.removeGpsData();
	}
}
