/*
 * Builds immutable entries for a settings list, each pairing a drawable, a kind and one int whose
 * meaning depends on the kind. The constructor is private, so only the static factories create
 * entries.
 */
package com.quavazo.comomail.adapters.domain;

import com.quavazo.comomail.free.R;

public class SettingItem {
    public static enum KindsEnum {
        ADD, MANAGEMENT, ACCOUNT, SETTINGS, ABOUT
    }

    public final int idImgRes;
    public final KindsEnum kind;
    /**
     * For ACCOUNT this holds the account id passed in; for every other kind it holds a string
     * resource id.
     */
    public final int accountIdOrStringId;

    private SettingItem(int idImgRes, KindsEnum kind, int id) {
        this.idImgRes = idImgRes;
        this.kind = kind;
        this.accountIdOrStringId = id;
    }

    public static SettingItem generateAddButton() {
        return new SettingItem(R.drawable.add_account,
                KindsEnum.ADD,
                R.string.add_account);
    }

    public static SettingItem generateManagementButton() {
        return new SettingItem(R.drawable.management,
                KindsEnum.MANAGEMENT,
                R.string.management);
    }

    /**
     * Stores the account id, not a string resource, so readers must check kind before resolving
     * this value as text.
     */
    public static SettingItem generateAccountButton(int accountId) {
        return new SettingItem(R.drawable.refrsh,
                KindsEnum.ACCOUNT,
                accountId);
    }

    public static SettingItem generateSettingsButton() {
        return new SettingItem(R.drawable.settings,
                KindsEnum.SETTINGS,
                R.string.settings);
    }

    public static SettingItem generateAboutButton() {
        return new SettingItem(R.drawable.about,
                KindsEnum.ABOUT,
                R.string.about);
    }
}
