/*
 * Base for the Robolectric tests: reset runs before each one, takes the application, clears the
 * captured player and the singletons by reflection so each test builds fresh helpers, and makes
 * ShadowMediaPlayer record every new player. The static helpers insert rows through DbHelper, fire
 * what the shadow AlarmManager holds as the phone would, and read back stored and scheduled times,
 * the countdown notification and service starts.
 */
package ru.fentenor.truealarmfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;

import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.notification.NfHelper;
import ru.fentenor.truealarmfree.player.SoundPlayer;
import ru.fentenor.truealarmfree.time.TimeHelper;
import ru.fentenor.truealarmfree.utils.Constants;
import ru.fentenor.truealarmfree.utils.Util;
import ru.fentenor.truealarmfree.vibrator.Vibro;

/** Each test gets a new application: the app's shared instances are dropped between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	public static final long DAY = 24L * 60 * 60 * 1000;

	/** The last player that the app made. */
	public static MediaPlayer player;

	protected Application app;

	@Before
	public void reset() throws Exception {
		app = RuntimeEnvironment.getApplication();
		player = null;
		// Every data source reports a 60000 ms duration with no preparation delay, so prepare
		// completes without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Overwritten on each creation, so player is always the newest MediaPlayer.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		for (Class<?> c : new Class<?>[] {Util.class, TimeHelper.class, NfHelper.class,
				SoundPlayer.class, Vibro.class, Constants.class}) {
			// Each class must keep a static field named exactly "instance" (DbHelper's is
			// "mInstance"); a renamed one makes getDeclaredField throw NoSuchFieldException before
			// every test.
			setStatic(c, "instance", null);
		}
		setStatic(DbHelper.class, "mInstance", null);
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A row as SetAlarm stores it, with the packaged tone. */
	public static int insertAlarm(Context ctx, long time, int sw, String comment, String repDays,
			int interval) {
		DbHelper dbHelper = DbHelper.getInstance(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Position is the row count plus one, so rows get 1, 2, 3 in insertion order.
		int position = dbHelper.getAlarms(db).getCount() + 1;
		int id = (int) dbHelper.insertAlarm(db, time, position, sw, comment,
				"android.resource://ru.fentenor.truealarmfree/2131034113", true, repDays, interval);
		db.close();
		return id;
	}

	/** Today at the given hour and minute. */
	public static long todayAt(int hour, int minute) {
		Calendar cl = Calendar.getInstance();
		// Seconds and milliseconds are zeroed so the result can be compared with equals against
		// stored and scheduled times.
		cl.set(Calendar.HOUR_OF_DAY, hour);
		cl.set(Calendar.MINUTE, minute);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTimeInMillis();
	}

	/** The alarm that AlarmManager holds for id, or null. */
	private static ShadowAlarmManager.ScheduledAlarm scheduled(Application app, int id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			// Matched by the "id" extra of the pending intent's saved intent (-1 when absent); the
			// first match wins.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * Fires the alarm that AlarmManager holds for id, as the phone does. Returns the stop screen
	 * that the alarm opened.
	 */
	public static Intent fire(Application app, int id) throws Exception {
		// Throws NullPointerException when nothing is scheduled for id.
		scheduled(app, id).operation.send();
		// delivers the broadcast, then the player's prepared event
		shadowOf(Looper.getMainLooper()).idle();
		// Takes the next started activity from the queue; null when the alarm started none.
		return shadowOf(app).getNextStartedActivity();
	}

	/** When AlarmManager will fire the alarm id, or -1. */
	public static long scheduledAt(Application app, int id) {
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled(app, id);
		return alarm == null ? -1 : alarm.triggerAtTime;
	}

	/** The time stored in the row id. */
	public static long storedTime(Context ctx, int id) {
		DbHelper dbHelper = DbHelper.getInstance(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		android.database.Cursor c = dbHelper.getOnesAlarm(db, id);
		c.moveToFirst();
		long time = c.getLong(c.getColumnIndex("time"));
		c.close();
		return time;
	}

	/** The content text of the countdown notification. */
	public static String notificationText(Context ctx) {
		android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
		// Looked up by notification id 9999; the method returns null when none is posted.
		android.app.Notification n = shadowOf(nm).getNotification(9999);
		return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
	}

	/** The last NotificationService start that the app asked for. */
	public static Intent lastServiceStart(Application app) {
		Intent last = null;
		// Drains the whole started-service queue, so a second call returns null unless new starts
		// happen in between.
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
			last = i;
		}
		return last;
	}
}
