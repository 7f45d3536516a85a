package com.torsato.shared.sharing;

import java.util.HashMap;

/**
 * Settings that the host app gives the sharing library before it shares: the services' keys and
 * addresses under the sharers' *_KEY names, and the address of the app that an app share carries.
 */
public class ShareConfig
{
	public static final String APP_INDIRECT_URL_KEY = "AppIndirectUrl";

	private static HashMap<String, String> mValues = new HashMap<String, String>();

	public static void setValue(String key, String value)
	{
		mValues.put(key, value);
	}

	public static String getValue(String key)
	{
		return mValues.get(key);
	}

	/** The value set under the key, else the default */
	public static String getValue(String key, String defaultValue)
	{
		String value = getValue(key);
		return value != null ? value : defaultValue;
	}

	public static String getAppIndirectUrl()
	{
		return getValue(APP_INDIRECT_URL_KEY);
	}
}
