/*
 * Fills three spinners and four checkboxes from SettingsPreferenceUtils, turning each stored value
 * into a spinner position. The chosen ringtone is held in a field, and only the system ringtone
 * picker's result changes it. saveSettings reverses the mapping from positions to values and
 * writes the results. The widget fields are set only in onCreateView, so saveSettings has nothing
 * to read before the view exists.
 */
package com.quavazo.comomail.fragments;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.receiver.ComoCheckMessagesService;

/**
 * Shows what SettingsPreferenceUtils stores. Nothing is stored until saveSettings, which
 * MainActivity calls on back.
 */
public class SettingsFragment extends AnalyticsFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Lets onActivityResult recognise the ringtone picker's answer among other results.
     */
    private static final int REQUEST_RINGTONE = 300;

    private Spinner mSpRefresh, mSpMesPerPage, mSpPeriod;
    private CheckBox mCbSound, mCbVibrate, mCbHtmlEbay, mCbHtmlUser;
    /**
     * The ringtone as a URI string; empty means no sound was picked.
     */
    private String mRingtone;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        Activity context = getActivity();

        mSpRefresh = (Spinner) rootView.findViewById(R.id.spRefresh);
        // Each spinner starts at the position of the stored value. The ToItem helpers and their
        // reverse helpers in saveSettings must stay inverse, or saving would store a value other
        // than the one shown.
        mSpRefresh.setSelection(SettingsPreferenceUtils.timeToRefreshItem(SettingsPreferenceUtils.getTime(context)));
        mSpMesPerPage = (Spinner) rootView.findViewById(R.id.spMesPerPage);
        mSpMesPerPage.setSelection(SettingsPreferenceUtils.mesPerPageToItem(SettingsPreferenceUtils.getMessageCount(context)));
        mSpPeriod = (Spinner) rootView.findViewById(R.id.spPeriod);
        mSpPeriod.setSelection(SettingsPreferenceUtils.periodToItem(SettingsPreferenceUtils.getPeriod(context)));

        mCbSound = (CheckBox) rootView.findViewById(R.id.cbSound);
        mCbSound.setChecked(SettingsPreferenceUtils.isSound(context));
        mCbVibrate = (CheckBox) rootView.findViewById(R.id.cbVibrate);
        mCbVibrate.setChecked(SettingsPreferenceUtils.isVibrate(context));
        mCbHtmlEbay = (CheckBox) rootView.findViewById(R.id.cbHtmlEbay);
        mCbHtmlEbay.setChecked(SettingsPreferenceUtils.isHtmlForEbay(context));
        mCbHtmlUser = (CheckBox) rootView.findViewById(R.id.cbHtmlUser);
        mCbHtmlUser.setChecked(SettingsPreferenceUtils.isHtmlForUser(context));

        mRingtone = SettingsPreferenceUtils.getRingtone(context);
        // The picker lists notification sounds and, when a ringtone is already chosen, starts on
        // it.
        rootView.findViewById(R.id.tvRingtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                if (!TextUtils.isEmpty(mRingtone)) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mRingtone));
                }
                startActivityForResult(intent, REQUEST_RINGTONE);
            }
        });

        refreshTitle();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data changes the choice, so cancelling keeps the previous
        // one. A null picked URI, which the picker returns for silent, becomes an empty string.
        if (requestCode == REQUEST_RINGTONE && resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            mRingtone = uri != null ? uri.toString() : "";
        }
    }

    /**
     * Sets the settings title only when the host is MainActivity.
     */
    public void refreshTitle() {
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).onChangeTitle(getString(R.string.settings));
        }
    }

    @Override
    protected String getTitleForAnalytics() {
        return this.getClass().getSimpleName();
    }

    /**
     * Stores every choice, reports the changed ones and restarts the check service, which
     * reschedules its check with the stored interval.
     */
    public void saveSettings() {
        Activity context = getActivity();
        // mSpRefresh stays null until onCreateView runs, and getActivity is null after detach; in
        // either case there are no controls to read.
        if (context == null || mSpRefresh == null) {
            Log.w(TAG, "Settings are not shown, nothing to save");
            return;
        }

        // Refresh time, period and both HTML choices are written and reported only when they
        // differ from storage, so analytics logs real changes only.
        int time = SettingsPreferenceUtils.refreshItemToTime(mSpRefresh.getSelectedItemPosition());
        if (time != SettingsPreferenceUtils.getTime(context)) {
            SettingsPreferenceUtils.saveTime(context, time);
            AnalyticsTools.Settings.changeRefreshTime(getTracker(), time);
        }
        int period = SettingsPreferenceUtils.itemToPeriod(mSpPeriod.getSelectedItemPosition());
        if (period != SettingsPreferenceUtils.getPeriod(context)) {
            SettingsPreferenceUtils.savePeriod(context, period);
            AnalyticsTools.Settings.changeCheckPeriod(getTracker(), period);
        }
        if (mCbHtmlEbay.isChecked() != SettingsPreferenceUtils.isHtmlForEbay(context)) {
            SettingsPreferenceUtils.saveHtmlForEbay(context, mCbHtmlEbay.isChecked());
            AnalyticsTools.Settings.changeEBayFormat(getTracker(), txtHtml(mCbHtmlEbay));
        }
        if (mCbHtmlUser.isChecked() != SettingsPreferenceUtils.isHtmlForUser(context)) {
            SettingsPreferenceUtils.saveHtmlForUser(context, mCbHtmlUser.isChecked());
            AnalyticsTools.Settings.changeUserFormat(getTracker(), txtHtml(mCbHtmlUser));
        }
        // Message count, sound, vibrate and ringtone are written on every save, with no change
        // report.
        SettingsPreferenceUtils.saveMessageCount(context, SettingsPreferenceUtils.itemToMesPerPage(mSpMesPerPage.getSelectedItemPosition()));
        SettingsPreferenceUtils.saveSound(context, mCbSound.isChecked());
        SettingsPreferenceUtils.saveVibrate(context, mCbVibrate.isChecked());
        SettingsPreferenceUtils.saveRingtone(context, mRingtone);

        // Comes after every write, so the service started here reads the values just stored.
        context.startService(new Intent(context.getApplicationContext(), ComoCheckMessagesService.class));
    }

    /**
     * A checked box maps to the HTML analytics value and an unchecked box to TXT.
     */
    private static AnalyticsTools.TxtHtmlParam txtHtml(CheckBox checkBox) {
        return checkBox.isChecked() ? AnalyticsTools.TxtHtmlParam.HTML : AnalyticsTools.TxtHtmlParam.TXT;
    }
}
