/*
 * Binds account rows from a cursor through SimpleCursorAdapter, overriding the image and text
 * hooks that its default binding calls for each ImageView and TextView. Status images become a
 * grey or green circle, and the letter view shows an initial. The token-expiry view is filled from
 * the tokenWillExpire string and shown only when it has text. Every other text view falls back to
 * plain binding.
 */
package com.quavazo.comomail.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.quavazo.comomail.free.R;

public class AccountAdapter extends SimpleCursorAdapter {

    public AccountAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Only the value "1" picks the green circle; "0" and any other value show grey.
     */
    public void setViewImage(ImageView v, String value) {
        switch (value) {
            case "0":
                v.setImageResource(R.drawable.circle_grey);
                break;
            case "1":
                v.setImageResource(R.drawable.circle_green);
                break;
            default:
                v.setImageResource(R.drawable.circle_grey);
        }
    }

    public void setViewText(TextView v, String text) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.tvLetter:
                // Empty text leaves the letter view as it was; otherwise the text "bob" becomes
                // "B".
                if (!TextUtils.isEmpty(text)) {
                     String firstLetter = String.valueOf(text.toUpperCase().charAt(0));
                    v.setText(firstLetter);
                }
                return;
            case R.id.tvExpireToken:
                if (!TextUtils.isEmpty(text)){
                    v.setText(v.getContext().getString(R.string.tokenWillExpire,
                            text));
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
                return;
            }
        }
        super.setViewText(v, text);
    }
}
