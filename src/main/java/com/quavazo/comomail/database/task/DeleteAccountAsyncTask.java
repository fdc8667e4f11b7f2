package com.quavazo.comomail.database.task;

import android.content.Context;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.service.FolderService;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

/**
 * Removes an account together with its messages and folders, switching to another account first
 * when the deleted one is active.
 */
public class DeleteAccountAsyncTask extends BaseSuccessListenerAccTask {
	private static final String TAG = DeleteAccountAsyncTask.class.getSimpleName();
	private final int delAccountId;
	boolean successful = false;

	public DeleteAccountAsyncTask(Context context, int accForDel, SuccessListener successListener)
			throws ExceptionInInitializerError {
		super(context, successListener);

		// Only negative ids are rejected; 0 is accepted.
		if (accForDel < 0) {
			throw new ExceptionInInitializerError("ID accForDel is 0");
		} else {
			delAccountId = accForDel;
		}
	}

	@Override
	protected Void doInBackground(final Void... params) {
		if (!backgroundInit()) {
			Log.e(TAG, "Background initialization failed!");
		} else {
			// The switch happens before the delete so that another account is active once this one
			// is gone; if no other account exists, none is activated.
			if (delAccountId == activeAccount.getId()) {
				synchronized (MainActivity.lock) {
					AccountService.getIstance(context).open();
					try {
						final AccountDomain accSecond = AccountService.getIstance(context).getAccountExcludeCurrentById(
								delAccountId);
						if ((accSecond != null) && (delAccountId != accSecond.getId())) {
							AccountService.getIstance(context).activateAccount(accSecond);
						}
					} finally {
						AccountService.getIstance(context).close();
					}
				}
			}

			// Account, messages and folders are deleted under one hold of MainActivity.lock, and
			// each service is closed in finally even when its delete throws.
			synchronized (MainActivity.lock) {
				AccountService.getIstance(context).open();
				try {
					AccountService.getIstance(context).deleteAccountById(delAccountId);
				} finally {
					AccountService.getIstance(context).close();
				}

				MessageService.getIstance(context).open();
				try {
					MessageService.getIstance(context).deleteAllMessages(delAccountId);
				} finally {
					MessageService.getIstance(context).close();
				}

				FolderService.getIstance(context).open();
				try {
					FolderService.getIstance(context).deleteAllFolders(delAccountId);
				} finally {
					FolderService.getIstance(context).close();
				}
				// Reached only after all three deletes return.
				setSuccess(true);
			}
		}

		return null;
	}
}
