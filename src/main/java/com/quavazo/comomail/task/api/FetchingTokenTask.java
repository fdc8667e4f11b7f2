/*
 * Turns a login session id into a stored account with a token, user name and expiration time.
 * doInBackground runs the FetchToken and GetUser calls, then GetTokenStatus when no expiration
 * came back, and each call depends on the previous result. createOrUpdateTokenInAccount writes the
 * token to a new or existing account row under MainActivity.lock. An empty HTTP response
 * broadcasts a disconnection notice. Success is set only after the account is saved with its user
 * name. The account id used is left in the static last_account_ID.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.domain.AccountDomain;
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

public class FetchingTokenTask extends BaseSuccessListenerAccTask {
    private static final String TAG = FetchingTokenTask.class.getSimpleName();
    protected final String mSessionID;
    /**
     * Starts as the id of the account to refresh; a value of 0 or less means a new account is
     * created, and createOrUpdateTokenInAccount then replaces it with the stored row id.
     */
    protected int mAccId = -1;
    /**
     * Written at the end of every doInBackground, even when the session id is empty, so it holds
     * the last task's account id (still the constructor value if no account was made).
     */
    public static int last_account_ID;

    public FetchingTokenTask(Context context, String sessionID,
            int accUpdateId, SuccessListener successListener) throws ExceptionInInitializerError {
        super(context, successListener);
        mSessionID = sessionID;
        mAccId = accUpdateId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // An empty session id skips all network work; success is never set and only
        // last_account_ID is updated.
        if (!TextUtils.isEmpty(mSessionID)){
            String token="";
            String expirationTime = "";
            String apiXMLParam = ApiUtils.getFetchTokenRequestXML(mSessionID);
            String result = HttpClientUtils.executePost(context, "FetchToken", apiXMLParam);
            if (!TextUtils.isEmpty(result)) {
                try {
                    // Parse failures are only logged; token then stays "" and the task goes on to
                    // the GetUser call without an account.
                    token = XMLUtils.getDataFromXML(result,"FetchTokenResponse", "eBayAuthToken");
                    expirationTime = XMLUtils.getDataFromXML(result,"FetchTokenResponse", "HardExpirationTime");
                } catch (ParserConfigurationException  e) {
                    Log.e(TAG, "Pars error. e ="+e.getMessage() , e);
                } catch (SAXException e) {
                    Log.e(TAG, "SAX error. e="+e.getMessage() , e);
                } catch (IOException e) {
                    Log.e(TAG, "IO error. e"+e.getMessage() , e);
                }
                 catch (Exception e) {
                    Log.e(TAG, "Other error. e"+e.getMessage() , e);
                }

                final AccountDomain accUpdate;
                // Without a token no account is created or changed, so accUpdate stays null and
                // the GetUser result cannot be saved.
                if (!TextUtils.isEmpty(token)){
                    accUpdate = createOrUpdateTokenInAccount(token, expirationTime);
                }else {
                    accUpdate = null;
                }


                // GetUser is sent with the token even when it is empty; its response is used only
                // if an account exists.
                apiXMLParam = ApiUtils.getUserRequestXML(token);
                result = HttpClientUtils.executePost(context, "GetUser", apiXMLParam);
                // The user name is stored only when GetUser answered and the account row has a
                // positive id; the else branch broadcasts a disconnection even when only the
                // account is missing.
                if (!TextUtils.isEmpty(result) && accUpdate != null && accUpdate.getId()>0){
                    String userName = "";
                    try {
                        userName = XMLUtils.getDataFromXML(result,"GetUserResponse", "UserID");
                    } catch (ParserConfigurationException  e) {
                        Log.e(TAG, "Pars error. e ="+e.getMessage() , e);
                    } catch (SAXException e) {
                        Log.e(TAG, "SAX error. e="+e.getMessage() , e);
                    } catch (IOException e) {
                        Log.e(TAG, "IO error. e"+e.getMessage() , e);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Other error. e"+e.getMessage() , e);
                    }
                    // If parsing failed, userName is still "" and the account is saved with an
                    // empty name.
                    accUpdate.setUserName(userName);
                    // Open, update and close happen inside the shared MainActivity.lock, so they
                    // do not interleave with other tasks that take the same lock.
                    synchronized (MainActivity.lock) {
                        AccountService.getIstance(context).open();
                        try{
                            AccountService.getIstance(context).updateAccount(accUpdate);
                            setSuccess(true);
                        }finally{
                            AccountService.getIstance(context).close();
                        }
                    }

                    // GetTokenStatus is only a fallback for the expiration time when FetchToken
                    // returned none.
                    if (TextUtils.isEmpty(expirationTime) && !TextUtils.isEmpty(token)){
                        apiXMLParam = ApiUtils.getTokenStatusRequestXML(token);
                        result = HttpClientUtils.executePost(context, "GetTokenStatus", apiXMLParam);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                XMLUtils.getDataFromXML(result,"GetTokenStatusResponse","Ack");
                                XMLUtils.getDataFromXML(result,"GetTokenStatusResponse","Status");
                                expirationTime =XMLUtils.getDataFromXML(result,"GetTokenStatusResponse", "ExpirationTime");
                                String error = XMLUtils.getDataFromXML(result,"GetTokenStatusResponse","LongMessage");
                                if (!TextUtils.isEmpty(error)){
                                    Log.w(TAG, "ErrorLongMessage=" + error);
                                }
                                error = XMLUtils.getDataFromXML(result,"GetTokenStatusResponse","ErrorCode");
                                if (!TextUtils.isEmpty(error)){
                                    Log.w(TAG, "ErrorCode=" + error);
                                }

                                if (!TextUtils.isEmpty(expirationTime)) {
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date date = new Date();
                                    try {
                                        date = sdf.parse(expirationTime.substring(0, 10));
                                    } catch (ParseException e) {
                                        Log.e(TAG, "Parsing expiration time error.", e);
                                    }
                                    SimpleDateFormat sdfo = new SimpleDateFormat("dd MMMM yyyy");
                                }

                            } catch (ParserConfigurationException  e) {
                                Log.e(TAG, "Pars error. e ="+e.getMessage() , e);
                            } catch (SAXException e) {
                                Log.e(TAG, "SAX error. e="+e.getMessage() , e);
                            } catch (IOException e) {
                                Log.e(TAG, "IO error. e"+e.getMessage() , e);
                            }
                             catch (Exception e) {
                                Log.e(TAG, "Other error. e"+e.getMessage() , e);
                            }
                        } else{
                            Log.e(TAG, "Result_3 is empty");
                            BroadcastActionsUtils.notifyDisconenctionUpdate(context);
                        }

                    }
                } else{
                    Log.e(TAG, "Result_2 is empty");
                    BroadcastActionsUtils.notifyDisconenctionUpdate(context);
                }
                // Runs after the GetUser branch whether or not it succeeded, so accUpdate may be
                // null and expirationTime empty here.
                AccountUtils.updateExpirationTime(context, expirationTime, accUpdate);
			} else{
                Log.e(TAG, "Result_1 is empty");
                BroadcastActionsUtils.notifyDisconenctionUpdate(context);
            }

        }
        last_account_ID = mAccId;
        return null;

    }

    /**
     * For mAccId <= 0 it creates a new account and makes it active only when the account table was
     * empty, then stores the new row id in mAccId. Otherwise it loads the existing account and
     * replaces just its token. The row is returned after the service has been closed.
     */
    private AccountDomain createOrUpdateTokenInAccount(String token, String expirationTime) {
        synchronized (MainActivity.lock) {
            AccountService.getIstance(context).open();
            try{
                AccountDomain accUpdate;
                if (mAccId<=0) {
                    boolean bFirst = AccountService.getIstance(context).isEmptyTable();
                    accUpdate = new AccountDomain();
                    accUpdate.setUserName("");
                    accUpdate.setToken(token);
                    accUpdate.setExpirationTime(expirationTime);
                    if (bFirst){
                        accUpdate.setActive();
                    }else{
                        accUpdate.setNoActive();
                    }
                    // createAccount returns a long id that is cast to int; the same id is set on
                    // the object so the later updateAccount targets this row.
                    mAccId = (int)AccountService.getIstance(context).createAccount(accUpdate);
                    accUpdate.setId(mAccId);
                }else {
                    accUpdate = AccountService.getIstance(context).getAccountById(mAccId);
                    accUpdate.setToken(token);
                    AccountService.getIstance(context).updateAccount(accUpdate);
                    mAccId = accUpdate.getId();
                }
                return accUpdate;
            }finally{
                AccountService.getIstance(context).close();
            }
        }
    }
}
