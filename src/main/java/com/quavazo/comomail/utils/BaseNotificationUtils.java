/*
 * Builds Android notifications that open a given activity when tapped, and cancels notifications
 * by ID. makeNotification checks its two required arguments, wraps the activity intent in a
 * PendingIntent, and adds an inbox-style expanded view when extra lines are given. It applies
 * vibration and sound only when SettingsPreferenceUtils reports them enabled, and the caller posts
 * the returned Notification itself.
 */
package com.quavazo.comomail.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.preference.SettingsPreferenceUtils;

import java.util.List;

public class BaseNotificationUtils {

	private static final String TAG = BaseNotificationUtils.class.getSimpleName();

	/**
	 * Android vibration pattern in milliseconds, alternating off and on: start at once, buzz 200,
	 * pause 200, buzz 200, pause 200, buzz 500.
	 */
	protected static long [] VIBRATE = {0, 200, 200, 200, 200, 500};


	public static Notification makeNotification(Context context, Class<?> taskActivityCls, String extraName, int extraData,
			int smallIconResId, Bitmap bigIcon, String tickerText, int count, String contentTitle, String contentText,
			String intentExtraTitle, List<String> intentExtraLines, String intentExtraSummary) throws ExceptionInInitializerError{
		
		// A null context or a null activity class is logged and thrown as
		// ExceptionInInitializerError, before any intent is built.
		if(context==null)
		{
			Log.e(TAG, "Context is null!");
			throw new ExceptionInInitializerError("Context is null!");
		}
		
		if(taskActivityCls==null)
		{
			Log.e(TAG, "Class for intent is null!");
			throw new ExceptionInInitializerError("Class for intent is null!");
		}

		Intent notificationIntent = new Intent(context, taskActivityCls);
		// The int extra is attached only when extraName is non-empty; otherwise extraData is
		// ignored.
		if(!TextUtils.isEmpty(extraName))
		{
			notificationIntent.putExtra(extraName, extraData);
		}
		// SINGLE_TOP reuses the activity when it is already on top, delivering the intent to it
		// instead of starting a new instance.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 means every notification for the same activity class shares one
		// PendingIntent. FLAG_UPDATE_CURRENT replaces that PendingIntent's extras, so the newest
		// notification's extraData applies to all of them.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.InboxStyle inboxStyle = null;
		// With no extra lines, inboxStyle stays null and setStyle(null) leaves a plain single-line
		// notification.
		if(intentExtraLines!=null && !intentExtraLines.isEmpty())
		{
			inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(intentExtraTitle);

			for (String str : intentExtraLines) {
				inboxStyle.addLine(str);
			}
			inboxStyle.setSummaryText(intentExtraSummary);
			
		}
		
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
		.setContentIntent(contentIntent)
		.setSmallIcon(smallIconResId)
		.setLargeIcon(bigIcon)
		.setAutoCancel(true)
		.setTicker(tickerText)
		.setNumber(count)
		.setContentTitle(contentTitle)
		.setContentText(contentText)
		.setStyle(inboxStyle)
		.setVisibility(Notification.VISIBILITY_PUBLIC)
		.setOngoing(false)
		.setLights(Color.WHITE, 100, 1000);

		Notification notific;

		if(SettingsPreferenceUtils.isVibrate(context))
			notificationBuilder.setVibrate(VIBRATE);	

		if(SettingsPreferenceUtils.isSound(context))
		{
			Uri soundUri;
			String settingsUriStr = SettingsPreferenceUtils.getRingtone(context);
			// An empty ringtone setting falls back to the system default notification sound;
			// otherwise the stored string is parsed as a URI.
			if(TextUtils.isEmpty(settingsUriStr))
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			else
				soundUri = Uri.parse(settingsUriStr);
			
			notificationBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
		}
		notific = notificationBuilder.build();

		return notific;
	}

	public static void cancelNotification(Context context, int notifyID) throws ExceptionInInitializerError{
		if(context == null)
		{
			throw new ExceptionInInitializerError("Context is null");
		}
		// Any exception from the notification manager is logged and swallowed, so only the
		// null-context check throws out of this method.
		try {
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);	
			notificationManager.cancel(notifyID);
		} catch (Exception e) {
			Log.e(TAG, "cancelNotification error.", e);
		}
	}

}
