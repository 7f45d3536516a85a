package com.gallalia.paperartist;

import android.os.Build;

import com.alrelor.paperartistgp.BuildConfig;

public class Definitions
{
	public final static int CONFIGURATION_DEVELOPMENT = 0;
	public final static int CONFIGURATION_RELEASE = 1;
	
	// Model numbers of Samsung's Galaxy Camera family (EK-GC100, EK-GC110, EK-GC120, EK-GC200...)
	private final static String GalaxyCameraModelPrefix = "EK-GC";
	
	// =================================================================
	public static boolean isGalaxyCamera()
	{
		return Build.MODEL.contains(GalaxyCameraModelPrefix);
	}
	
	// =================================================================
	// The development configuration is the one that enables the log
	public static int getConfiguration()
	{
		return BuildConfig.DEBUG ? CONFIGURATION_DEVELOPMENT : CONFIGURATION_RELEASE;
	}
}
