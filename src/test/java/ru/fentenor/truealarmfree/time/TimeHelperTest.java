/*
 * Checks how TimeHelper finds an alarm's next time from a time and a repdays string, in which each
 * digit switches a day off, and from a stored alarm id. midnight and lastMinute bracket today:
 * lastMinute is 1 ms before the next midnight, so it is always still ahead. onlyOn builds a
 * repdays string that leaves a single day on. inZone swaps the default time zone for one check and
 * restores it in finally, so a failing assertion cannot leave the other tests in the wrong zone.
 */
package ru.fentenor.truealarmfree.time;

import static org.junit.Assert.assertEquals;


import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import ru.fentenor.truealarmfree.TestSupport;

/** The next occurrence of an alarm from its time and its days switched off. */
public class TimeHelperTest extends TestSupport {
	private TimeHelper timeHelper;
	/**
	 * Field initializers run for each test instance, so midnight is the one of the day the test
	 * runs.
	 */
	private final long midnight = TestSupport.todayAt(0, 0);
	private final long lastMinute = midnight + TestSupport.DAY - 1;

	@Before
	public void setUp() throws Exception {
		timeHelper = TimeHelper.getInstance(app);
	}

	/** The repdays string that leaves only the day that lies this many days from today on. */
	private static String onlyOn(int daysFromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, daysFromToday);
		// repdays digits run from 0 for Monday to 6 for Sunday
		String on = Integer.toString((day.get(Calendar.DAY_OF_WEEK) + 5) % 7);
		// Removing that one digit switches off the six other days; for Wednesday it gives
		// "013456".
		return "0123456".replace(on, "");
	}

	@Test
	public void todayWhileTheTimeIsAheadElseTheNextEnabledDay() {
		assertEquals(lastMinute, (long) timeHelper.getActualTimeForAlarmByTime(lastMinute, ""));
		// Midnight has already passed, so with every day on the alarm moves to tomorrow.
		assertEquals(midnight + TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByTime(midnight, ""));
		assertEquals(midnight + 3 * TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByTime(midnight, onlyOn(3)));
	}

	@Test
	public void onlyTodayEnabled() {
		assertEquals(lastMinute, (long) timeHelper.getActualTimeForAlarmByTime(lastMinute, onlyOn(0)));
		// Only today is on, but its time has passed, so the next time comes a week later.
		assertEquals(midnight + 7 * TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByTime(midnight, onlyOn(0)));
	}

	/** Runs the check with the phone set to the zone. */
	private static void inZone(TimeZone zone, Runnable check) {
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(zone);
		try {
			check.run();
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void allDaysOffOnASaturday() {
		// a zone whole days off UTC makes today a Saturday
		int utcDay = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK);
		// Whole-day offsets keep the time of day and change only the weekday; for a Monday in UTC
		// (2), ((10 - 2) % 7 - 3) = -2 days gives Saturday. Offsets stay within -3 to 3 days.
		inZone(new SimpleTimeZone(((10 - utcDay) % 7 - 3) * (int) TestSupport.DAY, "Sat"), () -> {
			assertEquals(Calendar.SATURDAY, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			// With every day switched off the test asserts no result: it passes as long as both
			// calls return without throwing.
			int id = TestSupport.insertAlarm(app, midnight, 1, "", "0123456", 5);
			timeHelper.getActualTimeForAlarmByID(id);
			timeHelper.getActualTimeForAlarmByTime(TestSupport.todayAt(0, 0), "0123456");
		});
	}

	@Test
	public void theClockTimeStaysAcrossADaylightSavingChange() {
		// the clocks go forward an hour at 02:00 tomorrow, and back in half a year
		Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		tomorrow.add(Calendar.DATE, 1);
		int month = tomorrow.get(Calendar.MONTH);
		// Offset 0, with clocks going forward at 7200000 ms (02:00) on tomorrow's date and back
		// six months later on day 1 at 02:00.
		inZone(new SimpleTimeZone(0, "DST", month, tomorrow.get(Calendar.DATE), 0, 7200000, (month + 6) % 12, 1, 0, 7200000), () -> {
			Calendar expected = Calendar.getInstance();
			expected.setTimeInMillis(TestSupport.todayAt(6, 30));
			// Calendar.add keeps 06:30 local time across the change, whereas adding 3 * DAY would
			// be an hour off.
			expected.add(Calendar.DATE, 3);
			int id = TestSupport.insertAlarm(app, TestSupport.todayAt(6, 30), 1, "", onlyOn(3), 5);
			assertEquals(expected.getTimeInMillis(), (long) timeHelper.getActualTimeForAlarmByID(id));
			assertEquals(expected.getTimeInMillis(), (long) timeHelper.getActualTimeForAlarmByTime(TestSupport.todayAt(6, 30), onlyOn(3)));
		});
	}

	@Test
	public void storedAlarmGoesToTheNextEnabledDayAcrossTheWeeksEnd() {
		// yesterday's weekday lies in next week (a Saturday's only on Sundays)
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(TestSupport.todayAt(6, 30));
		// The stored date lies 10 days back; with only yesterday's weekday on, the next time is 6
		// days from today at 06:30.
		stored.add(Calendar.DATE, -10);
		int id = TestSupport.insertAlarm(app, stored.getTimeInMillis(), 1, "", onlyOn(-1), 5);
		assertEquals(TestSupport.todayAt(6, 30) + 6 * TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByID(id));
	}
}
