/*
 * Plays an alarm or preview sound through one shared player, falling back to a packaged resource
 * when the chosen file is missing or unreadable. For alarms the sound loops and the music stream
 * is muted. A background thread then raises the stream one step per second, and a shake detected
 * by the accelerometer pulls that ramp back down. Vibration follows the alarm's stored setting.
 * stopPlaySound undoes all of this and restores the stream volume read when the shared instance
 * was first built.
 */
package ru.fentenor.truealarmfree.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.utils.Util;
import ru.fentenor.truealarmfree.vibrator.Vibro;

public class SoundPlayer implements SensorEventListener {

    private Context context;
    private static SoundPlayer instance;
    private SensorManager sensorManager;
    private MediaPlayer mediaPlayer;
    final AudioManager mAudioManager;
    /**
     * This is read once, in the constructor. With the shared instance it is therefore the music
     * volume at the first getInstance call, and every stop restores that value.
     */
    final int originalVolume;
    final int maxVolume;
    /**
     * The ramp thread and the sensor callback both use this field; the callback writes it to pull
     * a running ramp back down.
     */
    private int volumeStep;
    private boolean ifAlarm;
    private Thread volumeThread;
    private DbHelper dbHelper;
    /**
     * Holds the last reference accelerometer reading for shake detection; all three at zero means
     * no reference has been taken yet.
     */
    private float x = 0, y = 0, z = 0;
    private Vibro vibro;


    public SoundPlayer(Context context) {
        this.context = context;
        vibro = Vibro.getInstance(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static SoundPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new SoundPlayer(context);
        }
        return instance;
    }

    public void playSound(Uri uri, final int id, final boolean alarm) {
        ifAlarm = alarm;
        if (!Util.getInstance(context).uriFileExist(uri)) uri = Uri.parse("android.resource://ru.fentenor.truealarmfree/" + R.raw.nature);
        if (mediaPlayer != null) {
            // The old ramp is interrupted so it cannot keep raising the volume under the new
            // sound.
            if (volumeThread != null) volumeThread.interrupt();
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            Log.d("My", "mediaPlayer setDataSource");
            e.printStackTrace();
            // A file that can't be read is played as a missing one: the packaged resource
            mediaPlayer.release();
            mediaPlayer = null;
            // The check on the resource id stops the retry from calling itself again when the
            // packaged resource fails too.
            if (!uri.toString().endsWith("/" + R.raw.nature)) playSound(Uri.parse("android.resource://ru.fentenor.truealarmfree/" + R.raw.nature), id, alarm);
            return;
        }
        if (alarm) {
            mediaPlayer.setLooping(true);
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The stream is muted before preparing so an alarm ramp starts from silence; if prepare
        // fails, the original volume is put back.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        try {
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.d("My", "mediaPlayer prepare");
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            return;
        }

        // The callback starts shake detection, playback and the volume ramp, plus vibration for
        // alarms whose stored setting allows it. It does nothing if the player is already playing.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (!mp.isPlaying()) {
                    runAccelerometerListener();
                    mp.start();
                    increaseVolume();
                    if (getVibrate(id) && alarm) {
                        vibro.startVibro();
                    }
                }
            }
        });
    }

    private void runAccelerometerListener() {
        sensorManager = (SensorManager)  context.getSystemService(Context.SENSOR_SERVICE);
        // Devices without an accelerometer get no listener, so shaking has no effect there.
        if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() !=0){
            Sensor s = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
            sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Player, volume, sensor and ramp are cleaned up while a player is held, also after a preview
     * has ended on its own; vibration is stopped on every call.
     */
    public void stopPlaySound() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            if (sensorManager != null) sensorManager.unregisterListener(this);
            if (volumeThread!=null && volumeThread.isAlive()) {
                volumeThread.interrupt();
            }
        }
        if (vibro!= null) vibro.stopVibro();
    }

    /**
     * Reads the alarm row for id, where a vibrate value of 1 means on and any other value means
     * off. When no row is found the default 1 is kept, so vibration is on. The database is closed
     * in finally even if the query throws.
     */
    private boolean getVibrate(int id) {
        boolean vibrate;
        int vibroInt = 1;
        dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            Cursor c = dbHelper.getOnesAlarm(db, id);
            if (c.moveToFirst()) {
                vibroInt = c.getInt(c.getColumnIndex("vibrate"));
            }
            c.close();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        vibrate = vibroInt == 1 ? true :false;
        return vibrate;
    }

    /**
     * For alarms, a thread sets the volume to 0, 1 and so on up to maxVolume, one second apart.
     * With a maximum of 15 that is 16 settings over about 16 seconds, after which the volume stays
     * at the maximum. For previews the original volume is restored at once.
     */
    private void increaseVolume() {
        if (ifAlarm) {
            volumeThread = new Thread(new Runnable() {
                public void run() {
                    for (volumeStep = 0; volumeStep <= maxVolume; volumeStep++) {
                        try {
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeStep, 0);
                            volumeThread.sleep(1000);
                        } catch (InterruptedException e) {
                            // stopPlaySound interrupts: the ramp ends with the sound
                            Log.e("My", "increase failure");
                            return;
                        }
                    }
                }
            });
            volumeThread.start();
        } else {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only alarms react to movement; a preview ignores the sensor.
        if (ifAlarm && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float xnew, ynew, znew;
            float xdif, ydif, zdif;
            xnew = event.values[0];
            ynew = event.values[1];
            znew = event.values[2];
            // The first reading becomes the reference, so its differences are zero and it never
            // counts as a shake.
            if (x == 0 && y == 0 && z == 0) {
                x = xnew;
                y = ynew;
                z = znew;
            }
            // Each axis is compared separately. For example, a reference x of 0.5 and a new x of
            // 4.0 give 3.5, which is above 3 and counts as a shake.
            xdif = normalizeFloat(x - xnew);
            ydif = normalizeFloat(y - ynew);
            zdif = normalizeFloat(z - znew);

            // A shake drops the volume back to a low level and restarts the ramp
            if (xdif > 3 || ydif > 3 || zdif > 3) {
                // While the ramp runs, setting the step to 2 makes the loop's increment continue
                // from 3. A shake at step 10 therefore sets the volume to 3 after the current
                // one-second sleep, and the climb starts again from there. Once the ramp has
                // ended, a shake starts a new ramp from 0.
                if (volumeThread!=null && volumeThread.isAlive()) {
                    volumeStep = 2;
                } else {
                    increaseVolume();
                }
                // The reference moves only on a shake, so slow drift accumulates until some axis
                // crosses the threshold.
                x = xnew;
                y = ynew;
                z = znew;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Returns the absolute value, so movement in either direction counts.
     */
    private float normalizeFloat(float q) {
        return (q < 0) ? q * (-1) : q;
    }
}
