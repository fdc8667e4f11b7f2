package com.quavazo.comomail.database.task;

import android.content.Context;

import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.task.api.MoveMessageToFolderAPI;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.MessageUtils;

/**
 * Moves the message through MoveMessageToFolderAPI, then records the new folder ID in the local
 * copy.
 */
public class MoveMessageToFolderDB extends MoveMessageToFolderAPI {

    public MoveMessageToFolderDB(Context context, int mesId, String ebayFolderId, BaseSuccessListenerAccTask.SuccessListener listener) throws ExceptionInInitializerError {
        super(context, mesId, ebayFolderId, listener);
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        // The local folder changes only after the API call succeeded, so the database does not
        // record a move that failed.
        if (isSuccess) {
            final MessageDomain message = MessageUtils.getMessageById(context, mMesId);
            message.setFolder(mEbayFolderId);
            MessageUtils.updateMessage(context, message);

        }

        return null;
    }
}
