/*
 * Stand-in for the Tencent Bugly crash-reporting SDK (com.tencent.bugly.crashreport): the real SDK
 * sends reports to outside hosts, so this one does nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}
