package com.quavazo.comomail.analytics;

import android.app.Application;
import android.content.Context;

import com.quavazo.comomail.utils.AccountUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is a subclass of {@link Application} used to provide singletons for tracker.
 */
public class AnalyticsApplication extends Application {

    // The following line should be changed to include the correct property id.
    private static final String PROPERTY_ID = "UA-XXXXXXXX-1";
    private static final String PROPERTY_FREE_ID = "UA-XXXXXXXX-2";

    /**
     * Static, so one tracker is shared by every screen for the life of the process.
     */
    private static Tracker mTracker;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        // Created on the first call only, so the free or paid property is fixed by the version
        // check made then.
        if (mTracker == null) {
            mTracker = getDefaultStaticTracker(this);
        }
        return mTracker;
    }

    /**
     * Builds a new tracker on every call without caching it; getDefaultTracker shares a single
     * one. Exception reporting is switched on for each tracker made here.
     */
    public static Tracker getDefaultStaticTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        boolean isFreeCatalog = AccountUtils.isFreeVersion(context);
        Tracker tracker = analytics.newTracker(
                isFreeCatalog ? PROPERTY_FREE_ID : PROPERTY_ID);
        tracker.enableExceptionReporting(true);
        return tracker;
    }
}
