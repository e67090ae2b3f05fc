/*
 * Debug log helper; a null message is logged as the text null.
 */
package com.tornevo.service;

import android.util.Log;

public class AppxLogUtil {
	public static void out(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
