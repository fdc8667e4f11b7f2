/*
 * Binds folder rows from a cursor, choosing a folder icon from the type value, bolding the title
 * while the folder has new messages and hiding the count badge when it is zero. bindView applies
 * the bold check to the row first and then lets SimpleCursorAdapter's own binding call the text
 * and image hooks for each mapped view.
 */
package com.quavazo.comomail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.free.R;

public class FoldersAdapter extends SimpleCursorAdapter {
    private static final String TAG = FoldersAdapter.class.getSimpleName();

    public FoldersAdapter(Context context, int layout, Cursor c, String[] from,
                          int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        // Only "0", "1" and "6" have their own icons; every other value uses folder_other.
        switch (value) {
            case "0":
                v.setImageResource(R.drawable.folder_in);
                break;
            case "1":
                v.setImageResource(R.drawable.folder_out);
                break;
            case "6":
                v.setImageResource(R.drawable.folder_archive);
                break;
            default:
                v.setImageResource(R.drawable.folder_other);
                break;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (null != view) {
            try {
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);

                // A cursor without the count column keeps the title's current typeface; an
                // unparsable count stays 0 and gives a normal title.
                int idxCnt = cursor.getColumnIndex(DatabaseHelper.COLUMN_FOLDERS_NEW_MESSAGE_COUNT);
                if (idxCnt >= 0) {
                    String value = cursor.getString(idxCnt);
                    int cnt = 0;
                    try {
                        cnt = Integer.parseInt(value);
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing cnt", e);
                    }
                    tvTitle.setTypeface(null, cnt > 0 ? Typeface.BOLD : Typeface.NORMAL);
                }
            } catch (Exception e) {
                // Failures here, such as a layout without tvTitle, are only logged, so the row is
                // still bound by super.bindView below.
                Log.e(TAG, "error tvTitle bold maker", e);
            }
        }
        super.bindView(view, context, cursor);
    }

    @Override
    public void setViewText(TextView v, String text) {
        if (null != v) {
            // Empty text leaves the badge's visibility as it was, and a count of 0 or less hides
            // it; the superclass still sets the text in every case.
            if (R.id.tvCnt == v.getId()) {
                if (!TextUtils.isEmpty(text)) {
                    int cntNewMes = Integer.valueOf(text);
                    if (cntNewMes <= 0) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        super.setViewText(v, text);
    }
}
