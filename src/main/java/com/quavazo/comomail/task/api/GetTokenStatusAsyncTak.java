/*
 * Reads the stored token for one account under MainActivity.lock, posts a GetTokenStatus request,
 * and pulls Ack, Status and ExpirationTime out of the XML reply on the background thread. The
 * parsed status and expiration time are kept in fields so that onPostExecute, which runs after
 * doInBackground, can build an info dialog from them. When a reply arrives, the account's stored
 * expiration value is rewritten: with the expiration time if the status is Active, otherwise with
 * the status text itself. An empty reply sends a disconnection broadcast instead, and an empty
 * token skips the request entirely.
 */
package com.quavazo.comomail.task.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.AccountUtils;
import com.quavazo.comomail.utils.ApiUtils;
import com.quavazo.comomail.utils.BroadcastActionsUtils;
import com.quavazo.comomail.utils.HttpClientUtils;
import com.quavazo.comomail.utils.XMLUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GetTokenStatusAsyncTak extends BaseSuccessListenerAccTask {

  private static final String TAG = GetTokenStatusAsyncTak.class.getSimpleName();

  private String expirationTime;
  private String status;
  private final int accountId;

  public GetTokenStatusAsyncTak(Context context, int accountId, SuccessListener successListener) throws ExceptionInInitializerError {
    super(context, successListener);
    // Both fields start empty rather than null, so the length() calls in onPostExecute and
    // isTokenActive still work when the request or the parsing fails.
    this.expirationTime = "";
    this.status = "";
    this.accountId = accountId;
  }

  @Override
  protected Void doInBackground(Void... params) {
    String token = "";
    AccountDomain accountDomain = null;
    // Extract token
    synchronized (MainActivity.lock) {
      // The service is opened and closed inside the lock, and the finally block closes it even if
      // the lookup throws; if the account is missing or the lookup fails, the token stays empty
      // and no request is sent.
      AccountService.getIstance(context).open();
      try {
        accountDomain = AccountService.getIstance(context).getAccountById(accountId);
        if (accountDomain != null) {
          token = accountDomain.getToken();
        }
      } catch (Exception e) {
        Log.w(TAG, "Token hasn't been get");
      }
      finally {
        AccountService.getIstance(context).close();
      }
    }

    if (!TextUtils.isEmpty(token)) {
      String apiXMLParam = ApiUtils.getTokenStatusRequestXML(token);
      String result = HttpClientUtils.executePost(context, "GetTokenStatus", apiXMLParam);
      if (!TextUtils.isEmpty(result)) {
        try {
          String ack = XMLUtils.getDataFromXML(result,
              "GetTokenStatusResponse", "Ack");
          // Success is set only when Ack is exactly "Success"; any other value or a missing tag
          // turns the dialog off in onPostExecute.
          setSuccess(!TextUtils.isEmpty(ack) && "Success".equals(ack));
          status = XMLUtils.getDataFromXML(result,
              "GetTokenStatusResponse", "Status");
          expirationTime = XMLUtils.getDataFromXML(result,
              "GetTokenStatusResponse", "ExpirationTime");
          //Add. information
          String error = XMLUtils.getDataFromXML(result,
              "GetTokenStatusResponse", "LongMessage");
          if (!TextUtils.isEmpty(error)) {
            Log.w(TAG, "ErrorLongMessage=" + error);
          }
          String errorCode = XMLUtils.getDataFromXML(result,
              "GetTokenStatusResponse", "ErrorCode");
          if (!TextUtils.isEmpty(errorCode)) {
            Log.w(TAG, "ErrorCode=" + errorCode);
          }
        } catch (ParserConfigurationException e) {
          Log.e(TAG, "Pars error. e =" + e.getMessage(), e);
        } catch (SAXException e) {
          Log.e(TAG, "SAX error. e=" + e.getMessage(), e);
        } catch (IOException e) {
          Log.e(TAG, "IO error. e" + e.getMessage(), e);
        } catch (Exception e) {
          Log.e(TAG, "Other error. e" + e.getMessage(), e);
        }
        // This step runs after the catch blocks as well, so if parsing failed before Status was
        // read, status is still empty, isTokenActive is false, and the empty status is what gets
        // stored.
        if (isTokenActive()) {
          AccountUtils.updateExpirationTime(context, expirationTime, accountDomain);
        } else {
          AccountUtils.updateExpirationTime(context, status, accountDomain);
        }
      } else {
        Log.e(TAG, "Result is empty");
        BroadcastActionsUtils.notifyDisconenctionUpdate(context);
      }
    } else {
      Log.e(TAG, "Token is empty");
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    super.onPostExecute(result);
    if (isSuccess) {
      StringBuilder sb = new StringBuilder();
      sb.append(context.getResources().getString(R.string.statusToken));
      sb.append(" ");
      // An empty status is shown as "-" in the dialog.
      if (status.length() > 0) {
        sb.append(status);
      } else {
        sb.append("-");
      }
      sb.append("\r\n");
      if (isTokenActive()) {
        sb.append(context.getResources().getString(R.string.finishTokenTime));
        sb.append(" ");
        if (expirationTime.length() > 0) {
          //yyyy-MM-dd
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          Date date = new Date();
          try {
            // Only the first ten characters, the yyyy-MM-dd part of the timestamp, are parsed; if
            // parsing fails, date keeps its initial value of now, so the dialog shows the current
            // day.
            date = sdf.parse(expirationTime.substring(0, 10));
          } catch (ParseException e) {
            Log.e(TAG, "Parsing expiration time error.", e);
          }
          //dd MMMM yyyy
          SimpleDateFormat sdfConv = new SimpleDateFormat("dd MMMM yyyy");
          sb.append(sdfConv.format(date));
        } else {
          sb.append("-");
        }
      }

      AlertDialog.Builder builderInfo = new AlertDialog.Builder(context);
      builderInfo.setIcon(R.drawable.info_account);
      builderInfo.setTitle(R.string.info_account);
      builderInfo.setMessage(sb.toString());
      builderInfo.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      builderInfo.create().show();
    }
  }

  private boolean isTokenActive() {
    // The check is null-safe and case-sensitive; only the exact text "Active" counts as an active
    // token.
    return TextUtils.isEmpty(status)?false:(status.contentEquals("Active"));
  }
}
