package com.quavazo.comomail.database.task;

import android.content.Context;
import android.util.Log;

import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.MessageUtils;

import java.util.List;

/**
 * Collects the folder list for the move dialog of one message, based on its current folder and the
 * active account; callers read mLsFolders.
 */
public class GetFoldersForMoveDialog extends BaseAccTask {
	private static final String TAG = GetFoldersForMoveDialog.class.getSimpleName();
	
	private int mMesId = 0;
	protected List<FolderDomain> mLsFolders = null;
	
	public GetFoldersForMoveDialog(Context context, int mesID) throws ExceptionInInitializerError {
		super(context);
		mMesId = mesID;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// On failed initialization mLsFolders stays null, so readers must handle null.
		if(!backgroundInit()){
			Log.e(TAG, "Background initialization failed!");
		} else {
			String curreentFolderID;
			
			final MessageDomain message = MessageUtils.getMessageById(context, mMesId);
			curreentFolderID = message.getFolder();
			
			mLsFolders = FolderUtils.getFoldersForMoveDialog(context, curreentFolderID, activeAccount.getId());
		}

		return null;
	}
}
