package ru.fentenor.truealarmfree;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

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
public final class TestSupport {
	public static final long DAY = 24L * 60 * 60 * 1000;

	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] {Util.class, TimeHelper.class, NfHelper.class,
				SoundPlayer.class, Vibro.class, Constants.class}) {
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
		int position = dbHelper.getAlarms(db).getCount() + 1;
		int id = (int) dbHelper.insertAlarm(db, time, position, sw, comment,
				"android.resource://ru.fentenor.truealarmfree/2131034113", true, repDays, interval);
		db.close();
		return id;
	}

	/** Today at the given hour and minute. */
	public static long todayAt(int hour, int minute) {
		Calendar cl = Calendar.getInstance();
		cl.set(Calendar.HOUR_OF_DAY, hour);
		cl.set(Calendar.MINUTE, minute);
		cl.set(Calendar.SECOND, 0);
		cl.set(Calendar.MILLISECOND, 0);
		return cl.getTimeInMillis();
	}
}
