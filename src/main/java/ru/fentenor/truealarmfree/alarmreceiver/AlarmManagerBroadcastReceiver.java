/*
 * Schedules, cancels and fires daily repeating wake-up alarms keyed by an integer alarm id.
 * SetAlarm and CancelAlarm build the same broadcast intent: this receiver, the action set to the
 * id, and a request code equal to the id. Because of that, a cancel matches the alarm that was
 * set. When the alarm fires, onReceive reads the id extra and runAlarm looks up the sound, plays
 * it, records the alarmed state and opens the cancel screen.
 */
package ru.fentenor.truealarmfree.alarmreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.player.SoundPlayer;
import ru.fentenor.truealarmfree.utils.Constants;
import ru.fentenor.truealarmfree.utils.Util;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
	private DbHelper dbHelper;
	private final String ONE_TIME = "onetime";

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		runAlarm(context, extras.getInt("id"));
	}

	/**
	 * triggerTime is the absolute RTC_WAKEUP time in wall-clock milliseconds.
	 */
	public void SetAlarm(Context context, long triggerTime, int id) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra(ONE_TIME, Boolean.FALSE);
		// The action string makes intents for different ids distinct, so each id gets its own
		// PendingIntent instead of sharing one.
		intent.setAction(Integer.toString(id));
		intent.putExtra("id", id);
		PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
		am.set(AlarmManager.RTC_WAKEUP,triggerTime, pi);
		// Same PendingIntent, so this replaces the set() above. The alarm fires at triggerTime and
		// then every INTERVAL_DAY.
		am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime,
				AlarmManager.INTERVAL_DAY, pi);
	}

	public void CancelAlarm(Context context, int id) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.setAction(Integer.toString(id));
		intent.putExtra("id", id);
		// Extras are ignored when PendingIntents are matched, so this intent matches the one from
		// SetAlarm by component, action and request code alone.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent,
				0);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	// Сам Будильник
	private void runAlarm(Context context, int alarmID) {
		dbHelper = DbHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri uri = Uri
				.parse("android.resource://ru.fentenor.truealarmfree/" + R.raw.nature);
		try {
			// getAlarmSoundURI closes db itself; this close runs as well and also covers the case
			// where the query throws.
			uri = dbHelper.getAlarmSoundURI(db, alarmID);
		} finally {
			if (db != null) {
				db.close();
			}
		}

		SoundPlayer.getInstance(context).playSound(uri, alarmID, true);
		Constants.getInstance(context).setAlarmed(true, alarmID);
		Intent cancelAlarm = Util.getInstance(context).getActualCancelAlarmIntent();
		cancelAlarm.putExtra("id", alarmID);
		// A new-task flag is required because the context here belongs to a receiver, not an
		// activity.
		cancelAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(cancelAlarm);
	}

}
