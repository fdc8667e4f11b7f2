/*
 * Shows the invitation to add an eBay account. Its button hands control to MainActivity's
 * add-account navigation, and the title is reset to the app name.
 */
package com.quavazo.comomail.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.free.R;

/**
 * Shown while no account is stored: invites the user to add an eBay account.
 */
public class InvitationFragment extends AnalyticsFragment {

    public static InvitationFragment newInstance() {
        return new InvitationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invitation, container, false);
        // Both the click and the title call cast getActivity to MainActivity, so this fragment
        // must be hosted by MainActivity.
        rootView.findViewById(R.id.btAddAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onNavigationAddAccount();
            }
        });
        ((MainActivity) getActivity()).onChangeTitle(getString(R.string.app_name));
        return rootView;
    }

    @Override
    protected String getTitleForAnalytics() {
        // The simple class name is the analytics screen name.
        return this.getClass().getSimpleName();
    }
}
