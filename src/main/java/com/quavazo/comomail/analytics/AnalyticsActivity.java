/*
 * Base activity that takes the application's shared tracker and reports entering a screen on
 * resume and leaving it on pause, titled by each subclass. The application must be an
 * AnalyticsApplication, or the cast throws.
 */
package com.quavazo.comomail.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.analytics.Tracker;

public abstract class AnalyticsActivity extends Activity {

    private Tracker mTracker;

    public Tracker getTracker() {
        return mTracker;
    }

    private void makeTracker() {
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeTracker();
        AnalyticsTools.everyStartAnalytics(getTracker(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching again is cheap because getDefaultTracker caches one tracker in a static field.
        makeTracker();
        AnalyticsTools.AnalyticsScreen.enter(getTracker(), getTitleForAnalytics());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the screen opened in onResume.
        AnalyticsTools.AnalyticsScreen.exit(getTracker());
    }

    protected abstract String getTitleForAnalytics();
}
