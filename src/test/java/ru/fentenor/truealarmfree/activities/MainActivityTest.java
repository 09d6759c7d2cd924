/*
 * Tests of the alarm list: launch through the package's launcher intent, rows built from stored
 * alarms, the on/off checkbox, deletion by long press, and the buy menu items on the list and edit
 * screens. The time text is found by the row id and the switch by row id + 1000, so the list must
 * keep that offset.
 */
package ru.fentenor.truealarmfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.TestSupport;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.services.NotificationService;

public class MainActivityTest extends TestSupport {

	private MainActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Also checks that the manifest's launcher entry is MainActivity.
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void launcherShowsEveryStoredAlarm() {
		int first = TestSupport.insertAlarm(app, TestSupport.todayAt(7, 30), 1, "Work", "56", 5);
		int second = TestSupport.insertAlarm(app, TestSupport.todayAt(21, 5), 0, "", "", 5);

		MainActivity activity = launch();

		LinearLayout rows = activity.findViewById(R.id.llscroll);
		assertEquals(4, rows.getChildCount()); // a row and a separator each
		assertEquals("07:30", ((TextView) activity.findViewById(first)).getText().toString());
		// 21:05 shows as 09:05, with PM in the row text below, so the list uses a 12-hour clock
		// here.
		assertEquals("09:05", ((TextView) activity.findViewById(second)).getText().toString());
		String firstRow = texts(rows.getChildAt(0));
		String secondRow = texts(rows.getChildAt(2));
		// repDays "56" shows as Weekdays, and the second row's empty comment shows as "Alarm 2".
		assertTrue(firstRow, firstRow.contains("AM") && firstRow.contains("Work") && firstRow.contains("Weekdays"));
		assertTrue(secondRow, secondRow.contains("PM") && secondRow.contains("Alarm 2") && secondRow.contains("Every day"));
		// The switch id is row id + 1000; sw 1 checks it, sw 0 leaves it clear.
		assertTrue(((CheckBox) activity.findViewById(first + 1000)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(second + 1000)).isChecked());
		assertEquals(R.drawable.main_activity_gradient,
				shadowOf(activity.findViewById(R.id.llparent).getBackground()).getCreatedFromResId());
	}

	@Test
	public void switchTurnsAnAlarmOnAndOff() {
		int id = TestSupport.insertAlarm(app, TestSupport.todayAt(0, 0), 0, "", "", 5);
		MainActivity activity = launch();
		CheckBox box = activity.findViewById(id + 1000);

		// Switching on moves the passed midnight to tomorrow, stores and schedules it, and starts
		// NotificationService.
		box.performClick();
		long next = TestSupport.todayAt(0, 0) + TestSupport.DAY;
		assertEquals(next, TestSupport.storedTime(app, id));
		assertEquals(next, TestSupport.scheduledAt(app, id));
		assertEquals(NotificationService.class.getName(), TestSupport.lastServiceStart(app).getComponent().getClassName());

		// Switching off cancels the AlarmManager entry and stops the service; relaunching shows
		// the stored state as off.
		box.performClick();
		assertEquals(-1, TestSupport.scheduledAt(app, id));
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		activity = launch();
		assertFalse(((CheckBox) activity.findViewById(id + 1000)).isChecked());
	}

	@Test
	public void longPressDeletesAnAlarm() {
		int kept = TestSupport.insertAlarm(app, TestSupport.todayAt(7, 0), 1, "", "", 5);
		int gone = TestSupport.insertAlarm(app, TestSupport.todayAt(8, 0), 1, "", "", 5);
		// Scheduled here so the test can see that deleting the row cancels it.
		new AlarmManagerBroadcastReceiver().SetAlarm(app, TestSupport.todayAt(8, 0) + TestSupport.DAY, gone);
		MainActivity activity = launch();

		activity.findViewById(gone).performLongClick();
		// The row goes only after the confirmation's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Two children left: the kept row and its separator.
		assertEquals(2, ((LinearLayout) activity.findViewById(R.id.llscroll)).getChildCount());
		assertNull(activity.findViewById(gone));
		assertEquals(-1, TestSupport.scheduledAt(app, gone));
		assertEquals(1, DbHelper.getInstance(app).getAlarms(DbHelper.getInstance(app).getReadableDatabase()).getCount());
	}

	@Test
	public void buyOpensTheStoreOrElseTheWebPage() {
		// The web fallback needs something to resolve its ACTION_VIEW intent, so a fake browser is
		// registered for it.
		Intent web = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://play.google.com/store/apps/details?id=ru.fentenor.truealarm"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checks on, starting an intent that nothing resolves throws, so the market URI fails
		// and the web one is used.
		shadowOf(app).checkActivities(true);

		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_buyMain);
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

		shadowOf(app).checkActivities(false); // a store app answers
		// type_set 0 opens SetAlarm in add mode, as the list's add item does.
		SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class,
				new Intent().putExtra("type_set", 0)).setup().get();
		shadowOf(setAlarm).clickMenuItem(R.id.menu_buySet);
		assertEquals("market://details?id=ru.fentenor.truealarm",
				shadowOf(setAlarm).getNextStartedActivity().getDataString());
	}

	/**
	 * Joins the text of every TextView under v, depth first, each followed by "|"; other leaf
	 * views add nothing.
	 */
	static String texts(android.view.View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(texts(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
