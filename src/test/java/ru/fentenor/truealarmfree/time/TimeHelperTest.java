package ru.fentenor.truealarmfree.time;

import static org.junit.Assert.assertEquals;


import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;

import ru.fentenor.truealarmfree.TestSupport;

/** The next occurrence of an alarm from its time and its days switched off. */
public class TimeHelperTest extends TestSupport {
	private TimeHelper timeHelper;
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
		return "0123456".replace(on, "");
	}

	@Test
	public void todayWhileTheTimeIsAheadElseTheNextEnabledDay() {
		assertEquals(lastMinute, (long) timeHelper.getActualTimeForAlarmByTime(lastMinute, ""));
		assertEquals(midnight + TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByTime(midnight, ""));
		assertEquals(midnight + 3 * TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByTime(midnight, onlyOn(3)));
	}

	@Test
	public void onlyTodayEnabled() {
		assertEquals(lastMinute, (long) timeHelper.getActualTimeForAlarmByTime(lastMinute, onlyOn(0)));
		assertEquals(midnight + 7 * TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByTime(midnight, onlyOn(0)));
	}

	@Test
	public void storedAlarmGoesToTheNextEnabledDayAcrossTheWeeksEnd() {
		// yesterday's weekday lies in next week (a Saturday's only on Sundays)
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(TestSupport.todayAt(6, 30));
		stored.add(Calendar.DATE, -10);
		int id = TestSupport.insertAlarm(app, stored.getTimeInMillis(), 1, "", onlyOn(-1), 5);
		assertEquals(TestSupport.todayAt(6, 30) + 6 * TestSupport.DAY, (long) timeHelper.getActualTimeForAlarmByID(id));
	}
}
