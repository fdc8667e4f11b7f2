/*
 * Reads and writes mail message rows in the messages table through the database handle that
 * BaseService provides via getDatabase(). Writes copy a MessageDomain's getters into
 * ContentValues. Reads either hand an open Cursor to the caller, or pass it through manageCursor
 * and cursorToMessage, which turn each row into a MessageDomain and close the cursor.
 * cursorToMessage reads most columns by position, so any query whose rows it maps must select
 * allColumns in its declared order. Account and row ids are joined into the WHERE text as numbers,
 * while strings such as message ids, folders and dates are passed as bound ? arguments.
 */
package com.quavazo.comomail.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.domain.MessageDomain;

import java.util.ArrayList;
import java.util.List;

public class MessageService extends BaseService
{
    /**
     * Tag passed to Log.w for the warnings written by the lookup methods below.
     */
    private final static String TAG = MessageService.class.getSimpleName();
    /**
     * Shared instance that getIstance fills on its first call; the constructor is public as well,
     * so other instances can still be built directly.
     */
    private static MessageService instance;

    /**
     * Positions here are what cursorToMessage reads: index 0 is COLUMN_ID, 5 the message id, 14
     * the account id and 15 the replied flag, while COLUMN_MESSAGES_IS_HTML at 16 is looked up by
     * name. Inserting or reordering any entry before index 16 shifts every value cursorToMessage
     * assigns.
     */
    private String[] allColumns = { DatabaseHelper.COLUMN_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_SENDER,
			            	        DatabaseHelper.COLUMN_MESSAGES_SENDING_USER_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_SUBJECT,
			            	        DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_READ,
			            	        DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE,
			            	        DatabaseHelper.COLUMN_BODY,
			            	        DatabaseHelper.COLUMN_MESSAGES_ITEM_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_FOLDER,
			            	        DatabaseHelper.COLUMN_MESSAGES_ITEM_TITLE,
			            	        DatabaseHelper.COLUMN_MESSAGES_EXTERNAL_MESSAGE_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_LAST_DATE_UPDATE,
			            	        DatabaseHelper.COLUMN_ACCOUNT_ID,
			            	        DatabaseHelper.COLUMN_MESSAGES_REPLIED,
                                    DatabaseHelper.COLUMN_MESSAGES_IS_HTML};
    private Context context;
    
    /**
     * Synchronized, so two threads calling at the same time cannot each build an instance. Once
     * the instance exists, the context argument of later calls is ignored.
     */
    public static synchronized MessageService getIstance(Context context)
    {
    	if (instance == null) instance = new MessageService(context);
    	return instance;
    }

    public MessageService(Context context)
    {
       super(context);
       this.context = context;
    }

    /**
     * Inserts one row holding sixteen message columns and leaves COLUMN_ID to the database; the
     * return value is the new row id. insertOrThrow throws SQLException on failure instead of
     * returning -1. The COLUMN_ID null-column hack only matters for an empty ContentValues, which
     * cannot happen here.
     */
    public long createMessage(MessageDomain message)
    {
    	ContentValues values = new ContentValues();
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SENDER, message.getSender());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SENDING_USER_ID, message.getSendingUserID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID, message.getRecipientUserID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SUBJECT, message.getSubject());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID, message.getMessageID());
    	// The read and replied flags are compared against the text 'false' by the queries below,
    	// so whatever these getters store must use that spelling for those filters to match.
    	values.put(DatabaseHelper.COLUMN_MESSAGES_READ, message.getRead());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE, message.getReceiveDate());
    	values.put(DatabaseHelper.COLUMN_BODY, message.getBody());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_ITEM_ID, message.getItemID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_FOLDER, message.getFolder());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_ITEM_TITLE, message.getItemTitle());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_EXTERNAL_MESSAGE_ID, message.getExternalMessageID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_LAST_DATE_UPDATE, message.getLastDateUpdate());
    	values.put(DatabaseHelper.COLUMN_ACCOUNT_ID, message.getAccountId());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_REPLIED, message.getReplied());
        // The boolean is stored as an integer, 1 or 0, and cursorToMessage reads it back with
        // getInt(...) > 0.
        values.put(DatabaseHelper.COLUMN_MESSAGES_IS_HTML, message.isHtml());

        return getDatabase().insertOrThrow(DatabaseHelper.TABLE_MESSAGES, DatabaseHelper.COLUMN_ID, values);
    }

    /**
     * Rewrites all sixteen columns, including the message id and account id, on every row whose
     * message id equals message.getMessageID(). The WHERE clause has no account filter, so rows in
     * different accounts that share that message id are all rewritten.
     */
    public void updateMessage(MessageDomain message)
    {
    	ContentValues values = new ContentValues();
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SENDER, message.getSender());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SENDING_USER_ID, message.getSendingUserID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID, message.getRecipientUserID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SUBJECT, message.getSubject());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID, message.getMessageID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_READ, message.getRead());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE, message.getReceiveDate());
    	values.put(DatabaseHelper.COLUMN_BODY, message.getBody());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_ITEM_ID, message.getItemID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_FOLDER, message.getFolder());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_ITEM_TITLE, message.getItemTitle());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_EXTERNAL_MESSAGE_ID, message.getExternalMessageID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_LAST_DATE_UPDATE, message.getLastDateUpdate());
    	values.put(DatabaseHelper.COLUMN_ACCOUNT_ID, message.getAccountId());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_REPLIED, message.getReplied());
        values.put(DatabaseHelper.COLUMN_MESSAGES_IS_HTML, message.isHtml());

        // The affected-row count is discarded; when no row matches, nothing is updated and no row
        // is inserted.
        getDatabase().update(DatabaseHelper.TABLE_MESSAGES, values, DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID + " = ?", new String[] {message.getMessageID()});
    }

    /**
     * Removes every row with this message id, whatever account it belongs to.
     */
    public void deleteMessageByMessageId(String messageID)
    {
    	getDatabase().delete(DatabaseHelper.TABLE_MESSAGES,
                             DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID + " = ?",
                             new String[] {messageID});
    }

    /**
     * Deletes by primary key; the int is joined into the clause, so no bound arguments are needed.
     */
    public void deleteMessageById(int id)
    {
    	getDatabase().delete(DatabaseHelper.TABLE_MESSAGES,
                             DatabaseHelper.COLUMN_ID + " = " + id,
                             null);
    }

    /**
     * Removes every message of the account, across all folders.
     */
    public void deleteAllMessages(int accountId)
    {
    	getDatabase().delete(DatabaseHelper.TABLE_MESSAGES,
                             DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                             null);
    }

    /**
     * folderID is compared with COLUMN_MESSAGES_FOLDER, the same column that
     * getMessagesCursorByIdOfFolder matches against the folders table's COLUMN_FOLDERS_FOLDER_ID.
     */
    public void deleteMessagesInFolder(int accountId,
                                       String folderID)
    {
    	getDatabase().delete(DatabaseHelper.TABLE_MESSAGES,
                             DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId +
                             " AND " + DatabaseHelper.COLUMN_MESSAGES_FOLDER + " = ?",
                             new String[] {folderID});
    }

    /**
     * Deletes the account's messages in one folder whose receive date is at or before maxDateTime.
     * The bound is inclusive, so a message received exactly at maxDateTime is removed as well.
     */
    public void deleteMessagesByMaxTimeInFolder(int accountId,
    											String folder,
    											String maxDateTime)
    {
    	getDatabase().delete(DatabaseHelper.TABLE_MESSAGES,
                             DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId +
                             " AND " + DatabaseHelper.COLUMN_MESSAGES_FOLDER + " = ?" + 
                             " AND " + DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " <= ?",
                             new String[] {folder, maxDateTime});
    }

    /**
     * Returns the whole account newest first, by receive date descending; an account with no rows
     * gives an empty list, not null.
     */
    public List<MessageDomain> getAllMessages(int accountId)
    {
    	Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                                            null,
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " DESC");
    	List<MessageDomain> messages = manageCursor(cursor);
    	return messages;
    }

	/**
	 * Returns the receive date of the account's earliest message that is unread or unreplied.
	 * Ascending order with limit "1" picks the oldest match, and "" comes back when no message
	 * qualifies.
	 */
	public String getLastTimeUnreadOrUnrepiedMessage(int accountId)
    {
        String[] msgColumns = {DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE};
    	String sRes = "";
		Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
				                            msgColumns,
				                            DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId +
                                            " AND " + " ( " + DatabaseHelper.COLUMN_MESSAGES_READ + " = 'false'" + 
                                            " OR " + DatabaseHelper.COLUMN_MESSAGES_REPLIED + " = 'false' )" + " ", 
                                            null,
				                            null,
				                            null,
				                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " ASC",
				                            "1");	

        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body never
        // runs and sRes stays "". With limit 1, the loop runs at most once.
        cursor.moveToFirst();
        try
        {
            while (!cursor.isAfterLast())
            {
                sRes = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        finally 
        {
            cursor.close();
        }
    	return sRes;
    }

    /**
     * Same lookup as getLastTimeUnreadOrUnrepiedMessage, narrowed to one folder; the folder is the
     * single bound argument, and "" comes back when nothing matches.
     */
    public String getLastTimeUnreadOrUnrepiedMessageByFolder(int accountId, String folder)
    {
        String[] msgColumns = {DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE};
        String sRes = "";
        Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            msgColumns,
                                            DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId +
                                            " AND " + DatabaseHelper.COLUMN_MESSAGES_FOLDER + " = ?" + 
                                            " AND " + " ( " + DatabaseHelper.COLUMN_MESSAGES_READ + " = 'false'" + 
                                            " OR " + DatabaseHelper.COLUMN_MESSAGES_REPLIED + " = 'false' )" + " ", 
                                            new String[] {folder},
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " ASC",
                                            "1");   

        cursor.moveToFirst();
        try
        {
            while (!cursor.isAfterLast())
            {
                sRes = cursor.getString(0);
                cursor.moveToNext();
            }
        }
        finally 
        {
            cursor.close();
        }
        return sRes;
    }

    /**
     * Returns an open cursor over allColumns that the caller must close. idOfFolder is a row id in
     * the folders table, and the subquery turns it into that row's COLUMN_FOLDERS_FOLDER_ID before
     * comparing it with the message folder. Messages received at or after maxDateTimeLimit are
     * kept, newest first. If no folder row has that id, the subquery yields NULL, = NULL matches
     * nothing, and the cursor is empty.
     */
    public Cursor getMessagesCursorByIdOfFolder(int accountId,
                                                int idOfFolder,
                                                String maxDateTimeLimit)
    {
    	Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId + " AND " + DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " >= ?" +
                                            " AND " + DatabaseHelper.COLUMN_MESSAGES_FOLDER + " = (SELECT " + DatabaseHelper.COLUMN_FOLDERS_FOLDER_ID +
                                            " FROM " + DatabaseHelper.TABLE_FOLDERS + " WHERE " + DatabaseHelper.COLUMN_ID + " = " + idOfFolder + ")",
                                            new String[] {maxDateTimeLimit},
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " DESC");
        return cursor;
    }

    /**
     * Same rows as the cursor variant, mapped to MessageDomain objects; manageCursor closes the
     * cursor.
     */
    public List<MessageDomain> getMessagesByIdOfFolder(int accountId,
                                                       int idOfFolder,
                                                       String maxDateTimeLimit)
    {
    	Cursor cursor = getMessagesCursorByIdOfFolder(accountId, idOfFolder, maxDateTimeLimit);
    	
    	List<MessageDomain> messages = manageCursor(cursor);
    	return messages;
    }

    /**
     * Selects the messages on itemId whose sender is user1 or user2 and whose recipient user id is
     * user1 or user2. The set includes both directions, and also messages a user sent to
     * themselves. Results are oldest first. A limit of 0 or less passes null, meaning no LIMIT; a
     * limit of 3 becomes the text "3".
     */
    private Cursor _getMessagesCursorByItemIdAndSenderRecipient_(int accountId,
                                                                String itemId,
                                                                String user1,
                                                                String user2,
                                                                int limit,
                                                                String[] msgColumns)
    {
        // user names are bound as arguments so quotes in them cannot alter the query
        String sUser1 = String.valueOf(user1);
        // String.valueOf turns a null user, here and for sUser1 above, into the text "null", so no
        // null enters the bound arguments. Such a user then matches only rows that hold that
        // literal text.
        String sUser2 = String.valueOf(user2);
        Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            msgColumns,
                                            DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId +
                                            " AND " + DatabaseHelper.COLUMN_MESSAGES_ITEM_ID + " = ?" +
                                            " AND " + " ( " + DatabaseHelper.COLUMN_MESSAGES_SENDER + " = ?" +
                                            " OR " + DatabaseHelper.COLUMN_MESSAGES_SENDER + " = ? ) " +
                                            " AND " + " ( " + DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID + " = ?" +
                                            " OR " + DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID + " = ? ) ", 
                                            new String[] {itemId, sUser1, sUser2, sUser1, sUser2},
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " ASC",
                                            limit > 0 ? Integer.toString(limit) : null);
        return cursor;
    }

    /**
     * Uses allColumns so that the rows can be passed to cursorToMessage; the caller must close the
     * returned cursor.
     */
    public Cursor getMessagesCursorByItemIdAndSenderRecipient_(int accountId,
                                                               String itemId,
                                                               String user1,
                                                               String user2,
                                                               int limit)
	{
	    return _getMessagesCursorByItemIdAndSenderRecipient_(accountId, itemId, user1, user2, limit, allColumns);
	}

	/**
	 * Returns the distinct message ids of the conversation in first-seen order, which is ascending
	 * receive date. The limit counts rows before duplicates are dropped: with limit 5 and two rows
	 * sharing one id, four ids come back.
	 */
	public List<String> getMessageIDsByItemIdAndSenderRecipient_(int accountId,
			                                                     String itemId,
			                                                     String user1,
			                                                     String user2,
			                                                     int limit)
	{
        String[] msgColumns = {DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID};
        Cursor cursor = _getMessagesCursorByItemIdAndSenderRecipient_(accountId, itemId, user1, user2, limit, msgColumns);
        
        List<String> lsRes = new ArrayList<String>();
        
        cursor.moveToFirst();
        try
        {
            while (!cursor.isAfterLast())
            {
            	if (!lsRes.contains(cursor.getString(0)))
            	{
            		lsRes.add(cursor.getString(0));
            	}
                cursor.moveToNext();
            }
        }
        finally 
        {
            cursor.close();
        }
        return lsRes;
	}

	/**
	 * Open cursor of at most one row over allColumns, for callers that map it themselves with
	 * cursorToMessage and then close it.
	 */
	public Cursor getMessageCursorById(int id)
	{
        return getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                   allColumns,
                                   DatabaseHelper.COLUMN_ID + " = " + id,
                                   null,
                                   null,
                                   null,
                                   null,
                                   "1");
	}

    /**
     * Returns the row with this primary key as a MessageDomain, or null when no row exists or the
     * cursor is null.
     */
    public MessageDomain getMessageById(int id)
    {
    	Cursor cursor = getMessageCursorById(id);
    	
    	MessageDomain MessageDomain = null;
    	if (cursor != null)
    	{
	        try
	        {
	        	cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	            	MessageDomain = cursorToMessage(cursor);
	                cursor.moveToNext();
	            }
	        }
	        finally 
	        {
	            cursor.close();
	        }
    	}
        return MessageDomain;
    }

    /**
     * Matches on message id alone, with LIMIT 1 and no ORDER BY, so when several rows share the
     * id, which one is returned is not defined. Returns null when none matches.
     */
    public MessageDomain getMessageByMessageId(int accountId, String messageId)
    {
        Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID + " = ?",
                                            new String[] {messageId},
                                            null,
                                            null,
                                            null,
                                            "1");
    	MessageDomain MessageDomain = null;
    	if (cursor != null)
    	{
	        try
	        {
	        	cursor.moveToFirst();
	            while (!cursor.isAfterLast())
	            {
	            	MessageDomain = cursorToMessage(cursor);
	                cursor.moveToNext();
	            }
	        }
	        finally 
	        {
	            cursor.close();
	        }
    	}
        return MessageDomain;
    }

    /**
     * Unreplied messages of the account, newest first; an empty list when there are none.
     */
    public List<MessageDomain> getNotRepliedMessages(int accountId)
    {
    	Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_MESSAGES_REPLIED + " = 'false' AND " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                                            null,
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " DESC");
    	List<MessageDomain> messages = manageCursor(cursor);
    	return messages;
    }

    /**
     * Unread messages of the account, newest first; uses the same 'false' text test as
     * getCountNotReadMessages.
     */
    public List<MessageDomain> getNotReadMessages(int accountId)
    {
        Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            allColumns,
                                            DatabaseHelper.COLUMN_MESSAGES_READ + " = 'false' AND " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                                            null,
                                            null,
                                            null,
                                            DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " DESC");
        List<MessageDomain> messages = manageCursor(cursor);
        return messages;
    }

    /**
     * count(*) always yields exactly one row, even when nothing matches, so getInt(0) then returns
     * 0 rather than failing.
     */
    public int getCountNotReadMessages(int accountId)
    {
        Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM " + DatabaseHelper.TABLE_MESSAGES +
                                               " WHERE " + DatabaseHelper.COLUMN_MESSAGES_READ + " = 'false' AND " +
                                               DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId,
                                               null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

	/**
	 * Logs a warning and returns null when the message is null, its account id is negative, or its
	 * message id is empty; callers cannot tell these cases apart from "no duplicate". An account
	 * id of 0 passes the check.
	 */
	public MessageDomain isUniqueMessageByAccountIdAndMessageId(MessageDomain message)
	{
		/**
		 * Returns:
		 *    the message which caused of failure of uniqueness or null
		 */

		MessageDomain existMessage = null;
		
    	if (message == null)
    	{
            Log.w(TAG, "isUniqueMessageByAccountIdAndItemID: message is null");
    	}
    	else
    	{
            if(message.getAccountId() < 0)
            {
                Log.w(TAG, "isUniqueMessageByAccountIdAndItemID: Error by acountID");
            }
            else
            {
                if(TextUtils.isEmpty(message.getMessageID()))
                {
                    Log.w(TAG, "isUniqueMessageByAccountIdAndItemID: Error by MessageID");
                }
                else
                {
                    // The duplicate test here covers account, message id and receive date
                    // together, so a stored message with the same id but a different receive date
                    // does not count. If several rows match, the last one read is returned.
                    Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                                        this.allColumns,
                                                        DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + message.getAccountId() +
                                                        " AND " + DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID + " = ?" +
                                                        " AND " + DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " = ?",
                                                        new String[] {message.getMessageID(), message.getReceiveDate()},
                                                        null,
                                                        null,
                                                        null);
                    if (cursor != null)
                    {
                        try
                        {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast())
                            {
                                existMessage = cursorToMessage(cursor);
                                cursor.moveToNext();
                            }
                        }
                        finally 
                        {
                            cursor.close();
                        }
                    } 

                }
            }
        }

        return existMessage;
	}

	/**
	 * Counts rows with the same account and message id; the receive date is ignored, unlike in
	 * isUniqueMessageByAccountIdAndMessageId. Returns true for one or more matches.
	 */
	public boolean isExists(MessageDomain message)
	{
		// SELECT count(*) FROM messages WHERE accountId=10 AND messageID=54523
        Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM " + DatabaseHelper.TABLE_MESSAGES + 
				                                    " WHERE " + DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + message.getAccountId() +
				                                    " AND " + DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID + " = ?", new String[] {message.getMessageID()});
		cursor.moveToFirst();
		int iRes = cursor.getInt(0);
		cursor.close();
	    return iRes > 0;
	}

	/**
	 * Updates rows matching the message's account and message id, writing twelve columns. The
	 * body, message id, account id and is-html columns are not put, so they keep their stored
	 * values. isExists uses the same match, so a true result from it means this update reaches at
	 * least one row.
	 */
	public void updateExists(MessageDomain message)
	{
    	ContentValues values = new ContentValues();
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SENDER, message.getSender());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SENDING_USER_ID, message.getSendingUserID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID, message.getRecipientUserID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_SUBJECT, message.getSubject());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_READ, message.getRead());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE, message.getReceiveDate());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_ITEM_ID, message.getItemID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_FOLDER, message.getFolder());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_ITEM_TITLE, message.getItemTitle());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_EXTERNAL_MESSAGE_ID, message.getExternalMessageID());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_LAST_DATE_UPDATE, message.getLastDateUpdate());
    	values.put(DatabaseHelper.COLUMN_MESSAGES_REPLIED, message.getReplied());
        getDatabase().update(DatabaseHelper.TABLE_MESSAGES,
                             values,
                             DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + message.getAccountId() + " AND " + DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID + " = ?",
                             new String[] {message.getMessageID()});
	}

	/**
	 * Distinct message ids in one folder of the account with a receive date at or after checkTime.
	 * There is no ORDER BY, so the order of the list is not defined.
	 */
	public List<String> getMessageIDsByAccAndFolderAndTime(int accountId,
														   String folder,
			                                               String checkTime)
	{
        String[] msgColumns = {DatabaseHelper.COLUMN_MESSAGES_MESSAGE_ID};
        Cursor cursor = getDatabase().query(DatabaseHelper.TABLE_MESSAGES,
                                            msgColumns,
                                            DatabaseHelper.COLUMN_ACCOUNT_ID + " = " + accountId +
                                            " AND " + DatabaseHelper.COLUMN_MESSAGES_FOLDER + " = ?" +
                                            " AND " + DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE + " >= ?",
                                            new String[] {folder, checkTime},
                                            null,
                                            null,
                                            null);
		List<String> lsRes = new ArrayList<String>();
    	// A null cursor is logged and gives an empty list rather than an exception.
    	if (cursor != null)
    	{
	        cursor.moveToFirst();
	        try
	        {
	            while (!cursor.isAfterLast())
	            {
	            	if (!lsRes.contains(cursor.getString(0)))
	            	{
	            		lsRes.add(cursor.getString(0));
	            	}
	                cursor.moveToNext();
	            }
	        }
	        finally 
	        {
	            cursor.close();
	        }
    	}
    	else
    	{
            Log.w(TAG, "getMessageIDsByAccAndFolderAndTime cursor is null");
    	}
    	return lsRes;
	}

    /**
     * Maps every row of a cursor selected with allColumns and closes it in finally, even if
     * cursorToMessage throws. An empty cursor gives an empty list.
     */
    private List<MessageDomain> manageCursor(Cursor cursor)
    {
    	cursor.moveToFirst();
    	List<MessageDomain> messages;
        try
        {
        	messages = new ArrayList<MessageDomain>();
            while (!cursor.isAfterLast())
            {
            	MessageDomain MessageDomain = cursorToMessage(cursor);
                messages.add(MessageDomain);
                cursor.moveToNext();
            }
        }
        finally 
        {
            cursor.close();
        }
        return messages;
    }

    /**
     * Indices 0 to 15 must line up with allColumns, because they are read by position. The is-html
     * column is found by name, and getColumnIndex returns -1 when it is absent, so a projection
     * without it cannot be mapped.
     */
    public static MessageDomain cursorToMessage(Cursor cursor)
    {
    	MessageDomain message = new MessageDomain();
    	message.setId(cursor.getInt(0));
    	message.setSender(cursor.getString(1));
    	message.setSendingUserID(cursor.getString(2));
    	message.setRecipientUserID(cursor.getString(3));
    	message.setSubject(cursor.getString(4));
    	message.setMessageID(cursor.getString(5));
    	message.setRead(cursor.getString(6));
    	message.setReceiveDate(cursor.getString(7));
    	message.setBody(cursor.getString(8));
    	message.setItemID(cursor.getString(9));
    	message.setFolder(cursor.getString(10));
    	message.setItemTitle(cursor.getString(11));
    	message.setExternalMessageID(cursor.getString(12));
    	message.setLastDateUpdate(cursor.getString(13));
    	message.setAccountId(cursor.getInt(14));
    	message.setReplied(cursor.getString(15));
        int htmlIndex = cursor.getColumnIndex(DatabaseHelper.COLUMN_MESSAGES_IS_HTML);
        // A stored 1 gives true and 0 gives false.
        message.setHtml(cursor.getInt(htmlIndex) > 0);
        return message;
    }
}
