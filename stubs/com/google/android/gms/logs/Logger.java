/*
 * Stand-in for com.google.android.gms.logs.Logger, which no registry serves: c(Context) only
 * writes a line to the log.
 */
package com.google.android.gms.logs;

import android.content.Context;
import android.util.Log;

public class Logger {
	public static void c(Context context) {
		Log.d("Logger", "started " + context.getClass().getSimpleName());
	}
}
