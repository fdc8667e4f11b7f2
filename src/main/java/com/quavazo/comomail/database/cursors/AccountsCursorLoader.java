/*
 * Loads a cursor over all accounts on a loader background thread. It opens the AccountService
 * singleton and queries while holding MainActivity.lock, so this work is serialized with other
 * code synchronized on that lock. Any exception is logged, and the method then returns null.
 */
package com.quavazo.comomail.database.cursors;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.service.AccountService;

public class AccountsCursorLoader extends CursorLoader {
	private static final String TAG = AccountsCursorLoader.class.getSimpleName();

	public AccountsCursorLoader(Context context) {
		super(context);
	}

	@Override
	public Cursor loadInBackground() {
		synchronized (MainActivity.lock){
			AccountService.getIstance(getContext()).open();
            Cursor cursor = null;
			try {
                cursor = AccountService.getIstance(getContext())
							.getCursorForAllAccounts();
			} catch (Exception e) {
				Log.e(TAG, "Error getting cursor for accounts", e);
			}
			return cursor;
		}
	}

}
