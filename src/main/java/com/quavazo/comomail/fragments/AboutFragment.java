/*
 * Builds the about screen. It inflates the layout, writes the installed package's version name
 * into the version text through a format string, and sets the host's title. If the package lookup
 * fails, the error is only logged and the version text keeps whatever the layout gives it.
 */
package com.quavazo.comomail.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.free.R;

/**
 * The app's name and the version of the installed package.
 */
public class AboutFragment extends AnalyticsFragment {

    private static final String TAG = AboutFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        Activity activity = getActivity();
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            ((TextView) rootView.findViewById(R.id.tvVersion)).setText(getString(R.string.version_format, version));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error getting version", e);
        }
        // The title changes only when the host is MainActivity; any other host shows the screen
        // without a title change.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onChangeTitle(getString(R.string.about));
        }
        return rootView;
    }

    @Override
    protected String getTitleForAnalytics() {
        // Reports the simple class name, AboutFragment, as the screen name for analytics.
        return this.getClass().getSimpleName();
    }
}
