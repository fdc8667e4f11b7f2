/*
 * Shows the stored accounts in a list and lets the user add, activate, delete, refresh the token
 * of, or query info for an account. Each action is handed to AccountUtils with one of the
 * SuccessListener fields, whose callStartProgress and callStopProgress show and hide a blocking
 * progress dialog and whose onSuccessful and onError reload the list through updateLoader and show
 * a toast. Several success paths also broadcast account and folder updates. While the fragment is
 * resumed, a local broadcast receiver reloads the list whenever an account refresh action arrives.
 * The host's title is set both on attach and when the view is built.
 */
package com.quavazo.comomail.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.fragments.base.BaseAccountsCursorFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.api.FetchingTokenTask;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.task.concurrent.TotalUpdaterTask;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.BroadcastActionsConst;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.NotificationUtils;

public class AccountsFragment extends BaseAccountsCursorFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {
	private static final String TAG = AccountsFragment.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance of this fragment; startProgress replaces it each
	 * time, and stopProgress dismisses only the dialog most recently stored here.
	 */
	private static ProgressDialog progressDialog = null;
	// ---------------------------------------------------------------
	private ListView mLvAccounts = null;

	// ---------------------------------------------------------------
	// == СОЗДАНИЕ ИНТЕРФЕЙСА ==========================================
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_accounts, container, false);
		mLvAccounts = (ListView) rootView.findViewById(R.id.lvAccounts);
		// When the layout has no list view, no click listeners, adapter or loader are set up, but
		// the add button and title still are.
		if (mLvAccounts != null) {
			mLvAccounts.setOnItemClickListener(this);
			mLvAccounts.setOnItemLongClickListener(this);
			// The loader is started only when the base class reports that the adapter was created,
			// so the list never queries data without an adapter attached.
			if (initAdapter()) {
				mLvAccounts.setAdapter(getAdapter());
				initLoader();
			}
		}
		// The add button records the start of an add in analytics, then hands the flow to
		// AccountUtils, which reports back through successForAdd.
		rootView.findViewById(R.id.ibAddAcc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTools.Account.addAccount_Init(getTracker(), AnalyticsTools.MenuFramentParam.FRAGMENT);
				AccountUtils.addNewAccount(getActivity(), successForAdd);
			}
		});
		// The title is refreshed here as well as in onAttach, so it is restored when the view is
		// rebuilt while the fragment stays attached.
		refreshTitle();
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		refreshTitle(activity);
	}

	/**
	 * getTitleForAnalytics метод для получения названия фрагмента для аналитики
	 *
	 * @return String - название фрагмента.
	 */
	@Override
	protected String getTitleForAnalytics() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Изменить название фрагмента второстепенного меню
	 */
	public void refreshTitle() {
		refreshTitle(getActivity());
	}

	/**
	 * Изменить название фрагмента второстепенного меню
	 */
	public void refreshTitle(Activity activity) {
		// A null argument falls back to the current activity; if that is also null, the title is
		// left unchanged.
		if (activity == null) {
			activity = getActivity();
		}
		if (activity != null) {
			// A host that is not MainActivity makes the cast throw; the exception is caught and
			// logged, so the fragment still works without a title change.
			try {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.onChangeTitle(getString(R.string.accounts_fragment));
			} catch (Exception e) {
				Log.e(TAG, "Error setting title", e);
			}
		}
	}

	// == СОБЫТИЯ ЭЛЕМЕНТОВ ИНТЕРФЕЙС ==========================================
	// ---------------------------------------------------------------
	// === Выбор аккаунта
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Активировать аккаунт
		AnalyticsTools.Account.activateAccount(getTracker(), AnalyticsTools.MenuFramentParam.FRAGMENT);
		// The row id from the cursor is a long and is narrowed to int, so an id such as 4294967297
		// would arrive as 1.
		AccountUtils.activateAccount(getActivity(), (int) id, successForActivate);
	}

	// ---------------------------------------------------------------
	// === Долгое нажатие на аккаунт
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		showMoreAction(view, (int) id);
		// Returning true consumes the long press, so onItemClick does not also activate the
		// account.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter fAccounts = new IntentFilter(BroadcastActionsConst.ACTION_REFRESH_ACCOUNTS);
		// Registered here and unregistered in onPause, so refresh broadcasts arriving while the
		// fragment is paused are not received and the receiver does not outlive the visible
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onEventRefreshAccounts, fAccounts);
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onEventRefreshAccounts);
		super.onPause();
	}

	// === Слушатель бродкастов
	private BroadcastReceiver onEventRefreshAccounts = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Posting to the main looper ensures the reload runs on the UI thread, after the
			// current broadcast dispatch returns.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					updateLoader();
				}
			});
			return;
		}
	};

	/**
	 * showMoreAction метод создания и отображения виджета дополнительных действий
	 *
	 * @param v - View для которой отрисовывать PopupMenu
	 * @param id - ID аккаунта
	 */
	@Override
	public void showMoreAction(final View v, final int id) {
		// Without an anchor view no popup can be shown, so the request is logged and dropped.
		if (v == null) {
			Log.w(TAG, "View in showMoreAction is null. ID=" + id);
			return;
		}
		PopupMenu popup = new PopupMenu(v.getContext(), v);
		popup.inflate(R.menu.popupmenu_account);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final MenuItem item) {
				// A null item or any id not handled below falls through to false, leaving the
				// click unconsumed.
				if (item != null) {
					switch (item.getItemId()) {
						case R.id.action_del_account: { // === Удалить аккаунт ===
							// Deletion needs confirmation: only the positive button calls
							// deleteAccount, and the negative button just closes the dialog.
							AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
							ad.setTitle(R.string.dilog_del_account_title);
							ad.setMessage(R.string.dilog_del_account_message);
							ad.setPositiveButton(R.string.dilog_yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											AnalyticsTools.Account.dellAccount(getTracker());
											AccountUtils.deleteAccount(getActivity(), id, successForDel);
										}
									});
							ad.setNegativeButton(R.string.dilog_no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int arg1) {
											dialog.cancel();
										}
									});
							ad.show();
							return true;
						}
						case R.id.action_refresh_token: { // === Обновить токен ===
							AnalyticsTools.Account.refreshToken(getTracker());
							// Token refresh reports through successForRefresh, which reloads the
							// list and broadcasts updates on success.
							AccountUtils.refreshToken(getActivity(), id, successForRefresh);
							return true;
						}
						case R.id.action_info_account: { // === Информация об аккаунте ===
							AnalyticsTools.Account.getInfoAboutAccount(getTracker());
							// Info lookup reports through successListererForInfo, which reloads
							// the list on success and shows a toast only on failure.
							AccountUtils.getInfo(getActivity(), id, successListererForInfo);
							return true;
						}
					}
				}
				return false;
			}
		});
		popup.show();
	}

	// ---------------------------------------------------------------------------
	// == СЛУШАТЕЛИ СОБЫТИЙ ======================================================
	// ---------------------------------------------------------------------------
	BaseSuccessListenerAccTask.SuccessListener
			successForDel = new BaseSuccessListenerAccTask.SuccessListener() {

		@Override
		public void callStartProgress() {
			startProgress();
		}

		@Override
		public void callStopProgress() {
			stopProgress();
		}

		@Override
		public void onSuccessful() {
			// After a deletion, the list is reloaded, the notification is cancelled, and other
			// screens are told that accounts and folders changed.
			updateLoader();
			NotificationUtils.cancelNotification(mContext);
			BroadcastActionsUtils.notifyAccountsUpdate(mContext);
			BroadcastActionsUtils.notifyFoldersUpdate(mContext);
			Toast.makeText(mContext, R.string.accRemove, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProgress(int persent) {
		}

		@Override
		public void onError() {
			// The list is reloaded even on failure, so it reflects whatever state the failed
			// operation left behind.
			updateLoader();
			Toast.makeText(mContext, R.string.accNotRemove, Toast.LENGTH_LONG).show();
		}
	};

	BaseSuccessListenerAccTask.SuccessListener
			successListererForInfo = new BaseSuccessListenerAccTask.SuccessListener() {
		@Override
		public void callStartProgress() {
			startProgress();
		}

		@Override
		public void callStopProgress() {
			stopProgress();
		}

		@Override
		public void onSuccessful() {
			// A successful info request only reloads the list; no toast is shown.
			updateLoader();
		}

		@Override
		public void onProgress(int persent) {
		}

		@Override
		public void onError() {
			updateLoader();
			Toast.makeText(mContext, R.string.accNotInfo, Toast.LENGTH_LONG).show();
		}
	};

	BaseSuccessListenerAccTask.SuccessListener
			successForRefresh = new BaseSuccessListenerAccTask.SuccessListener() {

		@Override
		public void callStartProgress() {
			startProgress();
		}

		@Override
		public void callStopProgress() {
			stopProgress();
		}

		@Override
		public void onSuccessful() {
			updateLoader();
			BroadcastActionsUtils.notifyAccountsUpdate(mContext);
			BroadcastActionsUtils.notifyFoldersUpdate(mContext);
			Toast.makeText(mContext, R.string.accRefreshToken, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProgress(int persent) {
		}

		@Override
		public void onError() {
			updateLoader();
			Toast.makeText(mContext, R.string.accNotRefreshToken, Toast.LENGTH_LONG).show();
		}
	};

	BaseSuccessListenerAccTask.SuccessListener
			successForAdd = new BaseSuccessListenerAccTask.SuccessListener() {

		@Override
		public void callStartProgress() {
			startProgress();
		}

		@Override
		public void callStopProgress() {
			stopProgress();
		}

		@Override
		public void onSuccessful() {
			// On success the new account is also given a full update, using the account id that
			// FetchingTokenTask last stored in its static field, not an id passed to this
			// listener.
			AnalyticsTools.Account.addAccount_Success(getTracker());
			Toast.makeText(mContext, R.string.accAdd, Toast.LENGTH_LONG).show();
			updateLoader();
			BroadcastActionsUtils.notifyAccountsUpdate(mContext);
			BroadcastActionsUtils.notifyFoldersUpdate(mContext);
			// Обновление аккаунта
			TotalUpdaterTask.startUpdater_ForAccount(
					mContext, FetchingTokenTask.last_account_ID, getTracker());
		}

		@Override
		public void onProgress(int persent) {
		}

		@Override
		public void onError() {
			// A failed add is recorded in analytics before the list is reloaded and the error
			// toast is shown.
			AnalyticsTools.Account.addAccount_Error(getTracker());
			updateLoader();
			Toast.makeText(mContext, R.string.accNotAdd, Toast.LENGTH_LONG).show();
		}
	};

	BaseSuccessListenerAccTask.SuccessListener
			successForActivate = new BaseSuccessListenerAccTask.SuccessListener() {

		@Override
		public void callStartProgress() {
			startProgress();
		}

		@Override
		public void callStopProgress() {
			stopProgress();
		}

		@Override
		public void onSuccessful() {
			// Activation success reloads the list and broadcasts account and folder updates so
			// other views switch to the newly active account.
			updateLoader();
			BroadcastActionsUtils.notifyAccountsUpdate(mContext);
			BroadcastActionsUtils.notifyFoldersUpdate(mContext);
			Toast.makeText(mContext, R.string.accActivated, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onProgress(int persent) {
		}

		@Override
		public void onError() {
			updateLoader();
			Toast.makeText(mContext, R.string.accNotActivated, Toast.LENGTH_LONG).show();
		}
	};

	// ---------------------------------------------------------------------------
	// == ОБРАБОТЧИКИ СОБЫТИИ ====================================================
	// ---------------------------------------------------------------------------
	private void startProgress() {
		try {
			// Indeterminate and not cancelable, so the user cannot close it; only stopProgress
			// removes it. If showing fails, for example with no activity, the error is logged and
			// the previous reference stays.
			progressDialog = ProgressDialog.show(
					getActivity(), "", getString(R.string.pleasewait), true, false);
		} catch (Exception e) {
			Log.e(TAG, "Starting progress error.", e);
		}
	}

	private void stopProgress() {
		try {
			// The null and isShowing checks make a stop with no prior start, or a repeated stop,
			// do nothing.
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Stopping progress error.", e);
		}
	}
}
