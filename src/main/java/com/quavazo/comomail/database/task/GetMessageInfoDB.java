package com.quavazo.comomail.database.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.MessageUtils;

import java.util.HashMap;
import java.util.List;

/**
 * Loads trimmed bodies for the given message IDs of the active account into mHashMapResult,
 * publishing progress after each new entry.
 */
public class GetMessageInfoDB extends BaseSuccessListenerAccTask {
	private static final String TAG = GetMessageInfoDB.class.getSimpleName();
	
	protected final List<String> mLsMessageId;
	protected final HashMap<String, String> mHashMapResult;
	
	public GetMessageInfoDB(Context context, SuccessListener successListener, List<String> lsMessageId) 
			throws ExceptionInInitializerError {
		super(context, successListener);
		
		if(lsMessageId == null) {
			Log.e(TAG, "Collection message ID is null!");
			throw new ExceptionInInitializerError("Collection message ID is null!");
		} else {
			mLsMessageId = lsMessageId;
		}
		
		mHashMapResult = new HashMap<>();
	}

	@Override
	protected Void doInBackground(final Void ... params) {
		if(!backgroundInit()){
			Log.e(TAG, "Background initialization failed!");
		} else {
			String messageInfo;
			for(String messageId : mLsMessageId) {
				// Duplicate IDs in the list are loaded once; an ID already in the map is skipped.
				if(!mHashMapResult.containsKey(messageId)){
					final MessageDomain message = MessageUtils.getMessageByMessageId(context, activeAccount.getId(), messageId);
					if(message != null) {
						// When HTML is needed but the message is text, the body is emptied and
						// saved, so that message yields no entry in this run.
						if (SettingsPreferenceUtils.isNeedHtml(context, message)) {
							if (!message.isHtml()) {
								message.setBody("");
								message.setHtml(true);
								MessageUtils.updateMessage(context, message);
							}
						} else {
							if (message.isHtml()) {
								// The converted body is saved only when htmlToTextTransformations
								// returns true.
								if (message.htmlToTextTransformations()) {
									MessageUtils.updateMessage(context, message);
								}
							}
						}
						messageInfo = message.getBody();
					} else {
						Log.w(TAG, "Message by mesID " + messageId + " hasn't been getted");
						messageInfo = "";
					}
					if (!TextUtils.isEmpty(messageInfo)) {
						messageInfo = messageInfo.trim();
					}

					// Missing messages and bodies that are empty after trimming produce no entry
					// and no progress update.
					if (!TextUtils.isEmpty(messageInfo)){
						mHashMapResult.put(messageId, messageInfo);
						publishProgress();
					}
				}
			}
		}

		return null;
	}
}
