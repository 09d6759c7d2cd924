/*
 * Checks where alarms go after a reboot and which stop screen a freshly installed app opens. The
 * boot broadcast must schedule only the enabled alarms, each at its stored time.
 */
package ru.fentenor.truealarmfree.alarmreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import ru.fentenor.truealarmfree.TestSupport;
import ru.fentenor.truealarmfree.activities.CancelAlarmClassic;

public class BootReceiverTest extends TestSupport {

	@Test
	public void bootSchedulesEveryEnabledAlarmAtItsStoredTime() {
		// A time tomorrow lies ahead of now, so each alarm should be scheduled at exactly its
		// stored time.
		long tomorrow = TestSupport.todayAt(6, 0) + TestSupport.DAY;
		int first = TestSupport.insertAlarm(app, tomorrow, 1, "", "", 5);
		// This alarm gets 0 where the others get 1, and it must not be scheduled: scheduledAt
		// gives -1 for it.
		int off = TestSupport.insertAlarm(app, tomorrow + 60000, 0, "", "", 5);
		int second = TestSupport.insertAlarm(app, tomorrow + 120000, 1, "", "", 5);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		assertEquals(tomorrow, TestSupport.scheduledAt(app, first));
		assertEquals(tomorrow + 120000, TestSupport.scheduledAt(app, second));
		assertEquals(-1, TestSupport.scheduledAt(app, off));
		// The service that the boot started was handed a resetTime of 0.
		assertEquals(0, TestSupport.lastServiceStart(app).getLongExtra("resetTime", -1));
	}

	@Test
	public void freshInstallRingsOnTheButtonsScreen() throws Exception {
		int id = TestSupport.insertAlarm(app, TestSupport.todayAt(0, 0), 1, "", "", 5);
		// No stop-method preference has been stored, so firing must open the classic stop screen.
		new AlarmManagerBroadcastReceiver().SetAlarm(app, System.currentTimeMillis(), id);

		assertEquals(CancelAlarmClassic.class.getName(),
				TestSupport.fire(app, id).getComponent().getClassName());
	}
}
