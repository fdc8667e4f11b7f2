/*
 * Drives an optional SuccessListener around the task: progress starts in the constructor and, once
 * the task finishes, progress stops and then either onSuccessful or onError is called. Subclasses
 * call setSuccess(true) to report success; because isSuccess starts false, a task that never sets
 * it, or one that was cancelled, ends in onError.
 */
package com.quavazo.comomail.task.api.base;

import android.content.Context;
import android.util.Log;

public abstract class BaseSuccessListenerAccTask extends BaseAccTask {
	private static final String TAG = BaseSuccessListenerAccTask.class.getSimpleName();
	
	protected final SuccessListener successListener;
	protected Boolean isSuccess = false;
	
	public BaseSuccessListenerAccTask(Context context, SuccessListener successListener) throws ExceptionInInitializerError {
		super(context);
		
		this.successListener = successListener;
		if (successListener != null) {
			successListener.callStartProgress();
		}
	}
	
	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (successListener != null) {
			successListener.callStopProgress();
			
			// Cancellation wins over a success flag that was already set.
			if (!isCancelled() && isSuccess) {
				successListener.onSuccessful();
			} else {
				successListener.onError();
			}
		} else {
			Log.i(TAG, "SuccessListener is null");
		}
	}
	
	public interface SuccessListener { 
		void callStartProgress();
		void callStopProgress();
		void onProgress(int progress);
		void onError();
		void onSuccessful();
	}
}
