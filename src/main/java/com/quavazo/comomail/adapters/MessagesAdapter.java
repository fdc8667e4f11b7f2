/*
 * Binds message list rows from a cursor. A ViewBinder colours the whole row by its read flag, and
 * overridden text and image hooks reformat the time, reduce the subject to its first letter and
 * toggle the replied icon. SimpleCursorAdapter consults the binder first and calls the hooks only
 * for views it returns false for, which here is every view except llFull.
 */
package com.quavazo.comomail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quavazo.comomail.free.R;
import com.quavazo.comomail.utils.MessageUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessagesAdapter extends SimpleCursorAdapter {
    private static final String TAG = MessagesAdapter.class.getSimpleName();

    public MessagesAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
        super(context, layout, c, from, to, flags);

        this.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean bRet = false;
                if (null != view){
                    int id = view.getId();
                    switch (id) {
                    // The row container is a layout, which the default binding would reject as
                    // neither a TextView nor an ImageView, so it is reported as handled even when
                    // the flag is empty and the background is left as it was.
                    case R.id.llFull:
                        String strValue = cursor.getString(columnIndex);
                        if (!TextUtils.isEmpty(strValue)) {
                            // Boolean.parseBoolean treats only "true", in any case, as read: read
                            // rows are white and all others get the circle_active colour.
                            boolean bReaded = Boolean.parseBoolean(strValue);
                            if (bReaded) {
                                view.setBackgroundColor(view.getResources().getColor(R.color.white));
                            } else {
                                view.setBackgroundColor(view.getResources().getColor(R.color.circle_active));
                            }
                        }
                        bRet = true;
                        break;
                    }
                }

                return bRet;
            }
        });
    }

    public void setViewText(TextView v, String text) {
        // Null views and empty text skip all custom formatting and go straight to the superclass.
        if (v != null && !TextUtils.isEmpty(text)) {
            switch (v.getId()) {
            case R.id.tvTime:
                String tmpDate = text;
                // Parsing matches the conversation view: a trailing Z is dropped, the UK-locale
                // pattern is parsed and shifted by MessageUtils.applyGMTShift, and a failed parse
                // shows the stripped text.
                if (tmpDate.length() > 0 && tmpDate.charAt(tmpDate.length() - 1) == 'Z') {
                    tmpDate = tmpDate.substring(0, tmpDate.length() - 1);
                }

                // Now tmpDate is in UTC format
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);
                try {
                    Date dateValue = df.parse(tmpDate);
                    dateValue = MessageUtils.applyGMTShift(dateValue);

                    SimpleDateFormat dDebug = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    String strDate = dDebug.format(dateValue);

                    v.setText(strDate);
                } catch (Exception e) {
                    Log.e(TAG, "Date hasn't been parse." + tmpDate, e);
                    v.setText(tmpDate);
                }

                break;
            case R.id.tvSubj:
                // Text is known to be non-empty here, so a first character exists: a subject
                // "invoice" shows "I".
                String firstLetter = String.valueOf(text.toUpperCase().charAt(0));
                v.setText(firstLetter);
                return;
            default:
                super.setViewText(v, text);
            }
        } else {
            super.setViewText(v, text);
        }
    }

    public void setViewImage(ImageView v, String value) {
        if  (null != v) {
            switch (v.getId()) {
            case R.id.ivReplied:
                // The replied icon shows only when the value parses as true; null, empty or any
                // other text hides it.
                if (TextUtils.isEmpty(value) || !Boolean.parseBoolean(value)) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
                break;
            default:
                super.setViewImage(v, value);
            }
        } else {
            super.setViewImage(v, value);
        }
    }
}
