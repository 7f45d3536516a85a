/*
 * Wraps a Camera in one facade that forwards every camera setting call to a device backend chosen
 * when the object is built. The constructor picks DeviceCamera when Definitions.isGalaxyCamera()
 * is true, otherwise DeviceEmulator when Build.BRAND is "generic", and throws for anything else,
 * so every later call reaches a non-null mDevice. The public methods keep no state of their own:
 * typed getters and setters, raw key-value access, flatten/unflatten and the changed-status flags
 * all go to the backend. updateParameters is the only path here to the backend's Apply. The string
 * and int constants are the values callers pass to, or compare with, the forwarded results.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Size;
import android.os.Build;

import com.gallalia.paperartist.Definitions;

import java.util.List;

public class ParametersEx
{
	//ISO
	public static final int ISO_AUTO = 0;
	
	//Metering
	public static final String METERING_MATRIX = "matrix";
	/**
	 * The metering, effect, scene, white balance, focus and flash strings are the values passed to
	 * and compared with the String getters and setters below, such as setMeteringMode and
	 * getMeteringMode. Nothing in this class checks them against the supported lists, so compare
	 * with getSupportedMeteringModes and the like before setting.
	 */
	public static final String METERING_CENTER = "center";
	public static final String METERING_SPOT = "spot";
	
	//Shutter
	public static final int SHUTTER_SPEED_AUTO = 0;

	//Aperture
	public static final int APERTURE_AUTO = 0;

	/**
	 * Unlike the zero auto values ISO_AUTO, SHUTTER_SPEED_AUTO and APERTURE_AUTO, this sentinel is
	 * negative, so a plain equality test against it cannot collide with any of them.
	 */
	public static final int EXPOSURE_VALUE_OUT_OF_RANGE = -100;

	/**
	 * Positions in the caller's float array filled by getFocusDistances. With indices 0 to 2 the
	 * array needs at least three elements; for example distances[FOCUS_DISTANCE_FAR_INDEX] reads
	 * element 2.
	 */
	public static final int FOCUS_DISTANCE_NEAR_INDEX = 0;
	public static final int FOCUS_DISTANCE_OPTIMAL_INDEX = 1;
	public static final int FOCUS_DISTANCE_FAR_INDEX = 2;

	/**
	 * Positions in the caller's int array filled by getPreviewFpsRange, so that array needs at
	 * least two elements.
	 */
	public static final int PREVIEW_FPS_MIN_INDEX = 0;
	public static final int PREVIEW_FPS_MAX_INDEX = 1;

	/**
	 * Each flag is a distinct bit, so several can be combined in the int from
	 * getChangedStatusFlags. For example 0x04 | 0x08 = 0x0C has FLAG_EV and FLAG_ISO set, and
	 * (flags & FLAG_ZOOM_LEVEL) != 0 tests a single one.
	 */
	public static final int FLAG_APERTURE = 0x01;
	public static final int FLAG_SHUTTER = 0x02;
	public static final int FLAG_EV = 0x04;
	public static final int FLAG_ISO = 0x08;
	public static final int FLAG_FLASH_STATUS = 0x10;
	public static final int FLAG_ZOOM_STATUS = 0x20;
	public static final int FLAG_ZOOM_LEVEL = 0x40;
	
	//PictureMode
	public static final String PICTURE_MODE_PROGRAM = "program";
	/**
	 * Apart from PICTURE_MODE_PROGRAM the picture modes are single letters, so compare
	 * getPictureMode results against these constants rather than against spelled-out words.
	 */
	public static final String PICTURE_MODE_MANUAL = "m";
	public static final String PICTURE_MODE_SHUTTER_PRIORITY = "s";
	public static final String PICTURE_MODE_APERTURE_PRIORITY = "a";
	
	//Effects
	public static final String EFFECT_AQUA = "aqua";
	public static final String EFFECT_NONE = "none";
	public static final String EFFECT_ANTIQUE = "antique";
	public static final String EFFECT_SEPIA = "sepia";
	public static final String EFFECT_MONO = "mono";
	public static final String EFFECT_NEGATIVE = "negative";
	public static final String EFFECT_SOLARIZE = "solarize";
	public static final String EFFECT_POSTERIZE = "posterize";
	public static final String EFFECT_WHITEBOARD = "whiteboard";
	public static final String EFFECT_BLACKBOARD = "blackboard";
	public static final String EFFECT_POINT_RED = "point-red";
	public static final String EFFECT_POINT_YELLOW = "point-yellow";
	public static final String EFFECT_POINT_BLUE = "point-blue";
	public static final String EFFECT_WARM = "warm";
	public static final String EFFECT_COLD = "cold";
	public static final String EFFECT_WASHED = "washed";

	//Scene
	public static final String SCENE_MODE_AUTO = "auto";
	public static final String SCENE_MODE_SNOW = "snow";
	public static final String SCENE_MODE_BEACH = "beach";
	public static final String SCENE_MODE_FIREWORKS = "fireworks";
	public static final String SCENE_MODE_SPORTS = "sports";
	public static final String SCENE_MODE_PARTY = "party";
	public static final String SCENE_MODE_CANDLELIGHT = "candlelight";
	public static final String SCENE_MODE_LANDSCAPE = "landscape";
	public static final String SCENE_MODE_PORTRAIT = "portrait";
	public static final String SCENE_MODE_NIGHT = "night";
	public static final String SCENE_MODE_NIGHT_PORTRAIT = "night-portrait";
	public static final String SCENE_MODE_THEATRE = "theatre";
	public static final String SCENE_MODE_SUNSET = "sunset";
	public static final String SCENE_MODE_STEADYPHOTO = "steadyphoto";
	public static final String SCENE_MODE_BARCODE = "barcode";

	//White balance
	public static final String WHITE_BALANCE_AUTO = "auto";
	public static final String WHITE_BALANCE_INCANDESCENT = "incandescent";
	public static final String WHITE_BALANCE_FLUORESCENT = "fluorescent";
	public static final String WHITE_BALANCE_WARM_FLUORESCENT = "warm-fluorescent";
	public static final String WHITE_BALANCE_DAYLIGHT = "daylight";
	public static final String WHITE_BALANCE_CLOUDY_DAYLIGHT = "cloudy-daylight";
	public static final String WHITE_BALANCE_TWILIGHT = "twilight";
	public static final String WHITE_BALANCE_SHADE = "shade";

	//Focus
	public static final String FOCUS_MODE_AUTO = "auto";
	public static final String FOCUS_MODE_MACRO = "macro";
	public static final String FOCUS_MODE_MULTI = "multi";

	//Flash
	public static final String FLASH_MODE_OFF = "off";
	/**
	 * FLASH_MODE_AUTO has the same text as SCENE_MODE_AUTO, WHITE_BALANCE_AUTO and
	 * FOCUS_MODE_AUTO, so a bare "auto" only has meaning next to the getter it came from.
	 */
	public static final String FLASH_MODE_AUTO = "auto";
	public static final String FLASH_MODE_SLOW = "slow";
	public static final String FLASH_MODE_RED_EYE = "red-eye";
	public static final String FLASH_MODE_FILLIN = "fillin";
	public static final String FLASH_MODE_RED_EYE_FIX = "red-eye-fix";
	
	/**
	 * FLASH_STATUS_OFF and FLASH_MODE_OFF share the text "off", so keep status checks on
	 * getFlashStatus and mode checks on getFlashMode.
	 */
	public static final String FLASH_STATUS_OFF  = "off";
	public static final String FLASH_STATUS_READY  = "ready";
	public static final String FLASH_STATUS_CHARGING  = "charging";
	
	//Zoom
	public static final String ZOOM_STATUS_IDLE = "idle";
	/**
	 * Values for the string returned by getOpticalZoomStatus.
	 */
	public static final String ZOOM_STATUS_BUSY = "busy";

	/**
	 * Set to true in both constructor branches that complete; the remaining branch throws before
	 * an object exists, so on any built instance this is true.
	 */
	private boolean mIsSupportedCamera = false;
	/**
	 * The one backend every public method forwards to. It is assigned only in the constructor and
	 * never replaced, so its type is fixed for the object's life.
	 */
	private DeviceBase mDevice = null;
	
	/**
	 * Definitions.isGalaxyCamera() is checked first, so a device that passes it gets DeviceCamera
	 * even if its brand is "generic". Build.BRAND must equal "generic" exactly, case included, for
	 * the emulator backend. Any other device throws RuntimeException, so callers must catch it
	 * before using the settings. The Camera argument is handed to the chosen backend's
	 * constructor.
	 */
	public ParametersEx(Camera camera) throws RuntimeException
	{
		if(Definitions.isGalaxyCamera())
		{
			mDevice = new DeviceCamera(camera);
			mIsSupportedCamera = true;
		}
        else if(Build.BRAND.equals("generic"))
        {
        	mDevice = new DeviceEmulator(camera);
			mIsSupportedCamera = true;
        }
        else
        {
           throw new RuntimeException("Current Model is not supported.");
        }		
	}
	
	/**
	 * The only call here into the backend's Apply. The setters below just forward values, and this
	 * class records nothing about whether any are waiting to be applied.
	 */
	public void updateParameters()
	{
		mDevice.Apply();
	}
	
	/**
	 * Always true for a constructed object, because the constructor throws rather than finishing
	 * with the flag false.
	 */
	public boolean isSupportedModel()
	{
		return mIsSupportedCamera;
	}
	
	public List<Integer> getSupportedIso()
	{
		return mDevice.getSupportedIso();
	}

	/**
	 * getIso and getCurrentIso reach different backend methods; this class does not relate their
	 * results. ISO_AUTO is the int 0 among this class's constants.
	 */
	public int getIso()
	{
		return mDevice.getIso();
	}

	public int getCurrentIso()
	{
		return mDevice.getCurrentIso();
	}

	public void setIso(int value)
	{
		mDevice.setIso(value);
	}

	public List<String> getSupportedMeteringModes()
	{
		return mDevice.getSupportedMeteringModes();
	}

	public String getMeteringMode()
	{
		return mDevice.getMeteringMode();
	}

	public void setMeteringMode(String metering)
	{
		mDevice.setMeteringMode(metering);
	}

	public List<Integer> getSupportedShutterSpeeds()
	{
		return mDevice.getSupportedShutterSpeeds();
	}

	public int getShutterSpeed()
	{
		return mDevice.getShutterSpeed();
	}

	public int getCurrentShutterSpeed()
	{
		return mDevice.getCurrentShutterSpeed();
	}

	public void setShutterSpeed(int time)
	{
		mDevice.setShutterSpeed(time);
	}

	public List<Integer> getSupportedApertures()
	{
		return mDevice.getSupportedApertures();
	}

	/**
	 * Overload that passes a zoom argument on to the backend, so the aperture list can be asked
	 * for at a given zoom instead of through the no-argument call.
	 */
	public List<Integer> getSupportedApertures(int zoom)
	{
		return mDevice.getSupportedApertures(zoom);
	}

	public int getAperture()
	{
		return mDevice.getAperture();
	}

	public int getCurrentAperture()
	{
		return mDevice.getCurrentAperture();
	}

	public void setAperture(int value)
	{
		mDevice.setAperture(value);
	}

	/**
	 * A backend check callers can use before setAperture, which forwards its value without any
	 * check of its own.
	 */
	public boolean isValidAperture(int value)
	{
		return mDevice.isValidAperture(value);
	}

	public void setContrast(int value)
	{
		mDevice.setContrast(value);
	}

	public int getContrast()
	{
		return mDevice.getContrast();
	}

	public int getMinContrast()
	{
		return mDevice.getMinContrast();
	}

	public int getMaxContrast()
	{
		return mDevice.getMaxContrast();
	}

	public boolean isContrastSupported()
	{
		return mDevice.isContrastSupported();
	}

	public boolean isSharpnessSupported()
	{
		return mDevice.isSharpnessSupported();
	}

	public boolean isSaturationSupported()
	{
		return mDevice.isSaturationSupported();
	}


	public String getFlashStatus()
	{
		return mDevice.getFlashStatus();
	}

	public boolean isOisSupported()
	{
		return mDevice.isOisSupported();
	}

	public boolean getOis()
	{
		return mDevice.getOis();
	}

	/**
	 * The three continuous zoom calls forward straight to the backend. Nothing in this class
	 * tracks whether a wide or tele move is running.
	 */
	public void setOpticalZoomStop() {
		mDevice.setOpticalZoomStop();
		
	}

	public void setOpticalZoomContinuousWide()
	{
		mDevice.setOpticalZoomContinuousWide();
		
	}

	public void setOpticalZoomContinuousTele()
	{
		mDevice.setOpticalZoomContinuousTele();
		
	}

	public void setOis(boolean value)
	{
		mDevice.setOis(value);
	}

	public void setPictureMode(String value)
	{
		mDevice.setPictureMode(value);
	}

	public List<String> getSupportedPictureModes()
	{
		return mDevice.getSupportedPictureModes();
	}

	public String getPictureMode()
	{
		return mDevice.getPictureMode();
	}

	public void setSaturation(int value)
	{
		mDevice.setSaturation(value);
	}

	public int getSaturation()
	{
		return mDevice.getSaturation();
	}

	public int getMinSaturation()
	{
		return mDevice.getMinSaturation();
	}

	public int getMaxSaturation()
	{
		return mDevice.getMaxSaturation();
	}

	public void setSharpness(int value)
	{
		mDevice.setSharpness(value);
	}

	public int getSharpness()
	{
		return mDevice.getSharpness();
	}

	public int getMinSharpness()
	{
		return mDevice.getMinSharpness();
	}

	public int getMaxSharpness()
	{
		return mDevice.getMaxSharpness();
	}

	public String getOpticalZoomStatus()
	{
		return mDevice.getOpticalZoomStatus();
	}

	/**
	 * Read the bits with the FLAG_ masks. Clearing is the separate backend call
	 * resetChangedStatusFlags, so read the flags before resetting them.
	 */
	public int getChangedStatusFlags()
	{
		return mDevice.getChangedStatusFlags();
	}

	public void resetChangedStatusFlags()
	{
		mDevice.resetChangedStatusFlags();
	}

	/**
	 * Distinct from updateParameters: that one calls the backend's Apply, this one calls the
	 * backend's reloadParameters.
	 */
	public void reloadParameters()
	{
		mDevice.reloadParameters();
	}
	
	public boolean isFocusAssistLampSupported()
	{
		return mDevice.isFocusAssistLampSupported();
	}
	
	public void setFocusAssistLamp(boolean value)
	{
		mDevice.setFocusAssistLamp(value);
	}
	
	public boolean getFocusAssistLamp()
	{
		return mDevice.getFocusAssistLamp();
	}
	
	public void setAutoContrast(boolean value)
	{
		mDevice.setAutoContrast(value);
	}
	
	public boolean getAutoContrast()
	{
		return mDevice.getAutoContrast();
	}
	
	public int getCurrentExposureValue()
	{
		return mDevice.getCurrentExposureValue();
	}
	
	public int getFlashCompensationValue()
	{
		return mDevice.getFlashCompensationValue();
	}
	
	public float getFlashCompensationStep()
	{
		return mDevice.getFlashCompensationStep();
	}
	
	public int getMaxFlashCompensation()
	{
		return mDevice.getMaxFlashCompensation();
	}
	
	public int getMinFlashCompensation()
	{
		return mDevice.getMinFlashCompensation();
	}
	
	public void setFlashCompensation(int value)
	{
		mDevice.setFlashCompensation(value);
	}

	/**
	 * flatten, unflatten, get, getInt, set and remove give raw key-value access through the
	 * backend, bypassing the typed setters. No key or value is checked here.
	 */
	public String flatten()
	{
		return mDevice.flatten();
	}

	public String get(String key)
	{
		return mDevice.get(key);
	}

	public String getColorEffect()
	{
		return mDevice.getColorEffect();
	}

	public int getExposureCompensation()
	{
		return mDevice.getExposureCompensation();
	}

	public float getExposureCompensationStep()
	{
		return mDevice.getExposureCompensationStep();
	}

	public String getFlashMode()
	{
		return mDevice.getFlashMode();
	}

	public float getFocalLength()
	{
		return mDevice.getFocalLength();
	}

	public List<Area> getFocusAreas()
	{
		return mDevice.getFocusAreas();
	}

	/**
	 * Fills the caller's array rather than returning a new one; read the results with the
	 * FOCUS_DISTANCE_ index constants.
	 */
	public void getFocusDistances(float[] distances)
	{
		mDevice.getFocusDistances(distances);
	}

	public String getFocusMode()
	{
		return mDevice.getFocusMode();
	}

	public float getHorizontalViewAngle()
	{
		return mDevice.getHorizontalViewAngle();
	}

	public int getInt(String key)
	{
		return mDevice.getInt(key);
	}

	public int getJpegQuality()
	{
		return mDevice.getJpegQuality();
	}

	public Size getJpegThumbnailSize()
	{
		return mDevice.getJpegThumbnailSize();
	}

	public int getMaxExposureCompensation()
	{
		return mDevice.getMaxExposureCompensation();
	}

	public int getMaxNumDetectedFaces()
	{
		return mDevice.getMaxNumDetectedFaces();
	}

	public int getMaxNumFocusAreas()
	{
		return mDevice.getMaxNumFocusAreas();
	}

	public int getMaxZoom()
	{
		return mDevice.getMaxZoom();
	}

	public int getMinExposureCompensation()
	{
		return mDevice.getMinExposureCompensation();
	}

	public int getPictureFormat()
	{
		return mDevice.getPictureFormat();
	}

	public Size getPictureSize()
	{
		return mDevice.getPictureSize();
	}

	public Size getPreferredPreviewSizeForVideo()
	{
		return mDevice.getPreferredPreviewSizeForVideo();
	}

	public int getPreviewFormat()
	{
		return mDevice.getPreviewFormat();
	}

	/**
	 * Same out-array style as getFocusDistances; read the minimum and maximum at
	 * PREVIEW_FPS_MIN_INDEX and PREVIEW_FPS_MAX_INDEX.
	 */
	public void getPreviewFpsRange(int[] range)
	{
		mDevice.getPreviewFpsRange(range);
	}

	public Size getPreviewSize()
	{
		return mDevice.getPreviewSize();
	}

	public String getSceneMode()
	{
		return mDevice.getSceneMode();
	}

	public List<String> getSupportedColorEffects()
	{
		return mDevice.getSupportedColorEffects();
	}

	public List<String> getSupportedFlashModes()
	{
		return mDevice.getSupportedFlashModes();
	}

	public List<String> getSupportedFocusModes()
	{
		return mDevice.getSupportedFocusModes();
	}

	public List<Size> getSupportedJpegThumbnailSizes()
	{
		return mDevice.getSupportedJpegThumbnailSizes();
	}

	public List<Integer> getSupportedPictureFormats()
	{
		return mDevice.getSupportedPictureFormats();
	}

	public List<Size> getSupportedPictureSizes()
	{
		return mDevice.getSupportedPictureSizes();
	}

	public List<Integer> getSupportedPreviewFormats()
	{
		return mDevice.getSupportedPreviewFormats();
	}

	public List<int[]> getSupportedPreviewFpsRange()
	{
		return mDevice.getSupportedPreviewFpsRange();
	}

	public List<Size> getSupportedPreviewSizes()
	{
		return mDevice.getSupportedPreviewSizes();
	}

	public List<String> getSupportedSceneModes()
	{
		return mDevice.getSupportedSceneModes();
	}

	public List<Size> getSupportedVideoSizes()
	{
		return mDevice.getSupportedVideoSizes();
	}

	public List<String> getSupportedWhiteBalance()
	{
		return mDevice.getSupportedWhiteBalance();
	}

	public float getVerticalViewAngle()
	{
		return mDevice.getVerticalViewAngle();
	}

	public String getWhiteBalance()
	{
		return mDevice.getWhiteBalance();
	}

	public int getZoom()
	{
		return mDevice.getZoom();
	}

	public List<Integer> getZoomRatios()
	{
		return mDevice.getZoomRatios();
	}

	public boolean isSmoothZoomSupported()
	{
		return mDevice.isSmoothZoomSupported();
	}

	public boolean isVideoSnapshotSupported()
	{
		return mDevice.isVideoSnapshotSupported();
	}

	public boolean isZoomSupported()
	{
		return mDevice.isZoomSupported();
	}

	public void remove(String key)
	{
		mDevice.remove(key);
	}

	public void removeGpsData()
	{
		mDevice.removeGpsData();
	}

	/**
	 * The two set overloads are picked by the value's static type: set(key, 5) takes the int
	 * version and set(key, "5") the String version.
	 */
	public void set(String key, String value)
	{
		mDevice.set(key, value);
	}

	public void set(String key, int value)
	{
		mDevice.set(key, value);
	}

	public void setColorEffect(String value)
	{
		mDevice.setColorEffect(value);
	}

	public void setExposureCompensation(int value)
	{
		mDevice.setExposureCompensation(value);
	}

	public void setFlashMode(String value)
	{
		mDevice.setFlashMode(value);
	}

	public void setFocusAreas(List<Area> focusAreas)
	{
		mDevice.setFocusAreas(focusAreas);
	}

	public void setFocusMode(String value)
	{
		mDevice.setFocusMode(value);
	}

	/**
	 * Each GPS setter forwards one field on its own; removeGpsData is the separate call that drops
	 * them.
	 */
	public void setGpsAltitude(double altitude)
	{
		mDevice.setGpsAltitude(altitude);
	}

	public void setGpsLatitude(double latitude)
	{
		mDevice.setGpsLatitude(latitude);
	}

	public void setGpsLongitude(double longitude)
	{
		mDevice.setGpsLongitude(longitude);
	}

	public void setGpsProcessingMethod(String processing_method)
	{
		mDevice.setGpsProcessingMethod(processing_method);
	}

	public void setGpsTimestamp(long timestamp)
	{
		mDevice.setGpsTimestamp(timestamp);
	}

	public void setJpegQuality(int value)
	{
		mDevice.setJpegQuality(value);
	}

	public void setJpegThumbnailSize(int width, int height)
	{
		mDevice.setJpegThumbnailSize(width, height);
	}

	public void setPictureFormat(int value)
	{
		mDevice.setPictureFormat(value);
	}

	public void setPictureSize(int width, int height)
	{
		mDevice.setPictureSize(width, height);
	}

	public void setPreviewFormat(int value)
	{
		mDevice.setPreviewFormat(value);
	}

	public void setPreviewFpsRange(int minimum, int maximum)
	{
		mDevice.setPreviewFpsRange(minimum, maximum);
	}

	public void setPreviewSize(int width, int height)
	{
		mDevice.setPreviewSize(width, height);
	}

	public void setRecordingHint(boolean value)
	{
		mDevice.setRecordingHint(value);
	}

	/**
	 * This method adds no check of its own, so any IllegalArgumentException comes from the backend
	 * unchanged.
	 */
	public void setRotation(int value) throws IllegalArgumentException
	{
		mDevice.setRotation(value);
	}

	public void setSceneMode(String value)
	{
		mDevice.setSceneMode(value);
	}

	public void setWhiteBalance(String value)
	{
		mDevice.setWhiteBalance(value);
	}

	public void setZoom(int value)
	{
		mDevice.setZoom(value);
	}

	/**
	 * Takes a string in the form flatten returns and hands it to the backend; no parsing happens
	 * in this class.
	 */
	public void unflatten(String flattened)
	{
		mDevice.unflatten(flattened);
	}
}
