/*
 * Keeps one periodic mail check running for the process by holding a Timer and its
 * CheckerTimerTask in static fields. Each start command first cancels any earlier timer. When the
 * saved period in minutes is positive it then schedules a fresh task; a zero or negative period
 * leaves checking stopped. The service cannot be bound, and START_STICKY asks the system to
 * restart it after it is killed.
 */
package com.quavazo.comomail.receiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quavazo.comomail.preference.SettingsPreferenceUtils;

import java.util.Timer;

public class ComoCheckMessagesService extends Service {

    protected static final String TAG = ComoCheckMessagesService.class.getSimpleName();
    /**
     * Static so that a later service instance can cancel the timer created by an earlier one.
     */
    protected static Timer mTimer = null;
    protected static CheckerTimerTask mCheckerTimerTask = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (mTimer != null) {
            Log.w(TAG, "Try cancel timer...");
            try {
                mTimer.cancel();
            } catch (Exception e) {
                Log.e(TAG, "Error in cancel timer!", e);
            }
        }
        final Context context = getApplicationContext();
        if (context != null) {
            int checkingPeriodMin = SettingsPreferenceUtils.getTime(context);
            if (checkingPeriodMin > 0) {
                // Converts minutes to milliseconds, e.g. 15 gives 15 * 60 * 1000 = 900000. The
                // first run waits one full period, and each later run comes one period after the
                // last.
                final int checkingPeriodMillis = SettingsPreferenceUtils.getTime(context) * 60 * 1000;
                Log.w(TAG, "Try create new timer and task...");
                try {
                    mCheckerTimerTask = new CheckerTimerTask(context);
                    mTimer = new Timer();
                    mTimer.schedule(mCheckerTimerTask, checkingPeriodMillis, checkingPeriodMillis);
                } catch (Exception e) {
                    Log.e(TAG, "Error in cancel timer!", e);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory");
        super.onLowMemory();
    }

}
