/*
 * Holds a process-wide record of whether an alarm is ringing and which one, set through setAlarmed
 * on the single instance from getInstance, along with fixed string and integer constants.
 */
package ru.fentenor.truealarmfree.utils;

import android.content.Context;

public class Constants {
	private static Constants instance;
	Context context;
	
	public Constants(Context ctx) {
		context = ctx;
	}
	
	public static Constants getInstance(Context ctx) {
	       if (instance == null) {
	    	   instance = new Constants(ctx);
		   }
		   return instance;
	}
	
	public boolean alarmed;
	public int alarmedID;
	public void setAlarmed(boolean isAlarmed, int alarmId) {
		alarmed = isAlarmed;
		alarmedID = alarmId;
	}
	
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
   
	public static final int RC_REQUEST = 10001;
	
	public static final String SKU_ADS_DISABLE = "ru.fentenor.truealarmfree.ads.disable";
	
}
