/*
 * Works out when alarms fire: the next firing time for a stored alarm, or for a given time and a
 * string of switched-off weekday digits, and a snooze time that it schedules itself. It also
 * formats times and dates for display and toasts the time left until an alarm. Callers share one
 * instance from getInstance, which keeps the first context, the 12/24-hour setting read at
 * creation, and the snooze counter currentRepeat that Util reads and resets.
 */
package ru.fentenor.truealarmfree.time;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Calendar;

import ru.fentenor.truealarmfree.R;
import ru.fentenor.truealarmfree.alarmreceiver.AlarmManagerBroadcastReceiver;
import ru.fentenor.truealarmfree.db.DbHelper;
import ru.fentenor.truealarmfree.notification.NfHelper;

public class TimeHelper {
	Context context;
	DbHelper dbHelper;
	private static TimeHelper instance;
	private boolean is24HourFormat;
	/**
	 * Shown in the toast from Util.resetAlarmUtil and set to 0 by Util.cancelAlarmUtil; nothing in
	 * this class changes it.
	 */
	public int currentRepeat = 0;
	
	public TimeHelper(Context ctx) {
		context = ctx;
		dbHelper = DbHelper.getInstance(context);
		is24HourFormat = DateFormat.is24HourFormat(context);
	}
	
	/**
	 * Later calls ignore ctx, so the first context passed stays for the life of the instance, and
	 * so does the 12/24-hour setting read in the constructor.
	 */
	public static TimeHelper getInstance(Context ctx) {
	       if (instance == null) {
	    	   instance = new TimeHelper(ctx);
		   }
		   return instance;
	}

	
	public void showAlarmToast(long time) {

	    Calendar cl = Calendar.getInstance();
	    
	    // Truncating division splits the gap: 90,061,000 ms gives 1 day, then 1 h from the
	    // 3,661,000 left, then 1 min from the 61,000 left, and the seconds are dropped.
	    Long diffTime = time - cl.getTimeInMillis();
	    
	    long days = diffTime / (1000 * 60 * 60 * 24);
	    long hours = (diffTime - ((1000 * 60 * 60 * 24) * days)) / (1000 * 60 * 60);
	    long minutes = (diffTime - ((1000 * 60 * 60 * 24) * days) - ((1000* 60* 60) * hours)) / (1000 * 60);
	  
	    if (days != 0) {
			String msg = context.getString(R.string.YouCanSleep) + " " +  days + context.getString(R.string.d) + " " + hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min);
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	    } else {
		    String msg = context.getString(R.string.YouCanSleep) + " " + hours + context.getString(R.string.h) + " " + minutes + context.getString(R.string.min);
		    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	    }
	}
	
	public void resetAlarmTimeByInterval(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		int minutes = 1;		
		
		try {
			Cursor c = dbHelper.getOnesAlarm(db, id);
	 		if (c.moveToFirst()){
	 			minutes = c.getInt(c.getColumnIndex("interval"));
		     }
			c.close();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		       

       // Counted from now, not from the stored alarm time; an interval of 5 gives now plus 300,000
       // ms, and the stored time in the row is not updated.
       Long newTime = Calendar.getInstance().getTimeInMillis() + (minutes * 1000 * 60);
      
       //Одноразовый или повторяющийся будильник - неважно, по идее
       AlarmManagerBroadcastReceiver alarm = new AlarmManagerBroadcastReceiver();
		//отменится, и поставится снова с новым интервалом
		alarm.CancelAlarm(context, id);    	
    	alarm.SetAlarm(context, newTime, id);
    	NfHelper.getInstance(context).showNotificationService(newTime, true);
	}
	
	/**
	 * Row i is Calendar.DAY_OF_WEEK i+1, Sunday first; column 0 is that day's repdays digit (0
	 * Monday to 6 Sunday, as in Util.createRepDaysString), and column 1 plus one gives the
	 * DAY_OF_WEEK back.
	 */
	private int[][] getDateEqualsArray() {
		 int[][] arr; 						 
		 arr = new int[][] {
		    {6, 0},
		    {0, 1},
		    {1, 2},
		    {2, 3},
		    {3, 4},
		    {4, 5},
		    {5, 6},
		};		
		return arr;
	}
	
	public Long getActualTimeForAlarmByID(int id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Long time = 0l;
		String repDays = "";

		try {
			Cursor cursorf = dbHelper.getOnesAlarm(db, id);
	 		if (cursorf.moveToFirst()){
	 			time = cursorf.getLong(cursorf.getColumnIndex("time"));	
	 			repDays = cursorf.getString(cursorf.getColumnIndex("repdays"));
	 		}
	 		cursorf.close();
		} finally {
			if (db != null) {
				db.close();
			}
		}    	
		
   		// Only the hour and minute are kept from the stored time; they are placed on today's date
   		// with seconds and milliseconds zeroed.
   		Calendar alCl = Calendar.getInstance();
   		alCl.setTimeInMillis(time);
   		int hour = alCl.get(Calendar.HOUR_OF_DAY);
   		int min = alCl.get(Calendar.MINUTE);

		Calendar cl = Calendar.getInstance();
		
		cl.set(Calendar.HOUR_OF_DAY, hour);
   		cl.set(Calendar.MINUTE, min);
   		cl.set(Calendar.SECOND, 0);
   		cl.set(Calendar.MILLISECOND, 0);
   		
   		Long alarmTime = cl.getTimeInMillis();
   		
   		
   		int currentDayOfWeek = cl.get(Calendar.DAY_OF_WEEK);
   		int timeStringDay, timeStringCal;
   		int alarmDayS = -1;  //string
   		int alarmDayC = -1;  //calendar
   		
   		int[][] arrEq = getDateEqualsArray();
   		
   		// Rows are DAY_OF_WEEK minus one, so starting at currentDayOfWeek scans tomorrow through
   		// Saturday; on Saturday (7) this pass finds nothing.
   		for (int i = currentDayOfWeek; i <= 6; i++ ) {	   
   			timeStringDay = arrEq[i][0];
   			timeStringCal = arrEq[i][1];
   			if (repDays.indexOf(Integer.toString(timeStringDay)) == -1) {
   				alarmDayS = timeStringDay;
   				alarmDayC = timeStringCal + 1;
   				break;
   			}			
   		}
   		// Wraps from Sunday to today's row inclusive, so finding today here means a week ahead. If
   		// all digits 0 to 6 are present, alarmDayC stays -1 and the offset below becomes 6 minus
   		// today's number.
   		if (alarmDayS == -1) {
   			for (int i = 0; i < currentDayOfWeek; i++ ) {
   				timeStringDay = arrEq[i][0];
   				timeStringCal = arrEq[i][1];
   				if (repDays.indexOf(Integer.toString(timeStringDay)) == -1) {
   					alarmDayC = timeStringCal + 1;
   					break;
   				}
   			}
   		}
   		int daysToReset;
   		// Example: Wednesday (4) with repDays "0123" skips Thursday (digit 3) and takes Friday,
   		// alarmDayC 6, so 6 - 4 = 2 days; Saturday (7) with an empty string takes Sunday, giving 7
   		// - 7 + 1 = 1.
   		if (alarmDayC <= currentDayOfWeek) {
   			daysToReset = (7 - currentDayOfWeek) + alarmDayC;
   		}else {
   			daysToReset = alarmDayC - currentDayOfWeek;
   		}
   		
   		//Текущий день недели в строковом виде
   		int currDayOfWeek = arrEq[currentDayOfWeek - 1][0];

   		// Сегодня будильник не выключен и время ещё не наступило - ставим на сегодня
   		if (repDays.indexOf(Integer.toString(currDayOfWeek)) == -1) {   		
   			// Today replaces the day found above only when today's digit is absent and the alarm
   			// time has not yet passed.
   			Long currTime = Calendar.getInstance().getTimeInMillis();   		
	   		if (currTime < alarmTime) {
	   			daysToReset = 0;
	   		}   		
   		}  		
   		  		
   		// Whole calendar days, so a daylight-saving change keeps the clock time
   		cl.add(Calendar.DATE, daysToReset);
   		Long newAlarmTime = cl.getTimeInMillis();
   		   		
   		return newAlarmTime;		
	}
	
	/**
	 * Same day search as the by-ID variant, but repDays must be non-null, and the offset is added
	 * to alarmTime itself, keeping its date and seconds, rather than to today; the today check
	 * compares now with alarmTime as given.
	 */
	public Long getActualTimeForAlarmByTime(Long alarmTime, String repDays) {
		Calendar cl = Calendar.getInstance();
  		
   		int currentDayOfWeek = cl.get(Calendar.DAY_OF_WEEK);
   		int timeStringDay, timeStringCal;
   		int alarmDayS = -1;  //string
   		int alarmDayC = -1;  //calendar
   		
   		int[][] arrEq = getDateEqualsArray();
   		
   		for (int i = currentDayOfWeek; i <= 6; i++ ) {	   
   			timeStringDay = arrEq[i][0];
   			timeStringCal = arrEq[i][1];
   			if (repDays.indexOf(Integer.toString(timeStringDay)) == -1) {
   				alarmDayS = timeStringDay;
   				alarmDayC = timeStringCal + 1;
   				break;
   			}			
   		}
   		if (alarmDayS == -1) {
   			for (int i = 0; i < currentDayOfWeek; i++ ) {
   				timeStringDay = arrEq[i][0];
   				timeStringCal = arrEq[i][1];
   				if (repDays.indexOf(Integer.toString(timeStringDay)) == -1) {
   					alarmDayC = timeStringCal + 1;
   					break;
   				}
   			}
   		}
   		int daysToReset;
   		if (alarmDayC <= currentDayOfWeek) {
   			daysToReset = (7 - currentDayOfWeek) + alarmDayC;
   		}else {
   			daysToReset = alarmDayC - currentDayOfWeek;
   		}
   		
   		int currDayOfWeek = arrEq[currentDayOfWeek - 1][0];

   		if (repDays.indexOf(Integer.toString(currDayOfWeek)) == -1) {   		
   			Long currTime = Calendar.getInstance().getTimeInMillis();   		
	   		if (currTime < alarmTime) {
	   			daysToReset = 0;
	   		}   		
   		}  		
   		  		
   		cl.setTimeInMillis(alarmTime);
   		cl.add(Calendar.DATE, daysToReset);
   		Long newAlarmTime = cl.getTimeInMillis();
   		   		
		return newAlarmTime;			
	}

	
	
	public String getTimeStringForDisplay(Long time) {
        String timeForList;
        if (is24HourFormat) {
        	timeForList = createTimeString24h(time);
        } else {
        	timeForList = createTimeString12h(time);
        }
		return timeForList;
	}

	private String createTimeString24h(Long time) {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(time);
		
    	String hour = convertTimeToString24h(cl.get(Calendar.HOUR_OF_DAY));
    	String min = convertTimeToString24h(cl.get(Calendar.MINUTE));
  
        String timeForList = hour  + ":" + min;
        return timeForList;
	}
	
	private String createTimeString12h(Long time) {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(time);
		
    	int hour24 = cl.get(Calendar.HOUR_OF_DAY);
		
		// Calendar.HOUR runs 0 to 11, so noon and midnight read 0 and are shown as 12 below; 21:05
		// gives 09:05.
		String hour = convertTimeToString24h(cl.get(Calendar.HOUR));
    	String min = convertTimeToString24h(cl.get(Calendar.MINUTE));
    	
    	if (hour24 == 12 || hour24 == 0) {
    		hour = "12";
    	}
  
        String timeForList = hour  + ":" + min;
        return timeForList;
	}
	
	public String getAMPM(Long time) {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(time);
		
		String ampm = "";
		if (!is24HourFormat) {
			int tmp = cl.get(Calendar.AM_PM);
	        ampm = (tmp==0)?"AM":"PM";
		}
		
		return ampm;
	}

	private String convertTimeToString24h(int num) {
		String r;
		
		if (num == 0) {
			r = "00";
		} else if (num <= 9) {
    		r = "0" + Integer.toString(num);
    	} else {
    		r = Integer.toString(num);
    	}
        return r;
    }
	
	/**
	 * Uses no zero padding; the month gets one added because Calendar.MONTH counts from 0.
	 */
	public String getDateStringForDisplay(Long time) {
		Calendar cl = Calendar.getInstance();
		cl.setTimeInMillis(time);
		int day = cl.get(Calendar.DATE);
		int month = cl.get(Calendar.MONTH) + 1;
		int year = cl.get(Calendar.YEAR);
		return day + "." + month + "." + year;
	}
	
}
