/*
 * Reads and writes app settings as typed values in one private SharedPreferences file named by
 * EBAY_PREFERENCE. Each setting has its own key and a default that is returned when the key is
 * absent. Every save goes through an editor and commit, which writes synchronously before
 * returning. Other helpers convert between stored values and list-item indexes for refresh
 * minutes, messages per page and period in days; the value-to-index direction buckets any integer
 * into a range, and the index-to-value direction returns each bucket's top. isNeedHtml picks one
 * of two HTML flags by message type.
 */
package com.quavazo.comomail.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavazo.comomail.domain.MessageDomain;

public class SettingsPreferenceUtils {
	
	public static final String EBAY_PREFERENCE = "eBayPref";

    // update interval
    public static final String TIME_UPDATE = "TIME_UPDATE";
    /**
     * Minutes between updates; refreshItemToTime(0) yields -1 for off, and saveTime stores
     * whatever it is given.
     */
    public static final int TIME_UPDATE_DEF = 10;
    
    /** Get the interval between updates */
    public static int getTime(Context context){
    	
    	// Returns 10 when nothing has been saved.
    	return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE)
    			.getInt(TIME_UPDATE, TIME_UPDATE_DEF);
    }
    
    /** Save interval between updates */
    public static void saveTime(Context context, int value) {
    	
    	SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putInt(TIME_UPDATE, value);
        // commit writes before returning, so a getTime right after sees the new value.
        prefEditor.commit();
    }
    
    // messages per page
    public static final String MESSAGE_COUNT = "MESSAGE_COUNT";
    /**
     * The default of 200 maps to index 3 in mesPerPageToItem.
     */
    public static final int MESSAGE_COUNT_DEF = 200;
    
    /** Get messages per page */
    public static int getMessageCount(Context context) {
    	
        return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE)
                .getInt( MESSAGE_COUNT, MESSAGE_COUNT_DEF );
    }
    
    /** Save messages per page */
    public static void saveMessageCount(Context context, int value) {
    	
        SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putInt(MESSAGE_COUNT, value);
        prefEditor.commit();
    }
    
    // sort by
    public static final String SORT = "SORT";
    /**
     * Stored and returned as a plain int with no range check.
     */
    public static final int SORT_DEF = 0;
    
    /** Get setting sort */
    public static int getSort(Context context) {
    	
        return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE)
                .getInt( SORT, SORT_DEF );
    }
    
    /** Save setting sort */
    public static void saveSort(Context context, int value) {
    	
        SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putInt(SORT, value);
        prefEditor.commit();
    }
    
    // sound
    public static final String IS_SOUND = "IS_SOUND";
    /**
     * Sound and vibrate both read as on until a value is saved.
     */
    public static final boolean IS_SOUND_DEF = true;
    
    /** check sound status */
    public static boolean isSound(Context context){
    	
        boolean isSound = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getBoolean(IS_SOUND, IS_SOUND_DEF);
        return isSound;
    }
    
    /** save sound status */
    public static void saveSound(Context context, boolean isSound) {
    	
    	SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putBoolean(IS_SOUND, isSound);
        prefEditor.commit();
    }
    
    // vibrate
    public static final String IS_VIBRATE = "IS_VIBRATE";
    public static final boolean IS_VIBRATE_DEF = true;
    
    /** check vibrate status */
    public static boolean isVibrate(Context context){
    	
        boolean isValue = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getBoolean(IS_VIBRATE, IS_VIBRATE_DEF);
        return isValue;
    }
    
    /** save vibrate status */
    public static void saveVibrate(Context context, boolean isValue) {
    	
    	SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putBoolean(IS_VIBRATE, isValue);
        prefEditor.commit();
    }
    
    // notification ringtone
    public static final String NOTIF_RINGTONE = "NOTIF_RINGTONE";
    public static final String NOTIF_RINGTONE_DEF = "";
    
    public static String getRingtone(Context context) {
    	
        return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getString(NOTIF_RINGTONE, NOTIF_RINGTONE_DEF);
    }
    
    public static void saveRingtone(Context context, String value) {
    	
        SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putString(NOTIF_RINGTONE, value);
        prefEditor.commit();
    }
    
    // autoresponder
    public static final String IS_AUTORESPONDER = "IS_AUTORESPONDER";
    public static final boolean IS_AUTORESPONDER_DEF = false;
    
    public static final String PERIOD = "PERIOD";
    public static final int PERIOD_0_CONST_1_DAY = 1;
    public static final int PERIOD_1_CONST_1_WEEK = 7;
    public static final int PERIOD_2_CONST_2_WEEKS = 14;
    public static final int PERIOD_3_CONST_1_MONTH = 30;
    public static final int PERIOD_4_CONST_2_MONTH = 60;
    public static final int PERIOD_5_CONST_3_MONTH = 90;
    public static final int PERIOD_6_CONST_6_MONTH = 180;
    public static final int PERIOD_7_CONST_1_YEAR = 360;
    /**
     * Periods are day counts, with a month taken as 30 days and a year as 360; the default is 7.
     */
    public static final int PERIOD_DEF = PERIOD_1_CONST_1_WEEK;

    public static int getPeriod(Context context) {

		return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getInt(PERIOD, PERIOD_DEF);
    }
    
    public static void savePeriod(Context context, int periodInDays) {
    	
        SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putInt(PERIOD, periodInDays);
        prefEditor.commit();
    }
    
    public static boolean isBetween(int src, int val1, int val2) {
    	
    	// Both bounds are inclusive, so isBetween(5, 1, 5) is true.
    	return val1 <= src && src <= val2;
    }
    
    /**
     * Buckets minutes into indexes 0 to 5; for example 12 gives 3, 45 gives 5, and 0 or -1 gives
     * 0.
     */
    public static int timeToRefreshItem(int time) {
    	
    	int result = 2;
    	
    	if (time <= 0) {
    		result = 0; // Turn off
    	} else if (isBetween(time, 1, 5)) {
    		result = 1; // 5 min
    	} else if (isBetween(time, 6, 10)) {
    		result = 2; // 10 min
    	} else if (isBetween(time, 11, 15)) {
    		result = 3; // 15 min
    	} else if (isBetween(time, 16, 30)) {
    		result = 4; // 30 min
    	} else if (time >= 31) {
    		result = 5; // 60 min
    	}
    	
    	return result;
    }
    
    /**
     * Maps an index back to minutes: 0 gives -1, and an index outside 0 to 5 gives
     * TIME_UPDATE_DEF. A round trip rounds up to the bucket top, so 7 becomes index 2 and then 10.
     */
    public static int refreshItemToTime(int item) {
    	
    	int result = TIME_UPDATE_DEF;
    	
    	switch (item) {
		case 0: {
			result = -1;
			break;
		}
		case 1: {
			result = 5;
			break;
		}
		case 2: {
			result = 10;
			break;
		}
		case 3: {
			result = 15;
			break;
		}
		case 4: {
			result = 30;
			break;
		}
		case 5: {
			result = 60;
			break;
		}
		}
    	
    	return result;
    }

    /**
     * For example 75 gives index 2, which itemToMesPerPage turns into 100; anything over 100 gives
     * 3 and then 200, and zero or less gives 0.
     */
    public static int mesPerPageToItem(int count) {
    	
    	int result = 0;
    	
    	if(count <= 25) {
    		result = 0; // 25 messages
    	} else if(isBetween(count, 26, 50)) {
    		result = 1;
    	} else if(isBetween(count, 51, 100)) {
    		result = 2;
    	} else if(count >= 101) {
    		result = 3;
    	}
    	
    	return result;
    }
    
    public static int itemToMesPerPage(int item) {
    	
    	// An index outside 0 to 3 falls back to 200.
    	int result = MESSAGE_COUNT_DEF;
    	
    	switch (item) {
		case 0: {
			result = 25;
			break;
		}
		case 1: {
			result = 50;
			break;
		}
		case 2: {
			result = 100;
			break;
		}
		case 3: {
			result = 200;
			break;
		}
		}
    	
    	return result;
    }
    
    /**
     * Bucketing by days: 1 or less gives 0, 2 to 7 gives 1 because 1 is taken by the first branch,
     * 45 gives 4 and so 60 days, and 181 or more gives 7.
     */
    public static int periodToItem(int time) {
    	
    	int result = 0;
    	
    	if (time <= PERIOD_0_CONST_1_DAY) {
    		result = 0; // 1 Day
    	} else if (isBetween(time, PERIOD_0_CONST_1_DAY, PERIOD_1_CONST_1_WEEK)) {
    		result = 1; // 1 Week
    	} else if (isBetween(time, 8, PERIOD_2_CONST_2_WEEKS)) {
    		result = 2; // 2 Weeks
    	} else if (isBetween(time, 15, PERIOD_3_CONST_1_MONTH)) {
    		result = 3; // 1 Month
    	} else if (isBetween(time, 31, PERIOD_4_CONST_2_MONTH)) {
    		result = 4; // 2 month
    	} else if (isBetween(time, 61, PERIOD_5_CONST_3_MONTH)) {
    		result = 5; // 3 month
    	} else if (isBetween(time, 91, PERIOD_6_CONST_6_MONTH)) {
    		result = 6; // 6 month
    	} else if (time >= 181) {
    		result = 7; // 1 year
    	}
    	
    	return result;
    }
    
    public static int itemToPeriod(int item) {
    	
    	// Starting at a week means index 1, which has no case, and any unknown index both give 7
    	// days.
    	int result = PERIOD_1_CONST_1_WEEK;
    	
    	switch (item) {
		case 0: {
			result = PERIOD_0_CONST_1_DAY;
			break;
		}
		case 2: {
			result = PERIOD_2_CONST_2_WEEKS;
			break;
		}
		case 3: {
			result = PERIOD_3_CONST_1_MONTH;
			break;
		}
		case 4: {
			result = PERIOD_4_CONST_2_MONTH;
			break;
		}
		case 5: {
			result = PERIOD_5_CONST_3_MONTH;
			break;
		}
		case 6: {
			result = PERIOD_6_CONST_6_MONTH;
			break;
		}
		case 7: {
			result = PERIOD_7_CONST_1_YEAR;
			break;
		}
		}
    	
    	return result;
    }

    public static final String IS_HTML_FOR_EBAY_MESSAGES = "IS_HTML_FOR_EBAY_MESSAGES";
    public static final boolean IS_HTML_FOR_EBAY_MESSAGES_DEF = true;

    public static boolean isHtmlForEbay(Context context) {

		return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getBoolean(IS_HTML_FOR_EBAY_MESSAGES, IS_HTML_FOR_EBAY_MESSAGES_DEF);
    }

    public static void saveHtmlForEbay(Context context, boolean isHtml) {

		SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = appSettings.edit();
		prefEditor.putBoolean(IS_HTML_FOR_EBAY_MESSAGES, isHtml);
		prefEditor.commit();
    }
    
    public static final String IS_HTML_FOR_USER_MESSAGES = "IS_HTML_FOR_USER_MESSAGES";
    public static final boolean IS_HTML_FOR_USER_MESSAGES_DEF = false;

    public static boolean isHtmlForUser(Context context) {

		return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getBoolean(IS_HTML_FOR_USER_MESSAGES, IS_HTML_FOR_USER_MESSAGES_DEF);
    }

    public static void saveHtmlForUser(Context context, boolean isHtml) {

		SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = appSettings.edit();
		prefEditor.putBoolean(IS_HTML_FOR_USER_MESSAGES, isHtml);
		prefEditor.commit();
    }

    /**
     * messageDomain must be non-null. Messages for which isEbayMessages is true use a flag that
     * defaults to HTML on, and all others use one that defaults to off.
     */
    public static boolean isNeedHtml(Context context, MessageDomain messageDomain) {
    	if (messageDomain.isEbayMessages()) {
    		return isHtmlForEbay(context);
		}
    	else {
    		return isHtmlForUser(context);
		}
	}
    
    public static final String LAST_ANALYTICS_DATA_SEND = "LAST_ANALYTICS_DATA_SEND";
    public static final String LAST_ANALYTICS_DATA_SEND_DEF = "";
    
    /**
     * The value is kept as whatever string the caller saved, and the format is not checked here.
     */
    public static String getLastAnalyticsDateSend(Context context) {
        return context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE).getString(LAST_ANALYTICS_DATA_SEND, LAST_ANALYTICS_DATA_SEND_DEF);
    }
    
    public static void saveLastAnalyticsDateSend(Context context, String value) {
        SharedPreferences appSettings = context.getSharedPreferences(EBAY_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = appSettings.edit();
        prefEditor.putString(LAST_ANALYTICS_DATA_SEND, value);
        prefEditor.commit();
    }
}
