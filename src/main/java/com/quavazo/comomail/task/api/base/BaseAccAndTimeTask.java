/*
 * Background tasks built on this class first resolve the active account, then fetch the server's
 * official time with that account's token, and report init success only when a non-empty timestamp
 * comes back; subclasses read that value from currentOfficialTime. Static helpers turn a timestamp
 * in EBAY_TIME_FORMAT into an earlier lower bound: one month and one minute back, or the settings
 * period and one minute back. The failure paths shown log the problem and return an empty string
 * instead of throwing.
 */
package com.quavazo.comomail.task.api.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public abstract class BaseAccAndTimeTask extends BaseAccTask {
	private static final String TAG = BaseAccAndTimeTask.class.getSimpleName();
	
	public static final boolean VARIANT_UPDATE_V2 = true;
	/**
	 * The trailing Z is a quoted literal, so no zone is parsed; a formatter without setTimeZone
	 * parses and formats in the device's default zone, which keeps a parse-shift-format round trip
	 * consistent.
	 */
	public static final String EBAY_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	/**
	 * Null until backgroundInit runs, and non-empty once it has returned true.
	 */
	protected String currentOfficialTime = null;
	
	public BaseAccAndTimeTask(Context context) throws ExceptionInInitializerError {
		super(context);
	}

	@Override
	protected boolean backgroundInit() {
		if (super.backgroundInit()) {
			// Must run after super.backgroundInit, because the request needs activeAccount's
			// token.
			currentOfficialTime = getOfficialTime_async(context, activeAccount.getToken());
			if (TextUtils.isEmpty(currentOfficialTime)) {
				Log.e(TAG, "Current official time isEmpty");
			} else {
				return true; // official time - OK
			}
		}
		return false;
	}

	/**
	 * Posts a time request built from the token and returns the Timestamp element of the response,
	 * or an empty string on a null context, an empty token, an empty response or any parsing
	 * exception.
	 */
	public static String getOfficialTime_async(Context context, String token) {
		if (context == null) {
			Log.e(TAG, "getOfficialTime: context is null");
			return "";
			
		} else if (TextUtils.isEmpty(token)) {
			Log.e(TAG, "getOfficialTime: token is " + (token == null ? "null" : "empty")); 
			return "";
			
		} else {
			String apiXMLParam = ApiUtils.getTimeRequestXML(token);
			String result = HttpClientUtils.executePost(context, "GeteBayOfficialTime", apiXMLParam);
			if (!TextUtils.isEmpty(result)) {
				try {
					return XMLUtils.getDataFromXML(result, "GeteBayOfficialTimeResponse", "Timestamp");
				} catch (ParserConfigurationException e) {
					Log.e(TAG, "Pars error. e =" + e.getMessage(), e);
				} catch (SAXException e) {
					Log.e(TAG, "SAX error. e=" + e.getMessage(), e);
				} catch (IOException e) {
					Log.e(TAG, "IO error. e" + e.getMessage(), e);
				} catch (Exception e) {
					Log.e(TAG, "Other error. e" + e.getMessage(), e);
				}
			} else {
				Log.e(TAG, "Error. Could not get official time");
				// Broadcast only when the response is empty; a response that fails to parse is
				// just logged.
				BroadcastActionsUtils.notifyDisconenctionUpdate(context);
			}
		}
		
		return "";
	}
	
	/**
	 * Returns officialTime moved back one month and one minute in the same pattern, for example
	 * 10:00:00.000 becomes 09:59:00.000 one month earlier; Calendar clamps a day past the end of
	 * the shorter month to its last day.
	 */
	public static String getFarthestCheckoutTime(String officialTime) {
		if (TextUtils.isEmpty(officialTime)) {
			Log.e(TAG, "getFarthestCheckoutTime: Official time is " + (officialTime == null ? "null" : "empty"));
			return "";
			
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(EBAY_TIME_FORMAT);
			Date date = null;
			Calendar cal = null;
			
			try {
				date = sdf.parse(officialTime);
				cal = sdf.getCalendar();
			} catch (ParseException e) {
				Log.e(TAG, "Error in parsing current time", e);
			}
			
			if (date != null) {
				cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.MONTH, -1);
				cal.add(Calendar.MINUTE, -1);
			}
			
			if (cal != null) {
				// Reuses the parsing formatter, so the result has the same pattern and zone as the
				// input.
				return sdf.format(cal.getTime());
			} else {
				Log.w(TAG, "Calendar is null");
				return "";
			}
		}
	}
	
	/**
	 * Shifts the current moment, formatted in the eBay pattern in GMT, back by the configured period.
	 */
	public static String getTimeWithShift(Context context) {
		// The current moment is rendered with GMT fields, then re-parsed by the overload below
		// with a default-zone formatter.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat sdf = new SimpleDateFormat(EBAY_TIME_FORMAT);
		sdf.setTimeZone(calendar.getTimeZone());
		
		return getTimeWithShift(context, sdf.format(calendar.getTime()));
	}
	
	/**
	 * Parses time, steps back by the period stored in settings, then one more minute; with the
	 * one-week setting 10:00:00.000 becomes 09:59:00.000 seven days earlier. An unparsable time
	 * gives an empty string.
	 */
	public static String getTimeWithShift(Context context, String time) {
		if (TextUtils.isEmpty(time)) {
			Log.w(TAG, "Time is empty"); 
			return "";
			
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(EBAY_TIME_FORMAT);
			Date date;
			Calendar cal = null;
			try {
				date = sdf.parse(time);
				cal = Calendar.getInstance();
				cal.setTime(date);
			} catch (ParseException e) {
				Log.e(TAG, "Error in parsing time", e);
			}
			
			if (cal != null) {
				switch (SettingsPreferenceUtils.getPeriod(context)) {
				case SettingsPreferenceUtils.PERIOD_0_CONST_1_DAY:
					cal.add(Calendar.DAY_OF_YEAR, -1);
					break;
				case SettingsPreferenceUtils.PERIOD_1_CONST_1_WEEK:
					cal.add(Calendar.WEEK_OF_YEAR, -1);
					break;
				case SettingsPreferenceUtils.PERIOD_2_CONST_2_WEEKS:
					cal.add(Calendar.WEEK_OF_YEAR, -2);
					break;
				case SettingsPreferenceUtils.PERIOD_3_CONST_1_MONTH:
					cal.add(Calendar.MONTH, -1);
					break;
				case SettingsPreferenceUtils.PERIOD_4_CONST_2_MONTH:
					cal.add(Calendar.MONTH, -2);
					break;
				case SettingsPreferenceUtils.PERIOD_5_CONST_3_MONTH:
					cal.add(Calendar.MONTH, -3);
					break;
				case SettingsPreferenceUtils.PERIOD_6_CONST_6_MONTH:
					cal.add(Calendar.MONTH, -6);
					break;
				case SettingsPreferenceUtils.PERIOD_7_CONST_1_YEAR:
					cal.add(Calendar.YEAR, -1);
					break;
				}
				// Applied for every period, and also when the stored period matches no case, in
				// which case it is the only shift.
				cal.add(Calendar.MINUTE, -1);
			}
			
			if (cal != null) {
				return sdf.format(cal.getTime());
			} else {
				return "";
			}
		}
	}
	
}
