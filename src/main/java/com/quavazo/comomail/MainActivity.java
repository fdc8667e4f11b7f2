/*
 * Runs the main mail screen. A navigation drawer's callbacks swap fragments into one container.
 * Top-level screens (messages, templates, account changes) clear the back stack, while accounts,
 * settings and about are stacked on it. Startup handles a notification intent, cancels the
 * notification and starts the message-check service if it is absent. While resumed, three local
 * broadcasts drive a title-bar spinner, a throttled disconnect toast and reloads of the visible
 * message or conversation list. Back presses close the drawer, guard unsaved template edits and
 * save settings, and need a double press to leave from an empty stack.
 */
package com.quavazo.comomail;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.quavazo.comomail.analytics.AnalyticsActivity;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.fragments.AboutFragment;
import com.quavazo.comomail.fragments.AccountsFragment;
import com.quavazo.comomail.fragments.ConversationFragment;
import com.quavazo.comomail.fragments.MessagesFragment;
import com.quavazo.comomail.fragments.SettingsFragment;
import com.quavazo.comomail.fragments.TemplateEditorFragment;
import com.quavazo.comomail.fragments.TemplatesFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.receiver.ComoCheckMessagesService;
import com.quavazo.comomail.task.api.FetchingTokenTask;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.BroadcastActionsConst;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.NotificationUtils;

import java.util.List;

public class MainActivity extends AnalyticsActivity implements NavigationDrawerFragment.NavigationFolderCallbacks {
    private static final String TAG = MainActivity.class.getSimpleName();
    public static final boolean CLOSE_CURSOR_IN_LOADERS = false;

    public static Object lock = new Object();

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private CharSequence mTitle;
    /**
     * Static, so the value outlives this activity instance. onNewIntent sets it for a notification
     * with a non-positive account ID, and onResume opens the drawer on every resume while it is
     * true.
     */
    public static boolean mOpenUpNavigationMenuAfterStart = false;

    /**
     * Shared by startProgress and stopProgress. A second startProgress replaces the reference, so
     * stopProgress can only dismiss the most recently shown dialog.
     */
    private static ProgressDialog progressDialog = null;
    private static final int TIME_INTERVAL = 2000; // # milliseconds, desired time passed between two back presses.
    /**
     * Time in ms of the last "press back again" toast. It starts at 0, so the first press on an
     * empty back stack always warns, since 0 + 2000 is less than the current time.
     */
    private long mBackPressed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requests the indeterminate title-bar progress feature before any content is set, as
        // Android requires. Without it, the progress calls in ProgressRunnable have no spinner to
        // show.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // The launch intent goes through the same path as later re-deliveries, so a notification
        // launch can switch accounts and the "Open" analytics event is sent exactly once either
        // way.
        this.onNewIntent(this.getIntent());
        // Reads the updater's progress state half a second later on the main looper, without
        // invalidating the options menu.
        this.updateProgressIndicator(false, 500);

        setContentView(R.layout.activity_main);

        // The drawer fragment comes from the layout, so this lookup has to follow setContentView.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        NotificationUtils.cancelNotification(getApplicationContext());

        // Starts the service only when no running service has this class name, so an existing
        // instance is left alone.
        if (!this.isMyServiceRunning(ComoCheckMessagesService.class)) {
            Log.i(TAG, "Starting ComoCheckMessagesService...");
            this.startService(new Intent(this.getApplicationContext(), ComoCheckMessagesService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if ((intent != null) && (intent.getExtras() != null) && intent.getExtras().containsKey(NotificationUtils.NOTIFICATION_ACCOUNT_ID)) {
            // The key is known to be present here, so the -2 default only applies if the stored
            // value is not an int.
            int accountID = intent.getExtras().getInt(NotificationUtils.NOTIFICATION_ACCOUNT_ID, -2);
            Log.i(TAG, "onNewIntent.NOTIFICATION_ACCOUNT_ID=" + accountID);
            // A positive ID switches to that account unless it is already active, then returns
            // early so the "menu" event is skipped. For example, ID 3 with active account 5 calls
            // onNavigationChangeAccount(3), while ID 5 only logs. With no active account nothing
            // switches. A zero or negative ID flags the drawer to open and falls through to the
            // "menu" event.
            if (accountID > 0) {
                AnalyticsTools.sendRawEvent(getTracker(), "Open", "from", "notification");

                AccountDomain accCur = BaseAccTask.getActiveAccount_sync(this.getApplicationContext());
                if ((accCur != null) && (accountID != accCur.getId())) {
                    this.onNavigationChangeAccount(accountID);
                } else {
                    Log.i(TAG, "it's active account");
                }
                return;
            } else {
                mOpenUpNavigationMenuAfterStart = true;
            }
        }
        AnalyticsTools.sendRawEvent(getTracker(), "Open", "from", "menu");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOpenUpNavigationMenuAfterStart) {
            Log.i(TAG, "trying open menu");
            mNavigationDrawerFragment.openMainMenu(true);
        }
        try {
            // Each receiver is registered here and unregistered in onPause, so they only fire
            // while the activity is in the foreground. Separate try blocks keep one failed
            // registration from skipping the others.
            IntentFilter f = new IntentFilter(BroadcastActionsConst.ACTION_CHANGE_PROGRESS_STATE);
            LocalBroadcastManager.getInstance(this).registerReceiver(onEventChangeProgressState, f);
        } catch (Exception ex) {
            Log.e(TAG, "Error registration receiver onEventChangeProgressState", ex);
        }
        try {
            IntentFilter fDisconnect = new IntentFilter(BroadcastActionsConst.ACTION_DISCONNECT);
            LocalBroadcastManager.getInstance(this).registerReceiver(onEventDisconnect, fDisconnect);
        } catch (Exception ex) {
            Log.e(TAG, "Error registration receiver onEventDisconnect", ex);
        }
        try {
            IntentFilter f = new IntentFilter(BroadcastActionsConst.ACTION_MESSAGES_UPDATE);
            LocalBroadcastManager.getInstance(this).registerReceiver(onEventMessagesUpdate, f);
        } catch (Exception ex) {
            Log.e(TAG, "Error registration receiver onEventMessagesUpdate", ex);
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEventChangeProgressState);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEventDisconnect);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEventMessagesUpdate);
        super.onPause();
    }


    /**
     * Creates a fresh main-looper Handler per call. A delay of 0 still defers the refresh to a
     * later pass of the main loop.
     */
    private void updateProgressIndicator(boolean updateOptionsMenu, long delay) {
        (new Handler(Looper.getMainLooper())).postDelayed(new ProgressRunnable(updateOptionsMenu), delay);
    }

    //------------- from NavigationDrawerFragment.NavigationFolderCallbacks -----------------------
    @Override
    public void onNavigationFolderItemSelected(int id) {
        // Non-positive IDs are ignored. For a folder, the whole back stack is cleared first. If a
        // "messages" fragment already exists, it is reused and pointed at the new folder.
        // Otherwise, a new one replaces the container as the base screen, after removing any
        // "invitation" fragment. Nothing is shown without an active account.
        if (id > 0) {
            this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            AccountDomain activeAccount = BaseAccTask.getActiveAccount_sync(this);
            if (activeAccount != null) {
                int accountId = activeAccount.getId();

                FragmentManager fragmentManager = this.getFragmentManager();
                Fragment fInvitation = fragmentManager.findFragmentByTag("invitation");
                boolean bLikeBaseFragment = (fInvitation != null);
                Fragment fOld = fragmentManager.findFragmentByTag("messages");
                if ((fOld != null) && (fOld instanceof MessagesFragment)) {
                    // Queued after the inclusive pop above. The existing list is then re-pointed
                    // by initLoader instead of being recreated.
                    fragmentManager.popBackStack();
                    Log.i(TAG, "popBackStack");

                    MessagesFragment messagesFragment = (MessagesFragment) fOld;
                    messagesFragment.initLoader(accountId, id);
                } else {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    if (bLikeBaseFragment) {
                        fragmentTransaction.remove(fInvitation);
                    }

                    // Not added to the back stack, so this list becomes the bottom screen and back
                    // from it reaches onBackPressedBase's exit check.
                    fragmentTransaction.replace(R.id.container, MessagesFragment.newInstance(accountId, id), "messages");
                    fragmentTransaction.commit();
                }
            }
        }
    }

    @Override
    public void onNavigationTemplates() {
        this.processNavigationChange(true);

        FragmentManager fragmentManager = this.getFragmentManager();
        // Top-level screen with no back stack entry. The tag lets onBackPressedBase find it and
        // refresh its title.
        fragmentManager.beginTransaction().replace(R.id.container, TemplatesFragment.newInstance(), TemplatesFragment.FRAGMENT_TAG_TEMPLATES).commit();
    }

    @Override
    public void onNavigationAddAccount() {
        this.processNavigationChange(true);
        AnalyticsTools.Account.addAccount_Init(getTracker(), AnalyticsTools.MenuFramentParam.MENU);

        // The listener drives the shared modal dialog. On success it broadcasts account and folder
        // updates and starts the updater for FetchingTokenTask.last_account_ID, a static value
        // read only when the callback runs.
        AccountUtils.addNewAccount(this, new BaseSuccessListenerAccTask.SuccessListener() {
            @Override
            public void onSuccessful() {
                AnalyticsTools.Account.addAccount_Success(MainActivity.this.getTracker());
                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.accAdd, Toast.LENGTH_LONG).show();
                BroadcastActionsUtils.notifyAccountsUpdate(MainActivity.this.getApplicationContext());
                BroadcastActionsUtils.notifyFoldersUpdate(MainActivity.this.getApplicationContext());
                TotalUpdaterTask.startUpdater_ForAccount(MainActivity.this, FetchingTokenTask.last_account_ID, getTracker());
            }

            @Override
            public void onError() {
                AnalyticsTools.Account.addAccount_Error(MainActivity.this.getTracker());
                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.accNotAdd, Toast.LENGTH_LONG).show();
            }

            @Override
            public void callStartProgress() {
                MainActivity.this.startProgress();
            }

            @Override
            public void callStopProgress() {
                MainActivity.this.stopProgress();
            }

            // Percentage progress is ignored; only the modal dialog signals that work is running.
            @Override
            public void onProgress(int persent) {

            }
        });
    }

    @Override
    public void onNavigationChangeAccount(int accountId) {
        this.processNavigationChange(true);
        AnalyticsTools.Account.activateAccount(getTracker(), AnalyticsTools.MenuFramentParam.MENU);

        // On success, account and folder update broadcasts go out so their listeners reload.
        // Failure only shows a toast.
        AccountUtils.activateAccount(this.getApplicationContext(), accountId, new BaseSuccessListenerAccTask.SuccessListener() {
            @Override
            public void onSuccessful() {
                BroadcastActionsUtils.notifyAccountsUpdate(MainActivity.this.getApplicationContext());
                BroadcastActionsUtils.notifyFoldersUpdate(MainActivity.this.getApplicationContext());
                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.accActivated, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError() {
                Toast.makeText(MainActivity.this.getApplicationContext(), R.string.accNotActivated, Toast.LENGTH_LONG).show();
            }

            @Override
            public void callStartProgress() {
                MainActivity.this.startProgress();
            }

            @Override
            public void callStopProgress() {
                MainActivity.this.stopProgress();
            }

            @Override
            public void onProgress(int persent) {

            }
        });
    }

    @Override
    public void onNavigationManadgmentAccount() {
        // false keeps the back stack, and the screen is added to it, so back returns to the screen
        // that was showing before.
        this.processNavigationChange(false);

        FragmentManager fragmentManager = this.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, new AccountsFragment()).addToBackStack(null).commit();
    }

    @Override
    public void onNavigationSettings() {
        this.processNavigationChange(false);

        FragmentManager fragmentManager = this.getFragmentManager();
        // The "settings" tag is how onBackPressed finds this fragment to call saveSettings.
        fragmentManager.beginTransaction().replace(R.id.container, SettingsFragment.newInstance(), "settings").addToBackStack(null).commit();
    }

    @Override
    public void onNavigationAbout() {
        this.processNavigationChange(false);

        FragmentManager fragmentManager = this.getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, new AboutFragment()).addToBackStack(null).commit();
    }

    public void onChangeTitle(String newTitle) {
        // Kept in mTitle so restoreActionBar can reapply it whenever the options menu is rebuilt.
        mTitle = newTitle;
        ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(mTitle);
    }

    public void restoreActionBar() {
        ActionBar actionBar = this.getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With the drawer closed, only the action bar's mode and stored title are reset; no menu
        // items are inflated here. With it open, the default handling applies.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.

            this.restoreActionBar();
            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies TotalUpdaterTask's progress flag to the title-bar spinner on the main thread. When
     * asked, it invalidates the options menu so onCreateOptionsMenu runs again and restores the
     * title.
     */
    private class ProgressRunnable implements Runnable {
        private boolean mUpdateOptionsMenu;

        public ProgressRunnable(boolean updateOptionsMenu) {
            mUpdateOptionsMenu = updateOptionsMenu;
        }

        @Override
        public void run() {
            boolean isProgress = TotalUpdaterTask.ProgressUpdater.isProgressNeed();
            Log.d(TAG, "onEventChangeProgressState isProgress=" + String.valueOf(isProgress));
            MainActivity.this.setProgressBarVisibility(isProgress);
            MainActivity.this.setProgressBarIndeterminate(isProgress);
            MainActivity.this.setProgressBarIndeterminateVisibility(isProgress);

            if (mUpdateOptionsMenu) {
                MainActivity.this.invalidateOptionsMenu();
            }
        }
    }

    //-------------------------------------- BroadcastReceiver -----------------------------------------------------------
    private BroadcastReceiver onEventMessagesUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // A missing folder extra yields -1, which updateMessages treats as "any folder". The
            // reload is posted to run on a later pass of the main loop.
            final int folderId = intent.getIntExtra(BroadcastActionsUtils.FOLDER_ID, -1);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "onEventMessagesUpdate folderID=" + folderId);
                    MainActivity.this.updateMessages(folderId);
                }
            });
        }
    };

    private BroadcastReceiver onEventChangeProgressState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Immediate refresh, including an options menu rebuild.
            MainActivity.this.updateProgressIndicator(true, 0);
        }
    };

    /**
     * Time of the last disconnect event, whether or not its toast was shown. Because it updates on
     * every event, a steady burst stays silent. For example, events at 0 s, 2 s and 4 s show one
     * toast, since each is within 3000 ms of the one before it.
     */
    private long mPrevDisconnect;
    private BroadcastReceiver onEventDisconnect = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d(TAG, "onEventDisconnect");
            if ((mPrevDisconnect + 3000) < System.currentTimeMillis()) {
                Log.d(TAG, "Show new event disconnect");
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, R.string.event_disconnect, Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Log.d(TAG, "Pass event disconnect");
            }
            mPrevDisconnect = System.currentTimeMillis();
        }
    };

    public void updateAccountsList() {
        mNavigationDrawerFragment.updateAccountsList();
    }

    /**
     * A negative idOfFolder reloads any visible message list; otherwise the list reloads only when
     * its folder matches. A visible conversation reloads regardless of folder. For example, folder
     * 7 with list 4 showing leaves the list alone but still reloads an open conversation.
     */
    public void updateMessages(int idOfFolder) {
        FragmentManager fragmentManager = this.getFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentByTag("messages");
            if ((fragment != null) && (fragment instanceof MessagesFragment)) {
                MessagesFragment messagesFragment = (MessagesFragment) fragment;
                if (messagesFragment.isVisible() && ((idOfFolder < 0) || (idOfFolder == messagesFragment.getFolderID()))) {
                    messagesFragment.updateLoader();
                }
            }

            fragment = fragmentManager.findFragmentByTag(ConversationFragment.FRAGMENT_TAG_CONVERSATION);
            if ((fragment != null) && (fragment instanceof ConversationFragment)) {
                ConversationFragment conversationFragment = (ConversationFragment) fragment;
                if (conversationFragment.isVisible()) {
                    conversationFragment.updateLoader();
                }
            }
        }
    }

    private void startProgress() {
        try {
            // Indeterminate and not cancelable by the user, so only callStopProgress closes it. If
            // showing fails, the error is logged and the task continues without a dialog.
            progressDialog = ProgressDialog.show(this, "", this.getString(R.string.pleasewait), true, false);
        } catch (Exception e) {
            Log.e(TAG, "Starting progress error.", e);
        }
    }

    private void stopProgress() {
        try {
            // Does nothing if no dialog was shown or it is already gone. Dismiss errors are only
            // logged.
            if ((progressDialog != null) && (progressDialog.isShowing())) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "Stopping progress error.", e);
        }
    }

    /**
     * With onTop, every back stack entry is popped so the next screen becomes the base. It returns
     * false in every case.
     */
    private boolean processNavigationChange(boolean onTop) {
        if (onTop) {
            this.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // An open drawer absorbs the back press and is only closed.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.hideMainMenu();
        } else {
            Fragment f = this.getFragmentManager().findFragmentByTag(TemplateEditorFragment.FRAGMENT_TAG_TEMPLATE_EDITOR);
            // Unsaved template edits in the editor shown ask before leaving. No discards and goes
            // back. Yes goes back only if saveTemplate returns true, so a failed save keeps the
            // editor open.
            if (f instanceof TemplateEditorFragment && f.isVisible()) {
                final TemplateEditorFragment tef = (TemplateEditorFragment) f;
                if (tef.hasBeenChanged()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_save_template_title);
                    builder.setMessage(R.string.dialog_save_template_message);

                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            MainActivity.this.onBackPressedBase();
                        }
                    });
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A false return from saveTemplate leaves the dialog closed but the
                            // editor open.
                            boolean exit = tef.saveTemplate();
                            dialog.cancel();
                            if (exit) {
                                MainActivity.this.onBackPressedBase();
                            }
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The back press waits for the dialog choice. An unchanged editor falls
                    // through to the normal back handling below.
                    return;
                }
            } else {
                // Settings are saved on every back press, but only when no template editor is
                // shown.
                f = MainActivity.this.getFragmentManager().findFragmentByTag("settings");
                if (f instanceof SettingsFragment) {
                    final SettingsFragment sf = (SettingsFragment) f;
                    sf.saveSettings();
                }
            }

            this.onBackPressedBase();
        }
    }

    /**
     * With back stack entries, the platform back handling pops one and the templates title is
     * refreshed. On an empty stack, a press within 2000 ms of the last warning leaves the
     * activity. For example, a warning at 10000 ms and a press at 11500 ms leaves, because 12000
     * <= 11500 is false. A press at 12500 ms warns again.
     */
    public void onBackPressedBase() {
        // On an empty back stack the first press only warns; a second one within TIME_INTERVAL leaves.
        if ((this.getFragmentManager().getBackStackEntryCount() <= 0) && ((mBackPressed + TIME_INTERVAL) <= System.currentTimeMillis())) {
            Toast.makeText(this.getBaseContext(), R.string.back_toast, Toast.LENGTH_SHORT).show();
            mBackPressed = System.currentTimeMillis();
        } else {
            super.onBackPressed();

            // A templates fragment still held by the manager refreshes its title after every back
            // press that gets this far.
            Fragment f = this.getFragmentManager().findFragmentByTag(TemplatesFragment.FRAGMENT_TAG_TEMPLATES);
            if (f instanceof TemplatesFragment) {
                ((TemplatesFragment) f).refreshTitle();
            }
        }
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE requests every entry, and the fully qualified class name is compared
        // against each returned service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected String getTitleForAnalytics() {
        // Reports the screen to analytics by its simple class name, "MainActivity".
        return this.getClass().getSimpleName();
    }
}
