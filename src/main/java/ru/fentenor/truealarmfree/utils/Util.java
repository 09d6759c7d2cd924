/*
 * Runs the alarm lifecycle from one shared instance: scheduling goes through a single
 * AlarmManagerBroadcastReceiver, next times are saved via DbHelper, notifications go through
 * NfHelper and sound is stopped through SoundPlayer. Dismissing an alarm recomputes its next day
 * with TimeHelper and stores it, snoozing hands off to the interval reset in TimeHelper, and
 * restartAlarmsOnBootReceive reschedules every active row. It also picks the dismiss screen from
 * preferences, labels a string of off-day digits, checks that a content URI still resolves and
 * applies the background theme.
 */
package ru.fentenor.truealarmfree.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Toast;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.activities.CancelAlarmBarcode;
import ru.fentenor.truealarmfree.activities.CancelAlarmClassic;
import ru.fentenor.truealarmfree.activities.CancelAlarmText;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.notification.NfHelper;
import ru.fentenor.truealarmfree.player.SoundPlayer;
import ru.fentenor.truealarmfree.time.TimeHelper;

public class Util {
	private Context context;
	private static Util instance;
	private AlarmManagerBroadcastReceiver alarm;
	private DbHelper dbHelper;
	private NfHelper nfHelper;
	
	public Util(Context ctx) {
		context = ctx;
		alarm = new AlarmManagerBroadcastReceiver();
		dbHelper = DbHelper.getInstance(context);
		nfHelper = NfHelper.getInstance(context);
	}
	
	public static Util getInstance(Context ctx) {
	       if (instance == null) {
	    	   instance = new Util(ctx);
		   }
		   return instance;
	}

	public Intent getActualCancelAlarmIntent() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Intent cancelIntent;
    	// TextOff takes precedence over classicOff, which is on until the settings clear it, as
    	// everywhere else. The barcode screen is used when neither is set.
    	if (sp.getBoolean("TextOff", false)) {
    		cancelIntent = new Intent(context, CancelAlarmText.class);
    	} else if (sp.getBoolean("classicOff", true)) {
    		cancelIntent = new Intent(context, CancelAlarmClassic.class);
    	} else {
    		cancelIntent = new Intent(context, CancelAlarmBarcode.class);
    	}  
    	return cancelIntent;
	}
	
	/**
	 * Order matters: the ringing flag and the sound are cleared first, and the pending alarm is
	 * cancelled before the new time is set. The next time is computed before the row is rewritten;
	 * that computation keeps only the stored hour and minute, so overwriting the date afterwards
	 * loses nothing.
	 */
	public void cancelAlarmUtil(int id) {
		Constants.getInstance(context).setAlarmed(false, id);
		SoundPlayer.getInstance(context).stopPlaySound();
		alarm.CancelAlarm(context, id);
		Long newAlarmTime = TimeHelper.getInstance(context).getActualTimeForAlarmByID(id);

		    	// Сам будильник ставим на актуальный следующий день и время.		        	
	        	SQLiteDatabase db1 = dbHelper.getWritableDatabase();
	    		try {
	    			dbHelper.refreshAlarmTime(db1, newAlarmTime, id);
	    		} finally {
	    			if (db1 != null) {
	    				db1.close();
	    			}
	    		} 
	        	alarm.SetAlarm(context, newAlarmTime, id);
	        	TimeHelper.getInstance(context).showAlarmToast(newAlarmTime);
	        	
	        	
	        	nfHelper.showNotificationService(0l, false);
	        	// Resets the count that resetAlarmUtil shows.
	        	TimeHelper.getInstance(context).currentRepeat = 0;
	}


	public void resetAlarmUtil(int id) {
				SoundPlayer.getInstance(context).stopPlaySound();
				
					TimeHelper.getInstance(context).resetAlarmTimeByInterval(id);						
				
			    	// Shows currentRepeat as it stands; neither this method nor
			    	// resetAlarmTimeByInterval changes it.
			    	Toast.makeText(context, context.getResources().getText(R.string.transfer).toString() + " " + TimeHelper.getInstance(context).currentRepeat + " " + context.getResources().getText(R.string.countTransfer).toString(), Toast.LENGTH_LONG).show();
	}
	
	

	/**
	 * Each active row is scheduled at its stored time as is, without recomputing the next day, and
	 * each one also shows its own toast and refreshes the notification through
	 * operationsToOnAlarm.
	 */
	public void restartAlarmsOnBootReceive() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {				
			Cursor c = dbHelper.getActiveAlarms(db);
	 		while (c.moveToNext()){
				operationsToOnAlarm(c.getLong(c.getColumnIndex("time")), c.getInt(c.getColumnIndex("id")));
			}
	 		c.close();
		} finally {
			if (db != null) {
				db.close();
			}
		}	 		
		Log.v("My", "alarms restarted on boot");
	}


	public void operationsToOnAlarm(long actTime, int id) {
        //Запускаем будильник
        	//Одноразовый или повторяющийся - неважно, по идее
    	alarm.SetAlarm(context, actTime, id);
    	
    	TimeHelper.getInstance(context).showAlarmToast(actTime);

    	//Показываем постоянное оповещение о будильнике
    	nfHelper.showNotificationService(0l, false);
	}

	public void operationsToOffAlarm(int id) {
        //Отключаем будильник или сброс
		alarm.CancelAlarm(context, id);        		

        //Отключаем постоянное оповещение о будильнике или сбросе
		nfHelper.cancelShowNotificationService(false);            

        //Отключаем воспроизведение мелодии
         SoundPlayer.getInstance(context).stopPlaySound();
	}
	
	/**
	 * Only releases starting with 2., 3. or 4. map to their major number; any other release string
	 * returns 99.
	 */
	public int androidVersionCode() {
		if (Build.VERSION.RELEASE.startsWith("2.")) {
			return 2;
		}
		if (Build.VERSION.RELEASE.startsWith("3.")) {
			return 3;
		}
		if (Build.VERSION.RELEASE.startsWith("4.")) {
			return 4;
		}
		return 99;
	}
	
	/**
	 * Each digit found in the string switches a day off, 0 for Monday through 6 for Sunday, and
	 * the remaining days form the label. Example: "56" leaves Monday to Friday and yields the
	 * weekdays text, an empty string yields every day, and all seven digits leave every flag false
	 * and return an empty string.
	 */
	public String createRepDaysString(String strRepDays) {
		boolean mon = true;
		boolean tue = true;
		boolean wed = true;
		boolean thu = true;
		boolean fri = true;
		boolean sat = true;
		boolean sun = true;				
				
		if (strRepDays.indexOf("0") != -1) {				
			mon = false;
		}
		if (strRepDays.indexOf("1") != -1) {				
			tue = false;
		}
		if (strRepDays.indexOf("2") != -1) {				
			wed = false;
		}
		if (strRepDays.indexOf("3") != -1) {				
			thu = false;
		}
		if (strRepDays.indexOf("4") != -1) {								
			fri = false;
		}
		if (strRepDays.indexOf("5") != -1) {				
			sat = false;
		}
		if (strRepDays.indexOf("6") != -1) {	
			sun = false;
		}
		
		String returnString = "";
		if (sat && sun && !mon && !tue && !wed && !thu && !fri) {
			returnString += context.getResources().getText(R.string.weekends);				
		} else if (!sat && !sun && mon && tue && wed && thu && fri) {
			returnString += context.getResources().getText(R.string.weekdays);				
		} else if (sat && sun && mon && tue && wed && thu && fri){
			returnString += context.getResources().getText(R.string.every_day);								
		} else {					
			// Each listed name ends with a space, except Sunday, which always comes last.
			if (mon) {
				returnString += context.getResources().getText(R.string.mon) + " ";				
			}
			if (tue) {
				returnString += context.getResources().getText(R.string.tue) + " ";
			}
			if (wed) {
				returnString += context.getResources().getText(R.string.wed) + " ";
			}
			if (thu) {
				returnString += context.getResources().getText(R.string.thu) + " ";
			}
			if (fri) {
				returnString += context.getResources().getText(R.string.fri) + " ";
			}
			if (sat) {
				returnString += context.getResources().getText(R.string.sat) + " ";
			}
			if (sun) {
				returnString += context.getResources().getText(R.string.sun);
			}
		}
		return returnString;
	}	
	
	/**
	 * False when the query returns null or no rows; the cursor is closed whenever one was
	 * returned.
	 */
	public boolean uriFileExist(Uri uri) {
		ContentResolver cr = context.getContentResolver();		
		Cursor cursor = cr.query(uri,
		            null,
		            null,
		            null,
		            null);
		boolean r = true;
		if (cursor == null) { //возвращает null, если файл физически отсутствует					
			r = false;
		} else if (!cursor.moveToFirst()) { //перемещается на первую строку, если файл все еще существует						
			r = false;	
			cursor.close();
		} else {
			cursor.close();
		}				
		return r;
	}
	
	
	/**
	 * Later checks override earlier ones, so christmas beats blue and blue beats yellow. Since
	 * blue defaults to true, yellow only shows when blue_theme is stored as false, and if all
	 * three are false the layout is left unchanged.
	 */
	public void setTheme(LinearLayout layout) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean blue = sp.getBoolean("blue_theme", true);
		boolean yellow = sp.getBoolean("yellow_theme", false);
		boolean christmas = sp.getBoolean("christmas_theme", false);

		if (yellow)
			layout.setBackgroundResource(R.drawable.main_activity_gradient_yellow);
		if (blue)
			layout.setBackgroundResource(R.drawable.main_activity_gradient);
		if (christmas)
			layout.setBackgroundResource(R.drawable.christmas_theme);
	}
	
}
