/*
 * Handles broadcasts that carry an int "broadcast_type" extra. Type 1 refreshes the account list,
 * but only when the receiving context is the MainActivity itself. A missing extra reads as -1 and,
 * like any other value, is ignored.
 */
package com.quavazo.comomail.receiver.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavazo.comomail.MainActivity;

public class BaseBroadcastReceiver extends BroadcastReceiver {

    private static final String BROADCAST_TYPE  = "broadcast_type";

    private static final int TYPE_UPDATE_ACCOUNT = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        int type = intent.getIntExtra(BROADCAST_TYPE, -1);
        switch (type) {
            case TYPE_UPDATE_ACCOUNT: {

                if (context instanceof MainActivity) {

                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.updateAccountsList();
                }
                break;
            }
            default:
                break;
        }
    }
}
