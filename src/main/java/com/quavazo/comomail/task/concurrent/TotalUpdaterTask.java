/*
 * Builds and starts mail-folder update tasks for all accounts, for the current account or for one
 * account id, off the main thread. The static start methods pick a private constructor, which sets
 * checkID and the shared static flag, then run the task on the thread pool. doInBackground checks
 * the network, runs backgroundInit, resolves the account list and creates one FoldersUpdaterTask
 * per account without starting it. onPostExecute then launches those tasks on the main thread.
 * ProgressUpdater is a separate static counter that any task can use to show or hide a shared
 * progress indicator.
 */
package com.quavazo.comomail.task.concurrent;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.task.api.base.BaseAccAndTimeTask;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

public class TotalUpdaterTask extends BaseAccAndTimeTask {
    /**
     * Static, so every instance shares one value, and the last constructor that takes the flag
     * overwrites it. startUpdater_ForAllAccounts leaves whatever value an earlier call set.
     */
    public static boolean isAccountsUpdateNeed;
    private static final String TAG = TotalUpdaterTask.class.getSimpleName();
    /**
     * Filled in doInBackground and read in onPostExecute. It stays null when the task returns
     * early, so nothing is launched in that case.
     */
    private List<FoldersUpdaterTask> listFoldersUpdaterTasks = null;
    private Tracker mTracker;

    // Can check all accounts at once(default),
    // Or only selected account ID (>0)
    // Or current account only (if id==0)
    private int checkID = -1;

    private TotalUpdaterTask(Context context, Tracker tracker) {
        super(context);
        mTracker = tracker;
    }

    private TotalUpdaterTask(Context context, boolean isAccountsUpdateNeed, Tracker tracker) {
        this(context, tracker);
        TotalUpdaterTask.isAccountsUpdateNeed = isAccountsUpdateNeed;
    }

    /**
     * The checkCurrentAccOnly value is not read: this constructor always sets checkID to 0, which
     * selects the active account.
     */
    private TotalUpdaterTask(Context context, boolean isAccountsUpdateNeed, boolean checkCurrentAccOnly, Tracker tracker) {
        this(context, isAccountsUpdateNeed, tracker);
        checkID = 0;
    }

    private TotalUpdaterTask(Context context, boolean isAccountsUpdateNeed, int idAcc, Tracker tracker) {
        this(context, isAccountsUpdateNeed, tracker);
        checkID = idAcc;
    }

    /**
     * Reference counter across tasks: a broadcast fires only when the count goes 0→1 (show) or 1→0
     * (hide). For example, two shows broadcast once and the count reaches 2; two hides go 2→1
     * silently, then 1→0 with a broadcast.
     */
    public static final class ProgressUpdater {
        private static final String TAG = ProgressUpdater.class.getSimpleName();
        private static final Object cntProgressLock = new Object();
        private static int cntProgress = 0;

        public final static void setProgress(boolean show, Context context) {

            synchronized (cntProgressLock) {
                if (show) {
                    Log.i(TAG, "cntProgress++" + (cntProgress + 1));
                    if (cntProgress == 0) {//at least one task press the progress, so show
                        BroadcastActionsUtils.notifyProgressUpdate(context);
                    }
                    cntProgress++;
                } else {
                    Log.i(TAG, "cntProgress--" + (cntProgress - 1));
                    if (1 == cntProgress) {//last task removes the press, so hide progress
                        BroadcastActionsUtils.notifyProgressUpdate(context);
                    }
                    // Guards against going negative when hide is called more often than show, so
                    // an extra hide at 0 leaves the count at 0 and sends nothing.
                    if (cntProgress > 0) {
                        cntProgress--;
                    }
                }
            }
        }

        /**
         * Lets a receiver of the broadcast read whether progress should now be visible, since the
         * broadcast itself carries no show/hide value.
         */
        public final static boolean isProgressNeed() {
            synchronized (cntProgressLock) {
                return cntProgress > 0;
            }
        }
    }

    @Override
    protected Void doInBackground(final Void... params) {
        // Without a network the task only broadcasts the disconnection. listFoldersUpdaterTasks
        // stays null, so onPostExecute launches nothing.
        if (!HttpClientUtils.isNetworkAvailable(context)) {
            Log.w(TAG, "No connection");
            BroadcastActionsUtils.notifyDisconenctionUpdate(context);
        } else {
            final long lStart = System.currentTimeMillis();
            try {

                //basic first init
                if (!backgroundInit()) {
                    Log.e(TAG, "Background initialization failed!");
                    // Accounts listeners are still notified on init failure, so the UI can refresh
                    // even though no update ran.
                    BroadcastActionsUtils.notifyAccountsUpdate(context);
                    return null;
                }
            } finally {
                Log.d(TAG, "backgroundInit take " + (System.currentTimeMillis() - lStart) + " ms");
            }

            if (checkIsCancelled("Checking canceled")) {
                return null;
            }

            // The selection follows checkID: below 0 loads every account, 0 uses the inherited
            // activeAccount, and above 0 looks the account up in the database by id.
            List<AccountDomain> listAccounts = null;
            //Get all account and their syncStatuses
            if (checkID < 0) { //update all accounts by default
                listAccounts = getAllAccount_sync();
            } else {
                listAccounts = new ArrayList<AccountDomain>();
                if (checkID == 0)//just current account
                    listAccounts.add(activeAccount);
                else {//checking that acc
                    AccountDomain acc = AccountUtils.getAccountById(context, checkID);
                    listAccounts.add(acc);
                }
            }

            if (checkIsCancelled("Getting account canceled")) {
                return null;
            }

            if (listAccounts == null || listAccounts.isEmpty()) {
                return null;
            }

            listFoldersUpdaterTasks = new ArrayList<FoldersUpdaterTask>();
            for (AccountDomain acc : listAccounts) {
                if (checkIsCancelled("Creating folder updater canceled"))
                    return null;

                //Creating tasks for each account
                String str = getCheckingTimeByAccount_v2(acc);//just plain time
                // The boolean tells the folder task whether this account is the active one,
                // compared by id. Every account gets the same check time from
                // getCheckingTimeByAccount_v2.
                FoldersUpdaterTask foldersUpdaterTask = new FoldersUpdaterTask(
                        context,
                        acc,
                        str, currentOfficialTime,
                        activeAccount.getId() == acc.getId(),
                        mTracker
                );
                listFoldersUpdaterTasks.add(foldersUpdaterTask);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        if ((listFoldersUpdaterTasks != null) && (!listFoldersUpdaterTasks.isEmpty())) {
            //Just updating folders messages started (it will fill up the DB with updated SyncStates)
            for (FoldersUpdaterTask item : listFoldersUpdaterTasks) {
                // Runs on the main thread after doInBackground. Each folder task goes to the
                // shared pool, so accounts update concurrently.
                item.executeOnExecutor(THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        }
    }

    @Override
    protected void onCancelled() {
        Log.w(TAG, "Cancelled");
        super.onCancelled();
    }

    private boolean checkIsCancelled(String writeToLog) {
        if (isCancelled()) {
            Log.w(TAG, writeToLog);
            return true;
        } else
            return false;
    }

    /**
     * Ignores the account and derives the time only from currentOfficialTime via getTimeWithShift,
     * so all accounts share one start point.
     */
    private String getCheckingTimeByAccount_v2(final AccountDomain account) {
        return getTimeWithShift(context, currentOfficialTime);
    }

    /**
     * Takes the lexicographically smaller of the account's last-update string and the last
     * unread/unreplied message time. It uses whichever one is non-empty, and
     * getFarthestCheckoutTime when neither yields a value. A blank last-update skips the message
     * time entirely.
     */
    private String getCheckingTimeByAccount_v1(final AccountDomain account) {
        String result = "";
        String lastAccountUpdate = account.getLastUpdate();
        Log.v(TAG, "lastAccountUpdate " + account.getUserName() + "=" + lastAccountUpdate);
        String lastUnreadOrUnrepiedTime = MessageUtils.getLastTimeUnreadOrUnrepiedMessage(context, account.getId());
        Log.v(TAG, "lastUnreadOrUnrepiedTime=" + lastUnreadOrUnrepiedTime);

        if (!TextUtils.isEmpty(lastAccountUpdate)) {
            if (!TextUtils.isEmpty(lastUnreadOrUnrepiedTime)) {
                if (lastUnreadOrUnrepiedTime.compareToIgnoreCase(lastAccountUpdate) > 0)
                    result = lastAccountUpdate;
                else
                    result = lastUnreadOrUnrepiedTime;
                Log.v(TAG, "result: compare last+un_=" + result);
            } else {
                result = lastAccountUpdate;
                Log.v(TAG, "result like last" + result);
            }
        }

        if (TextUtils.isEmpty(result)) {//Get messages for last 1 month back
            result = getFarthestCheckoutTime(currentOfficialTime);
            Log.v(TAG, "Need use def.time: current time minus 1 month like result. it's=" + result);
        }
        return result;
    }

    /**
     * All three starters build a task and execute it on AsyncTask's thread pool. Only the
     * constructor, and so checkID and the static flag, differs.
     */
    public static final void startUpdater_ForAllAccounts(Context context, Tracker tracker) {
        TotalUpdaterTask totalUpdaterTask = new TotalUpdaterTask(context, tracker);
        totalUpdaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public static final void startUpdater_ForCurrentAccount(Context context, Tracker tracker) {
        TotalUpdaterTask totalUpdaterTask = new TotalUpdaterTask(context, false, true, tracker);
        totalUpdaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public static final void startUpdater_ForAccount(Context context, int accId, Tracker tracker) {
        TotalUpdaterTask totalUpdaterTask = new TotalUpdaterTask(context, true, accId, tracker);
        totalUpdaterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}
