/*
 * Stores alarms in one SQLite table and offers reads and writes by alarm id, plus queries over
 * alarms whose switch column is 1, meaning active. One shared instance is built from the
 * application context. Callers open a database from it and pass that database to each method.
 * Several methods close the database or the helper when done, while the methods that return a
 * cursor leave it open for the caller to close.
 */
package ru.fentenor.truealarmfree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import ru.fentenor.truealarmfree.R;

public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper mInstance = null;
	private static final int DB_VERSION = 1;
	private String LOG_TAG = "My";

	public DbHelper(Context context) {
		super(context, "TrueAlarmDB", null, DB_VERSION);
	}

	public static DbHelper getInstance(Context ctx) {
		if (mInstance == null) {
			// Using the application context keeps the shared instance from holding on to an
			// activity.
			mInstance = new DbHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createAlarmTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
	}

	private void createAlarmTable(SQLiteDatabase db) {
		// vibrate and switch are stored as integers (vibrate 1 or 0, switch 1 for active);
		// sounduri and repdays are free text.
		db.execSQL("create table AlarmTable ("
				+ "id integer primary key autoincrement," + "time long,"
				+ "comment text," + "position integer," + "vibrate integer,"
				+ "interval integer," + "sounduri text," + "repdays text,"
				+ "switch integer" + ");");
		Log.d(LOG_TAG, "--- onCreate BD AlarmTable ---");
	}

	public long insertAlarm(SQLiteDatabase db, long time, int position,
			int sw, String comment, String uri, boolean vibrate,
			String repDays, int interval) {
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("position", position);
		cv.put("switch", sw);
		cv.put("comment", comment);
		cv.put("sounduri", uri);
		cv.put("interval", interval);
		cv.put("vibrate", vibrate ? 1 : 0);
		cv.put("repdays", repDays);
		// Returns the new row id, or -1 if the insert fails.
		long id = db.insert("AlarmTable", null, cv);
		return id;
	}

	public Cursor getAlarms(SQLiteDatabase db) {
		Cursor c = db.query("AlarmTable", null, null, null, null, null, null);
		return c;
	}

	public void setSwitch(SQLiteDatabase db, int id, int setSw) {
		ContentValues cv = new ContentValues();
		cv.put("switch", setSw);
		db.update("AlarmTable", cv, "id = ?", new String[] { Integer
				.toString(id) });
		// Closing the helper closes its open database, so the caller cannot reuse db after this
		// call.
		this.close();
	}

	public Cursor getOnesAlarm(SQLiteDatabase db, int id) {
		String selection = "id = ?";
		String[] selectionArgs = { Integer.toString(id) };
		Cursor c = db.query("AlarmTable", null, selection, selectionArgs, null,
				null, null);
		return c;
	}

	public void setNewTime(SQLiteDatabase db, int id, long time, String comm,
			boolean vibrate, String uri, String repDays, int interval) {
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		cv.put("comment", comm);
		cv.put("sounduri", uri);
		cv.put("interval", interval);
		cv.put("vibrate", vibrate ? 1 : 0);
		cv.put("repdays", repDays);
		db.update("AlarmTable", cv, "id = ?", new String[] { Integer
				.toString(id) });
		this.close();
	}

	public void deleteAlarm(SQLiteDatabase db, int id) {
		db.delete("AlarmTable", "id = ?", new String[] { Integer.toString(id) });
		this.close();
	}

	public int getCountActiveAlarms(SQLiteDatabase db) {
		String selection = "switch = ?";
		String[] selectionArgs = { "1" };
		Cursor c = db.query("AlarmTable", null, selection, selectionArgs, null,
				null, null);
		// Counts rows with switch 1; the cursor and database are closed here, so the caller must
		// open the database again before another query.
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	public Uri getAlarmSoundURI(SQLiteDatabase db, int id) {
		String selection = "id = ?";
		String[] selectionArgs = { Integer.toString(id) };
		Cursor c = db.query("AlarmTable", null, selection, selectionArgs, null,
				null, null);
		String strUri = "";
		// A missing row leaves strUri empty, and an empty stored value has the same effect. Both
		// fall through to the bundled nature sound; for example, an id with no row returns the
		// resource URI.
		if (c.moveToFirst()) {
			strUri = c.getString(c.getColumnIndex("sounduri"));
		}
		c.close();
		db.close();

		Uri uri = Uri.parse("android.resource://ru.fentenor.truealarmfree/" + R.raw.nature);
		if (strUri.length() != 0) {
			uri = Uri.parse(strUri);
		}

		return uri;
	}

	public Long getNearAlarmTime(SQLiteDatabase db) {
		Long time = 0L;
		// MIN over active alarms picks the earliest stored time; the column is aliased max_time
		// and read back by that alias.
		String query = "SELECT MIN(time) AS max_time FROM AlarmTable WHERE switch=?";
		Cursor c = db.rawQuery(query, new String[] { "1" });
		// An aggregate query yields one row, so with no active alarms the value read here comes
		// from a NULL MIN rather than from the 0 default.
		if (c.moveToFirst()) {
			time = c.getLong(c.getColumnIndex("max_time"));
		}
		c.close();
		db.close();
		return time;
	}

	public void refreshAlarmTime(SQLiteDatabase db, long time, int id) {
		ContentValues cv = new ContentValues();
		cv.put("time", time);
		db.update("AlarmTable", cv, "id = ?", new String[] { Integer
				.toString(id) });
		db.close();
	}

	public String getRepDays(SQLiteDatabase db, int id) {
		String selection = "id = ?";
		String[] selectionArgs = { Integer.toString(id) };
		Cursor c = db.query("AlarmTable", null, selection, selectionArgs, null,
				null, null);
		String repDays = "";
		if (c.moveToFirst())
			repDays = c.getString(c.getColumnIndex("repdays"));
		c.close();
		// A stored NULL repdays becomes an empty string, so callers never receive null; unlike the
		// other readers, this method leaves db open.
		if (repDays == null)
			repDays = "";
		return repDays;
	}

	public Cursor getActiveAlarms(SQLiteDatabase db) {
		String selection = "switch = ?";
		String[] selectionArgs = { "1" };
		// The caller owns the returned cursor and must close it.
		Cursor c = db.query("AlarmTable", null, selection, selectionArgs, null,
				null, null);
		return c;
	}
}
