/*
 * Logs Java and native heap use in kilobytes, each against its ceiling; it goes through logi, so
 * it appears only while logging is enabled.
 */
package com.torsato.shared.util;

import android.os.Debug;

public class Memory {
	public static void printMemoryUsage(String label) {
		Runtime runtime = Runtime.getRuntime();
		long javaUsed = runtime.totalMemory() - runtime.freeMemory();
		Log.logi("Memory (" + label + "): java " + (javaUsed / 1024) + "K of " + (runtime.maxMemory() / 1024) + "K"
			+ ", native " + (Debug.getNativeHeapAllocatedSize() / 1024) + "K of " + (Debug.getNativeHeapSize() / 1024) + "K");
	}
}
