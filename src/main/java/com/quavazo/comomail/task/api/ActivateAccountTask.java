/*
 * Marks a stored account as the active one in the background. Under MainActivity.lock it opens the
 * account service, looks the account up by id, activates it and reports success. An unknown id
 * does not set success, and the service is closed in every case.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

public class ActivateAccountTask extends BaseSuccessListenerAccTask {
	private final int accountId;

	public ActivateAccountTask(Context context, int accountId,SuccessListener successListener) throws ExceptionInInitializerError {
		super(context,successListener);
		this.accountId = accountId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		synchronized (MainActivity.lock) {
			AccountService.getIstance(context).open();
			try{
				AccountDomain account = AccountService.getIstance(context).getAccountById(accountId);
				if (account != null){
					AccountService.getIstance(context).activateAccount(account);
					setSuccess(true);
				}
			}finally{
				AccountService.getIstance(context).close();
			}
        return null;
		}
	}

}
