/*
 * Answers any broadcast it is registered for by having the shared Util schedule the alarms again,
 * passing the application context rather than the receiver's own, which is only valid during
 * onReceive.
 */
package ru.fentenor.truealarmfree.alarmreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.fentenor.truealarmfree.utils.Util;

/**
 * AlarmManager forgets its alarms on reboot: BOOT_COMPLETED schedules the enabled ones again.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.getInstance(context.getApplicationContext()).restartAlarmsOnBootReceive();
	}
}
