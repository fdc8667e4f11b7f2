/*
 * Shows one conversation as a cursor-backed message list with a reply panel beneath it, and
 * handles replying, deleting and copying messages. onCreateView wires the list to the inherited
 * adapter and loader, then starts GetMessageInfo, whose successListener callbacks reload the list
 * as results arrive. The text watcher enforces the reply length limits and tracks whether the
 * reply came from a template. callSendMessage hands the reply to the base class, addressed to the
 * last list row, and a single static ProgressDialog covers both sending and deleting. The context
 * menu on the list confirms and deletes a message, or copies its text.
 */
package com.quavazo.comomail.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.database.task.CopyMessageText;
import com.quavazo.comomail.database.task.DeleteMessage;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.domain.TemplateDomain;
import com.quavazo.comomail.fragments.base.BaseConversationCursorFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.GetMessageInfo;
import com.quavazo.comomail.task.api.SendMessageAPI;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.TemplateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds on the base cursor fragment, using its inherited list view, adapter, loader, attachment
 * state and message-id list.
 */
public class ConversationFragment extends BaseConversationCursorFragment{
    public static final String FRAGMENT_TAG_CONVERSATION = "conversation";
    private static final String TAG = ConversationFragment.class.getSimpleName();
    /**
     * These two limits are static, so every instance shares them, and onCreateView replaces the
     * 800/1000 defaults with resource values.
     */
    private static int COUNT_CHAR_SHOW = 800;
    private static int COUNT_CHAR_MAX = 1000;

    /**
     * This flag starts as true, is cleared by successListener when GetMessageInfo stops its
     * progress, and is set again when that task starts it.
     */
    public static boolean bProgress = true;

    /**
     * All instances share this one dialog slot. startProgress overwrites the reference, and
     * stopProgress dismisses whichever dialog it currently holds.
     */
    private static ProgressDialog progressDialog = null;

    private List<ProgressBar> mLsProgress = null;
    private ImageView mIVSend = null;
    private EditText mEDResponse = null;
    private TextView mTVCharCounter = null;

    /**
     * This is the analytics label for the reply. It starts as MANUAL, becomes TEMPLATE after a
     * template is picked, and becomes EDITED_TEMPLATE on the next edit after that; callSendMessage
     * reports it.
     */
    AnalyticsTools.ResponseTypeParam  mRespType = AnalyticsTools.ResponseTypeParam.MANUAL;

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // With limits of 800 and 1000, a length of 850 shows "150 remaining" in the normal
            // color with send enabled. A length of 799 hides the counter. Any length above 1000
            // disables send and shows the warning color.
            int cnt = s.length();
            if (cnt >= COUNT_CHAR_SHOW) {
                if (cnt > COUNT_CHAR_MAX) {
                    //Disable send button;
                    mIVSend.setEnabled(false);
                    mTVCharCounter.setTextColor(getResources().getColor(R.color.navigation_box_gradient_center_orange_grey));
                } else {
                    mIVSend.setEnabled(true);
                    mTVCharCounter.setTextColor(getResources().getColor(R.color.text_for_navigation_bar_hint));
                }
                mTVCharCounter.setVisibility(View.VISIBLE);
                mTVCharCounter.setText(getString(R.string.characters_remaining, COUNT_CHAR_MAX - cnt));
            } else mTVCharCounter.setVisibility(View.GONE);

            // Every text change passes here, including the setText made by the template dialog.
            // That dialog assigns TEMPLATE only after its setText, so only a later user edit turns
            // the label into EDITED_TEMPLATE.
            switch (mRespType){
                case TEMPLATE:
                    mRespType = AnalyticsTools.ResponseTypeParam.EDITED_TEMPLATE;
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The message id goes into the fragment arguments under ARG_MESSAGE_ID_INT, and the framework
     * restores those arguments when it recreates the fragment.
     */
    public static Fragment newInstance(int messageId) {
        Fragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE_ID_INT, messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        // mLvMessages is inherited, so the base class's adapter and loader code operate on this
        // list.
        mLvMessages = (ListView) rootView.findViewById(R.id.lvMessages);

        //Simple ListView.
        if (mLvMessages != null) {
            registerForContextMenu(mLvMessages);
            // The adapter and loader are attached only when initAdapter succeeds, but the empty
            // view is set either way.
            if (initAdapter()) {
                mLvMessages.setAdapter(getAdapter());
                initLoader();
            }
            setEmptyView(rootView.findViewById(android.R.id.empty), false);
        }
        // Running on the thread pool executor lets this fetch run in parallel with other
        // AsyncTasks instead of queuing on the serial default. Its callbacks go to
        // successListener, which reloads the list.
        new GetMessageInfo(getActivity(), successListener, getMessageIdList())
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

        mIVSend = (ImageView) rootView.findViewById(R.id.ivSend);
        mIVSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callSendMessage();
            }
        });
        mTVCharCounter = (TextView) rootView.findViewById(R.id.tvCharCounter);
        // The limits are read from resources before the length filter below is built, so the
        // filter and the text watcher use the same resource maximum.
        COUNT_CHAR_MAX = getResources().getInteger(R.integer.text_char_max);
        COUNT_CHAR_SHOW = getResources().getInteger(R.integer.text_char_show);
        mEDResponse = (EditText) rootView.findViewById(R.id.edResponse);
        mEDResponse.addTextChangedListener(mTextWatcher);
        // The length filter rejects input past COUNT_CHAR_MAX, so the counter normally bottoms out
        // at zero.
        mEDResponse.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(COUNT_CHAR_MAX)
        });

        //Init 'Past text' button.
        rootView.findViewById(R.id.ivTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pastTextFromTemplates();
            }
        });

        //Init attach button.
        rootView.findViewById(R.id.ivClip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every click and anchored to the clip button.
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.inflate(R.menu.popupmenu_conversation_photo);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item != null) {
                            switch (item.getItemId()) {
                                // Each handled item returns true to consume the click, and any
                                // other id falls through to false.
                                case R.id.action_send_photo: {
                                    loadPhoto_FromCamera();
                                }
                                return true;
                                case R.id.action_send_file_of_image: {
                                    loadPhoto_FromFile();
                                }
                                return true;

                            }
                        }
                        return false;
                    }
                });

                popup.show();
            }
        });

        ((CheckBox) rootView.findViewById(R.id.cbAttachFile0)).setOnClickListener(clickListener);
        ((CheckBox) rootView.findViewById(R.id.cbAttachFile1)).setOnClickListener(clickListener);
        ((CheckBox) rootView.findViewById(R.id.cbAttachFile2)).setOnClickListener(clickListener);
        ((CheckBox) rootView.findViewById(R.id.cbAttachFile3)).setOnClickListener(clickListener);
        ((CheckBox) rootView.findViewById(R.id.cbAttachFile4)).setOnClickListener(clickListener);


        // A null base message leaves the panel visible. The folder check is an exact string
        // comparison, so only a folder value of exactly "1" hides it.
        LinearLayout llConversationPanel = (LinearLayout) rootView.findViewById(R.id.llConversationPanel);
        MessageDomain message = getBaseMessage();
        // The reply panel is hidden for messages in folder "1".
        llConversationPanel.setVisibility(
                ((message == null || !String.valueOf(1).equals(message.getFolder())))
                        ? View.VISIBLE
                        : View.GONE
        );

        refreshTitle();
        return rootView;
    }

    /**
     * This function controlled clicking to button 'Past text'.
     */
    protected void pastTextFromTemplates() {
        // A null or empty template list takes the else branch, which shows a toast instead of a
        // dialog.
        List<TemplateDomain> lsTemplates = TemplateUtils.getAllTemplates(getActivity());
        if (lsTemplates != null && !lsTemplates.isEmpty()) {
            // Both "letter" and "name" receive the template name; setViewText below cuts the
            // letter column down to its first character. "more" gets an empty string so the ivMore
            // column has a value to bind.
            final String[] from = new String[]{"letter", "name", "body", "more"};//Name - is a first letter.
            List<HashMap<String, String>> lsHash = new ArrayList<HashMap<String, String>>();

            for (TemplateDomain template : lsTemplates) {
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put(from[0], template.getName());
                hm.put(from[1], template.getName());
                hm.put(from[2], template.getBody());
                hm.put(from[3], "");
                lsHash.add(hm);
            }
            // SimpleAdapter binds each key in from to the view id at the same index, so the two
            // arrays must stay in step.
            final SimpleAdapter adapter = new SimpleAdapter(getActivity(),
                    lsHash,
                    R.layout.item_template,
                    from,
                    new int[]{
                            R.id.tvLetter,//Letter
                            R.id.tvName,//Name
                            R.id.tvBody,//body
                            R.id.ivMore
                    }) {
                @Override
                public void setViewText(TextView v, String text) {

                    // Empty text or a null view goes to the default binding. This keeps charAt(0)
                    // from running on an empty name.
                    if (v != null && !TextUtils.isEmpty(text)) {
                        if (R.id.tvLetter == v.getId()) {
                            // For example, the name "meeting" shows as "M".
                            v.setText(String.valueOf(text.toUpperCase().charAt(0)));
                        } else {
                            super.setViewText(v, text);
                        }
                    } else {
                        super.setViewText(v, text);
                    }
                }

                @Override
                public void setViewImage(ImageView v, String value) {
                    // The ivMore image is hidden on every row, so the empty "more" value is never
                    // shown as an image.
                    if (v != null && R.id.ivMore == v.getId()) {
                        v.setVisibility(View.GONE);
                    } else {
                        super.setViewImage(v, value);
                    }

                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.select_templates);
            // which is the tapped row index. It is bounds-checked against the adapter before the
            // row's map is read.
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (adapter != null)
                        if (which >= 0 && which < adapter.getCount()) {
                            try {
                                Object o = adapter.getItem(which);
                                if (o instanceof HashMap<?, ?>) {
                                    @SuppressWarnings("unchecked")
                                    HashMap<String, String> hash = (HashMap<String, String>) o;

                                    // setText fires the text watcher while mRespType still holds
                                    // its previous value; TEMPLATE is assigned only after that.
                                    String selectedBody = hash.get(from[2]);
                                    mEDResponse.setText(selectedBody);
                                    mRespType = AnalyticsTools.ResponseTypeParam.TEMPLATE;
                                } else {
                                    Log.w(TAG, "It's not a HashMap!");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error getting template body");
                            }
                        }
                }
            });
            AlertDialog alert = builder.create();
            if (alert != null)
                alert.show();

        } else {
            // The toast is shown only when the host activity is a MainActivity.
            Log.w(TAG, "Templates is empty");

            Activity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                Toast.makeText((MainActivity) activity, R.string.empty_list_template, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The conversation menu is inflated only for the message list, so other views get just
        // what the superclass adds.
        if(v.getId() == R.id.lvMessages) {
            //Use still the same ContextMenu.
            getActivity().getMenuInflater().inflate(R.menu.popupmenu_conversation, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        if (item != null) {
            // The cast expects the menu to have come from the list, whose AdapterContextMenuInfo
            // carries the row id of the long-pressed message.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The long row id is narrowed to int, which matches the int ids that DeleteMessage and
            // CopyMessageText take here.
            final int idOfMessage = (int) info.id;
            Log.i(TAG, "idOfMessage =" + idOfMessage);
            switch (item.getItemId()) {
                case R.id.action_del_message: {
                    AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
                    ad.setTitle(R.string.dilog_del_message_title);
                    ad.setMessage(R.string.dilog_del_message_message);
                    ad.setPositiveButton(R.string.dilog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs only after the user confirms. It uses the thread pool,
                            // and its start and stop callbacks show and dismiss the shared
                            // progress dialog.
                            new DeleteMessage(getActivity(), idOfMessage, new BaseSuccessListenerAccTask.SuccessListener() {

                                @Override
                                public void callStartProgress() {
                                    startProgress();
                                }

                                @Override
                                public void callStopProgress() {
                                    stopProgress();
                                }

                                @Override
                                public void onSuccessful() {
                                    Toast.makeText(mContext, R.string.messages_del_successful, Toast.LENGTH_LONG).show();
                                    // The list is reloaded before the fragment pops itself, so it
                                    // reflects the deletion while the fragment is still on screen.
                                    updateLoader();
                                    // After a successful delete the fragment pops itself, because
                                    // the conversation may no longer exist. A detached fragment has
                                    // no screen left to pop.
                                    if (isAdded()) getActivity().getFragmentManager().popBackStack();
                                }

                                @Override
                                public void onProgress(int persent) {

                                }

                                @Override
                                public void onError() {
                                    updateLoader();
                                    // DeleteMessage.error is a static string read after the task
                                    // ends; when it is empty, the generic failure text is shown
                                    // instead.
                                    if (TextUtils.isEmpty(DeleteMessage.error)) {
                                        Toast.makeText(mContext, R.string.messages_del_error, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(mContext, DeleteMessage.error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

                        }
                    });
                    ad.setNegativeButton(R.string.dilog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    ad.show();
                    handled = true;
                }
                break;
                // Copying needs no confirmation and shows no progress dialog, because both
                // progress callbacks are empty.
                case R.id.action_copy_message: {//Copy
                    //Copy message.
                    new CopyMessageText(getActivity(), idOfMessage, new BaseSuccessListenerAccTask.SuccessListener() {
                        @Override
                        public void onSuccessful() {
                            Toast.makeText(mContext, R.string.messages_copy_successful, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onProgress(int persent) {

                        }

                        @Override
                        public void onError() {
                            Toast.makeText(mContext, R.string.messages_copy_error, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void callStopProgress() {

                        }

                        @Override
                        public void callStartProgress() {

                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

                    handled = true;
                }
                break;
                default:
                    // Menu items not handled here go to the superclass, and its result becomes the
                    // return value.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * This listener receives GetMessageInfo's callbacks. Both onProgress and onSuccessful reload
     * the list, so fetched messages appear step by step rather than only at the end.
     */
    protected BaseSuccessListenerAccTask.SuccessListener successListener = new BaseSuccessListenerAccTask.SuccessListener() {

        @Override
        public void onSuccessful() {
            updateLoader();//Update list to view.
        }

        @Override
        public void onError() {
            Toast.makeText(mContext, R.string.messages_not_getted, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onProgress(int persent) {
            updateLoader();//Update list to view.
        }

        @Override
        public void callStartProgress() {
            bProgress = true;
        }

        @Override
        public void callStopProgress() {
            bProgress = false;
        }
    };

    @Override
    protected String getTitleForAnalytics() {
        // The class's simple name serves as the screen title for analytics.
        return getClass().getSimpleName();
    }

    /**
     * Nothing happens when the list is empty, because the reply needs an existing message to
     * address.
     */
    protected void callSendMessage() {
        if (getAdapter() != null && getAdapter().getCount() > 0) {
            // The reply targets the id of the last row; with five rows this is getItemId(4).
            int selID = (int) getAdapter().getItemId(getAdapter().getCount() - 1);
            Log.i(TAG, "selID=" + selID);

            String body = mEDResponse.getText().toString();
            // An empty reply only shows a toast. The keyboard stays open and nothing is sent.
            if (TextUtils.isEmpty(body)) {
                Toast.makeText(getActivity(),
                        R.string.empty_text_message,
                        Toast.LENGTH_LONG)
                        .show();
            } else {

                //Hide keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEDResponse.getWindowToken(), 0);

                // The analytics event is recorded before the send starts, so it is logged even
                // when sending later fails. mPhotoPastin and hashMapFileAndTitle are the inherited
                // attachment state.
                AnalyticsTools.Messages.response(getTracker(),
                                                    mRespType,
                                                    body,
                                                    mPhotoPastin,
                                                    hashMapFileAndTitle);

                // The base class performs the send. This listener shows the shared progress dialog
                // while it runs and reports the result.
                super.callSendMessage(selID, body, new BaseSuccessListenerAccTask.SuccessListener() {

                    @Override
                    public void callStartProgress() {
                        startProgress();
                    }

                    @Override
                    public void callStopProgress() {
                        stopProgress();
                    }

                    @Override
                    public void onSuccessful() {
                        Toast.makeText(mContext,
                                R.string.message_sent_successful,
                                Toast.LENGTH_LONG)
                                .show();
                        updateLoader();//Update list to view.
                        // After a successful send, a totals update starts for the current account
                        // before the fragment pops itself. The pop is skipped if the fragment is
                        // no longer attached.
                        TotalUpdaterTask.startUpdater_ForCurrentAccount(mContext, getTracker());
                        if (isAdded()) getActivity().getFragmentManager().popBackStack();
                    }

                    @Override
                    public void onProgress(int persent) {

                    }

                    @Override
                    public void onError() {
                        updateLoader();//Update list to view.
                        // SendMessageAPI.mError is a static string appended on a new line; it may
                        // be empty, leaving only the generic text.
                        Toast.makeText(mContext,
                                mContext.getString(R.string.message_sent_error) + "\n" + SendMessageAPI.mError,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    private void startProgress() {
        // The dialog is indeterminate and not cancelable, so only stopProgress removes it. A
        // second call replaces the reference and leaves the earlier dialog out of stopProgress's
        // reach.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.pleasewait), true, false);
    }

    private void stopProgress() {
        // The null check covers a stop callback that arrives before any startProgress, and the
        // isShowing check skips a dialog that is already gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
