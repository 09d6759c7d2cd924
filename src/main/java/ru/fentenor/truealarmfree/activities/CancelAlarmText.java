/*
 * Text-challenge stop screen: a random code is drawn on each creation and shown, and off goes on
 * to the base stop only when the typed text equals it exactly; otherwise a toast appears and the
 * alarm keeps ringing.
 */
package ru.fentenor.truealarmfree.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

import ru.fentenor.truealarmfree.R;

/**
 * Stop screen that stops the alarm only when the shown random text is typed back.
 */
public class CancelAlarmText extends CancelAlarmClassic {
	private String text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Four letters and digits
		text = Integer.toString(50000 + new Random().nextInt(1000000), 36);
		((TextView) findViewById(R.id.tvText)).setText(text);
	}

	@Override
	protected int getLayout() {
		return R.layout.cancel_alarm_text;
	}

	@Override
	public void offClick(View view) {
		if (((EditText) findViewById(R.id.etText)).getText().toString().equals(text)) {
			super.offClick(view);
		} else {
			Toast.makeText(this, R.string.wrongText, Toast.LENGTH_SHORT).show();
		}
	}
}
