/*
 * Reads a numeric log id from private shared preferences and returns it as text.
 */
package com.alvolor.shared.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import dev.norvanex.lib.NorvanexActivity;

public class KaSession {

	public static String getCocosLogId()
	{
		String retval = "";
		Context context = NorvanexActivity.getContext();
		SharedPreferences prefs = context.getSharedPreferences("com.alvolor.sessionlogsdefault", Context.MODE_PRIVATE);

		// When no id is stored, the default 0 makes the result "0".
		long temp = prefs.getLong("logId", 0);
		retval = Long.toString(temp);

		return retval;
	}
}
