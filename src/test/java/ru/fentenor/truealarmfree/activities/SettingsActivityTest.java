/*
 * Drives the settings screen under Robolectric by calling its preference listeners directly
 * instead of touching views. tap imitates a tap on a checkbox: it asks onPreferenceChange first
 * and flips the box only when that returns true, so a test sees the activity refuse a change or
 * untick the box's siblings. click calls a preference's click listener, idles the main looper so
 * the dialog it posts gets shown, and returns the newest dialog.
 */
package ru.fentenor.truealarmfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.fentenor.truealarmfree.TestSupport;

public class SettingsActivityTest extends TestSupport {
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		// setup() runs create, start and resume, so the preferences exist before any
		// findPreference call.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private CheckBoxPreference box(String key) {
		return (CheckBoxPreference) settings.findPreference(key);
	}

	private AlertDialog click(String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// Without idling, work posted to the main looper has not run, and getLatestAlertDialog may
		// return an older dialog or none.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** As a tap on the box: the change listener first, then the new state if it agrees. */
	private void tap(String key) {
		CheckBoxPreference box = box(key);
		if (settings.onPreferenceChange(box, !box.isChecked())) {
			box.setChecked(!box.isChecked());
		}
	}

	@Test
	public void exactlyOneStopMethodAndOneThemeStayTicked() {
		tap("classicOff");
		assertTrue(box("classicOff").isChecked());
		tap("TextOff");
		assertTrue(box("TextOff").isChecked());
		assertFalse(box("classicOff").isChecked());
		tap("barCodeOff");
		assertFalse(box("TextOff").isChecked());
		// barCodeOff is now the only ticked stop method, so tapping it again must be refused and
		// it stays ticked.
		tap("barCodeOff");
		assertTrue(box("barCodeOff").isChecked());

		assertTrue(box("blue_theme").isChecked());
		// Tapping the one ticked theme is refused in the same way, so a theme stays chosen.
		tap("blue_theme");
		assertTrue(box("blue_theme").isChecked());
		tap("christmas_theme");
		assertFalse(box("blue_theme").isChecked());
		tap("yellow_theme");
		assertFalse(box("christmas_theme").isChecked());
		assertTrue(box("yellow_theme").isChecked());
	}

	@Test
	public void maxSnoozesAboutAndReview() {
		AlertDialog max = click("maxRepeat");
		SeekBar bar = (SeekBar) shadowOf(max).getView();
		assertEquals(20, bar.getMax());
		// The bar opens at 10 out of a maximum of 20.
		assertEquals(10, bar.getProgress());
		bar.setProgress(3);
		max.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle so the OK button's handler has finished before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The default of -1 tells a missing key apart from any stored count.
		assertEquals(3, app.getSharedPreferences("pref", Context.MODE_PRIVATE).getInt("maxRepeat", -1));
		assertTrue(settings.findPreference("maxRepeat").getSummary().toString().endsWith("= 3"));

		String about = ((TextView) shadowOf(click("about")).getView()).getText().toString();
		assertTrue(about, about.contains("True Alarm Free v.1.0") && about.contains("http://play.google.com/"));

		click("Review");
		assertEquals("market://details?id=ru.fentenor.truealarmfree",
				shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
