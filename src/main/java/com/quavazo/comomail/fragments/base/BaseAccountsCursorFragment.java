/*
 * Shows the account list through a cursor loader and passes clicks on a row's "more" icon to the
 * subclass. The subclass calls initAdapter and then initLoader. initAdapter must run first,
 * because onLoadFinished and onLoaderReset call swapCursor on the adapter without a null check.
 * updateLoader reloads the same loader without recreating it.
 */
package com.quavazo.comomail.fragments.base;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavazo.comomail.adapters.AccountAdapter;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.database.cursors.AccountsCursorLoader;
import com.quavazo.comomail.free.R;

public abstract class BaseAccountsCursorFragment extends AnalyticsFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = BaseAccountsCursorFragment.class.getSimpleName();

	/**
	 * Id of this fragment's loader in its LoaderManager; initLoader and updateLoader both rely on
	 * it.
	 */
	private static final int LOADER_ACCOUNTS = 33;
	private AccountAdapter mAdapter = null;

	protected boolean initAdapter() {
		boolean result = false;
		try {

			// The from and to arrays pair up by index, so both need four entries: the active flag
			// goes to ivImg, the user name goes to both tvLetter and tvUser, and the expiration
			// time goes to tvExpireToken.
			String[] from = new String[] { DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE, DatabaseHelper.COLUMN_ACCOUNTS_USER_NAME, DatabaseHelper.COLUMN_ACCOUNTS_USER_NAME, DatabaseHelper.COLUMN_ACCOUNTS_EXPIRATION_TIME };

			int[] to = new int[] { R.id.ivImg, R.id.tvLetter, R.id.tvUser, R.id.tvExpireToken };

			// The adapter starts with no cursor, so rows appear only after onLoadFinished swaps in
			// a loaded one.
			mAdapter = new AccountAdapter(getActivity(), R.layout.item_account, null, from, to, 0) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {

					View v = super.getView(position, convertView, parent);

					ImageView ivMore = (ImageView) v.findViewById(R.id.ivMore);
					if (ivMore != null) {
						// The row id is stored on the icon as an int so one click handler can tell
						// which account was tapped.
						ivMore.setTag(new Integer((int) getItemId(position)));
						ivMore.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (v.getTag() != null) {
									int accountId = ((Integer) v.getTag()).intValue();
									// Ids of zero or below are ignored, so the subclass only ever
									// receives positive account ids.
									if (accountId > 0) {
										showMoreAction(v, accountId);
									}
								}
							}
						});
					}

					return v;
				}
			};

			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error adapter initialization", ex);
			result = false;
		}
		return result;
	}

	protected AccountAdapter getAdapter() {
		return mAdapter;
	}

	protected boolean initLoader() {
		boolean result = false;
		try {
			// restartLoader drops any existing loader with this id and builds a new one through
			// onCreateLoader, so every call runs a fresh query.
			getLoaderManager().restartLoader(LOADER_ACCOUNTS, null, this);
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error Loader initialization", ex);
			result = false;
		}
		return result;
	}

	protected boolean updateLoader() {
		boolean result = false;
		try {
			LoaderManager loaderManager = getLoaderManager();
			if (loaderManager != null) {
				Loader<?> loader = loaderManager.getLoader(LOADER_ACCOUNTS);
				if (loader != null) {
					loader.forceLoad();
				} else {
					Log.w(TAG, "Loader is null");
				}
			} else {
				Log.w(TAG, "LoaderManager is null");
			}
			// Returns true even when no manager or loader was found, because those cases are only
			// logged; false means an exception was thrown.
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error Loader updating", ex);
			result = false;
		}
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new AccountsCursorLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		getAdapter().swapCursor(data);
		closeSevice();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.i(TAG, "Loader reset");
		// Drops the adapter's cursor so it stops reading one the loader is releasing.
		getAdapter().swapCursor(null);
		closeSevice();
	}

	private void closeSevice() {
	}

	public abstract void showMoreAction(View v, int accountId);
}
