/*
 * Loads a cursor over the messages of one folder in one account. The value from
 * BaseAccAndTimeTask.getTimeWithShift is passed as the third query argument. Opening
 * MessageService and running the query both happen under MainActivity.lock, and a failure is
 * logged and returns null.
 */
package com.quavazo.comomail.database.cursors;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.task.api.base.BaseAccAndTimeTask;

public class MessagesCursorLoader extends CursorLoader {
	private static final String TAG = MessagesCursorLoader.class.getSimpleName();

	private final int accountId;
	/**
	 * Passed as the folder argument of getMessagesCursorByIdOfFolder.
	 */
	private final int id;

	public MessagesCursorLoader(Context context, int accountId,
			int id) {
		super(context);

        this.accountId = accountId;
		this.id = id;
	}

	@Override
	public Cursor loadInBackground() {
        // Computed before entering the synchronized block, so the lock covers only the open and
        // the query.
        String maxTime = BaseAccAndTimeTask.getTimeWithShift(getContext());
		synchronized (MainActivity.lock){
			MessageService.getIstance(getContext()).open();
            Cursor cursor = null;
			try {
                cursor = MessageService.getIstance(getContext())
                        .getMessagesCursorByIdOfFolder(accountId, id,  maxTime);
			} catch (Exception e) {
				Log.e(TAG, "Error getting cursor for messages by id of folder " + id + " and account " + accountId, e);
			}
			return cursor;
		}
	}
}
