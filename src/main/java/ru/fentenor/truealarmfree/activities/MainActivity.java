/*
 * Shows the list of stored alarms as rows built in code, and lets the user add, edit, switch on or
 * off, and delete them. Each row's time label carries the alarm id as its view id and its checkbox
 * carries the id plus 1000, so one click handler tells them apart. Toggling and deleting write to
 * the database through DbHelper, then schedule or unschedule through Util. onResume clears and
 * rebuilds the list every time. When the "hold" preference is set and an alarm is flagged as
 * ringing, the activity may hand off to the cancel screen and finish.
 */
package ru.fentenor.truealarmfree.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.logs.Logger;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.ads.AdsController;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.notification.NfHelper;
import ru.fentenor.truealarmfree.time.TimeHelper;
import ru.fentenor.truealarmfree.utils.Constants;
import ru.fentenor.truealarmfree.utils.Util;

public class MainActivity extends Activity implements View.OnClickListener,
        View.OnLongClickListener {
    /**
     * Only checked for null before scheduling or unscheduling; it is created in onCreate and never
     * read otherwise.
     */
    private AlarmManagerBroadcastReceiver alarm;
    private DbHelper dbHelper;
    private NfHelper nfHelper;
    /**
     * Application context, used for the singleton helpers and the toast so they do not hold this
     * activity.
     */
    private Context ctx;
    /**
     * Scroll container that holds each alarm row followed by its separator view; clearActivity
     * empties it before each rebuild.
     */
    private LinearLayout LL;
    /**
     * Read once in onCreate; buildAlarmTable adds the AM/PM label only when this is false.
     */
    private boolean is24HourFormat;
    private LinearLayout adsLayout;
    private LinearLayout llParent;
    private String LOG_TAG = "My";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics context is set here in onCreate, before onStart calls activityStart.
        Logger.c(this);
        setContentView(R.layout.activity_main);

        ctx = getApplicationContext();
        llParent = (LinearLayout) findViewById(R.id.llparent);
        adsLayout = (LinearLayout) findViewById(R.id.ads_layout_main_activity);
        AdsController adsController = new AdsController(ctx, adsLayout);
        adsController.show(true);
        if (getResources().getBoolean(R.bool.analytics_enable))
            EasyTracker.getInstance().setContext(ctx);

        // The hand-off only happens when "classicOff" is false (its default is true) and "hold" is
        // true (its default is false), and Constants reports a ringing alarm.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hold = sp.getBoolean("hold", false);
        boolean classic = sp.getBoolean("classicOff", true);
        Util.getInstance(ctx).setTheme(llParent);

        if (!classic) {
            if (hold && Constants.getInstance(this).alarmed) {
                Intent cancelAlarm = Util.getInstance(this).getActualCancelAlarmIntent();
                // The cancel screen gets the id of the alarm that is ringing, taken from
                // Constants.alarmedID.
                cancelAlarm.putExtra("id", Constants.getInstance(this).alarmedID);
                cancelAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cancelAlarm);
                finish();
            }
        }

        dbHelper = DbHelper.getInstance(this);
        nfHelper = NfHelper.getInstance(this);
        LL = (LinearLayout) findViewById(R.id.llscroll);
        alarm = new AlarmManagerBroadcastReceiver();
        is24HourFormat = android.text.format.DateFormat.is24HourFormat(this);

        // onResume runs right after this and calls clearActivity before filling again, so the rows
        // built here do not show up twice.
        fillAlarmTable();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_pl, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent set;
        switch (item.getItemId()) {
            case R.id.actBAdd:
                set = new Intent(MainActivity.this, SetAlarm.class);
                // A type_set of 0 is what the add item sends; editAlarm sends the alarm's own id
                // under the same key.
                set.putExtra("type_set", 0);
                startActivity(set);
                break;
            case R.id.menu_settings:
                Intent settingsActivity = new Intent(this, SettingsActivity.class);
                startActivity(settingsActivity);
                break;
            case R.id.menu_buyMain:
                // The market: scheme works only when a store app can handle it; if startActivity
                // throws, the same listing is opened as a web page instead.
                try {
                    Intent market = new Intent(Intent.ACTION_VIEW);
                    market.setData(Uri.parse("market://details?id=ru.fentenor.truealarm"));
                    startActivity(market);
                } catch (Throwable e) {
                    Intent market = new Intent(Intent.ACTION_VIEW);
                    market.setData(Uri
                            .parse("http://play.google.com/store/apps/details?id=ru.fentenor.truealarm"));
                    startActivity(market);
                }
                break;
            default:
                break;
        }
        // Each item is handled above, and the result still comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    // Ids below 1000 belong to time labels, ids from 1000 up to switch checkboxes
    public void onClick(View v) {
        int id = v.getId();
        if (id < 1000)
            editAlarm(id);
        else {
            // For example, alarm 7's checkbox has id 1007, so 7 is passed on; this works only
            // while alarm ids stay below 1000.
            switchAlarm(id - 1000);
        }

    }

    /**
     * Reads the stored switch value and flips it; if no row matches, curSwitch stays 0 and the
     * alarm is switched on.
     */
    private void switchAlarm(int id) {
        Long actTimeNew;
        SQLiteDatabase db = null;
        Cursor c = null;
        int curSwitch = 0;

        db = dbHelper.getWritableDatabase();
        try {
            c = dbHelper.getOnesAlarm(db, id);

            if (c.moveToFirst()) {
                curSwitch = c.getInt(c.getColumnIndex("switch"));
            }
            // The cursor and database are closed before setSwitch runs, because setSwitch opens
            // its own connection.
            if (c != null)
                c.close();

        } finally {
            if (db != null)
                db.close();
        }

        // Switching on writes the flag first, then works out the next firing time for this id,
        // saves it on the row, and schedules it with that time.
        if (curSwitch == 0) {
            setSwitch(id, 1);

            if (alarm != null) {
                actTimeNew = TimeHelper.getInstance(ctx).getActualTimeForAlarmByID(id);
                refreshAlarmTime(actTimeNew, id);
                operationsToOnAlarm(actTimeNew, id);
            }
        } else {
            // Switching off clears the flag and unschedules the alarm, leaving the stored time
            // unchanged.
            setSwitch(id, 0);
            if (alarm != null)
                operationsToOffAlarm(id);
        }
    }

    private void setSwitch(int id, int status) {
        SQLiteDatabase db = null;
        db = dbHelper.getWritableDatabase();
        try {
            dbHelper.setSwitch(db, id, status);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * A SQLException is logged rather than thrown, so the alarm is still scheduled with the new
     * time even if saving it failed.
     */
    private void refreshAlarmTime(Long time, int id) {
        SQLiteDatabase db = null;
        db = dbHelper.getWritableDatabase();
        try {
            dbHelper.refreshAlarmTime(db, time, id);
        } catch (SQLException e) {
            Log.e(LOG_TAG, "Error while refreshing time alarm", e);
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * The alarm id goes to SetAlarm as type_set, so the editor opens on that alarm.
     */
    private void editAlarm(int id) {
        Intent set;
        set = new Intent(MainActivity.this, SetAlarm.class);
        set.putExtra("type_set", id);
        startActivity(set);
    }

    /**
     * Reads every alarm row and builds one on-screen row for each, in cursor order.
     */
    private void fillAlarmTable() {
        Long time;
        int position;
        int sw;
        String comm, amPm;
        int id;
        int indtime;
        int indposition;
        int indswitch;
        int indComment;
        int indId;

        SQLiteDatabase db = null;
        Cursor c = null;
        db = dbHelper.getWritableDatabase();

        c = dbHelper.getAlarms(db);

        // When there are no alarms and Util's version code is 2 or less, a hint toast is shown;
        // onResume checks the same condition.
        if ((c.getCount() == 0) && (Util.getInstance(ctx).androidVersionCode() <= 2)) {
            showInfoToast();
        }

        if (c.moveToFirst()) {
            // Column indexes are looked up once, on the first row, and reused for every row after
            // it.
            indtime = c.getColumnIndex("time");
            indposition = c.getColumnIndex("position");
            indswitch = c.getColumnIndex("switch");
            indComment = c.getColumnIndex("comment");
            indId = c.getColumnIndex("id");
            do {
                time = c.getLong(indtime);
                position = c.getInt(indposition);
                sw = c.getInt(indswitch);
                comm = c.getString(indComment);
                id = c.getInt(indId);

                TimeHelper timeHelper = TimeHelper.getInstance(ctx);
                // TimeHelper makes both the display string and the AM/PM suffix from the stored
                // long time value.
                String strAlarm = timeHelper.getTimeStringForDisplay(time);
                amPm = timeHelper.getAMPM(time);
                buildAlarmTable(strAlarm, position, sw, comm, id, amPm);


            } while (c.moveToNext());
        }
        if (c != null)
            c.close();

        if (db != null)
            db.close();
    }

    private void showInfoToast() {
        Toast.makeText(ctx, getResources().getText(R.string.infoToast).toString(),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Builds one row: a horizontal layout split into two equal columns (width 0, weight 1 each).
     * The left column holds the time, the comment and the repeat days; the right holds the switch
     * checkbox.
     */
    private void buildAlarmTable(String time, int position, int sw, String comm, int id,
                                 String AMPM) {
        SQLiteDatabase db = null;
        // Each row opens its own readable connection just to get its repeat-days string, and
        // closes it before any view is built.
        db = dbHelper.getReadableDatabase();
        String strRepDays = "";
        try {
            strRepDays = dbHelper.getRepDays(db, id);
        } finally {
            if (db != null)
                db.close();
        }
        LinearLayout parentLayout = new LinearLayout(this);
        LayoutParams parentlayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        parentLayout.setLayoutParams(parentlayoutParams);
        parentLayout.setOrientation(LinearLayout.HORIZONTAL);
        parentLayout.setBaselineAligned(false);
        LL.addView(parentLayout);

        LinearLayout textFieldLayout = new LinearLayout(this);
        textFieldLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams textFieldlayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1F);
        textFieldLayout.setLayoutParams(textFieldlayoutParams);
        textFieldLayout.setPadding(0, 0, 0, 10);


        parentLayout.addView(textFieldLayout);

        LinearLayout switcherLayout = new LinearLayout(this);
        switcherLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams switcherlayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1F);
        switcherLayout.setLayoutParams(switcherlayoutParams);

        parentLayout.addView(switcherLayout);
        LinearLayout timeLayout = new LinearLayout(this);
        LayoutParams timelayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        timeLayout.setLayoutParams(timelayoutParams);

        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        textFieldLayout.addView(timeLayout);
        TextView TimeText = new TextView(this);

        LayoutParams Timelp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TimeText.setLayoutParams(Timelp);
        // The time label's id is the alarm id; onClick and onLongClick both rely on this to know
        // which alarm was touched.
        TimeText.setId(id);
        TimeText.setTextColor(Color.WHITE);
        TimeText.setTextSize(40);
        TimeText.setText(time);
        TimeText.setGravity(Gravity.CENTER);
        TimeText.setOnClickListener(this);
        // Only the time label gets a long-click listener, so the delete dialog always receives an
        // alarm id and never a checkbox id.
        TimeText.setOnLongClickListener(this);
        timeLayout.addView(TimeText);

        if (!is24HourFormat) {
            TextView formatText = new TextView(this);
            LayoutParams formatlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            formatText.setLayoutParams(formatlp);
            formatText.setTextColor(Color.WHITE);
            formatText.setTextSize(10);
            formatText.setText(AMPM);
            timeLayout.addView(formatText);
        }

        TextView commentText = new TextView(this);
        LayoutParams commentlp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        commentText.setLayoutParams(commentlp);
        commentText.setTextColor(Color.WHITE);
        commentText.setGravity(Gravity.CENTER);
        commentText.setTextSize(15);

        // An empty comment is shown as the localized "Alarm" word plus the row's position, e.g.
        // "Alarm 3"; comm must not be null here.
        if (comm.length() == 0)
            commentText.setText(getString(R.string.Alarm) + " " + position);
        else
            commentText.setText(comm);
        textFieldLayout.addView(commentText);
        LinearLayout repLay = new LinearLayout(this);
        LayoutParams replp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        repLay.setLayoutParams(replp);
        repLay.setOrientation(LinearLayout.HORIZONTAL);
        repLay.setGravity(Gravity.CENTER);
        textFieldLayout.addView(repLay);

        TextView monTxt = new TextView(this);
        // Util turns the stored repeat-days string into display text.
        monTxt.setText(Util.getInstance(ctx).createRepDaysString(strRepDays));
        monTxt.setTextSize(10);
        monTxt.setTextColor(Color.WHITE);
        monTxt.setGravity(Gravity.CENTER);
        LayoutParams monlLP = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        monTxt.setLayoutParams(monlLP);
        repLay.addView(monTxt);

        CheckBox chk = new CheckBox(this);
        // The offset of 1000 keeps checkbox ids apart from time-label ids; onClick removes it
        // again.
        chk.setId(id + 1000);
        chk.setText("");

        // Only a stored value of 1 shows as checked; any other value shows as unchecked.
        if (sw == 1) {
            chk.setChecked(true);
        } else {
            chk.setChecked(false);
        }
        chk.setButtonDrawable(R.drawable.sw_states);
        chk.setOnClickListener(this);
        LayoutParams lpcb = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        chk.setLayoutParams(lpcb);
        chk.setMinWidth(200);
        chk.setPadding(0, 70, 0, 0);
        switcherLayout.addView(chk);
        View vv = new View(this);
        vv.setBackgroundColor(Color.rgb(192, 192, 192));
        ViewGroup.LayoutParams lpvv = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        vv.setLayoutParams(lpvv);
        // This background resource replaces the grey colour set two lines above.
        vv.setBackgroundResource(R.drawable.main_activity_separator);
        // The separator is added to LL itself, not to the row, so LL holds row and separator
        // pairs.
        LL.addView(vv);

    }

    @Override
    protected void onResume() {
        SQLiteDatabase db = null;
        Cursor c;
        super.onResume();
        // The theme is set again on every resume, so it follows any change made in settings.
        Util.getInstance(ctx).setTheme(llParent);

        db = dbHelper.getWritableDatabase();
        try {
            c = dbHelper.getAlarms(db);
            if ((c.getCount() == 0) && (Util.getInstance(ctx).androidVersionCode() <= 2)) {
                showInfoToast();
            }
            c.close();
        } finally {
            if (db != null)
                db.close();
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hold = sp.getBoolean("hold", false);
        boolean classic = sp.getBoolean("classicOff", true);

        if (!classic) {
            // With hold set and an alarm ringing, the activity just finishes when TimeHelper's
            // currentRepeat is 1 or less; otherwise it opens the cancel screen for that alarm and
            // then finishes.
            if (hold && (TimeHelper.getInstance(this).currentRepeat <= 1)
                    && Constants.getInstance(this).alarmed) {
                finish();
            } else if (Constants.getInstance(this).alarmed && hold) {
                Intent cancelAlarm = Util.getInstance(this).getActualCancelAlarmIntent();
                cancelAlarm.putExtra("id", Constants.getInstance(this).alarmedID);
                cancelAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(cancelAlarm);
                finish();
            }
        }

        // The list is rebuilt from the database on every resume, so changes made in SetAlarm or
        // settings show up.
        clearActivity();
        fillAlarmTable();

    }

    private void clearActivity() {
        // removeViews takes every child, both rows and separators; any error is logged and the
        // fill goes ahead anyway.
        if (LL != null && LL.getChildCount() > 0)
            try {
                LL.removeViews(0, LL.getChildCount());
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error while clear main activity", e);
            }
    }

    /**
     * Returns true to use up the long press, so the time label's click, which opens the editor,
     * does not fire as well.
     */
    public boolean onLongClick(final View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.DelAlarm);
        // The positive button, labelled by the btAdd string, deletes the alarm whose id is on the
        // pressed label; the negative button only closes the dialog.
        builder.setPositiveButton(R.string.btAdd, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                deleteAlarm(v.getId());
            }
        });
        builder.setNegativeButton(R.string.btCancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog AD;
        AD = builder.create();
        AD.show();
        return true;

    }

    /**
     * Deletes the row, unschedules any pending alarm for that id, and rebuilds the list so the row
     * and its separator go away.
     */
    private void deleteAlarm(int id) {
        SQLiteDatabase db = null;

        db = dbHelper.getWritableDatabase();
        try {
            dbHelper.deleteAlarm(db, id);
        } finally {
            if (db != null)
                db.close();
        }

        operationsToOffAlarm(id);
        clearActivity();
        fillAlarmTable();
    }

    /**
     * Thin wrappers that hand scheduling off to the Util singleton, created with the application
     * context.
     */
    private void operationsToOnAlarm(long actTime, int id) {
        Util.getInstance(ctx).operationsToOnAlarm(actTime, id);
    }

    private void operationsToOffAlarm(int id) {
        Util.getInstance(ctx).operationsToOffAlarm(id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (getResources().getBoolean(R.bool.analytics_enable))
            EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getResources().getBoolean(R.bool.analytics_enable))
            EasyTracker.getInstance().activityStop(this);
    }

}
