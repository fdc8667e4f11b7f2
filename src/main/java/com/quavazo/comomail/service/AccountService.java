/*
 * Stores and reads mail accounts in the accounts table through the database opened by BaseService,
 * so open() must come first because getDatabase() is null until then. cursorToAccount maps each
 * row to an AccountDomain using the column order of allColumns. Query methods return a list, a
 * single account or null, and close their own cursors; the caller closes the cursor from
 * getCursorForAllAccounts. Row ids are concatenated into the WHERE text. activateAccount clears
 * the active flag on every row before setting it on one.
 */
package com.quavazo.comomail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.domain.AccountDomain;

import java.util.ArrayList;
import java.util.List;

public class AccountService extends BaseService {

    private static final String TAG = AccountService.class.getSimpleName();

    /**
     * One shared instance, built from the first context passed to getIstance; later contexts are
     * ignored.
     */
    private static AccountService instance = null;

    public static synchronized AccountService getIstance(final Context context) {
        if (instance == null) {
            instance = new AccountService(context);
        }
        return instance;
    }

    /**
     * This order fixes indexes 0 to 5 read by cursorToAccount, so any reordering or insertion must
     * be mirrored there.
     */
    private String[] allColumns = {

            DatabaseHelper.COLUMN_ID,
            DatabaseHelper.COLUMN_ACCOUNTS_USER_NAME,
            DatabaseHelper.COLUMN_ACCOUNTS_TOKEN,
            DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE,
            DatabaseHelper.COLUMN_ACCOUNTS_LAST_UPDATE,
            DatabaseHelper.COLUMN_ACCOUNTS_EXPIRATION_TIME};

    public AccountService(Context context) {
        super(context);
    }


    /**
     * Inserts every field except the id, which the database assigns and this method returns.
     * insertOrThrow throws SQLException on failure instead of returning -1.
     */
    public long createAccount(AccountDomain account) {

        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_ACCOUNTS_USER_NAME,
                account.getUserName());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_TOKEN,
                account.getToken());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE,
                account.getIsActive());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_LAST_UPDATE,
                account.getLastUpdate());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_EXPIRATION_TIME,
                account.getExpirationTime());

        long insertId = getDatabase().insertOrThrow(DatabaseHelper.TABLE_ACCOUNTS, DatabaseHelper.COLUMN_ID,
                values);

        return insertId;

    }

    /**
     * Overwrites all five data columns of the row whose id matches. An id that matches no row
     * updates nothing and raises no error.
     */
    public void updateAccount(AccountDomain account) {

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_USER_NAME,
                account.getUserName());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_TOKEN,
                account.getToken());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE,
                account.getIsActive());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_LAST_UPDATE,
                account.getLastUpdate());

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_EXPIRATION_TIME,
                account.getExpirationTime());

        getDatabase().update(DatabaseHelper.TABLE_ACCOUNTS,
                values,
                DatabaseHelper.COLUMN_ID
                        + " = " + account.getId(), null);
    }

    /**
     * Two updates in a fixed order: first every row gets IS_ACTIVE 0, then only the given id gets
     * 1. Swapping them would leave no account active. An id that matches no row leaves every
     * account inactive.
     */
    public void activateAccount(AccountDomain account) {

        //первоначально деактивируем все
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE,0);
        getDatabase().update(DatabaseHelper.TABLE_ACCOUNTS, values, null, null);
        //Activate необходимый
        values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE, 1);
        getDatabase().update(DatabaseHelper.TABLE_ACCOUNTS, values,
                DatabaseHelper.COLUMN_ID
                        + " = " + account.getId(), null);

    }

    /**
     * Writes only the last-update column; the token and other fields stay as stored.
     */
    public void updateLastTimeUpdateAccount(AccountDomain account) {

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.COLUMN_ACCOUNTS_LAST_UPDATE,
                account.getLastUpdate());

        getDatabase().update(DatabaseHelper.TABLE_ACCOUNTS,
                values,
                DatabaseHelper.COLUMN_ID
                        + " = " + account.getId(),
                null);
    }

    public void deleteAccountById(int accountId) {

        getDatabase().delete(DatabaseHelper.TABLE_ACCOUNTS,
                DatabaseHelper.COLUMN_ID + " = " + accountId,
                null);
    }

    public void deleteAccount(AccountDomain account) {

        long id = account.getId();

        deleteAccountById((int) id);
    }

    /**
     * Sorted by id ascending. The caller owns this cursor and must close it.
     */
    public Cursor getCursorForAllAccounts() {

        Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_ACCOUNTS,
                allColumns, null, null, null, null,
                DatabaseHelper.COLUMN_ID + " ASC");

        return cursor;
    }

    /**
     * Returns an empty list rather than null when the table has no rows.
     */
    public List<AccountDomain> getAllAccounts() {

        List<AccountDomain> accounts = null;

        Cursor cursor = getCursorForAllAccounts();

        accounts = manageCursor(cursor);

        return accounts;
    }

    /**
     * Picks the active row with the highest id, limited to one row. If ids 2 and 5 are both
     * flagged active, the result is id 5. Returns null when no row is active.
     */
    public AccountDomain getActiveAccount() {

        AccountDomain accountDomain = null;

        final Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_ACCOUNTS,
                allColumns,
                DatabaseHelper.COLUMN_ACCOUNTS_IS_ACTIVE
                        + " = 1", null, null, null, DatabaseHelper.COLUMN_ID + " DESC",
                "1");

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            accountDomain = cursorToAccount(cursor);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return accountDomain;
    }


    /**
     * Returns the lowest-id account, or null when the table is empty or the query throws; the
     * exception is only logged. The inner finally closes the cursor even if mapping the row fails.
     */
    public AccountDomain getFirstAccount() {

        AccountDomain accFirst = null;
        try {

            final Cursor cursor = getDatabase().query(
                    DatabaseHelper.TABLE_ACCOUNTS,
                    allColumns,
                    null,
                    null,
                    null,
                    null,
                    DatabaseHelper.COLUMN_ID + " ASC",
                    "1");

            cursor.moveToFirst();

            try {
                if (!cursor.isAfterLast()) {
                    accFirst = cursorToAccount(cursor);
                }
            } finally {
                // Make sure to close the cursor
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in getting first account", e);
        }

        return accFirst;
    }


    /**
     * True when count(*) is 0 or less. count(*) always returns exactly one row, so moveToFirst and
     * getInt(0) have a row to read.
     */
    public boolean isEmptyTable() {

        final Cursor mCount = getDatabase().rawQuery("SELECT count(*) FROM " + DatabaseHelper.TABLE_ACCOUNTS, null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        boolean result = false;
        if (count <= 0) {
            result = true;
        }
        return result;
    }


    /**
     * Returns the lowest-id account other than idCurAcc. With ids 1, 2 and 3, a current id of 1
     * gives 2 and a current id of 2 gives 1. Returns null when no other row exists, or after a
     * logged exception.
     */
    public AccountDomain getAccountExcludeCurrentById(int idCurAcc) {
        AccountDomain accNext = null;
        try {

            final Cursor cursor = getDatabase().query(
                    DatabaseHelper.TABLE_ACCOUNTS,
                    allColumns,
                    DatabaseHelper.COLUMN_ID + " != " + idCurAcc,
                    null,
                    null,
                    null,
                    DatabaseHelper.COLUMN_ID + " ASC",
                    "1");

            cursor.moveToFirst();

            try {
                if (!cursor.isAfterLast()) {
                    accNext = cursorToAccount(cursor);
                }
            } finally {
                // Make sure to close the cursor
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in getting next account", e);
        }

        return accNext;
    }

    /**
     * Delegates by id; a null account throws NullPointerException.
     */
    public AccountDomain getAccountExcludeCurrent(AccountDomain accCur) {

        return getAccountExcludeCurrentById(accCur.getId());

    }

    /**
     * Get account by id
     *
     * @param accountId
     * @return account
     */
    public AccountDomain getAccountById(int accountId) {

        // Keeps the last row the loop reads, and returns null when no row has that id.
        AccountDomain accountDomain = null;

        final Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_ACCOUNTS,
                allColumns,
                DatabaseHelper.COLUMN_ID + " = " + accountId, null, null,
                null, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            accountDomain = cursorToAccount(cursor);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return accountDomain;
    }


    /**
     * Manage accounts cursor to list
     *
     * @param cursor
     * @return
     */

    private List<AccountDomain> manageCursor(Cursor cursor) {

        // An exception while reading is logged, and the accounts read up to that point are
        // returned.
        List<AccountDomain> accounts = new ArrayList<AccountDomain>();
        try {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                AccountDomain account = cursorToAccount(cursor);

                accounts.add(account);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        } catch (Exception e) {
            Log.e(TAG, "Error in managing cursor accounts", e);
        }
        return accounts;
    }

    /**
     * @param cursor
     * @return account
     */

    private AccountDomain cursorToAccount(Cursor cursor) {

        AccountDomain account = new AccountDomain();

        // Indexes follow allColumns: 0 id, 1 user name, 2 token, 3 active flag, 4 last update and
        // 5 expiration time. The two time columns are read as strings.
        account.setId(cursor.getInt(0));
        account.setUserName(cursor.getString(1));
        account.setToken(cursor.getString(2));
        int isActive = cursor.getInt(3);
        // Any flag value other than 1, such as 0 or 2, is mapped to inactive.
        if (1 == isActive) {
            account.setActive();
        } else {
            account.setNoActive();
        }
        account.setLastUpdate(cursor.getString(4));
        account.setExpirationTime(cursor.getString(5));

        return account;
    }
}
