/*
 * Downloads message headers for one folder of one account, page by page, and stores them in the
 * database. doInBackground counts itself in a process-wide task counter, deletes stored messages
 * selected by checkTime and then requests pages of the size set in preferences until a page comes
 * back short. Each page is parsed and saved under MainActivity.lock, and the count of newly
 * created rows is added to a shared counter. After the loop, stored messages are matched against
 * every fetched header, and the account's last-update time is set to currentTime. When the final
 * running task ends, the task counter reaches zero and triggers notification and broadcast
 * updates.
 */
package com.quavazo.comomail.task.concurrent;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.database.task.NotificationCheckerTask;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.XMLUtils;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessagesUpdaterTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = MessagesUpdaterTask.class.getSimpleName();

	/**
	 * Each static counter has its own lock, so reading the message count never waits on task
	 * bookkeeping.
	 */
	private static final Object cntTaskLock = new Object();
	/**
	 * Number of tasks currently counted across all instances; the decrement that brings it to zero
	 * fires the final notifications.
	 */
	private static int taskCounter = 0;
	private static final Object cntMesLock = new Object();
	/**
	 * Running total of rows created by all tasks; callers read it with getMesCounter and reset it
	 * with clearMesCounter.
	 */
	private static int newMessageCounter = 0;

	protected final Context context;
	protected final AccountDomain account;
	protected final FolderDomain folder;
	protected final String checkTime;
	protected final String currentTime;
	protected final boolean isActive;
	private Tracker mTracker;

	private String error = "";
	private String errorCode = "";

	/**
	 * Throws ExceptionInInitializerError for a null context or account and for an empty checkTime
	 * or currentTime; folder is stored without a check.
	 */
	public MessagesUpdaterTask(Context context, AccountDomain account, FolderDomain folder, String checkTime, String currentTime, boolean isActive, Tracker tracker)
			throws ExceptionInInitializerError {
		if (context == null) {
			Log.e(TAG, "Context is null!");
			throw new ExceptionInInitializerError("Context is null!");
		}

		if (account == null) {
			Log.e(TAG, "Account is null!");
			throw new ExceptionInInitializerError("Account is null!");
		}

		if (TextUtils.isEmpty(checkTime)) {
			Log.e(TAG, "Checking time is empty!");
			throw new ExceptionInInitializerError("Checking time is empty!");
		}

		if (TextUtils.isEmpty(currentTime)) {
			Log.e(TAG, "Current time is empty!");
			throw new ExceptionInInitializerError("Current time is empty!");
		}

		this.context = context;
		this.account = account;
		this.folder = folder;
		this.checkTime = checkTime;
		this.currentTime = currentTime;
		this.isActive = isActive;
		mTracker = tracker;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Counted before the network check, as onPostExecute undoes both for every executed task.
		// decTaskCounter ignores a decrement at zero.
		incTaskCounter();

		if (isActive)
			TotalUpdaterTask.ProgressUpdater.setProgress(true, context);

		if (!HttpClientUtils.isNetworkAvailable(context)) {
			Log.w(TAG, "No connection");
			BroadcastActionsUtils.notifyDisconenctionUpdate(context);
			return null;
		}

		try {
			// Deletion failures are only printed, so fetching still goes ahead.
			deletePreviouslyMessagesByCheckTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Serves both as the page size sent to the server and as the threshold that decides
		// whether another page is requested.
		int mesPerPage = SettingsPreferenceUtils.getMessageCount(context);

		int page = 1;
		List<MessageDomain> listMessage;
		List<MessageDomain> allRespListMsgs = new ArrayList<MessageDomain>();
		long lStart;
		do {
			// Reset on every pass so that an empty response leaves it null, which ends the loop
			// without advancing page.
			listMessage = null;
			if (checkIsCancelled("Making reques canceled. page=" + page))
				return null;

			String apiXMLParam = ApiUtils.getMyMessagesHeadersRequestXML(account.getToken(), folder.getFolderID(), checkTime, mesPerPage, page);
			String resp = HttpClientUtils.executePost(context, "GetMyMessages", apiXMLParam);

			if (checkIsCancelled("Parsing response canceled. page=" + page))
				return null;

			if (!TextUtils.isEmpty(resp)) {
				lStart = System.currentTimeMillis();
				try {
					listMessage = parseResponse(resp);
					// Analytics receives 0 when parsing yields null.
					AnalyticsTools.AnalyticsChecker.haveMessageInCheckingPeriod(mTracker, context, ((listMessage == null) ? 0 : listMessage.size()));
				} finally {
					Log.d(TAG, "parseResponse take " + String.valueOf(System.currentTimeMillis() - lStart) + " ms");
				}

				Log.d(TAG, "user " + account.getUserName() + ", folder " + folder.getFolderName() + ", page " + page + ", messages "
						+ ((listMessage == null) ? "null" : listMessage.size()));

				if (checkIsCancelled("Saving messages canceled"))
					return null;

				// we have to save messages to DB after each loaded page
				lStart = System.currentTimeMillis();
				try {
					saveMessagesInDB_v2(listMessage);
					// Every page is kept so that deleteIrrelevant_noSync can compare stored
					// messages against the whole fetched set.
					allRespListMsgs.addAll(listMessage);
				} finally {
					Log.d(TAG, "saveMessagesInDB take " + String.valueOf(System.currentTimeMillis() - lStart) + " ms");
				}

				// page advances only after a non-empty response.
				++page;
			} else {
				Log.w(TAG, "Could not get incoming messages. Respons is empty");
				BroadcastActionsUtils.notifyDisconenctionUpdate(context);
			}

		} while ((listMessage != null) && (listMessage.size() >= mesPerPage));

		try {
			// Exceptions here are printed and ignored, so the account timestamp is still updated.
			MessageUtils.deleteIrrelevant_noSync(context, allRespListMsgs, checkTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isActive)
			BroadcastActionsUtils.notifyMessagesUpdate(context, folder.getId());

		lStart = System.currentTimeMillis();
		try {
			// Reached after every loop exit except cancellation, including an empty first
			// response.
			account.setLastUpdate(currentTime);
			AccountUtils.updateLastTimeUpdateAccount(context, account);
		} finally {
			Log.d(TAG, "setLastUpdate take " + String.valueOf(System.currentTimeMillis() - lStart) + " ms");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread once per finished task, pairing with incTaskCounter in
		// doInBackground.
		decTaskCounter();

		if (isActive)
			TotalUpdaterTask.ProgressUpdater.setProgress(false, context);
	}

	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute; a task cancelled before doInBackground
		// ran was never counted, which the zero guard in decTaskCounter absorbs.
		decTaskCounter();
		if (isActive)
			TotalUpdaterTask.ProgressUpdater.setProgress(false, context);
		super.onCancelled();
	}

	private boolean checkIsCancelled(String writeToLog) {
		if (isCancelled()) {
			Log.w(TAG, writeToLog);
			return true;
		} else
			return false;
	}

	private void incMesCounter() {
		incMesCounter(1);
	}

	/**
	 * The log shows "++ " for a single increment and "+N " otherwise, followed by the new total.
	 */
	private void incMesCounter(int inc) {
		synchronized (cntMesLock) {
			newMessageCounter += inc;
			Log.i(TAG, "newMessageCounter+" + (1 == inc ? "+ " : (inc + " ")) + newMessageCounter);
		}
	}

	public static int getMesCounter() {
		synchronized (cntMesLock) {
			Log.i(TAG, "newMessageCounter is " + newMessageCounter);
			return newMessageCounter;
		}
	}

	public static void clearMesCounter() {
		synchronized (cntMesLock) {
			newMessageCounter = 0;
			Log.i(TAG, "clearMesCounter");
		}
	}

	private void incTaskCounter() {
		synchronized (cntTaskLock) {
			++taskCounter;
			Log.i(TAG, "taskCounter++ " + taskCounter);
		}
	}

	/**
	 * With three counted tasks, the third decrement reaches zero and refreshes notifications,
	 * broadcasts a folders update and, if TotalUpdaterTask.isAccountsUpdateNeed is set, an
	 * accounts update.
	 */
	private void decTaskCounter() {
		synchronized (cntTaskLock) {
			if (taskCounter > 0) {
				--taskCounter;
				Log.i(TAG, "taskCounter-- " + taskCounter);
				if (taskCounter == 0) {
					NotificationCheckerTask.updateNotificationMessages(context);
					BroadcastActionsUtils.notifyFoldersUpdate(context);
					if (TotalUpdaterTask.isAccountsUpdateNeed)
						BroadcastActionsUtils.notifyAccountsUpdate(context);
				}
			} else {
				Log.e(TAG, "taskCounter <= 0");
			}
		}
	}

	/**
	 * Parsing XML response
	 */
	private List<MessageDomain> parseResponse(String resp) {
		// Parses headers only when Ack equals Success; otherwise it appends LongMessage and
		// ErrorCode to the error fields. Any failure yields an empty list, which ends the paging
		// loop because its size is below mesPerPage.
		List<MessageDomain> listMessage;
		try {
			// getting ACK
			String ack = XMLUtils.getDataFromXML(resp, "GetMyMessagesResponse", "Ack");
			if ("Success".equals(ack)) {
				listMessage = XMLUtils.getMyMessageHeadersFromXML(context, resp, account.getId(), currentTime);
			} else {
				error += XMLUtils.getDataFromXML(resp, "GetMyMessagesResponse", "LongMessage") + "\n";
				errorCode += XMLUtils.getDataFromXML(resp, "GetMyMessagesResponse", "ErrorCode") + "\n";
				Log.e(TAG, "getNewMessages. ack=" + ack + ", errorCode=" + errorCode + ", error= " + error);
				listMessage = Collections.emptyList();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error getting statuses about new messages. e=" + ex, ex);
			listMessage = Collections.emptyList();
		}

		return listMessage;
	}

	/**
	 * Save or update all messages in DB, one message at a time.
	 */
	private void saveMessagesInDB_v1(List<MessageDomain> listMessage) {
		if ((listMessage != null) && !listMessage.isEmpty()) {
			synchronized (MainActivity.lock) {
				MessageService.getIstance(context).open();

				try {
					for (MessageDomain mess : listMessage) {
						MessageDomain prevMessage = null;
						try {
							prevMessage = MessageService.getIstance(context).isUniqueMessageByAccountIdAndMessageId(mess);
						} catch (Exception ex) {
							Log.e(TAG, "checkAndUpdateMessages : Error checking unique message. mes=" + mess, ex);
						}

						// Save new message
						if (prevMessage == null) {
							MessageService.getIstance(context).createMessage(mess);

							if (mess.isInbox())
								incMesCounter();

						} else { // save only some data
							if (!prevMessage.isHtml()) { // not need save body if
															// it present
								mess.setBody(prevMessage.getBody());
								mess.setHtml(prevMessage.isHtml());
							}

							MessageService.getIstance(context).updateMessage(mess);
						} // end save new or exists message
					} // end cycle listMessage
				} catch (Exception ex) {
					Log.e(TAG, "checkAndUpdateMessages : Work with messages", ex);
				} finally {
					MessageService.getIstance(context).close();
				}
			} // end synchronized (MainActivity.lock) {
		} else
			Log.i(TAG, "ListMessages of \"" + account.getUserName() + " is " + ((listMessage == null) ? "null" : "empty"));
	}

	/**
	 * Save or update all messages in DB in bulk.
	 */
	private void saveMessagesInDB_v2(List<MessageDomain> listMessage) {
		// Updates messages already stored, then creates the missing ones; the size of the returned
		// id list is added to newMessageCounter. Exceptions are logged and swallowed, so one
		// failed page does not stop the paging loop.
		if ((listMessage != null) && !listMessage.isEmpty()) {
			synchronized (MainActivity.lock) {
				try {
					MessageUtils.updateExists_noSync(context, listMessage);

					List<Integer> ls = MessageUtils.ceateUnExists_noSync(context, listMessage);
					if (ls != null && !ls.isEmpty()) {
						int cnt = ls.size();
						incMesCounter(cnt);
					}
				} catch (Exception ex) {
					Log.e(TAG, "checkAndUpdateMessages : Work with messages", ex);
				}
			} // end synchronized (MainActivity.lock) {
		} else
			Log.i(TAG, "ListMessages of \"" + account.getUserName() + " is " + ((listMessage == null) ? "null" : "empty"));
	}

	/**
	 * Delegates to MessageUtils with this account's id, the folder id and checkTime.
	 */
	private void deletePreviouslyMessagesByCheckTime() {
		MessageUtils.deleteMessagesByMaxTimeInFolder(context, account.getId(), folder.getFolderID(), checkTime);
	}
}
