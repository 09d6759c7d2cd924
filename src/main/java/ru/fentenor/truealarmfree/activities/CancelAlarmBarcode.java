/*
 * Barcode variant of the stop screen: the off button does not stop the alarm here but hands the
 * alarm id to the camera reader, and this screen closes only when the reader comes back with
 * RESULT_OK.
 */
package ru.fentenor.truealarmfree.activities;

import android.content.Intent;
import android.view.View;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.barcodreader.CameraTestActivity;

/**
 * Stop screen whose scan button opens the barcode reader, which stops the alarm itself.
 */
public class CancelAlarmBarcode extends CancelAlarmClassic {

	@Override
	protected int getLayout() {
		return R.layout.cancel_alarm_barcode;
	}

	@Override
	public void offClick(View view) {
		Intent scan = new Intent(this, CameraTestActivity.class);
		scan.putExtra("AlarmCancel", true);
		scan.putExtra("id", id);
		// Request code 1 is never checked on return, so any RESULT_OK from the reader closes this
		// screen.
		startActivityForResult(scan, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK means the scan has stopped the alarm
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
