/*
 * Tests of the add and edit screen, reached from MainActivity's add item or a row tap. Each dialog
 * opens by clicking the parent of a row's text view, is then confirmed, and the main looper is
 * idled so the result reaches the screen before the checks. The first test walks every setting of
 * a new alarm and checks the stored row and its schedule; the second edits a row and checks it is
 * saved switched on at the new hour.
 */
package ru.fentenor.truealarmfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ru.fentenor.truealarmfree.MediaProvider;
import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.TestSupport;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.services.NotificationService;

public class SetAlarmTest extends TestSupport {

	private static String text(SetAlarm screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the row that holds the view id, then returns the dialog that it opened. */
	private static AlertDialog tapRow(SetAlarm screen, int id) {
		((View) screen.findViewById(id).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tapItems(AlertDialog dialog, int... items) {
		for (int item : items) {
			// Clicks the items in the given order; in the days dialog each click toggles that day.
			shadowOf(dialog).clickOnItem(item);
		}
	}

	private Cursor alarms() {
		// Moves to the first row, the only one these tests create.
		Cursor c = DbHelper.getInstance(app).getAlarms(DbHelper.getInstance(app).getReadableDatabase());
		c.moveToFirst();
		return c;
	}

	@Test
	public void addsAnAlarmThroughEveryDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.actBAdd);
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(0, add.getIntExtra("type_set", -1));
		SetAlarm screen = Robolectric.buildActivity(SetAlarm.class, add).setup().get();

		TimePicker picker = screen.findViewById(R.id.tpTime);
		// A new alarm starts at 00:00 with vibration on, snooze 5, every day and the packaged
		// tone.
		assertEquals(0, (int) picker.getCurrentHour());
		assertEquals(0, (int) picker.getCurrentMinute());
		assertTrue(((CheckBox) screen.findViewById(R.id.chbVibro)).isChecked());
		assertEquals("5", text(screen, R.id.tvInt));
		assertEquals("Every day", text(screen, R.id.tvRepDays));
		assertEquals("nature.ogg", text(screen, R.id.tvMelody2));

		// all seven days off is refused
		AlertDialog days = tapRow(screen, R.id.tvRepDays);
		// All seven days start checked, so tapping indices 0 to 6 unchecks every one.
		tapItems(days, 0, 1, 2, 3, 4, 5, 6);
		ok(days);
		assertEquals(app.getString(R.string.repeatToast), ShadowToast.getTextOfLatestToast());
		assertEquals("Every day", text(screen, R.id.tvRepDays));
		days = tapRow(screen, R.id.tvRepDays);
		// repdays stores the unchecked indices with 0 as Monday: "56" leaves Monday to Friday
		// (Weekdays), while "0123" in the edit test leaves Fri Sat Sun.
		tapItems(days, 5, 6);
		ok(days);
		assertEquals("Weekdays", text(screen, R.id.tvRepDays));

		AlertDialog description = tapRow(screen, R.id.tvDescription);
		// Confirming an empty description gives "Alarm 0".
		ok(description);
		assertEquals("Alarm 0", text(screen, R.id.tvDescription));
		description = tapRow(screen, R.id.tvDescription);
		((EditText) shadowOf(description).getView()).setText("Work");
		ok(description);
		assertEquals("Work", text(screen, R.id.tvDescription));

		AlertDialog snooze = tapRow(screen, R.id.tvInt);
		((SeekBar) shadowOf(snooze).getView()).setProgress(0);
		ok(snooze);
		assertEquals("1", text(screen, R.id.tvInt));

		// Before the provider is registered, the melody row only shows the nomediatoast toast.
		tapRow(screen, R.id.tvMelody2);
		assertEquals(app.getString(R.string.nomediatoast), ShadowToast.getTextOfLatestToast());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		AlertDialog melody = tapRow(screen, R.id.tvMelody2);
		// Picking an item previews it without looping; OK keeps it and ends that player.
		tapItems(melody, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(TestSupport.player).getState());
		assertFalse(TestSupport.player.isLooping());
		ok(melody);
		// The shown name is the file name from _data, while the row stores the item's content URI.
		assertEquals("birds.mp3", text(screen, R.id.tvMelody2));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(TestSupport.player).getState());

		// Tapping the vibration row toggles its checkbox, stored as vibrate 0.
		tapRow(screen, R.id.chbVibro);
		assertFalse(((CheckBox) screen.findViewById(R.id.chbVibro)).isChecked());

		// actAdd saves, schedules and finishes the screen.
		shadowOf(screen).clickMenuItem(R.id.actAdd);

		assertTrue(screen.isFinishing());
		Cursor row = alarms();
		assertEquals(1, row.getCount());
		assertEquals("Work", row.getString(row.getColumnIndex("comment")));
		assertEquals("56", row.getString(row.getColumnIndex("repdays")));
		assertEquals(1, row.getInt(row.getColumnIndex("interval")));
		assertEquals(0, row.getInt(row.getColumnIndex("vibrate")));
		assertEquals(1, row.getInt(row.getColumnIndex("switch")));
		assertEquals("content://media/external/audio/media/5", row.getString(row.getColumnIndex("sounduri")));
		// midnight has passed today: the next weekday's
		long expected = TestSupport.todayAt(0, 0);
		// Walks day by day from today's midnight to the first day that is not Saturday or Sunday;
		// on a Friday that is Monday.
		do {
			expected += TestSupport.DAY;
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(expected);
			if (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				break;
			}
		} while (true);
		assertEquals(expected, row.getLong(row.getColumnIndex("time")));
		int id = row.getInt(row.getColumnIndex("id"));
		assertEquals(expected, TestSupport.scheduledAt(app, id));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You can sleep"));
		assertEquals(NotificationService.class.getName(), TestSupport.lastServiceStart(app).getComponent().getClassName());
	}

	@Test
	public void editShowsTheStoredAlarmAndSavesItSwitchedOn() {
		// Stored switched off with repdays "0123" and interval 12.
		int id = TestSupport.insertAlarm(app, TestSupport.todayAt(6, 45), 0, "Gym", "0123", 12);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping the time view, whose id is the row id, opens SetAlarm for that row.
		main.findViewById(id).performClick();
		SetAlarm screen = Robolectric.buildActivity(SetAlarm.class, shadowOf(main).getNextStartedActivity()).setup().get();

		TimePicker picker = screen.findViewById(R.id.tpTime);
		assertEquals(6, (int) picker.getCurrentHour());
		assertEquals(45, (int) picker.getCurrentMinute());
		assertEquals("Gym", text(screen, R.id.tvDescription));
		assertEquals("12", text(screen, R.id.tvInt));
		assertEquals("Fri Sat Sun", text(screen, R.id.tvRepDays));
		assertEquals("nature.ogg", text(screen, R.id.tvMelody2));

		// Only the hour changes; minute, comment and the other fields are kept.
		picker.setCurrentHour(8);
		shadowOf(screen).clickMenuItem(R.id.actAdd);

		Cursor row = alarms();
		assertEquals(1, row.getInt(row.getColumnIndex("switch")));
		assertEquals("Gym", row.getString(row.getColumnIndex("comment")));
		long time = row.getLong(row.getColumnIndex("time"));
		Calendar stored = Calendar.getInstance();
		stored.setTimeInMillis(time);
		assertEquals(8, stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, stored.get(Calendar.MINUTE));
		// The saved time lies after now, whichever allowed day it falls on.
		assertTrue(time > System.currentTimeMillis());
		assertEquals(time, TestSupport.scheduledAt(app, id));
	}
}
