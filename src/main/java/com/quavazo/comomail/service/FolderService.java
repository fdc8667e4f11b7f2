/*
 * Stores and reads mail folders in the folders table. Each row belongs to one account and is found
 * either by its row id or by the pair of account id and folder id. open() from BaseService must
 * come first, because getDatabase() is null until then. manageCursor and cursorToFolder turn rows
 * into FolderDomain objects in the column order of allColumns and close their cursors; only
 * getAllFoldersCursor leaves closing to the caller. Ids are concatenated into the SQL text, while
 * the folder name is bound as a parameter.
 */
package com.quavazo.comomail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.domain.FolderDomain;

import java.util.ArrayList;
import java.util.List;

public class FolderService extends BaseService {

    /**
     * One shared instance, built from the first context passed to getIstance; later contexts are
     * ignored.
     */
    private static FolderService instance = null;

    public static synchronized FolderService getIstance(Context context) {

        if (instance == null) {
            instance = new FolderService(context);
        }
        return instance;
    }

    private Context context = null;

    /**
     * This order fixes indexes 0 to 5 read by cursorToFolder, so both must stay in step.
     */
    private String[] allColumns = {
            DatabaseHelper.COLUMN_ID,
            DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID,
            DatabaseHelper.COLUMN_FOLDERS_FOLDER_NAME,
            DatabaseHelper.COLUMN_FOLDERS_NEW_MESSAGE_COUNT,
            DatabaseHelper.COLUMN_FOLDERS_TOTAL_MESSAGE_COUNT,
            DatabaseHelper.COLUMN_ACCOUNT_ID
    };

    public FolderService(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Create new folder in DB
     */

    public void createFolder(FolderDomain folder) {

        // No duplicate check happens here; isExists tests the same account and folder id pair.
        // insertOrThrow throws SQLException on failure, and the new row id is not returned.
        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID,
                folder.getFolderID());

        values.put(DatabaseHelper.COLUMN_FOLDERS_FOLDER_NAME,
                folder.getFolderName());

        values.put(DatabaseHelper.COLUMN_FOLDERS_NEW_MESSAGE_COUNT,
                folder.getNewMessageCount());

        values.put(DatabaseHelper.COLUMN_FOLDERS_TOTAL_MESSAGE_COUNT,
                folder.getTotalMessageCount());

        values.put(DatabaseHelper.COLUMN_ACCOUNT_ID,
                folder.getAccountId());

        getDatabase().insertOrThrow(
                DatabaseHelper.TABLE_FOLDERS,
                DatabaseHelper.COLUMN_ID, values);
    }

    /**
     * Update folder by row id
     */

    public void updateFolder(FolderDomain folder) {

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID,
                folder.getFolderID());

        values.put(DatabaseHelper.COLUMN_FOLDERS_FOLDER_NAME,
                folder.getFolderName());

        values.put(DatabaseHelper.COLUMN_FOLDERS_NEW_MESSAGE_COUNT,
                folder.getNewMessageCount());

        values.put(DatabaseHelper.COLUMN_FOLDERS_TOTAL_MESSAGE_COUNT,
                folder.getTotalMessageCount());

        values.put(DatabaseHelper.COLUMN_ACCOUNT_ID,
                folder.getAccountId());

        // Matches on the local row id, so the account id and folder id columns can themselves be
        // changed.
        getDatabase().update(

                DatabaseHelper.TABLE_FOLDERS,
                values,
                DatabaseHelper.COLUMN_ID + " = "
                        + folder.getId(), null);
    }

    /**
     * Matches on account id plus folder id rather than on row id. For example, account 3 with
     * folder id 7 updates every row of account 3 whose folder id is 7. Those two columns get the
     * same values written back, so they stay as they were.
     */
    public void updateFolderByFolderId(FolderDomain folder) {

        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID,
                folder.getFolderID());

        values.put(DatabaseHelper.COLUMN_FOLDERS_FOLDER_NAME,
                folder.getFolderName());

        values.put(DatabaseHelper.COLUMN_FOLDERS_NEW_MESSAGE_COUNT,
                folder.getNewMessageCount());

        values.put(DatabaseHelper.COLUMN_FOLDERS_TOTAL_MESSAGE_COUNT,
                folder.getTotalMessageCount());

        values.put(DatabaseHelper.COLUMN_ACCOUNT_ID,
                folder.getAccountId());

        getDatabase().update(

                DatabaseHelper.TABLE_FOLDERS,
                values,
                DatabaseHelper.COLUMN_ACCOUNT_ID + " = "
                        + folder.getAccountId()
                        + " AND " + DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID + " = "
                        + folder.getFolderID(), null);
    }

    /**
     * Counts this account's rows with this folder id and returns true for one or more, so
     * duplicated rows also count as existing.
     */
    public boolean isExists(FolderDomain folder) {

        final Cursor mCount = getDatabase().rawQuery("SELECT count(*) FROM " + DatabaseHelper.TABLE_FOLDERS
                + " WHERE " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + folder.getAccountId()
                + " AND " + DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID + " = " + folder.getFolderID()

                , null);

        mCount.moveToFirst();

        int count = mCount.getInt(0);
        mCount.close();

        return (count > 0);
    }

    /**
     * Remove folder
     */

    public void deleteFolder(FolderDomain folder) {

        // Removes only the row with this row id.
        getDatabase().delete(DatabaseHelper.TABLE_FOLDERS,
                DatabaseHelper.COLUMN_ID + " = "
                        + folder.getId(), null);
    }

    /**
     * Removes every folder row that belongs to the given account.
     */
    public void deleteAllFolders(int accountId) {

        getDatabase().delete(DatabaseHelper.TABLE_FOLDERS,
                DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                null);
    }

    /**
     * Get cursor for all folders of the account.
     */

    public Cursor getAllFoldersCursor(int accountId) {

        // Sorted by folder id. The caller owns this cursor and must close it.
        Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_FOLDERS,
                allColumns,
                DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                null, null, null,
                DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID);

        return cursor;
    }

    /**
     * Get all folders
     */

    public List<FolderDomain> getAllFolders(int accountId) {

        List<FolderDomain> folders = null;

        Cursor cursor = getAllFoldersCursor(accountId);

        folders = manageCursor(cursor);

        return folders;
    }

    /**
     * Returns the account's folders other than the current one and the sent folder, sorted by
     * folder id.
     */
    public List<FolderDomain> getFoldersForMoveDialog(String curreentFolderID, int accountId) {

        List<FolderDomain> folders = null;

        Cursor cursor = getDatabase()
                .query(DatabaseHelper.TABLE_FOLDERS,
                        allColumns,
                        DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID + " != " + curreentFolderID
                                + " AND " + DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID + " != " + FolderDomain.SENT_FOLDER_ID
                                + " AND " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                        null, null, null,
                        DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID);

        folders = manageCursor(cursor);

        return folders;
    }

    /**
     * Returns the first row with this row id, or null when no row has it.
     */
    public FolderDomain getFolderById(long id) {

        FolderDomain folder = null;

        Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_FOLDERS,
                allColumns,
                DatabaseHelper.COLUMN_ID + " = " + id,
                null, null, null, null);

        List<FolderDomain> folders = manageCursor(cursor);
        if (folders != null && !folders.isEmpty()) {
            folder = folders.get(0);
        }

        return folder;
    }

    /**
     * Get folder by folderID
     *
     * @param folderID
     * @return domain
     */

    public FolderDomain getFolderByFolderID(long folderID, int accountId) {

        // Looks up by the pair of folder id and account id and returns the first match, or null.
        FolderDomain folder = null;

        Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_FOLDERS,
                allColumns,
                DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID + " = " + folderID
                        + " AND " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                null, null, null, null);

        List<FolderDomain> folders = manageCursor(cursor);
        if (folders != null && !folders.isEmpty()) {
            folder = folders.get(0);
        }

        return folder;
    }


    /**
     * Get folder by folderName
     *
     * @param folderName
     * @return domain
     */
    public FolderDomain getFolderByFolderName(String folderName, int accountId) {

        FolderDomain folder = null;

        // The name is bound as a ? argument, so quotes or other SQL characters in it are matched
        // literally.
        Cursor cursor = getDatabase().query(
                DatabaseHelper.TABLE_FOLDERS,
                allColumns,
                DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId
                        + " AND " + DatabaseHelper.COLUMN_FOLDERS_FOLDER_NAME + " = ?",
                new String[]{folderName}, null, null, null);

        List<FolderDomain> folders = manageCursor(cursor);
        if (folders != null && !folders.isEmpty()) {
            folder = folders.get(0);
        }

        return folder;
    }

    /**
     * Get count folders
     *
     * @return
     */

    public int getCountFolders(int accountId) {

        // Counts the folder rows stored for this account; the result is 0 when it has none.
        Cursor mCount = getDatabase().rawQuery("SELECT count(*) FROM " + DatabaseHelper.TABLE_FOLDERS
                + " WHERE " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId, null);

        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        return count;

    }

    /**
     * Manage folders cursor to list
     *
     * @param cursor
     * @return
     */

    private List<FolderDomain> manageCursor(Cursor cursor) {
        // Collects rows from the first until past the end, then closes the cursor. An empty result
        // gives an empty list, never null.
        cursor.moveToFirst();

        List<FolderDomain> folders = new ArrayList<FolderDomain>();
        while (!cursor.isAfterLast()) {
            FolderDomain folder = cursorToFolder(cursor);

            folders.add(folder);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return folders;

    }

    /**
     * @param cursor
     * @return folder
     */

    private FolderDomain cursorToFolder(Cursor cursor) {
        FolderDomain folder = new FolderDomain();
        // Indexes follow allColumns: 0 row id, 1 folder id, 2 name, 3 new count, 4 total count and
        // 5 account id. The two counts are read as strings.
        folder.setId(cursor.getInt(0));
        folder.setFolderID(cursor.getString(1));
        folder.setFolderName(cursor.getString(2));
        folder.setNewMessageCount(cursor.getString(3));
        folder.setTotalMessageCount(cursor.getString(4));
        folder.setAccountId(cursor.getInt(5));

        return folder;
    }

}
