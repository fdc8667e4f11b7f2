/*
 * Binds the rows of a message conversation from a cursor, combining a ViewBinder for views
 * SimpleCursorAdapter cannot fill itself with overrides of its text and image hooks. For each
 * bound view the binder runs first: it handles the progress bar and the two body views, and
 * returning false hands the rest to setViewText or setViewImage. The current user's name, fixed at
 * construction, decides which side a message sits on, compared case-insensitively with the row's
 * sender value. A lot link resolves its URL on a background thread, using the active account,
 * before opening it in another app.
 */
package com.quavazo.comomail.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.GetMessageInfo;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.MessageUtils;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConversationAdapter extends SimpleCursorAdapter {
    /**
     * Compared case-insensitively against each row's sender value; the constructor rejects null,
     * so the equalsIgnoreCase calls made on it below have a receiver.
     */
    private final String currentUserName;
    /**
     * Used for string formatting and handed to the lot link task as the context it starts the
     * viewer from.
     */
    private Context mContext;
    /**
     * Passed to the analytics call made when a lot link is clicked.
     */
    private Tracker mTracker;

    private static final String TAG = ConversationAdapter.class.getSimpleName();

    public ConversationAdapter(Context context, int layout, Cursor c,
            String[] from, int[] to, int flags, String currentUserName, Tracker tracker) throws ExceptionInInitializerError {
        super(context, layout, c, from, to, flags);
        mContext =  context;
        mTracker = tracker;
        // The check runs after the superclass constructor, so a null user name still fails
        // construction before the binder is installed or the name stored.
        if (currentUserName == null) {
            throw new ExceptionInInitializerError("currentUserName is null!");
        }

        // SimpleCursorAdapter asks this binder before its own binding, and true marks the view as
        // handled. This matters because its default binding accepts only TextView and ImageView
        // and throws for a ProgressBar or WebView.
        this.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean bRet = false;
                int idView = view.getId();

                // Disable progress bar if data already loaded
                if (view instanceof ProgressBar) {
                    // The progress bar follows the body column rather than its own: it stays
                    // visible while the body is empty, meaning not yet loaded, and hides once text
                    // arrives.
                    int bodyColumn = cursor.getColumnIndex(DatabaseHelper.COLUMN_BODY);
                    String content = cursor.getString(bodyColumn);

                    ProgressBar pb = (ProgressBar) view;
                    if (TextUtils.isEmpty(content)) {
                        pb.setVisibility(View.VISIBLE);
                    } else {
                        pb.setVisibility(View.GONE);
                    }
                    bRet = true;
                } else {
                    // Loading data
                    if ((R.id.tvMessage == idView) || (R.id.wvMessage == idView)) {
                        // Both body views read the body text and the HTML flag, so whichever of
                        // them the layout binds picks the presentation that fits the row.
                        int bodyColumn = cursor.getColumnIndex(DatabaseHelper.COLUMN_BODY);
                        int htmlColumn = cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGES_IS_HTML);

                        String content = cursor.getString(bodyColumn);
                        // Any positive flag counts as HTML: 1 takes the WebView path, 0 the
                        // TextView path.
                        boolean bIsHtml = (cursor.getInt(htmlColumn) > 0 ? true : false);

                        TextView tv = null;
                        WebView wv = null;

                        // The two ids are distinct, so only one of tv and wv is set, and in each
                        // branch below only the block for that view runs.
                        switch (idView) {
                        case R.id.tvMessage:
                            tv = (TextView) view;
                            break;
                        case R.id.wvMessage:
                            wv = (WebView) view;
                            break;
                        }

                        if (bIsHtml) {

                            // Hide TextView
                            if (null != tv) {
                                Log.w(TAG, "hide TextView");
                                tv.setVisibility(View.GONE);
                            }

                            // Show WebView
                            if (null != wv) {
                                Log.e(TAG, "Loading content into WebView. L="
                                        + (TextUtils.isEmpty(content) ? "0" : content.length()));
                                // Loading an empty page into the hidden WebView keeps a recycled
                                // row from holding the previous message's HTML.
                                if (TextUtils.isEmpty(content)) {
                                    // Hide empty WebView
                                    Log.w(TAG, "Empty body for WebView");
                                    wv.setVisibility(View.GONE);
                                    wv.loadDataWithBaseURL("file:///android_asset/",
                                            "<html><body></body></html>", "text/html", "utf-8",
                                            null); // clear all
                                } else if (wv.getVisibility() != View.VISIBLE || !content.equals(wv.getTag())) {
                                    // Load message, unless the visible view already shows it
                                    wv.setTag(content);
                                    // Scripts and file access are switched off before each load,
                                    // so the message HTML runs no JavaScript in this WebView.
                                    wv.getSettings().setJavaScriptEnabled(false);
                                    wv.getSettings().setAllowFileAccess(false);

                                    // Show WebView only after it will be
                                    // loaded
                                    wv.setWebViewClient(new WebViewClient() {
                                        // A fresh client is installed on each load; a hidden
                                        // WebView becomes visible only when the page finishes,
                                        // while one already visible stays shown during the reload.
                                        @Override
                                        public void onPageFinished(WebView view, String url) {
                                            Log.e(TAG, "WebView finished. Show it");
                                            view.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    // Relative references in the body resolve against the app's
                                    // asset folder.
                                    wv.loadDataWithBaseURL("file:///android_asset/", content,
                                            "text/html", "utf-8", null);
                                }
                            }
                        } else {
                            // Hide WebView
                            if (null != wv) {
                                Log.w(TAG, "hide WebView");
                                wv.setVisibility(View.GONE);
                            }

                            // Show TextView
                            if (null != tv) {
                                Log.e(TAG, "Loading content into TextView. L="
                                        + (TextUtils.isEmpty(content) ? "0" : content.length()));

                                // An empty plain body hides the TextView, so any text left from a
                                // recycled row is not shown.
                                if (TextUtils.isEmpty(content)) {
                                    Log.w(TAG, "Empty body for TextView");
                                    tv.setVisibility(View.GONE);
                                } else {
                                    tv.setText(content);
                                    tv.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        bRet = true;
                    }
                }

                // Every view other than the progress bar and the two body views returns false and
                // is bound by setViewText or setViewImage.
                return bRet;
            }
        });

        this.currentUserName = currentUserName;
    }

    /**
     * Each known id is handled here and returns or breaks without calling the superclass, which is
     * reached only in the null branch.
     */
    public void setViewText(TextView v, String text) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.tvData:
                String tmpDate = text;
                // A trailing Z is stripped so the value fits the pattern below, which has no zone
                // field. Parsing uses the UK locale, the parsed time goes through
                // MessageUtils.applyGMTShift, and display uses the device locale.
                if (tmpDate.length() > 0 && tmpDate.charAt(tmpDate.length() - 1) == 'Z') {
                    tmpDate = tmpDate.substring(0, tmpDate.length() - 1);
                }

                // Now tmpDate is in UTC format
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
                try {
                    Date dateValue = df.parse(tmpDate);
                    dateValue = MessageUtils.applyGMTShift(dateValue);

                    DateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    String strDate = displayFormat.format(dateValue);

                    v.setText(strDate);
                } catch (Exception e) {
                    // A value that does not match, such as one without the millisecond part, is
                    // shown as the stripped text instead of a formatted time.
                    Log.e(TAG, "Date hasn't been parse." + tmpDate, e);
                    v.setText(tmpDate);
                }

                break;
            case R.id.tvSubject:
                v.setText(text);
                return;
            case R.id.tvLot:
                // An empty lot hides the view; otherwise it is underlined, formatted with
                // lot_format and made clickable. The listener is replaced on every bind, so a
                // recycled row opens the lot of its current item.
                if (TextUtils.isEmpty(text)) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                    v.setPaintFlags(v.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
                    v.setText(mContext.getString(R.string.lot_format, text));
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsTools.Messages.goToUrl(mTracker);

                            // The account and URL lookups run on the thread pool, off the UI
                            // thread; the adapter context and this row's lot text are passed as
                            // the two parameters.
                            new AsyncTask<Object, Void, String>() {
                                private Context context = null;
                                @Override
                                protected String doInBackground(Object... params) {
                                    String itemUrl = "";
                                    // Stored in a field so onPostExecute, which receives only the
                                    // URL, can start the activity with it.
                                    context = (Context)params[0];
                                    String itemID = (String)params[1];
                                    // A missing context, an empty item id or no active account
                                    // leaves the URL as the empty string.
                                    if (context != null && !TextUtils.isEmpty(itemID)) {
                                        AccountDomain a = BaseAccTask.getActiveAccount_sync(context);
                                        if (a != null) {
                                            itemUrl = GetMessageInfo.getURLByMessageItemId(context, a.getToken(), itemID);
                                        }
                                    }

                                    return itemUrl;
                                }

                                @Override
                                protected void onPostExecute(String url) {
                                    if (context != null) {
                                        try {
                                            // Any exception from parsing the URL or starting the
                                            // activity, for example when no app handles it, is
                                            // printed and not rethrown.
                                            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            context.startActivity(viewIntent);
                                        } catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }

                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext, text);
                        }
                    });
                }
                return;
            case R.id.tvFrom:
                v.setText(mContext.getString(R.string.from_format, text));
                return;
            case R.id.tvTo:
                v.setText(mContext.getString(R.string.to_format, text));
                return;
            case R.id.tvConversationLeft:
                // The left view shows only for rows whose sender equals the current user, ignoring
                // case; the right view below does the opposite, so for one sender value one of the
                // pair is visible and the other gone.
                if(!currentUserName.equalsIgnoreCase(text)) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
                return;
            case R.id.tvConversationRight:
                if(currentUserName.equalsIgnoreCase(text)) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
                return;
            }
        } else {
            Log.w(TAG, "TextView is null");
            super.setViewText(v, text);
        }
    }

    public void setViewImage(ImageView v, String value) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.ivBackground:
                // The current user's rows get the conversation_right background, all others
                // conversation_left.
                if(currentUserName.equalsIgnoreCase(value)) {
                    v.setImageResource(R.drawable.conversation_right);
                } else {
                    v.setImageResource(R.drawable.conversation_left);
                }
                return;
            case R.id.ivRead:
                // Only the string "true", in any case, counts; anything else, including null,
                // shows the unread icon, and the replied icon below follows the same rule.
                if ("true".equalsIgnoreCase(value)) {
                    v.setImageResource(R.drawable.read);
                } else {
                    v.setImageResource(R.drawable.unread);
                }
                return;
            case R.id.ivReplayed:
                if ("true".equalsIgnoreCase(value)) {
                    v.setImageResource(R.drawable.replay2);
                } else {
                    v.setImageResource(R.drawable.notreplay2);
                }
                return;
            // The trash view gets no image; only its tag changes.
            case R.id.ivTrash:
                // hack. using tag for saving value
                v.setTag(value);
                return;
            }
        } else {
            Log.w(TAG, "ImageView is null");
            super.setViewImage(v, value);
        }
    }
}
