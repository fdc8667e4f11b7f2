/*
 * Static helpers for account operations, of two kinds. The first kind fires background tasks
 * (delete, token fetch or refresh, status, activation) and reports through a SuccessListener. The
 * second kind reads or writes account rows synchronously through the AccountService singleton.
 * Each database method holds MainActivity.lock, opens the service, works, and closes it in a
 * finally block. That way the open/close pairing is serialized with other code using the same
 * lock, and close runs even if the query throws.
 */
package com.quavazo.comomail.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.database.task.DeleteAccountAsyncTask;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.task.api.ActivateAccountTask;
import com.quavazo.comomail.task.api.GetTokenStatusAsyncTak;
import com.quavazo.comomail.task.api.GettingTokenTask;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AccountUtils {
    private static final String TAG = AccountUtils.class.getSimpleName();

    public static void deleteAccount(Context context, int accountId, BaseSuccessListenerAccTask.SuccessListener successListener) {
        new DeleteAccountAsyncTask(context, accountId, successListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * The edition is decided by the package name containing "free". A null context counts as the
     * full version.
     */
    public static boolean isFreeVersion(Context context) {
        return context != null ? context.getPackageName().contains("free") : false;
    }

    /**
     * Does nothing for a null activity. In the free edition with at least one stored account, it
     * shows the upgrade dialog, reports onError and returns without starting the token task.
     * Otherwise, or with zero accounts, it starts GettingTokenTask.
     */
    public static void addNewAccount(final Activity activity, BaseSuccessListenerAccTask.SuccessListener successListerer) {
        if (activity != null) {
            if (isFreeVersion(activity)) {
                List<AccountDomain> lsAccount = BaseAccTask.getAllAccount_sync(activity);
                if (lsAccount != null && lsAccount.size() >= 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.dialog_free_version_title);
                    builder.setMessage(R.string.dialog_free_version_message);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.setPositiveButton(R.string.buy_full_version, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String APP_PNAME = "com.quavazo.comomail";

                            try {
                                // Tries the store app's market: URI first.
                                // ActivityNotFoundException means no app handles that scheme, so
                                // the web store URL is opened instead.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + APP_PNAME)));
                            } catch (Exception e) {
                                Log.e(TAG, "Scheat happens", e);
                            }
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                    // onError fires right after the dialog is shown, not when the user picks a
                    // button.
                    if (successListerer != null) {
                        successListerer.onError();
                    }
                    return;
                }
            }

            new GettingTokenTask(activity, successListerer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    public static void refreshToken(Activity activity, int accountId, BaseSuccessListenerAccTask.SuccessListener successListerer) {
        new GettingTokenTask(activity, accountId, successListerer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public static void getInfo(Context context, int accountId, BaseSuccessListenerAccTask.SuccessListener successListerer) {
        new GetTokenStatusAsyncTak(context, accountId, successListerer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    public static void activateAccount(Context context, int accountId, BaseSuccessListenerAccTask.SuccessListener successListerer) {
        new ActivateAccountTask(context, accountId, successListerer).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * The finally block closes the service even when the lookup throws, and the lock is held for
     * the whole open–query–close sequence.
     */
    public static AccountDomain getAccountById(Context context, int id) {
        synchronized (MainActivity.lock) {
            AccountService.getIstance(context).open();
            try {
                return AccountService.getIstance(context).getAccountById(id);
            } finally {
                AccountService.getIstance(context).close();
            }
        }
    }

    public static void updateLastTimeUpdateAccount(Context context, AccountDomain account) {
        synchronized (MainActivity.lock) {
            AccountService.getIstance(context).open();
            try {
                AccountDomain accDB = AccountService.getIstance(context).getAccountById(account.getId());
                // Writes only when the stored value is empty or the incoming string sorts strictly
                // after it, case-insensitively. For example, stored "B" with incoming "C" is
                // written, while incoming "A" or "B" is skipped. The update time therefore never
                // moves backwards.
                if (TextUtils.isEmpty(accDB.getLastUpdate()) 
                        || account.getLastUpdate().compareToIgnoreCase(accDB.getLastUpdate()) > 0) {
                    AccountService.getIstance(context).updateLastTimeUpdateAccount(account);
                }
            } finally {
                AccountService.getIstance(context).close();
            }
        }
    }

    public static void updateExpirationTime(Context context, String rawExpirationTime, AccountDomain account) {
        // A null account or an empty raw value returns before any parsing or database access.
        if (TextUtils.isEmpty(rawExpirationTime) || account == null) {
            return;
        }

        // Reads only the first ten characters as yyyy-MM-dd. It reformats them as day, full month
        // name and year in the default locale, for example a parsed date becomes "07 March" plus
        // the year. A shorter value, such as the status "Expired", is not a date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat sdfConv = new SimpleDateFormat("dd MMMM yyyy");
        String expirationTime;
        try {
            Date date = sdf.parse(rawExpirationTime.substring(0, 10));
            expirationTime = sdfConv.format(date);
        } catch (ParseException | StringIndexOutOfBoundsException e) {
            Log.e(TAG, "Parsing expiration time error.", e);
            // On a parse failure or a value shorter than ten characters, the raw string is stored
            // unchanged.
            expirationTime = rawExpirationTime;
        }

        // Formatting happens outside the lock, so the lock covers only the database write.
        synchronized (MainActivity.lock) {
            AccountService.getIstance(context).open();
            try {
                // The in-memory account keeps the new expiration time even if updateAccount then
                // fails. That exception is logged and not rethrown.
                account.setExpirationTime(expirationTime);
                AccountService.getIstance(context).updateAccount(account);
            } catch (Exception e) {
                Log.e(TAG, "SetExpirationTime error. e =" + e.getMessage(), e);
            } finally {
                AccountService.getIstance(context).close();
            }
        }
    }
}
