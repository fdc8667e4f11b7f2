/*
 * Runs the app's navigation drawer. It shows either the active account's mail folders, loaded
 * through a cursor loader into FoldersAdapter, or a settings list of accounts and actions; the
 * user button switches between the two panels. Clicks on either list, on the templates row and on
 * the global menu go through selectItem or onOptionsItemSelected to the host activity's
 * NavigationFolderCallbacks. While the fragment is resumed, local broadcasts restart the folder
 * loader and rebuild the settings list. The host must implement the callbacks interface and call
 * setUp once the fragment's view exists; the view fields are static, so every instance shares the
 * views created last.
 */
package com.quavazo.comomail;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavazo.comomail.adapters.FoldersAdapter;
import com.quavazo.comomail.adapters.SettingsAdapter;
import com.quavazo.comomail.adapters.domain.SettingItem;
import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.database.cursors.FoldersCursorLoader;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.fragments.InvitationFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.BroadcastActionsConst;
import com.quavazo.comomail.utils.FolderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private final boolean USER_LEARN_MODE = false;

    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();
    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference that tracks whether the user has learned about the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationFolderCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Stays null until setUp runs, so isDrawerOpen and hideMainMenu check it before use.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Looked up in the activity by the id passed to setUp, and passed to openDrawer and
     * closeDrawer as the drawer to move.
     */
    private View mFragmentContainerView;
    private LinearLayout mLLRoot;

    /**
     * Set to true, and saved under PREF_USER_LEARNED_DRAWER, only when the drawer opens while the
     * MainActivity start flag is set.
     */
    private boolean mUserLearnedDrawer;

    //ViewItems
    private static ImageButton mIBUserExt = null;
    /**
     * Assigned in onCreateView and read by the static ButtonUserExt methods and by
     * updateSettingsList's onPostExecute, so all of them act on the views created last.
     */
    private static TextView mTVUserName = null;
    /**
     * The visibility of mLLSettings is the only record of the user button's state: VISIBLE means
     * the settings panel ("up") is showing.
     */
    private static LinearLayout mLLSettings, mLLFolders, mLLTemlate;
    private static ListView mLVFolders;
    private static ListView mLVSettings;
    //!ViewItems

    //-----Adapters-----
    private FoldersAdapter mFoldersAdapter = null;
    //!-----Adapters-----

    //Loaders Id
    private static final int LOADER_FOLDERS_ID = 20;
    //!Loaders Id

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Posting the check to the main looper makes it run after this lifecycle step and the
        // current main-thread work have finished, not inside onCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                firstTimeChecker();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mLLRoot = (LinearLayout) inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);

        //FindViews
        mIBUserExt = (ImageButton) mLLRoot.findViewById(R.id.ibUserExt);

        mLLFolders = (LinearLayout) mLLRoot.findViewById(R.id.llFolders);
        mLLSettings = (LinearLayout) mLLRoot.findViewById(R.id.llSettings);

        mTVUserName = (TextView) mLLRoot.findViewById(R.id.tvUserName);

        //Folders
        mLVFolders = (ListView) mLLRoot.findViewById(R.id.lvFolders);
        // The list position is handed to selectItem, which turns it into the adapter's row id only
        // while the folders panel is showing.
        mLVFolders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        //Create Adapters
        //Folders
        final String[] from = new String[]{DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID, DatabaseHelper.COLUMN_FOLDERS_FOLDER_NAME, DatabaseHelper.COLUMN_FOLDERS_NEW_MESSAGE_COUNT};
        // Pairs with from by index: the folder id column binds to ivImg, the name to tvTitle and
        // the new-message count to tvCnt. The adapter starts with a null cursor until
        // onLoadFinished swaps one in.
        final int[] to = new int[]{R.id.ivImg, R.id.tvTitle, R.id.tvCnt};

        mFoldersAdapter = new FoldersAdapter(getActivity(),
                R.layout.item_folder,
                null,
                from, to,
                0);

        // The templates row is not part of either list, so it passes the position -1, which
        // selectItem treats as the templates request.
        mLLTemlate = (LinearLayout) mLLRoot.findViewById(R.id.llTemlate);
        mLLTemlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 selects the templates screen
                selectItem(-1);
            }
        });

        //Create adapter and set adapter on viewItem
        mLVFolders.setAdapter(mFoldersAdapter);
        //!Folders

        //Settings
        mLVSettings = (ListView) mLLRoot.findViewById(R.id.lvSettings);
        //Create adapter and set adapter on viewItem
        mLVSettings.setAdapter(new SettingsAdapter(getActionBar().getThemedContext(), new ArrayList<SettingItem>()));
        // The settings adapter starts empty; this fills it asynchronously and also sets the
        // user-name text.
        updateSettingsList(getActivity());

        // This listener shares selectItem with the folder list. Which list a position belongs to
        // is decided by ButtonUserExt.isStateUp, not by which listener fired.
        mLVSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        //!Settings
        //!FindViews

        //Initialize ButtonUserExt
        ButtonUserExt.init(this);

        //Initialize loader
        getLoaderManager().restartLoader(LOADER_FOLDERS_ID, null, this);

        // The loader above is restarted rather than reused, so each new view gets a fresh query
        // made by onCreateLoader for the account active at that moment.
        return mLLRoot;
    }

    /**
     * Returns false before setUp has supplied a DrawerLayout.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The fragment must already be attached, and fragmentId must exist in the activity's
        // layout, because the container view is looked up through getActivity().
        Log.i(TAG, "Navi.setUp");

        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Home/up is enabled so taps on the app icon reach onOptionsItemSelected, where the toggle
        // consumes them to open or close the drawer.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.apptheme_ic_navigation_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                Log.i(TAG, "onDrawerClosed");
                super.onDrawerClosed(drawerView);
                Log.i(TAG, "isAdded=" + isAdded());
                // The drawer can finish closing after the fragment has been removed; without this
                // guard getActivity() would return null below.
                if (!isAdded()) {
                    return;
                }

                // Redrawing the options menu makes onCreateOptionsMenu run again, so the global
                // menu disappears once the drawer is closed.
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Log.i(TAG, "onDrawerOpened");
                super.onDrawerOpened(drawerView);
                Log.i(TAG, "isAdded=" + isAdded());
                if (!isAdded()) {
                    return;
                }

                // Remember that the drawer has been opened after start
                if (MainActivity.mOpenUpNavigationMenuAfterStart) {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();

                    MainActivity.mOpenUpNavigationMenuAfterStart = false; // снимаем флаг что вызвали меню при запуске
                }

                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            // Runs after the DrawerLayout has restored its open or closed state, so the toggle
            // icon matches that state.
            @Override
            public void run() {
                Log.i(TAG, "mDrawerToggle.syncState()");
                mDrawerToggle.syncState();
            }
        });

        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Does nothing unless MainActivity's start flag is set. bAccPage also switches to the settings
     * panel. setUp must have run first, because mDrawerLayout is used here without a null check.
     */
    public void openMainMenu(boolean bAccPage) {
        if (MainActivity.mOpenUpNavigationMenuAfterStart) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
            updateSettingsList(getActivity());
            if (bAccPage)
                ButtonUserExt.setStateUp(NavigationDrawerFragment.this);
        }
    }

    /**
     * Does nothing before setUp.
     */
    public void hideMainMenu() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Reads the active account synchronously on the main thread. An id above 0 opens that
     * account's inbox; a null account or an id of 0 or less replaces the content with the
     * registration invitation. Runs after onCreate and on every account-refresh broadcast.
     */
    private void firstTimeChecker() {
        final AccountDomain activeAccount = BaseAccTask.getActiveAccount_sync(getActivity());

        if (activeAccount != null && activeAccount.getId() > 0)//открываем как обычно  входящие
            selectInboxFolder(activeAccount.getId());
        else //открываем экран приглашения в первый раз пользователя
            showInvitationToRegistration();
    }

    private void selectInboxFolder(int accId) {
        //Select inbox folder on start
        final int folderNumber;

        folderNumber = FolderUtils.getIdOfInboxFolderForCurrentUser(getActivity(), accId);

        // A result of 0 or less selects nothing, and so does a detached fragment, whose mCallbacks
        // is null.
        if (folderNumber > 0)
            if (mCallbacks != null) {
                mCallbacks.onNavigationFolderItemSelected(folderNumber);
            }
    }

    private void showInvitationToRegistration() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack, so the invitation
        // replaces the container with nothing left to go back to.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final FragmentManager fm = getFragmentManager();
        fm.beginTransaction()
                .replace(R.id.container, InvitationFragment.newInstance(), "invitation")
                .commit();
    }

    /**
     * What position means depends on the panel. In the folders panel, a position of 0 or more
     * becomes the adapter row id and is forwarded only if it is above 0, and -1 requests
     * templates. In the settings panel it indexes the settings list. For example, with two
     * accounts the list is Add, account 1, account 2, Management, Settings, About, so position 2
     * changes to the second account. Every path ends by closing the drawer.
     */
    private void selectItem(int position) {
        if (mLVFolders != null && !ButtonUserExt.isStateUp()) {
            mLVFolders.setItemChecked(position, true);

            if (position >= 0 && mCallbacks != null && mFoldersAdapter != null) {
                final int id;
                // For a cursor adapter, getItemId returns the row id of the cursor row at this
                // position, which is what the callback receives as the folder id.
                id = (int) mFoldersAdapter.getItemId(position);
                Log.i(TAG, "ItemId=" + id);
                if (id > 0) {
                    mCallbacks.onNavigationFolderItemSelected(id);
                } else {
                    Log.w(TAG, "Selected item with ID=" + id);
                }
            }
            else if (-1 == position)
            {
                mCallbacks.onNavigationTemplates();
            }
        }

        if (mLVSettings != null && ButtonUserExt.isStateUp()) {
            final SettingItem settingItem = (SettingItem) mLVSettings.getItemAtPosition(position);
            if (settingItem != null) {
                switch (settingItem.kind) {
                    case ADD:
                        mCallbacks.onNavigationAddAccount();
                        break;
                    case ACCOUNT:
                        // For ACCOUNT items built by updateSettingsList, this field holds the
                        // account id passed to generateAccountButton.
                        mCallbacks.onNavigationChangeAccount(settingItem.accountIdOrStringId);
                        break;
                    case MANAGEMENT:
                        mCallbacks.onNavigationManadgmentAccount();
                        break;
                    case SETTINGS:
                        mCallbacks.onNavigationSettings();
                        break;
                    case ABOUT:
                        mCallbacks.onNavigationAbout();
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs for every click, including positions that select nothing.
        hideMainMenu();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationFolderCallbacks; any other activity fails
        // here with a ClassCastException carrying this message.
        try {
            mCallbacks = (NavigationFolderCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that events arriving after detachment find null; the folder branch of
        // selectItem and selectInboxFolder check for it.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setUp must have created mDrawerToggle before any configuration change reaches this
        // fragment.
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Enabling the options menu here means onCreateOptionsMenu is called from now on, and
        // again after each invalidateOptionsMenu from the drawer listener.
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Global items are added only while the drawer is open; when it is closed, the fragment
        // adds nothing and the activity's own menu is left as it is.
        if (mDrawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionsItemSelected");
        // The toggle is asked first, so taps on the home icon open or close the drawer and are
        // consumed before the item ids are checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // These menu items call the same callbacks as the matching settings-list entries, and they
        // also close the drawer.
        if (item.getItemId() == R.id.action_global_add_account) {
            mCallbacks.onNavigationAddAccount();
            hideMainMenu();
            return true;
        } else if (item.getItemId() == R.id.action_global_management) {
            mCallbacks.onNavigationManadgmentAccount();
            hideMainMenu();
            return true;
        } else if (item.getItemId() == R.id.action_global_settings) {
            mCallbacks.onNavigationSettings();
            hideMainMenu();
            return true;
        }

        if (item.getItemId() == R.id.action_example) {
            Toast.makeText(getActivity(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the action bar to show the global app 'context', rather than just what's in the
     * current screen.
     */
    private void showGlobalContextActionBar() {
        // While the drawer is open, the action bar shows the app name in standard navigation mode
        // instead of the current screen's title.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationFolderCallbacks {
        /**
         * Called when a folder in the navigation drawer is selected.
         */
        void onNavigationFolderItemSelected(int folderId);
        void onNavigationTemplates();
        void onNavigationAddAccount();
        void onNavigationChangeAccount(int accId);
        void onNavigationManadgmentAccount();
        void onNavigationSettings();
        void onNavigationAbout();
    }

    public interface NavigationBackCallbacks {
        public enum MenuStates {
            HOME, BACK
        }

        void setBackState();
        void setHomeState();
    }

    //Broadcast receivers
    private BroadcastReceiver onEventFoldersUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LocalBroadcastManager already delivers on the main thread; posting again moves the
            // refresh to a later main-thread message.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onEventFoldersUpdate");
                    // The loader is restarted so onCreateLoader queries the folders again, and the
                    // settings list is rebuilt in the background.
                    NavigationDrawerFragment.this.updateLoader();
                    NavigationDrawerFragment.this.updateSettingsList(getActivity());
                }
            });
        }
    };

    private BroadcastReceiver onEventRefreshAccounts = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onEventRefreshAccounts");

                    NavigationDrawerFragment.this.updateLoader();
                    NavigationDrawerFragment.this.updateSettingsList(getActivity());
                    // Account changes also rerun firstTimeChecker, which opens the inbox of the
                    // account now active or shows the invitation when there is none.
                    NavigationDrawerFragment.this.firstTimeChecker();
                }
            });
        }
    };
    //!Broadcast receivers

    @Override
    public void onResume() {
        super.onResume();

        // Registration here is paired with unregistration in onPause, so refreshes happen only
        // while the fragment is resumed. Broadcasts sent while it is paused are not queued, and
        // onResume does not refresh by itself.
        IntentFilter fFolders = new IntentFilter(BroadcastActionsConst.ACTION_FOLDERS_UPDATE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEventFoldersUpdate, fFolders);

        IntentFilter fAccounts = new IntentFilter(BroadcastActionsConst.ACTION_REFRESH_ACCOUNTS);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEventRefreshAccounts, fAccounts);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEventFoldersUpdate);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEventRefreshAccounts);

        super.onPause();
    }

    /**
     * Returns false only when restartLoader throws; a null LoaderManager is logged and still
     * returns true.
     */
    public boolean updateLoader() {
        boolean bRes = true;
        try {
            LoaderManager lMgr = getLoaderManager();
            if (lMgr != null)
                lMgr.restartLoader(LOADER_FOLDERS_ID, null, this);
            else
                Log.w(TAG, "LoaderManager is null!!!");
        } catch (Exception e) {
            bRes = false;
            Log.e(TAG, "Error Loader updating", e);
        }

        return bRes;
    }

    /**
     * Only failures thrown while starting the task are caught and reported as false. Failures
     * inside the background work happen later on another thread and do not reach this catch.
     */
    public boolean updateAccountsList() {
        boolean bRes = true;
        try {
            updateSettingsList(getActivity());
        } catch (Exception e) {
            bRes = false;
            Log.e(TAG, "Error list accounts updating", e);
        }

        return bRes;
    }

    //Loader Callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The account id is fixed when the loader is created; when there is no active account, -1
        // is passed. Showing another account's folders therefore needs restartLoader through
        // updateLoader, not just a reload.
        Log.i(TAG, "Create loader");
        AccountDomain activeAccount = BaseAccTask.getActiveAccount_sync(getActivity());
        if (activeAccount == null) Log.w(TAG, "activeAccount is null");
        return activeAccount != null ? new FoldersCursorLoader(getActivity(), activeAccount.getId()) : new FoldersCursorLoader(getActivity(), -1);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.i(TAG, "Load finished");
        if (mFoldersAdapter != null) {
            // swapCursor returns the old cursor without closing it; the loader owns its cursors
            // and closes them itself.
            mFoldersAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.i(TAG, "Loader reset");
        // Drops the adapter's reference before the loader closes the cursor it delivered.
        if (mFoldersAdapter != null) {
            mFoldersAdapter.swapCursor(null);
        }
    }
    //!Loader Callbacks

    //ButtonUserExt
    private static class ButtonUserExt {
        /**
         * The button state is not stored separately: "up" shows the settings panel with the bt_up
         * image, and "down" shows the folders panel with bt_down. Each method works on the static
         * views, so onCreateView must have assigned them first.
         */
        private static final String TAG = ButtonUserExt.class.getSimpleName();

        public static void setStateUp(NavigationDrawerFragment nf) {
            mIBUserExt.setImageResource(R.drawable.bt_up);

            mLLFolders.setVisibility(View.GONE);
            mLLSettings.setVisibility(View.VISIBLE);

            // Switching to the settings panel rebuilds the accounts list every time, so it
            // reflects accounts added since the last refresh.
            nf.updateSettingsList(nf.getActivity());
        }

        public static void setStateDown(NavigationDrawerFragment nf) {
            mIBUserExt.setImageResource(R.drawable.bt_down);

            mLLSettings.setVisibility(View.GONE);
            mLLFolders.setVisibility(View.VISIBLE);
        }

        /**
         * Called from onCreateView, so every new view starts in the "down" (folders) state.
         */
        public static void init(final NavigationDrawerFragment nf) {
            mIBUserExt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchState(nf);
                }
            });
            setStateDown(nf);
        }

        public static void switchState(NavigationDrawerFragment nf) {
            if (isStateUp())
                setStateDown(nf);
            else
                setStateUp(nf);
        }

        /**
         * mLLSettings is VISIBLE only in the "up" state, which makes this the state check used by
         * selectItem.
         */
        public static boolean isStateUp() {
            return mLLSettings.getVisibility() == View.VISIBLE;
        }
    }
    //!ButtonUserExt

    public void updateSettingsList(final Context context) {
        // The background step builds the list in a fixed order: Add first, then one entry per
        // account in the order getAllAccount_sync returns them, then Management, Settings and
        // About. With three accounts that gives seven items, with Add at 0, the accounts at 1 to 3
        // and Management at 4. The main-thread step then shows the result.
        BaseAccTask starter = new BaseAccTask(context) {
            List<SettingItem> lsSettingsData = null;
            AccountDomain activeAccount = null;

            @Override
            protected Void doInBackground(Void... params) {
                lsSettingsData = new ArrayList<SettingItem>();
                lsSettingsData.add(SettingItem.generateAddButton());
                List<AccountDomain> accounts = getAllAccount_sync();
                for (int nPos = 0; nPos < accounts.size(); ++nPos) {
                    lsSettingsData.add(SettingItem.generateAccountButton(accounts.get(nPos).getId()));
                }
                lsSettingsData.add(SettingItem.generateManagementButton());
                lsSettingsData.add(SettingItem.generateSettingsButton());
                lsSettingsData.add(SettingItem.generateAboutButton());
                activeAccount = getActiveAccount_sync();
                return null;
            }

            @Override
            protected void onPostExecute(Void c) {
                super.onPostExecute(c);
                // Shows an empty name when there is no active account. It writes to the static
                // views, so the result lands in the view created last.
                mTVUserName.setText(activeAccount != null ? activeAccount.getUserName() : "");

                SettingsAdapter adapter = (SettingsAdapter)mLVSettings.getAdapter();
                if (adapter != null) {
                    // The whole list is replaced rather than merged, so entries for accounts that
                    // no longer exist disappear.
                    adapter.clear();
                    adapter.addAll(lsSettingsData);
                    adapter.notifyDataSetChanged();
                }
                else
                    Log.d(NavigationDrawerFragment.TAG, "Adapter is null");
            }
        };
        // SERIAL_EXECUTOR queues the refreshes one after another. Each finished task replaces the
        // whole list, so the refresh started last decides what is shown.
        starter.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
    }
}
