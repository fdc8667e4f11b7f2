/*
 * Extends the session-ID request with an account step before it and a dialog after it. It can
 * first look up the account's user name, then runs the GetSessionID request, and on success adds
 * an AuthorizationDialogFragment that carries the session ID, account id, user name and listener.
 * The listener's progress starts in the constructor and stops in onPostExecute, and onError is
 * called when no session ID was obtained.
 */
package com.quavazo.comomail.task.api;

import android.app.Activity;
import android.app.FragmentManager;
import android.text.TextUtils;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.fragments.AuthorizationDialogFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

/**
 * Task for getting token from API
 */
public class GettingTokenTask extends GettingSessionId {

  protected final BaseSuccessListenerAccTask.SuccessListener successListener;
  private final Activity activity;
  private final int accountId;
  private String userName;

  public GettingTokenTask(Activity activity, int accountId, BaseSuccessListenerAccTask.SuccessListener successListener) throws ExceptionInInitializerError {
    super(activity);
    // Progress starts when the task is built, not when it is executed, so a task that is built but
    // never run leaves progress showing.
    if (successListener != null) successListener.callStartProgress();
    this.activity = activity;
    this.successListener = successListener;
    this.accountId = accountId;
  }

  public GettingTokenTask(Activity activity, BaseSuccessListenerAccTask.SuccessListener successListener) throws ExceptionInInitializerError {
    // -1 marks "no account": doInBackground skips the lookup for any id of zero or less, and
    // userName stays null.
    this(activity, -1, successListener);
  }

  @Override
  protected Void doInBackground(Void... params) {
    if (accountId > 0) {
      //Extract name of user
      AccountDomain accountDomain = null;
      synchronized (MainActivity.lock) {
        AccountService.getIstance(context).open();
        try {
          accountDomain = AccountService.getIstance(context).getAccountById(accountId);
        }
        finally {
          AccountService.getIstance(context).close();
        }
      }
      if (accountDomain != null) {
        userName = accountDomain.getUserName();
      }
    }
    // The parent request runs after the name lookup, so both sessionID and userName are set by the
    // time onPostExecute runs.
    return super.doInBackground(params);
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (successListener != null) successListener.callStopProgress();
    if (!TextUtils.isEmpty(sessionID)) {
      FragmentManager fm = activity.getFragmentManager();
      // If there is no fragment manager, nothing is shown and onError is not called.
      if(fm != null) {
        fm.beginTransaction().add(R.id.container, AuthorizationDialogFragment.newInstance(sessionID, accountId, userName, successListener), "authorization_dialog_fragment").addToBackStack(null).commit();
      }
    } else if (successListener != null) {
      successListener.onError();
    }
  }
}
