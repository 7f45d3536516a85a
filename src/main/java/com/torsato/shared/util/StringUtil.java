package com.torsato.shared.util;

import android.content.Context;

public class StringUtil {
	/** The string with "[app]" replaced by the app's label */
	public static String formatString(Context context, int id) {
		return context.getString(id).replace("[app]", Util.getApplicationLabel(context));
	}
}
