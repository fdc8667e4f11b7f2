package com.quavazo.comomail.database.task;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.MessageUtils;

/**
 * Copies one stored message, formatted through copy_message_formatter, to the system clipboard as
 * plain text.
 */
public class CopyMessageText extends BaseSuccessListenerAccTask {
	private static final String TAG = CopyMessageText.class.getSimpleName();
	private final ClipboardManager clipboard;
	private final int id;

	public CopyMessageText(Context context, int id, SuccessListener listener) throws ExceptionInInitializerError {
		super(context, listener);

		clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);

		this.id = id;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		try {
			final MessageDomain message = MessageUtils.getMessageById(context,
					id);
			if (message != null) {
				String text = context.getString(
						R.string.copy_message_formatter, message.getSender(),
						message.getRecipientUserID(), message.getBody(),
						message.getReceiveDate());
				ClipData clip = ClipData.newPlainText("simple text", text);
				clipboard.setPrimaryClip(clip);
				// Success is set only after the clip is placed, so an unknown id or any exception
				// caught below leaves it false and the clipboard unchanged.
				setSuccess(true);
			} else {
				Log.w(TAG, "Message is null");
			}
		} catch (Exception e) {
			Log.e(TAG, "Error copy message to buffer", e);
		}
		return null;
	}
}
