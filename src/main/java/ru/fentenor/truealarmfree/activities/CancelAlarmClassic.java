/*
 * Base stop screen that the text and barcode screens extend; they swap the layout through
 * getLayout and the off behaviour through offClick. onCreate reads the alarm id, shows the current
 * time and date through TimeHelper, and hides snooze once TimeHelper's shared repeat count reaches
 * the limit. Off and snooze both pass the id to Util and then close the screen.
 */
package ru.fentenor.truealarmfree.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.time.TimeHelper;
import ru.fentenor.truealarmfree.utils.Util;

/**
 * Stop screen of a ringing alarm: "off" stops it and schedules its next occurrence, snooze brings
 * it back after the row's interval while the snooze count is below "maxRepeat" from the settings.
 */
public class CancelAlarmClassic extends Activity {
	/**
	 * Row id of the ringing alarm, 0 when the intent has no "id"; subclasses read it too.
	 */
	protected int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLayout runs from this base onCreate, so every subclass layout must still hold the
		// time and date text views, which are set below without a null check.
		setContentView(getLayout());
		id = getIntent().getIntExtra("id", 0);
		Util.getInstance(getApplicationContext()).setTheme((LinearLayout) findViewById(R.id.ll_cancel));

		TimeHelper timeHelper = TimeHelper.getInstance(getApplicationContext());
		long now = Calendar.getInstance().getTimeInMillis();
		((TextView) findViewById(R.id.tvCancelTime)).setText(timeHelper.getTimeStringForDisplay(now));
		((TextView) findViewById(R.id.tvCancelDate)).setText(timeHelper.getDateStringForDisplay(now));

		// 10 when the settings never saved a max, as there
		int maxRepeat = getSharedPreferences("pref", MODE_PRIVATE).getInt("maxRepeat", 10);
		// With maxRepeat 2, the screen shown after two snoozes sees currentRepeat 2 and has no
		// snooze button.
		if (timeHelper.currentRepeat >= maxRepeat) {
			findViewById(R.id.btSnooze).setVisibility(View.GONE);
		}
	}

	protected int getLayout() {
		return R.layout.cancel_alarm_classic;
	}

	public void offClick(View view) {
		Util.getInstance(getApplicationContext()).cancelAlarmUtil(id);
		finish();
	}

	public void snoozeClick(View view) {
		// The shared count is raised before rescheduling, and the next stop screen compares it
		// with maxRepeat.
		TimeHelper.getInstance(getApplicationContext()).currentRepeat++;
		Util.getInstance(getApplicationContext()).resetAlarmUtil(id);
		finish();
	}
}
