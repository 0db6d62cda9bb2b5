package com.norravia.teacher.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Utils {

	/**
	 * Whether the device is bound for push: the default preferences hold a channelId and a userId.
	 */
	public static boolean hasBind(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return !"".equals(sp.getString("channelId", "")) && !"".equals(sp.getString("userId", ""));
	}
}
