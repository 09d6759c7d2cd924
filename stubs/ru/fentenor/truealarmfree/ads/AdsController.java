/*
 * Stand-in for the ad service's banner controller: it loads and shows no ad, it only shows or
 * hides the layout that holds the banner.
 */
package ru.fentenor.truealarmfree.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class AdsController {
	private LinearLayout layout;

	public AdsController(Context context, LinearLayout layout) {
		this.layout = layout;
	}

	public void show(boolean show) {
		layout.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
