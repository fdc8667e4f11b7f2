package com.quavazo.comomail.database.task;

import android.content.Context;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.task.api.DeleteMessageAPI;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

/**
 * Deletes the message through DeleteMessageAPI, then removes the local row.
 */
public class DeleteMessageDB extends DeleteMessageAPI {

	public DeleteMessageDB(Context context, int id, BaseSuccessListenerAccTask.SuccessListener successListener)
			throws ExceptionInInitializerError {
		super(context, id, successListener);
	}

	@Override
	protected Void doInBackground(final Void... params) {
		super.doInBackground(params);
		// The local row is removed only when the API call reported success, so after a failed call
		// the message stays in the database.
		if (isSuccess) {
			synchronized (MainActivity.lock) {
				MessageService.getIstance(context).open();
				try {
					MessageService.getIstance(context).deleteMessageById(id);
				} finally {
					MessageService.getIstance(context).close();
				}
			}
		}
		return null;
	}
}
