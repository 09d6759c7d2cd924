/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: it keeps the context
 * and the started activities' count, and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static EasyTracker instance;
	private Context context;
	private int activeActivities;

	public static EasyTracker getInstance() {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void setContext(Context ctx) {
		context = ctx;
	}

	public void activityStart(Activity activity) {
		activeActivities++;
	}

	public void activityStop(Activity activity) {
		activeActivities--;
	}
}
