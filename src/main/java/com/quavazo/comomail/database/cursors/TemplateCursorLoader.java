/*
 * Loads a cursor over every stored template on a loader background thread, opening the
 * TemplateService singleton and querying while MainActivity.lock is held. Any exception is caught
 * and logged, and loadInBackground then returns null instead of a cursor.
 */
package com.quavazo.comomail.database.cursors;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.service.TemplateService;

public class TemplateCursorLoader extends CursorLoader {
	private static final String TAG = TemplateCursorLoader.class.getSimpleName();

	public TemplateCursorLoader(Context context) {
		super(context);
	}

	@Override
	public Cursor loadInBackground() {
		synchronized (MainActivity.lock){
			TemplateService.getIstance(getContext()).open();
            Cursor cursor = null;
			try {
                cursor = TemplateService.getIstance(getContext())
							.getCursorAllTemplates();
			} catch (Exception e) {
				Log.e(TAG, "Error getting cursor for templates", e);
			}
			return cursor;
		}
	}

}
