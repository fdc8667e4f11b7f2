/*
 * Loads a cursor for the single message whose id was given at construction, holding
 * MainActivity.lock like the other loaders. Unlike them it catches nothing, so an exception from
 * opening or querying MessageService propagates out of loadInBackground.
 */
package com.quavazo.comomail.database.cursors;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.service.MessageService;

public class ConversationCursorLoader extends CursorLoader {
	private static final String TAG = ConversationCursorLoader.class.getSimpleName();

	private final int id;

	public ConversationCursorLoader(Context context, int selectedMessageID) {
		super(context);

		id = selectedMessageID;
	}

	@Override
	public Cursor loadInBackground() {
		synchronized (MainActivity.lock){
			MessageService.getIstance(getContext()).open();
			return MessageService.getIstance(getContext()).getMessageCursorById(
					id);
		}
	}
}
