/*
 * Exposes the database move task under the task package unchanged: it only passes the message id,
 * target folder id and listener to MoveMessageToFolderDB, which does the work.
 */
package com.quavazo.comomail.task;

import android.content.Context;

import com.quavazo.comomail.database.task.MoveMessageToFolderDB;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

public class MoveMessageToFolder extends MoveMessageToFolderDB {

    public MoveMessageToFolder(Context context, int mesId, String ebayFolderId, BaseSuccessListenerAccTask.SuccessListener successListener)
            throws ExceptionInInitializerError {
        super(context, mesId, ebayFolderId, successListener);
    }
}
