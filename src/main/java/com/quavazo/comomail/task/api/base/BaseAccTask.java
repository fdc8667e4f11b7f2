/*
 * AsyncTask base that holds a non-null Context and, after backgroundInit, the active account,
 * returning false from backgroundInit when none is found. Static helpers read the active account
 * or all accounts from AccountService while holding MainActivity.lock, opening the service first
 * and closing it in finally so it is closed even when the query throws.
 */
package com.quavazo.comomail.task.api.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.service.AccountService;

import java.util.Collections;
import java.util.List;

public abstract class BaseAccTask extends AsyncTask<Void, Void, Void> {
	private static final String TAG = BaseAccTask.class.getSimpleName();

	protected final Context context;
	
	protected AccountDomain activeAccount = null;
	
	/**
	 * Throwing here guarantees context is never null in any constructed task.
	 */
	public BaseAccTask(Context context) throws ExceptionInInitializerError{
		if (context == null) {
			Log.e(TAG, "Context is null!");
			throw new ExceptionInInitializerError("Context is null!");
		}
		this.context = context;
	}
	
	protected boolean backgroundInit() {
		activeAccount = getActiveAccount_sync();
		if (activeAccount == null) {
			Log.e(TAG, "Account is null!");
			return false;
		}
		
		return true;
	}
	
	public static AccountDomain getActiveAccount_sync(Context context) {
		AccountDomain account = null;
		
		if (context != null) {
			// The same lock guards message storage in BaseGetMessagesTask, so open, query and
			// close never interleave with other service use under that lock.
			synchronized (MainActivity.lock) {
				AccountService.getIstance(context).open();
				try {
					account = AccountService.getIstance(context).getActiveAccount();
				}  finally {
					AccountService.getIstance(context).close();
				}
			}
		} else {
			Log.e(TAG, "getActiveAccount_sync: Context is null!");
		}
		
		return account;
	}
	
	protected AccountDomain getActiveAccount_sync() {
		return getActiveAccount_sync(context);
	}
	
	/**
	 * Has no null-context check; any exception from the query is logged and an immutable empty
	 * list is returned.
	 */
	public static List<AccountDomain> getAllAccount_sync(Context context) {
		synchronized (MainActivity.lock) {
			AccountService.getIstance(context).open();
			try {
				return AccountService.getIstance(context).getAllAccounts();
			} catch (Exception e) {
				Log.e(TAG, "Exception getting all accounts", e);
			} finally {
				AccountService.getIstance(context).close();
			}
		}
		return Collections.emptyList();
	}
	
	protected List<AccountDomain> getAllAccount_sync() {
		return getAllAccount_sync(context);
	}
}
