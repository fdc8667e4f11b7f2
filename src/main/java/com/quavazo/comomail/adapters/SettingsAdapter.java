/*
 * Builds the rows of a settings and account menu from a list of SettingItem values, reusing the
 * folder item layout. getView inflates a row once, caches its three views in a ViewHolder on the
 * row's tag, and on each call fills them according to the item's kind. Fixed entries show a
 * drawable and a string resource. Account entries look up the account and its unread count by id
 * each time the row is bound.
 */
package com.quavazo.comomail.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavazo.comomail.adapters.domain.SettingItem;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.MessageUtils;

import java.util.List;

public class SettingsAdapter  extends ArrayAdapter<SettingItem>{
    private final LayoutInflater mInflater;
    private static final String TAG = SettingsAdapter.class.getSimpleName();

    /**
     * Holds the row's image, title and count views so a recycled row needs no findViewById calls.
     */
    static class ViewHolder {
        ImageView iv;
        TextView tv;
        TextView cnt;
    }

    public SettingsAdapter(Context context, List<SettingItem> objects) {
        super(context, R.layout.item_folder, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        try {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_folder, parent, false);

                holder = new ViewHolder();
                holder.iv = (ImageView) convertView.findViewById(R.id.ivImg);
                holder.tv = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.cnt = (TextView) convertView.findViewById(R.id.tvCnt);
                // Text colours are set only when a row is first inflated; since the tag keeps the
                // same views, recycled rows keep black text.
                holder.tv.setTextColor(Color.BLACK);
                holder.cnt.setTextColor(Color.BLACK);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        } catch (Exception e) {
            // A failure while inflating or reading the tag leaves holder null, so the row is
            // returned without any data bound.
            holder = null;
            Log.e(TAG, "Error getting convertView. e=" + e);
        }

        if (null != holder && !this.isEmpty()){
            SettingItem item = this.getItem(position);
            if (null != item) {

                switch (item.kind) {
                case ADD:
                case MANAGEMENT:
                case SETTINGS:
                case ABOUT:
                    // For these fixed kinds accountIdOrStringId holds a string resource id rather
                    // than an account id, and the count badge is hidden.
                    if (null != holder.iv) {
                        holder.iv.setImageResource(item.idImgRes);
                    }
                    if (null != holder.tv) {
                        holder.tv.setText(item.accountIdOrStringId);
                    }
                    if (null != holder.cnt) {
                        holder.cnt.setVisibility(View.GONE);
                    }
                    break;
                case ACCOUNT:
                    // For ACCOUNT the same field is an account id; an id of 0 or less leaves the
                    // row unfilled, and a missing account leaves each view as it was.
                    if (item.accountIdOrStringId > 0) {
                        AccountDomain account = AccountUtils.getAccountById(
                                this.getContext(), item.accountIdOrStringId);

                        if (null != account && null != holder.iv) {
                            if (account.isActive()) {
                                holder.iv.setImageResource(R.drawable.circle_active);
                            } else {
                                holder.iv.setImageResource(R.drawable.circle_not_active);
                            }
                        }

                        if (null != account && null != holder.tv) {
                            holder.tv.setText(account.getUserName());
                        }

                        if (null != account
                                && null != holder.cnt){
                            // The unread count is queried on each bind of an account row; a count
                            // of 0 or less hides the badge, while 3 shows "3".
                            int cnt = MessageUtils
                                    .getCountNotReadMessages(this.getContext(), account.getId());
                            if (cnt > 0) {
                                holder.cnt.setText(String.valueOf(cnt));
                                holder.cnt.setVisibility(View.VISIBLE);
                            } else {
                                holder.cnt.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        }

        return convertView;
    }
}
