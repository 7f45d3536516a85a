/*
 * Static front for the platform log that also copies each written line, prefixed with its tag,
 * into an optional LogBuffer. Release and error logs are always written; information logs are
 * written only while enabled, which stays false until setEnabled(true) is called.
 */
package com.torsato.shared.util;

public class Log {
	private static String mDefaultTag = "Log";
	/**
	 * Null keeps no copy; setBuffer(null) turns copying off again.
	 */
	private static LogBuffer mBuffer = null;
	private static boolean mEnabled = false;

	public static void setDefaultTag(String tag) {
		mDefaultTag = tag;
	}

	public static void setBuffer(LogBuffer buffer) {
		mBuffer = buffer;
	}

	public static LogBuffer getBuffer() {
		return mBuffer;
	}

	public static void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	/** Release log: always written */
	public static void logr(String message) {
		android.util.Log.i(mDefaultTag, message);
		buffer(mDefaultTag, message);
	}

	/** Information log: written only while the log is enabled */
	public static void logi(String message) {
		logi(mDefaultTag, message);
	}

	public static void logi(String tag, String message) {
		if (mEnabled) {
			android.util.Log.i(tag, message);
			buffer(tag, message);
		}
	}

	public static void loge(String message) {
		android.util.Log.e(mDefaultTag, message);
		buffer(mDefaultTag, message);
	}

	public static void loge(Throwable t) {
		// The whole stack trace becomes one message, so the buffer gets it as a single entry with
		// line breaks inside.
		String message = android.util.Log.getStackTraceString(t);
		android.util.Log.e(mDefaultTag, message);
		buffer(mDefaultTag, message);
	}

	private static void buffer(String tag, String message) {
		if (mBuffer != null) {
			mBuffer.add(tag + ": " + message);
		}
	}
}
