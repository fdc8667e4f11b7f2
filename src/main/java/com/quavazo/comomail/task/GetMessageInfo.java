/*
 * Wraps the network message-body fetch: after the parent's work it marks success when at least one
 * body is in the result map, and forwards every progress tick to the listener as a fixed value of
 * 0.
 */
package com.quavazo.comomail.task;

import android.app.Activity;

import com.quavazo.comomail.task.api.GetMessageInfoAPI;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

import java.util.List;

public class GetMessageInfo extends GetMessageInfoAPI {
    @SuppressWarnings({"UnusedDeclaration"})
    private static final String TAG = GetMessageInfo.class.getSimpleName();

    public GetMessageInfo(Activity activity, BaseSuccessListenerAccTask.SuccessListener successListener, List<String> lsMessageId)
            throws ExceptionInInitializerError {
        super(activity, successListener, lsMessageId);
    }


    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        // mHashMapResult holds the entries added by the parent passes, so an empty map means no
        // body was obtained and success is false.
        setSuccess(mHashMapResult.size()>0);

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        if (successListener!=null){
            successListener.onProgress(0);
        }

    }
}
