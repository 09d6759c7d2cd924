/*
 * Keeps an ongoing notification that counts down to the nearest alarm, or shows a postponed
 * message instead. Each start stops any running countdown, reads the postponed flag and an
 * optional reset time from the intent, and builds the notification and its tap intent. It then
 * starts a worker thread that posts a message once a second. A Handler created on the thread
 * running onStartCommand rewrites the notification text in response. When the countdown runs out
 * it shows a wake-up text, unless it was cancelled or postponed.
 */
package ru.fentenor.truealarmfree.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.activities.MainActivity;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.time.TimeHelper;
import ru.fentenor.truealarmfree.utils.Constants;
import ru.fentenor.truealarmfree.utils.Util;

public class NotificationService extends Service {

    private Context context;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Thread notifyThread;
    private DbHelper dbHelper;
    private String thisAlarmTime;
    private Long nearAlarmTime;
    /**
     * cancelThread is written by stopThread and serviceTask and read by the countdown thread.
     */
    private boolean is24HourFormat, cancelThread;
    private String remainTXT;
    private Handler handler;
    private final int STATUS_REFRESH_TIME = 0,  STATUS_END_THREAD = 1, STATUS_POSTPONED = 2;
    private static final int NOTIFY_ID = 9999;
    /**
     * These fields are static, so the values from the last start intent survive a start with a
     * null intent.
     */
    static boolean postponed;
    static long resetTime;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        // A new start replaces a countdown that still runs
        stopThread();
            is24HourFormat = DateFormat.is24HourFormat(context);
        createHandler();
        if (intent != null) {
                postponed = intent.getBooleanExtra("postponed", false);
                // A reset time of 0 means the next alarm time is read from the database instead.
                resetTime = intent.getLongExtra("resetTime", 0);
            }
            serviceTask();

        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so postponed and resetTime are read once more.
        return START_REDELIVER_INTENT;
    }

    private void createHandler() {
        // The no-argument Handler binds to the looper of the creating thread, which lets the
        // countdown thread post updates without touching the notification itself.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case STATUS_REFRESH_TIME:
                        // The text joins the alarm time, the remain label and either an hh:mm:ss
                        // countdown or a days string, computed fresh at each tick.
                        String txt = thisAlarmTime + "  "  + remainTXT + " " + getFormattedDiffTime(nearAlarmTime);
                        if (mBuilder != null && mNotificationManager != null) {
                            mBuilder.setContentText(txt);
                            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                        }
                        break;
                    case STATUS_END_THREAD:
                        String txt2 = "Wake up...";
                        if (mBuilder != null && mNotificationManager != null) {
                            mBuilder.setContentText(txt2);
                            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                        }
                        break;
                    case STATUS_POSTPONED:
                        String txt3 = context.getResources().getString(R.string.postponedTo) + " " + thisAlarmTime;
                        if (mBuilder != null && mNotificationManager != null) {
                            mBuilder.setContentText(txt3);
                            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
                        }
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown thread is stopped so it posts no more updates after the service ends.
        stopThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void serviceTask() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hold = sp.getBoolean("hold", false);
        boolean classic = sp.getBoolean("classicOff", true);
        nearAlarmTime = (resetTime == 0) ? getNearAlarmTime() : resetTime;
        // Seconds left, rounded toward zero. An alarm 90,500 ms away gives 90, so the loop runs
        // for i from 0 to 90, which is 91 ticks. A time already past gives a negative count: no
        // tick runs and the wake-up text is posted at once.
        final long diffTimeSec = (nearAlarmTime - getRealTime()) / 1000;
        cancelThread = false;
        mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        mBuilder.setLargeIcon(bm);
        mBuilder.setContentTitle(context.getString(R.string.notificationTitle));
        Intent cancelAlarm;
        // Tapping opens the cancel screen for the ringing alarm only when an alarm is ringing,
        // hold is on and classicOff is off. In every other case it opens the main activity.
        if (!Constants.getInstance(context).alarmed || !hold || classic) {
            cancelAlarm = new Intent(context, MainActivity.class);
        } else {
            cancelAlarm = Util.getInstance(context).getActualCancelAlarmIntent();
            cancelAlarm.putExtra("id", Constants.getInstance(context).alarmedID);
            cancelAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(cancelAlarm);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so the
        // alarm id it carries is the one from this start.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // The user cannot swipe an ongoing notification away.
        mBuilder.setOngoing(true);
        thisAlarmTime = TimeHelper.getInstance(context).getTimeStringForDisplay(nearAlarmTime);
        remainTXT = context.getResources().getString(R.string.remain);

        if (postponed || cancelThread) {
            handler.sendEmptyMessage(STATUS_POSTPONED);
        } else {
            notifyThread = new Thread(new Runnable() {
                public void run() {
                    for (int i = 0;  i <= diffTimeSec; i++) {
                        // The flag is checked before each tick, so a stop takes effect within one
                        // second even without the interrupt.
                        if (cancelThread) break;
                        handler.sendEmptyMessage(STATUS_REFRESH_TIME);
                        try {
                            notifyThread.sleep(1000);
                        } catch (InterruptedException e) {
                            // stopThread interrupts: this countdown ends and posts nothing more
                            Log.e("My", "sleep failure");
                            return;
                        }
                    }
                    // A cancelled or postponed countdown ends without the wake-up text.
                    if (!cancelThread && !postponed) {
                        handler.sendEmptyMessage(STATUS_END_THREAD);
                    }

                }
            });
            notifyThread.start();
        }
    }

    /**
     * The flag ends the loop at its next check, and the interrupt ends the thread at its current or
     * next one-second sleep.
     */
    private void stopThread() {
        cancelThread = true;
        if (notifyThread != null) notifyThread.interrupt();
        notifyThread = null;
    }

    private String getFormattedDiffTime(Long nearAlarmTime) {

        // Days, hours, minutes and seconds are peeled off the remaining milliseconds in turn. For
        // example, 3,725,000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds, shown as 01:02:05.
        // From one full day up, only the whole-day count is shown.
        Long diffTime = nearAlarmTime - Calendar.getInstance().getTimeInMillis();
        String hh, mm, ss;
        String txt = "";
        long days = diffTime / (24 * 60 * 60 * 1000);
        long hours = (diffTime - days * (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long minutes = (diffTime - days * (24 * 60 * 60 * 1000) - hours * 60 * 60 * 1000) / (60 * 1000);
        long sec = (diffTime - days * (24 * 60 * 60 * 1000) - hours * 60 * 60 * 1000 - minutes * 1000 * 60) / (1000);
        if (days >= 1) {
            txt = context.getResources().getString(R.string.moreThan) + " " + days + " " + context.getResources().getString(R.string.days);
        } else {
            hh = convertTimeToString24h((int) hours);
            mm = convertTimeToString24h((int) minutes);
            ss = convertTimeToString24h((int) sec);
            txt = hh + ":" + mm + ":" + ss;
        }

        return txt;
    }

    /**
     * Pads to two digits: 0 gives 00, 7 gives 07 and 12 stays 12.
     */
    private String convertTimeToString24h(int num) {
        String r;
        if (num == 0) {
            r = "00";
        } else {
            if (num <= 9) {
                r = "0" + Integer.toString(num);
            } else {
                r = Integer.toString(num);
            }
        }
        return r;
    }

    private Long getRealTime() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * The database is closed in finally, also when the query throws; in that case the exception
     * reaches the caller.
     */
    private Long getNearAlarmTime() {
        Long time = 0L;
        dbHelper = DbHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            time = dbHelper.getNearAlarmTime(db);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return time;
    }
}
