/*
 * Static helpers that read the app's label, version and package data, describe the device, load
 * raw resources and open the default preferences. The version helpers share one lookup of the
 * app's own package, which turns a lookup failure into a runtime error.
 */
package com.torsato.shared.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	/** Label, version name and version code */
	public static String getApplicationInfo(Context context) {
		return getApplicationLabel(context) + " " + getApplicationVersion(context) + " (" + getPackageInfo(context).versionCode + ")";
	}

	public static String getApplicationLabel(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getApplicationVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	/** Maker, model and Android version */
	public static String getPhoneInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
	}

	/** The raw resource's bytes followed by a closing NUL */
	public static byte[] loadRawResourceCString(Resources resources, int id) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			// A missing resource throws Resources.NotFoundException, which is unchecked and so not
			// taken by the IOException catch below.
			InputStream input = resources.openRawResource(id);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) > 0) {
				data.write(buffer, 0, count);
			}
			input.close();
		} catch (IOException e) {
			Log.loge(e);
		}
		// The NUL is added even after a read error, so the caller always gets an array: the bytes
		// read so far plus the terminator, or just the terminator when nothing was read.
		data.write(0);
		return data.toByteArray();
	}

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Wrapped as unchecked so the version helpers need no throws clause; their callers get
			// a RuntimeException instead.
			throw new RuntimeException(e);
		}
	}
}
