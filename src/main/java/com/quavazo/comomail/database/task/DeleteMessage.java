package com.quavazo.comomail.database.task;

import android.content.Context;

import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

/**
 * Behaves exactly as DeleteMessageDB; the onPostExecute override only calls the parent.
 */
public class DeleteMessage extends DeleteMessageDB {

	public DeleteMessage(Context context, int id, BaseSuccessListenerAccTask.SuccessListener successListener)
			throws ExceptionInInitializerError {
		super(context, id, successListener);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
