package com.quavazo.comomail.database.task;

import android.app.Notification;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.task.concurrent.MessagesUpdaterTask;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one notification over unread messages of all accounts, but only when MessagesUpdaterTask
 * has counted new messages since the last check.
 */
public class NotificationCheckerTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = NotificationCheckerTask.class.getSimpleName();
	protected final Context context;
	private int countMessages = 0;
	private List<AccountDomain> lsAccountsForNotification = null;
	private List<String> messageSubject = null;

	public NotificationCheckerTask(Context context) throws ExceptionInInitializerError {
		if (context == null) {
			Log.e(TAG, "Context is null!");
			throw new ExceptionInInitializerError("Context is null!");
		} else {
			this.context = context;
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (MessagesUpdaterTask.getMesCounter() > 0) {

			// Cleared before scanning, so messages counted while this scan runs start a later
			// check instead of being dropped.
			MessagesUpdaterTask.clearMesCounter();

			try {
				final List<AccountDomain> lsAccounts = BaseAccTask.getAllAccount_sync(context);
				if (lsAccounts != null && !lsAccounts.isEmpty()) {
					for (AccountDomain account : lsAccounts) {
						List<MessageDomain> lsMessages = MessageUtils.getNotReadMessages(context, account.getId());
						if (lsMessages != null && !lsMessages.isEmpty()) {
							// The lists stay null when no account has unread messages;
							// countMessages then stays 0 and onPostExecute posts nothing.
							if (lsAccountsForNotification == null) {
								lsAccountsForNotification = new ArrayList<>();
							}

							if (messageSubject == null) {
								messageSubject = new ArrayList<>();
							}
							lsAccountsForNotification.add(account);

							for (MessageDomain message : lsMessages) {
								messageSubject.add(message.getSubject());
								// Counts every unread message, e.g. accounts with 3 and 4 unread
								// give 7 and seven subjects.
								++countMessages;
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error checking not read messages", e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (countMessages > 0) {
			try {
				final Notification notification = NotificationUtils.makeNotification(context, countMessages,
						messageSubject, lsAccountsForNotification);
				// The fixed id 1984 makes each post replace the previous notification instead of
				// adding another.
				NotificationManagerCompat.from(context).notify(NotificationUtils.NOTIFICATION_ID, notification);
			} catch (Exception e) {
				Log.e(TAG, "Error making notification!", e);
			}
		}
	}

	/**
	 * THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of waiting on the
	 * serial executor.
	 */
	public static void updateNotificationMessages(Context context) throws ExceptionInInitializerError {
		new NotificationCheckerTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}
}
