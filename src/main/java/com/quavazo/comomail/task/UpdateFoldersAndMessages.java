/*
 * Chains the folder refresh with a full message refresh and then tells the UI to reload. When the
 * parent folder update finishes, onPostExecute starts an UpdateAllMessagesAPI on the thread pool.
 * When that task completes, it sends local broadcasts for folders and messages and hides the
 * updating progress bar. The context and tracker given at construction are shared with that inner
 * task.
 */
package com.quavazo.comomail.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.task.api.UpdateAllMessagesAPI;
import com.quavazo.comomail.task.api.UpdateFoldersAPI;
import com.quavazo.comomail.utils.BroadcastActionsConst;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class UpdateFoldersAndMessages extends UpdateFoldersAPI {
	private static final String TAG = UpdateFoldersAndMessages.class.getSimpleName();
    /**
     * Stays null when built from a plain Context; only the MainActivity constructor sets it.
     */
    private final MainActivity activity;
    private Tracker mTracker;


    private UpdateFoldersAndMessages(Context context, Tracker tracker) throws ExceptionInInitializerError {
        super(context);
        activity = null;
        this.mTracker = tracker;
    }

    private UpdateFoldersAndMessages(MainActivity activity, Tracker tracker) throws ExceptionInInitializerError {
        super(activity);
        this.activity = activity;
        this.mTracker = tracker;
    }

    @Override
    protected void onPostExecute(Void results) {
        super.onPostExecute(results);
        UpdateAllMessagesAPI updateAllMessagesAPI = new UpdateAllMessagesAPI(context, mTracker){
            @Override
            protected void onPostExecute(Void results) {
                super.onPostExecute(results);

                // A null or empty per-account count still sends one folder and one message
                // broadcast so the lists reload.
                if (hashMapCntNewMessInAcc == null || hashMapCntNewMessInAcc.isEmpty()){
                    // no new messages
                    UpdateFoldersAndMessages.this.updateFolders();
                    UpdateFoldersAndMessages.this.updateMessages(-1);
                    UpdateFoldersAndMessages.this.setUpdatingProgressBar(false);
                    return;
                }

                // If any entry with a non-null account has a positive count, an extra messages
                // broadcast is sent and the loop stops; e.g. counts {A:0, B:3} send it once, at B.
                for (Map.Entry<AccountDomain,Integer> entry:hashMapCntNewMessInAcc.entrySet()){
                    Integer cntNewMes = entry.getValue();
                    AccountDomain account = entry.getKey();
                    if (cntNewMes>0 && account!=null){
                        UpdateFoldersAndMessages.this.updateMessages(-1);
                        break;
                    }
                }
                UpdateFoldersAndMessages.this.updateFolders();
                UpdateFoldersAndMessages.this.updateMessages(-1);
                UpdateFoldersAndMessages.this.setUpdatingProgressBar(false);
            }
        };
        // Runs on the shared thread pool, so it does not queue behind other AsyncTasks on the
        // serial executor.
        updateAllMessagesAPI.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
    }

    private void updateFolders(){
        Log.d(TAG, "Send broadcast ACTION_FOLDERS_UPDATE");
        BroadcastActionsUtils.notifyFoldersUpdate(context);
    }

    /**
     * Sends a bare ACTION_MESSAGES_UPDATE intent through LocalBroadcastManager, so only receivers
     * inside this app get it.
     */
    private void updateMessages(int idOfFolder){
        Log.d(TAG, "Send broadcast ACTION_MESSAGES_UPDATE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActionsConst.ACTION_MESSAGES_UPDATE));
    }
}
