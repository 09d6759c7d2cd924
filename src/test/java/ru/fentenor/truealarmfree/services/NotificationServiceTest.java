/*
 * Checks the text and the tap target of the countdown notification that NotificationService posts.
 * countdown clears all notifications, starts the service with the given intent, then polls up to
 * 40 times at 50 ms intervals, idling the main looper each time, until a notification text
 * appears. It then destroys the service and returns that text. tapTarget reads the intent saved in
 * the content PendingIntent of notification 9999.
 */
package ru.fentenor.truealarmfree.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import ru.fentenor.truealarmfree.TestSupport;
import ru.fentenor.truealarmfree.activities.CancelAlarmBarcode;
import ru.fentenor.truealarmfree.activities.MainActivity;
import ru.fentenor.truealarmfree.time.TimeHelper;
import ru.fentenor.truealarmfree.utils.Constants;
import ru.fentenor.truealarmfree.utils.Util;

public class NotificationServiceTest extends TestSupport {

	/** Starts the countdown towards resetTime and returns its first text. */
	private String countdownTo(long resetTime) throws InterruptedException {
		return countdown(new Intent().putExtra("resetTime", resetTime).putExtra("postponed", false));
	}

	private String countdown(Intent start) throws InterruptedException {
		// Clearing first keeps the poll from mistaking a notification from an earlier countdown
		// for this one.
		app.getSystemService(NotificationManager.class).cancelAll();
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start)
				.create().startCommand(0, 1);
		// The wait is bounded at about 2 s, and a text that never appears is returned as null.
		for (int i = 0; i < 40 && TestSupport.notificationText(app) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		service.destroy();
		return TestSupport.notificationText(app);
	}

	private Intent tapTarget() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9999);
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void countsDownToTheNextAlarm() throws Exception {
		long next = System.currentTimeMillis() + 3 * TestSupport.DAY;
		int id = TestSupport.insertAlarm(app, next, 1, "", "", 5);
		TestSupport.insertAlarm(app, next + 60000, 1, "", "", 5);
		// operationsToOnAlarm starts the service, and lastServiceStart returns the intent it used.
		Util.getInstance(app).operationsToOnAlarm(next, id);

		String text = countdown(TestSupport.lastServiceStart(app));
		// Three days ahead gives "more than 2 days" instead of an hour count.
		assertTrue(text, text.startsWith(TimeHelper.getInstance(app).getTimeStringForDisplay(next) + "  remaining more than 2 days"));
		assertEquals(MainActivity.class.getName(), tapTarget().getComponent().getClassName());
	}

	@Test
	public void timeLeftText() throws Exception {
		// 3665000 ms is 1 h 1 min 5 s; a second may pass before the text is made, so the seconds
		// may read 04 or 05.
		long soon = System.currentTimeMillis() + 3665000;
		String text = countdownTo(soon);
		String at = TimeHelper.getInstance(app).getTimeStringForDisplay(soon);
		assertTrue(text, text.matches(at + "  remaining 01:01:0[45]"));
		assertTrue(text, countdownTo(soon + 2 * TestSupport.DAY).endsWith("remaining more than 2 days"));
		// A time already past gives this fixed text with no time in it.
		assertEquals("Wake up...", countdownTo(System.currentTimeMillis() - 1000));
	}

	@Test
	public void aPostponeReplacesTheRunningCountdown() throws Exception {
		long soon = System.currentTimeMillis() + 60000;
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
				new Intent().putExtra("resetTime", soon)).create().startCommand(0, 1);
		// The pause lets the first countdown start before the second command arrives.
		Thread.sleep(100);
		// A second start, with postponed true and startId 2, must replace the first countdown's
		// text.
		service.withIntent(new Intent().putExtra("resetTime", soon + 300000).putExtra("postponed", true)).startCommand(0, 2);
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Postponed to " + TimeHelper.getInstance(app).getTimeStringForDisplay(soon + 300000),
				TestSupport.notificationText(app));
		service.destroy();
	}

	@Test
	public void whileRingingWithHoldTheTapOpensTheStopScreen() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("hold", true).putBoolean("classicOff", false).putBoolean("barCodeOff", true).commit();
		// Alarm 4 is marked as ringing; with hold on and barcode chosen as the stop method, the
		// tap must open the barcode stop screen for that id.
		Constants.getInstance(app).setAlarmed(true, 4);
		countdownTo(System.currentTimeMillis() + 60000);

		Intent target = tapTarget();
		assertEquals(CancelAlarmBarcode.class.getName(), target.getComponent().getClassName());
		assertEquals(4, target.getIntExtra("id", 0));
	}
}
