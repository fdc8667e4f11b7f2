/*
 * Runs in the background. After the base class sets up the active account, it posts a
 * GetMyMessages folder request with that account's token and parses the reply into folders tied to
 * the account's id. The stored folders are then reconciled with that list. A blank reply sends the
 * disconnection broadcast, while a parse failure is only logged.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.task.api.base.BaseGetMessagesTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.util.List;

/**
 * Syncs the active account's folders with eBay's folder summary. It switches the shared progress
 * indicator on while it runs; whoever runs it switches it off.
 */
public class UpdateFoldersAPI extends BaseGetMessagesTask {

	private static final String TAG = UpdateFoldersAPI.class.getSimpleName();

	public UpdateFoldersAPI(Context context) throws ExceptionInInitializerError {
		super(context);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Switched on before the setup check, so the indicator is on even when setup fails and the
		// task returns early.
		setUpdatingProgressBar(true);
		if (!backgroundInit()) {
			Log.e(TAG, "Background initialization failed!");
			return null;
		}

		String apiXMLParam = ApiUtils.getMyMessageFoldersRequestXML(activeAccount.getToken(), null);
		String result = HttpClientUtils.executePost(context, "GetMyMessages", apiXMLParam);
		if (TextUtils.isEmpty(result)) {
			Log.e(TAG, "Could not get folders");
			BroadcastActionsUtils.notifyDisconenctionUpdate(context);
			return null;
		}

		try {
			List<FolderDomain> folders = XMLUtils.getMyMessageFolderIdsNamesFromXML(context, result, activeAccount.getId());
			// An empty parse result leaves the stored folders untouched instead of deleting them
			// all.
			if (!folders.isEmpty()) {
				// Update, create and delete run as one block under MainActivity.lock, so other
				// code holding that lock never sees a half-synced folder set.
				synchronized (MainActivity.lock) {
					FolderUtils.updateExists(context, folders);
					FolderUtils.ceateUnExists(context, folders);
					FolderUtils.deleteIrrelevant(context, folders);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error parsing folders. e=" + e.getMessage(), e);
		}

		return null;
	}

	public void setUpdatingProgressBar(boolean show) {
		TotalUpdaterTask.ProgressUpdater.setProgress(show, context);
	}
}
