/*
 * End-to-end tests of a ringing alarm: each inserts an enabled midnight row, schedules it through
 * AlarmManagerBroadcastReceiver.SetAlarm for now, fires it from the shadow AlarmManager and drives
 * the stop screen it opened. They check sound and vibration, the next stored and scheduled time,
 * the snooze count and its limit, the fallback tone, the shake reaction and the text challenge.
 * Some tests sleep real time, since the volume ramp and the shake reaction are waited for by the
 * clock, not by idling the looper.
 */
package ru.fentenor.truealarmfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import ru.fentenor.truealarmfree.MediaProvider;
import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.TestSupport;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.services.NotificationService;
import ru.fentenor.truealarmfree.time.TimeHelper;

/** An alarm fired by AlarmManager rings and is stopped or snoozed on its stop screen. */
public class AlarmRingTest extends TestSupport {

	/** An every-day alarm at midnight, scheduled to fire now. */
	private int scheduledAlarm(int interval) {
		// repDays "" is what the list shows as Every day, and sw 1 stores the row switched on.
		int id = TestSupport.insertAlarm(app, TestSupport.todayAt(0, 0), 1, "", "", interval);
		// Trigger time is now, so the shadow holds it ready to fire; the stored row time stays
		// midnight.
		new AlarmManagerBroadcastReceiver().SetAlarm(app, System.currentTimeMillis(), id);
		return id;
	}

	private boolean ringing() {
		// Looks only at the newest player; an older one still playing would not count.
		return TestSupport.player != null && shadowOf(TestSupport.player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private boolean vibrating() {
		return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
	}

	@Test
	public void ringsUntilTheOffButton() throws Exception {
		int id = scheduledAlarm(5);
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Read before firing so the ramp's effect on STREAM_MUSIC can be compared afterwards.
		int volumeBefore = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		Intent stop = TestSupport.fire(app, id);

		assertEquals(CancelAlarmClassic.class.getName(), stop.getComponent().getClassName());
		assertEquals(id, stop.getIntExtra("id", 0));
		assertTrue(ringing());
		// Looping keeps the 60 s media from TestSupport playing until it is stopped.
		assertTrue(TestSupport.player.isLooping());
		assertTrue(vibrating());

		// setup() runs create, start and resume, so onCreate has read the id and the repeat count.
		CancelAlarmClassic screen = Robolectric.buildActivity(CancelAlarmClassic.class, stop).setup().get();
		screen.findViewById(R.id.btOff).performClick();

		assertFalse(ringing());
		assertFalse(vibrating());
		assertTrue(screen.isFinishing());
		// midnight has passed today: tomorrow's
		long next = TestSupport.todayAt(0, 0) + TestSupport.DAY;
		assertEquals(next, TestSupport.storedTime(app, id));
		assertEquals(next, TestSupport.scheduledAt(app, id));
		// Nothing was snoozed, so this only shows that off leaves the shared count at 0.
		assertEquals(0, TimeHelper.getInstance(app).currentRepeat);
		// the volume ramp ends with the sound and leaves the user's volume
		Thread.sleep(1500);
		assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aMelodyThatCannotBeReadRingsThePackagedTone() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		Uri melody = Uri.parse("content://media/external/audio/media/5");
		// Any player given this URI gets the IOException when its data source is set.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, melody), new IOException("unreadable"));
		int id = scheduledAlarm(5);
		// The row is rewritten to point at the unreadable melody, keeping midnight and interval 5.
		DbHelper.getInstance(app).setNewTime(DbHelper.getInstance(app).getWritableDatabase(), id,
				TestSupport.todayAt(0, 0), "", true, melody.toString(), "", 5);

		assertEquals(CancelAlarmClassic.class.getName(), TestSupport.fire(app, id).getComponent().getClassName());
		assertTrue(ringing());
		// The playing source is the packaged tone's URI, the same one insertAlarm writes, so the
		// failed melody was replaced.
		assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://ru.fentenor.truealarmfree/2131034113")),
				shadowOf(TestSupport.player).getDataSource());
	}

	@Test
	public void aShakeTurnsTheVolumeDown() throws Exception {
		AudioManager audio = app.getSystemService(AudioManager.class);
		// Max volume 1 makes the ramp's top and the shake's step visible as 1 and then 0.
		shadowOf(audio).setStreamMaxVolume(1);
		SensorManager sensors = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		TestSupport.fire(app, scheduledAlarm(5));
		Thread.sleep(2300); // the ramp reaches the top and ends
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// The test's shake is x changing from 0.5 to 6 with a steady 9.8 on z; both events carry
		// timestamp 1.
		for (float x : new float[] {0.5f, 6}) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] {x, 0, 9.8f}).setTimestamp(1).build());
		}
		// The volume change is waited for by clock; 200 ms is the allowance.
		Thread.sleep(200);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void textScreenStopsOnlyOnTheShownText() throws Exception {
		// With classicOff off and TextOff on in the default preferences, the alarm opens
		// CancelAlarmText instead.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("classicOff", false).putBoolean("TextOff", true).commit();
		Intent stop = TestSupport.fire(app, scheduledAlarm(5));
		assertEquals(CancelAlarmText.class.getName(), stop.getComponent().getClassName());
		CancelAlarmText screen = Robolectric.buildActivity(CancelAlarmText.class, stop).setup().get();
		String shown = ((TextView) screen.findViewById(R.id.tvText)).getText().toString();
		EditText input = screen.findViewById(R.id.etText);

		// Empty input and the right text with one extra character are both refused: the match is
		// exact.
		for (String wrong : new String[] {"", shown + "x"}) {
			input.setText(wrong);
			screen.findViewById(R.id.btOff).performClick();
			assertEquals(app.getString(R.string.wrongText), ShadowToast.getTextOfLatestToast());
			assertTrue(ringing());
			// Not finishing means super.offClick, which calls finish, was never reached.
			assertFalse(screen.isFinishing());
		}

		input.setText(shown);
		screen.findViewById(R.id.btOff).performClick();
		assertFalse(ringing());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void snoozeComesBackAfterTheIntervalUntilTheMax() throws Exception {
		// Limit 2 in the "pref" file that CancelAlarmClassic reads.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("maxRepeat", 2).commit();
		int id = scheduledAlarm(7);

		for (int count = 1; count <= 2; count++) {
			CancelAlarmClassic screen = Robolectric.buildActivity(CancelAlarmClassic.class,
					TestSupport.fire(app, id)).setup().get();
			long before = System.currentTimeMillis();
			screen.findViewById(R.id.btSnooze).performClick();

			assertFalse(ringing());
			assertTrue(screen.isFinishing());
			long at = TestSupport.scheduledAt(app, id);
			// The trigger must be 7 minutes after the click, bounded by clock readings before and
			// after it: a click at t gives a time between t + 420000 and t_after + 420000.
			assertTrue(at >= before + 7 * 60000 && at <= System.currentTimeMillis() + 7 * 60000);
			// count follows the shared currentRepeat after each click: 1, then 2.
			assertEquals("Snoozed " + count + " time(s)", ShadowToast.getTextOfLatestToast());

			Intent start = TestSupport.lastServiceStart(app);
			// Runs the service with the last requested intent, as the system would, then idles so
			// its notification is posted.
			Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Postponed to " + TimeHelper.getInstance(app).getTimeStringForDisplay(at),
					TestSupport.notificationText(app));
		}

		// Third ring: the count is now 2, equal to maxRepeat, so snooze is hidden.
		CancelAlarmClassic screen = Robolectric.buildActivity(CancelAlarmClassic.class,
				TestSupport.fire(app, id)).setup().get();
		assertEquals(View.GONE, screen.findViewById(R.id.btSnooze).getVisibility());
	}
}
