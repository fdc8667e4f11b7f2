/*
 * Counts the system's minute ticks and starts a check of all accounts once the count reaches the
 * saved update time, showing a toast with the current 12-hour time on every tick. The counter is a
 * static field, so it lasts as long as the process and is shared by every instance of this
 * receiver.
 */
package com.quavazo.comomail.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quavazo.comomail.analytics.AnalyticsApplication;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ComoTimeReceiver extends BroadcastReceiver{

    private static final String TAG = ComoTimeReceiver.class.getSimpleName();

    private static int counter = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "onReceive");
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            Log.e(TAG, "onReceive. action=" + intent.getAction());
        }
        if ( intent != null && Intent.ACTION_TIME_TICK.equals(intent.getAction()) ) {
            String currentTime = new SimpleDateFormat("hh:mm:ss a").format(new Date());
            Toast.makeText(context, "Текущее время: " + currentTime, Toast.LENGTH_SHORT).show();
            int savedUpdateTime =   SettingsPreferenceUtils.getTime(context);
            Log.e(TAG, "counter is " + counter + "/" + savedUpdateTime);
            // With a saved time of 5, the counter climbs from 0 to 5, so the first check fires on
            // the sixth tick. The counter then resets to 1, and later checks come every 5 ticks. A
            // saved time of 0 or less checks on every tick.
            if (counter >= savedUpdateTime) {
                Log.w(TAG, "CHECK!");
                TotalUpdaterTask.startUpdater_ForAllAccounts(context,
                        AnalyticsApplication.getDefaultStaticTracker(context));
                counter = 1;
            } else {
                counter++;
            }
        }
    }
}
