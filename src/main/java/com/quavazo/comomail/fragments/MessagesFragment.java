/*
 * Shows one folder of one account as a list backed by a loader and cursor adapter. The account and
 * folder ids reach the base class through the arguments that newInstance sets. Tapping a row
 * replaces the container with that message's conversation on the back stack, and the refresh item
 * starts an update of the current account. Each row's more icon opens a popup whose move and
 * delete entries run background tasks. Each task reports to an ActionListener, which reloads the
 * list and toasts the outcome.
 */
package com.quavazo.comomail.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.database.task.DeleteMessage;
import com.quavazo.comomail.database.task.GetFoldersForMoveDialog;
import com.quavazo.comomail.fragments.base.BaseMessagesCursorFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.MoveMessageToFolder;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;

/**
 * The messages of one folder of one account. A tap opens the conversation, the row's more icon
 * offers moving and deleting the message.
 */
public class MessagesFragment extends BaseMessagesCursorFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = MessagesFragment.class.getSimpleName();

    /**
     * The ids go into arguments rather than fields because the framework keeps arguments when it
     * recreates the fragment.
     */
    public static MessagesFragment newInstance(int accountId, int folderId) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ACCOUNT_ID_INT, accountId);
        args.putInt(ARG_FOLRED_ID_INT, folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the refresh item does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_messages, container, false);
        mLvMessages = (ListView) mRootView.findViewById(R.id.lvMessages);
        // The adapter and loader are wired only when initAdappter reports success; the click
        // listener and empty view are set either way.
        if (initAdappter()) {
            mLvMessages.setAdapter(getAdapter());
            initLoader();
        }
        mLvMessages.setOnItemClickListener(this);
        setEmptyView(mRootView.findViewById(android.R.id.empty), false);

        refreshTitle();
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title each time the screen comes back to the front, for example after back
        // from a conversation.
        refreshTitle(getActivity());
    }

    @Override
    protected String getTitleForAnalytics() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's row id is passed on as the conversation's id, narrowed to int;
        // addToBackStack lets back return to this list.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, ConversationFragment.newInstance((int) id),
                        ConversationFragment.FRAGMENT_TAG_CONVERSATION)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_messages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Records the manual refresh in analytics, then starts the updater for the current
        // account; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_refresh) {
            AnalyticsTools.AnalyticsChecker.manualRefreshing(getTracker(), getActivity());
            TotalUpdaterTask.startUpdater_ForCurrentAccount(getActivity(), getTracker());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called for a row's more icon with that row's message id; the popup listener returns true
     * only for the move and delete items.
     */
    @Override
    public void showMoreAction(View v, final int messageID) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.popupmenu_message);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_move_message:
                        moveMessage(messageID);
                        return true;
                    case R.id.action_del_message:
                        deleteMessage(messageID);
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    private void moveMessage(final int messageID) {
        // Folders load off the main thread; the choice dialog is built in onPostExecute, back on
        // the main thread.
        new GetFoldersForMoveDialog(getActivity(), messageID) {
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Stops when there is no target folder or the fragment is detached, because the
                // dialog needs an activity.
                if (mLsFolders == null || mLsFolders.isEmpty() || getActivity() == null) {
                    Log.w(TAG, "No folders to move the message to");
                    return;
                }
                // names mirrors mLsFolders index for index, so the dialog's which position picks
                // the matching folder id.
                String[] names = new String[mLsFolders.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = mLsFolders.get(i).getFolderName();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.move_to_folder);
                builder.setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTools.Messages.moveMessage(getTracker());
                        // Created with false, so a failed move always shows the generic move error
                        // text.
                        new MoveMessageToFolder(getActivity(), messageID, mLsFolders.get(which).getFolderID(),
                                new ActionListener(R.string.messages_move_successful, R.string.messages_move_error, false))
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                    }
                });
                builder.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Asks for confirmation first; only the positive button runs DeleteMessage, and its listener
     * gets true so eBay's own error text can be shown.
     */
    private void deleteMessage(final int messageID) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(R.string.dilog_del_message_title);
        ad.setMessage(R.string.dilog_del_message_message);
        ad.setPositiveButton(R.string.dilog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AnalyticsTools.Messages.deleteMessage(getTracker());
                new DeleteMessage(getActivity(), messageID,
                        new ActionListener(R.string.messages_del_successful, R.string.messages_del_error, true))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            }
        });
        ad.setNegativeButton(R.string.dilog_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        ad.show();
    }

    /**
     * Reloads the list after a move or a delete and toasts its outcome; a failed delete shows the
     * error that eBay gave, when there is one.
     */
    private class ActionListener implements BaseSuccessListenerAccTask.SuccessListener {
        private final int mSuccessText;
        private final int mErrorText;
        private final boolean mIsDelete;

        ActionListener(int successText, int errorText, boolean isDelete) {
            mSuccessText = successText;
            mErrorText = errorText;
            mIsDelete = isDelete;
        }

        /**
         * The three progress callbacks are left empty, so moves and deletes show no progress on
         * this screen.
         */
        @Override
        public void callStartProgress() {
        }

        @Override
        public void callStopProgress() {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onSuccessful() {
            // The list is reloaded after both success and failure, so it always shows what the
            // database holds once the task ends.
            updateLoader();
            Toast.makeText(mContext, mSuccessText, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError() {
            updateLoader();
            // DeleteMessage.error is a static string read only for deletes; if it is empty, the
            // generic error resource is shown instead.
            if (mIsDelete && !TextUtils.isEmpty(DeleteMessage.error)) {
                Toast.makeText(mContext, DeleteMessage.error, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, mErrorText, Toast.LENGTH_LONG).show();
            }
        }
    }
}
