/*
 * Tests the barcode reader end to end by feeding its camera preview callback a made-up frame that
 * holds a QR code. scan checks that the app asked for CameraTestActivity, builds the reader with
 * that same intent, and shows it the code. show reads the reader's private camera field, fixes the
 * preview size at 320x240 so that the frame length matches, and paints the code dark on white in
 * the luminance plane. The tests cover storing one's own barcode from settings, ticking
 * useMyBarCode while no code is stored, and stopping a ringing alarm with only the stored code.
 */
package ru.fentenor.truealarmfree.barcodreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.TestSupport;
import ru.fentenor.truealarmfree.activities.CancelAlarmBarcode;
import ru.fentenor.truealarmfree.activities.SettingsActivity;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;

public class CameraTestActivityTest extends TestSupport {

	/** Opens the reader that the app asked for and shows its camera a QR code that holds text. */
	private CameraTestActivity scan(Intent started, String text) throws Exception {
		assertEquals(CameraTestActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<CameraTestActivity> reader = Robolectric.buildActivity(CameraTestActivity.class, started).setup();
		show(reader.get(), text);
		return reader.get();
	}

	private void show(CameraTestActivity reader, String text) throws Exception {
		// The field is read by reflection because it is private, so renaming it in
		// CameraTestActivity breaks every test here.
		Field field = CameraTestActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(reader);
		Camera.Parameters parameters = camera.getParameters();
		// The size is set before the frame is built, so the reader decodes with the same width and
		// height as the array: 320*240*3/2 = 115200 bytes.
		parameters.setPreviewSize(320, 240);
		camera.setParameters(parameters);
		// an NV21 frame: the luminance plane, then the colour plane
		byte[] frame = new byte[320 * 240 * 3 / 2];
		// 255 makes the whole picture white, and only dark luminance pixels are drawn on it
		// afterwards.
		Arrays.fill(frame, (byte) 255);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				if (code.get(x, y)) {
					// The 200x200 code covers columns 60 to 259 and rows 20 to 219, so it sits
					// inside the 320x240 frame with a white margin; the index is row * 320 +
					// column in the luminance plane.
					frame[(y + 20) * 320 + x + 60] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}

	private boolean ringing() {
		// The alarm counts as ringing while the player in TestSupport is in the STARTED state.
		return shadowOf(TestSupport.player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void settingsStoreMyBarcodeAndShowIt() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference entry = settings.findPreference("myBarCode");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);

		// The settings entry starts the reader with a plain start rather than for a result, so the
		// code must be stored by the reader itself.
		CameraTestActivity reader = scan(shadowOf(settings).getNextStartedActivity(), "MY-CODE-1");

		assertTrue(reader.isFinishing());
		assertEquals("MY-CODE-1", app.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("myBarCode", ""));
		// A fresh settings screen is built so that the summary is read from the stored value.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(settings.findPreference("useMyBarCode").getSummary().toString().endsWith("MY-CODE-1"));
	}

	@Test
	public void tickingMyBarcodeWithoutOneOffersTheScanAndTicksItAfter() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference mine = (CheckBoxPreference) settings.findPreference("useMyBarCode");

		// With no code stored, the tick is refused and a dialog offering a scan is shown instead.
		assertFalse(settings.onPreferenceChange(mine, true));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(settings).getNextStartedActivityForResult().intent;
		CameraTestActivity reader = scan(started, "MY-CODE-2");
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		// Handing the reader's result back to settings ticks the box and unticks classicOff.
		shadowOf(settings).receiveResult(started, Activity.RESULT_OK, shadowOf(reader).getResultIntent());

		assertTrue(mine.isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("classicOff")).isChecked());
	}

	@Test
	public void onlyMyBarcodeStopsTheAlarm() throws Exception {
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("myBarCode", "MY-CODE-3").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("classicOff", false).putBoolean("useMyBarCode", true).commit();
		int id = TestSupport.insertAlarm(app, TestSupport.todayAt(0, 0), 1, "", "", 5);
		new AlarmManagerBroadcastReceiver().SetAlarm(app, System.currentTimeMillis(), id);
		Intent stop = TestSupport.fire(app, id);
		assertEquals(CancelAlarmBarcode.class.getName(), stop.getComponent().getClassName());
		CancelAlarmBarcode screen = Robolectric.buildActivity(CancelAlarmBarcode.class, stop).setup().get();
		screen.findViewById(R.id.btOff).performClick();
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The reader is started with the alarm's id, so it knows which alarm to stop.
		assertEquals(id, started.getIntExtra("id", 0));

		CameraTestActivity reader = scan(started, "SOMEONE-ELSE");
		// A wrong code shows a toast, and the alarm keeps ringing while the reader stays open for
		// another try.
		assertEquals(app.getString(R.string.wrongBarcode), ShadowToast.getTextOfLatestToast());
		assertTrue(ringing());
		assertFalse(reader.isFinishing());

		show(reader, "MY-CODE-3");
		assertFalse(ringing());
		assertTrue(reader.isFinishing());
		// Only the result code is passed back, with no data intent.
		shadowOf(screen).receiveResult(started, shadowOf(reader).getResultCode(), null);
		assertTrue(screen.isFinishing());
	}
}
