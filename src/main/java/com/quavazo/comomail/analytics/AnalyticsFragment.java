package com.quavazo.comomail.analytics;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public abstract class AnalyticsFragment extends Fragment {
    private Tracker mTracker;
    /**
     * The application context, kept from onAttach, so a listener whose task ends after this
     * fragment was detached (e.g. on rotation) still has a context for its toast and broadcasts.
     */
    protected Context mContext = null;

    public Tracker getTracker() {
        return mTracker;
    }

    private void makeTracker(Activity activity) {
        AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity.getApplicationContext();
        // Set on attach so getTracker() is non-null before onResume, provided the activity's
        // application is an AnalyticsApplication.
        makeTracker(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reads the application's cached tracker again; getActivity() is non-null while the
        // fragment is resumed.
        makeTracker(getActivity());
        AnalyticsTools.AnalyticsScreen.enter(getTracker(), getTitleForAnalytics());
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsTools.AnalyticsScreen.exit(getTracker());
    }

    protected abstract String getTitleForAnalytics();
}
