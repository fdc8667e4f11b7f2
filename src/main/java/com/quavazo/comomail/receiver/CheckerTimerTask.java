/*
 * Runs as a repeating Timer job that moves onto the main thread and there starts a mail check for
 * all accounts, followed by an analytics call. The Timer thread only posts a Runnable to the main
 * Looper, so both calls run later on the main thread. Each call sits in its own try, so a failure
 * in the check still lets the analytics call run. The stored context feeds the updater and the
 * tracker lookup.
 */
package com.quavazo.comomail.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quavazo.comomail.analytics.AnalyticsApplication;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;

import java.util.TimerTask;

public class CheckerTimerTask extends TimerTask {

    private static final String TAG = CheckerTimerTask.class.getSimpleName();

    private final Context context;

    public CheckerTimerTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // With a null context each tick only logs an error, and the task stays scheduled.
        if (context != null) {
            Log.w(TAG, "Try check execute (1)...");
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    try {
                        Log.w(TAG, "Try check execute (2)...");
                        TotalUpdaterTask.startUpdater_ForAllAccounts(context,
                        AnalyticsApplication.getDefaultStaticTracker(context));
                    } catch (Exception e) {
                        Log.e(TAG, "Error in starting checker!", e);
                    }
                    try {
                        AnalyticsTools.everyStartAnalytics(AnalyticsApplication.getDefaultStaticTracker(context), context);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in starting analytics checker!", e);
                    }
                }
            });

        } else {
            Log.e(TAG, "Context is null");
        }
    }
}
