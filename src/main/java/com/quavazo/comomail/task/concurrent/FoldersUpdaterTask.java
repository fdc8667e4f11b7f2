/*
 * Refreshes one account's mail folders from the server in the background, then starts one
 * MessagesUpdaterTask per stored folder. doInBackground checks the network, posts a GetMyMessages
 * folder request built from the account token and checkTime, parses the reply and writes the
 * folders to the database under MainActivity.lock. It then reloads the account's folders from the
 * database and builds the child tasks. onPostExecute starts those tasks on the UI thread. The
 * shared progress indicator is switched on while the task works and off again in onPostExecute or
 * onCancelled.
 */
package com.quavazo.comomail.task.concurrent;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.quavazo.comomail.utils.XMLUtils;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class FoldersUpdaterTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = FoldersUpdaterTask.class.getSimpleName();

	protected final Context context;
	protected final AccountDomain account;
	/**
	 * Passed unchanged to the folder request and to every child task; it may be empty but must not
	 * be null.
	 */
	protected final String checkTime;
	protected final String currentTime;
	protected final boolean isActive;
	private Tracker mTracker;

	/**
	 * Together with errorCode, filled only by parseResponse when the reply's Ack is not Success;
	 * each appended entry ends with a newline.
	 */
	private String error = "";
	private String errorCode = "";

	/**
	 * Built on the background thread and read in onPostExecute; it stays null when doInBackground
	 * returns early, so no child task starts.
	 */
	private List<MessagesUpdaterTask> listMessagesUpdaterTasks = null;

	/**
	 * Rejects a null context, account or checkTime and an empty currentTime by throwing
	 * ExceptionInInitializerError after logging; tracker may be null.
	 */
	public FoldersUpdaterTask(Context context, AccountDomain account, String checkTime, String currentTime, boolean isActive, Tracker tracker) throws ExceptionInInitializerError {
		if (context == null) {
			Log.e(TAG, "Context is null!");
			throw new ExceptionInInitializerError("Context is null!");
		}

		if (account == null) {
			Log.e(TAG, "Account is null!");
			throw new ExceptionInInitializerError("Account is null!");
		}

		if (checkTime == null) {
			Log.e(TAG, "Checkong time is null!");
			throw new ExceptionInInitializerError("Checking time is null!");
		}

		if (TextUtils.isEmpty(currentTime)) {
			Log.e(TAG, "Current time is empty!");
			throw new ExceptionInInitializerError("Current time is empty!");
		}

		this.context = context;
		this.account = account;
		this.checkTime = checkTime;
		this.currentTime = currentTime;
		this.isActive = isActive;
		mTracker = tracker;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// This returns before progress is switched on, but onPostExecute still runs and switches
		// it off when isActive.
		if (!HttpClientUtils.isNetworkAvailable(context)) {
			Log.w(TAG, "No connection");
			BroadcastActionsUtils.notifyDisconenctionUpdate(context);
			return null;
		}

		if (isActive)
			TotalUpdaterTask.ProgressUpdater.setProgress(true, context);

		if (checkIsCancelled("Making reques canceled"))
			return null;

		String apiXMLParam = ApiUtils.getMyMessageFoldersRequestXML(account.getToken(), checkTime);
		String result = HttpClientUtils.executePost(context, "GetMyMessages", apiXMLParam);

		if (checkIsCancelled("Parsing response canceled"))
			return null;

		// An empty reply only broadcasts a disconnection; the method still goes on to start
		// message updates for folders already stored.
		if (!TextUtils.isEmpty(result)) {
			long lStart = System.currentTimeMillis();
			List<FolderDomain> listFolders;
			try {
				listFolders = parseResponse(result);
			} finally {
				Log.d(TAG, "parseResponse take " + String.valueOf(System.currentTimeMillis() - lStart) + " ms");
			}

			if (checkIsCancelled("Saving folders canceled"))
				return null;

			lStart = System.currentTimeMillis();
			try {
				saveFoldersInDB(listFolders);
			} finally {
				Log.d(TAG, "saveFoldersInDB take " + String.valueOf(System.currentTimeMillis() - lStart) + " ms");
			}
		} else {
			Log.e(TAG, "Could not get folders");
			BroadcastActionsUtils.notifyDisconenctionUpdate(context);
		}

		if (isActive)
			BroadcastActionsUtils.notifyFoldersUpdate(context);

		// Folders are reread from the database rather than taken from the parsed list, so a failed
		// folder request still updates messages in previously saved folders.
		List<FolderDomain> listFolders = FolderUtils.getAllFoldersForCurrentUser(context, account.getId());

		if (checkIsCancelled("Getting folder canceled") || (listFolders == null) || listFolders.isEmpty())
			return null;

		// Tasks are only constructed here; AsyncTask requires execution to start on the UI thread,
		// which is why onPostExecute starts them.
		listMessagesUpdaterTasks = new ArrayList<MessagesUpdaterTask>();
		for (FolderDomain folder : listFolders) {
			if (checkIsCancelled("Creating messag updater canceled"))
				return null;

			listMessagesUpdaterTasks.add(new MessagesUpdaterTask(context, account, folder, checkTime, currentTime, isActive, mTracker));
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// THREAD_POOL_EXECUTOR runs the folders' message updates in parallel instead of one after
		// another on the default serial executor.
		if (listMessagesUpdaterTasks != null && !listMessagesUpdaterTasks.isEmpty())
			for (MessagesUpdaterTask tMesUp : listMessagesUpdaterTasks)
				tMesUp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		// Progress is switched off after the children are started; each active child switches it
		// on again in its own doInBackground.
		if (isActive)
			TotalUpdaterTask.ProgressUpdater.setProgress(false, context);
	}

	@Override
	protected void onCancelled() {
		if (isActive)
			TotalUpdaterTask.ProgressUpdater.setProgress(false, context);
		super.onCancelled();
	}

	/**
	 * Returns isCancelled() and logs writeToLog when it is true; it is called between each stage
	 * so that a cancel stops work at the next stage boundary.
	 */
	private boolean checkIsCancelled(String writeToLog) {
		if (isCancelled()) {
			Log.w(TAG, writeToLog);
			return true;
		} else
			return false;
	}

	/**
	 * Returns the time of the last unread or unreplied message in the folder
	 * from DB, or <code>checkTime</code> if there is none.
	 */
	@SuppressWarnings("unused")
	private String getCheckingTimeByFolder(FolderDomain folder) {
		String time = checkTime;

		String timeFromDB = MessageUtils.getLastTimeUnreadOrUnrepiedMessageByFolder(context, account.getId(), folder.getFolderID());
		Log.v(TAG, "getLastTimeUnreadOrUnrepiedMessageByFolder " + account.getUserName() + " " + folder.getFolderName() + "=" + timeFromDB);
		if (!TextUtils.isEmpty(timeFromDB)) {
			time = timeFromDB;
			Log.v(TAG, "result: like last=" + time);
		} else
			Log.v(TAG, "result like check" + time);

		return time;
	}

	/**
	 * Parsing server XML response and return folders.
	 * 
	 * @param resp
	 *            XML response from server, containing all information about
	 *            folders.
	 * @return list of folders or empty list
	 */
	private List<FolderDomain> parseResponse(String resp) {
		// Reads Ack under GetMyMessagesResponse and extracts folder ids and names for this account
		// only when it equals Success.
		try {
			// Check response from server
			String ack = XMLUtils.getDataFromXML(resp, "GetMyMessagesResponse", "Ack");
			if ("Success".equals(ack))
				return XMLUtils.getMyMessageFolderIdsNamesFromXML(context, resp, account.getId());
			else {
				errorCode += XMLUtils.getDataFromXML(resp, "GetMyMessagesResponse", "ErrorCode") + "\n";
				error += XMLUtils.getDataFromXML(resp, "GetMyMessagesResponse", "LongMessage") + "\n";
				Log.w(TAG, "Folders wasn't sync. ACK=" + ack + ". ErrorCode=" + errorCode + ". Error=" + error);
			}
		} catch (ParserConfigurationException e) {
			Log.e(TAG, "Pars error. e =" + e.getMessage(), e);
		} catch (SAXException e) {
			Log.e(TAG, "SAX error. e=" + e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, "IO error. e" + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(TAG, "Other error. e" + e.getMessage(), e);
		}

		// A non-Success Ack or any exception ends here, and saveFoldersInDB treats the empty list
		// as nothing to save, so stored folders are left untouched.
		return Collections.emptyList();
	}

	/**
	 * Save or update folder in DB
	 * 
	 * @param listFolder
	 *            list of folders, which need to save in DB.
	 */
	private void saveFoldersInDB(List<FolderDomain> listFolder) {
		if ((listFolder != null) && !listFolder.isEmpty()) {
			// The same lock guards message saves in MessagesUpdaterTask, so folder and message
			// writes from parallel tasks do not interleave.
			synchronized (MainActivity.lock) {
				FolderUtils.updateExists(context, listFolder);
				FolderUtils.ceateUnExists(context, listFolder);
				// All three calls run within one lock hold, so no other writer under
				// MainActivity.lock sees the list only partly applied.
				FolderUtils.deleteIrrelevant(context, listFolder);
			} // end synchronized (MainActivity.lock) {
		} else if (listFolder == null)
			Log.i(TAG, "Parsed folders is null");
		else if (listFolder.isEmpty())
			Log.i(TAG, "parsed folders is empty");
	}

}
