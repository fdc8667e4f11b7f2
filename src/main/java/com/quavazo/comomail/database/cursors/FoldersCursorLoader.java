/*
 * Loads a cursor over the folders of one account, fixed at construction, on a loader background
 * thread. It opens the FolderService singleton and queries while holding MainActivity.lock. A
 * failure is logged together with the account id and yields a null cursor.
 */
package com.quavazo.comomail.database.cursors;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.service.FolderService;

public class FoldersCursorLoader extends CursorLoader {
	private static final String TAG = FoldersCursorLoader.class.getSimpleName();

	private final int accountId;

	public FoldersCursorLoader(Context context, int accountId) {
		super(context);
		this.accountId = accountId;
	}

	@Override
	public Cursor loadInBackground() {
		synchronized (MainActivity.lock){
			FolderService.getIstance(getContext()).open();
            Cursor cursor = null;
			try {
                cursor = FolderService.getIstance(getContext())
						.getAllFoldersCursor(accountId);
			} catch (Exception e) {
				Log.e(TAG, "Error getting cursor for folders by accountID " + accountId, e);
			}
			return cursor;
		}
	}
}
