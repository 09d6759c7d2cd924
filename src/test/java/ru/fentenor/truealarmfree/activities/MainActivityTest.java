package ru.fentenor.truealarmfree.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private MainActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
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
		assertEquals("09:05", ((TextView) activity.findViewById(second)).getText().toString());
		String firstRow = texts(rows.getChildAt(0));
		String secondRow = texts(rows.getChildAt(2));
		assertTrue(firstRow, firstRow.contains("AM") && firstRow.contains("Work") && firstRow.contains("Weekdays"));
		assertTrue(secondRow, secondRow.contains("PM") && secondRow.contains("Alarm 2") && secondRow.contains("Every day"));
		assertTrue(((CheckBox) activity.findViewById(first + 1000)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(second + 1000)).isChecked());
		assertEquals(R.drawable.main_activity_gradient,
				shadowOf(activity.findViewById(R.id.llparent).getBackground()).getCreatedFromResId());
	}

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
