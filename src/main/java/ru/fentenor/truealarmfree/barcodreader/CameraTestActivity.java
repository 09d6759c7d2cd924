/*
 * Camera barcode reader: onResume opens the camera and makes this activity the frame callback, and
 * the preview starts once both camera and surface holder exist, whichever comes last. Each preview
 * frame's luminance plane goes to ZXing, and a decoded text goes to onBarcode, which stores it,
 * stops the alarm and closes with RESULT_OK, or warns about a wrong code. onPause detaches and
 * releases the camera, leaving camera null until the next onResume.
 */
package ru.fentenor.truealarmfree.barcodreader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.utils.Util;

/**
 * Reads a barcode from the camera's preview frames. With "AlarmCancel" false the code is stored
 * as the user's own under "myBarCode"; with it true a code stops the alarm "id", where
 * "useMyBarCode" asks for the stored one.
 */
public class CameraTestActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Reused for every frame; onPreviewFrame resets it after each decode attempt, found or not.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Null until the first rejected code and never cleared: scanning A, A toasts once, but A, B, A
	 * toasts three times.
	 */
	private String lastWrongCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView preview = new SurfaceView(this);
		setContentView(preview);
		preview.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open() with no argument opens the first back-facing camera.
		camera = Camera.open();
		camera.setPreviewCallback(this);
		// After a pause that kept the surface, surfaceCreated does not come again
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before stopping so no frame reaches a released camera; camera
		// null then tells surfaceCreated not to start the preview.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			// A failed preview is only logged; the screen stays open with no frames.
			Log.e("My", "camera preview", e);
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		// When the surface arrives after onResume the camera is ready and the preview starts here;
		// if the surface came first, onResume starts it.
		if (camera != null) {
			startPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Cleared so that a later onResume waits for a new surface instead of using the gone one.
		holder = null;
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames can still arrive after onBarcode called finish(); without this a code could be
		// stored or the alarm stopped a second time.
		if (isFinishing()) {
			return;
		}
		// The preview comes as NV21, whose first width * height bytes are the luminance
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop is the whole frame from (0, 0), not mirrored; e.g. a 640x480 preview reads the
		// first 307200 bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			onBarcode(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (NotFoundException e) {
			// no barcode in this frame
		} finally {
			reader.reset();
		}
	}

	private void onBarcode(String code) {
		SharedPreferences settings = getSharedPreferences("pref", MODE_PRIVATE);
		// Setup mode: the first code read replaces any stored one.
		if (!getIntent().getBooleanExtra("AlarmCancel", false)) {
			settings.edit().putString("myBarCode", code).commit();
			setResult(RESULT_OK, new Intent().putExtra("barcodeScanned", true));
			finish();
		} else if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("useMyBarCode", false)
				|| code.equals(settings.getString("myBarCode", ""))) {
			// Id 0 when the intent has none, as in CancelAlarmClassic.
			Util.getInstance(getApplicationContext()).cancelAlarmUtil(getIntent().getIntExtra("id", 0));
			// Tells CancelAlarmBarcode to close as well.
			setResult(RESULT_OK);
			finish();
		} else if (!code.equals(lastWrongCode)) {
			// Once a code, not once a frame
			lastWrongCode = code;
			Toast.makeText(this, R.string.wrongBarcode, Toast.LENGTH_SHORT).show();
		}
	}
}
