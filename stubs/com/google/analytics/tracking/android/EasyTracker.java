/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: it takes the calls
 * that the screens make and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static EasyTracker instance;

	public static EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void setContext(Context ctx) {
	}

	/**
	 * These methods are empty here, unlike the real EasyTracker, which tracks the activity's start
	 * and stop.
	 */
	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
