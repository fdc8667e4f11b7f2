/*
 * Defines the SQLite schema for the app's templates, accounts, folders and messages tables, builds
 * them in a new database file, and moves older databases forward by version. SQLiteOpenHelper
 * calls onCreate when the file is new and onUpgrade when the stored version is below
 * DATABASE_VERSION. The public table and column names are the shared vocabulary that other code
 * uses to query these tables. Where a known step applies, an upgrade adds columns in place and
 * keeps existing rows; otherwise it drops and rebuilds the tables.
 */
package com.quavazo.comomail.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	// Database table

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ACCOUNTS_USER_NAME = "userName";
	public static final String COLUMN_ACCOUNTS_TOKEN = "token";
	public static final String COLUMN_ACCOUNTS_IS_ACTIVE = "isActive";
	public static final String COLUMN_ACCOUNTS_LAST_UPDATE = "lastDateUpdate";
    public static final String COLUMN_ACCOUNTS_EXPIRATION_TIME = "expirationTime";
	/**
	 * Used by both the templates table and the messages table.
	 */
	public static final String COLUMN_BODY = "body";
	public static final String TABLE_ACCOUNTS = "accounts";

	public static final String COLUMN_FOLDERS_FOLDER_ID = "folderId";
	public static final String COLUMN_FOLDERS_FOLDER_NAME = "folderName";
	public static final String COLUMN_FOLDERS_NEW_MESSAGE_COUNT = "newMessageCount";
	public static final String COLUMN_FOLDERS_TOTAL_MESSAGE_COUNT = "totalMessageCount";
	/**
	 * Used by both the folders table and the messages table, and refers to accounts._id in each.
	 */
	public static final String COLUMN_ACCOUNT_ID = "accountId";
	public static final String TABLE_FOLDERS = "folders";

	public static final String COLUMN_MESSAGES_SENDER = "sender";
	public static final String COLUMN_MESSAGES_SENDING_USER_ID = "sendingUserID";
	public static final String COLUMN_MESSAGES_RECEPIENT_USER_ID = "recipientUserID";
	public static final String COLUMN_MESSAGES_SUBJECT = "subject";
	public static final String COLUMN_MESSAGES_MESSAGE_ID = "messageID";
	public static final String COLUMN_MESSAGES_READ = "read";
	public static final String COLUMN_MESSAGES_RECEIVE_DATE = "receiveDate";
	public static final String COLUMN_MESSAGES_ITEM_ID = "itemID";
	public static final String COLUMN_MESSAGES_FOLDER = "folder";
	public static final String COLUMN_MESSAGES_ITEM_TITLE = "itemTitle";
	public static final String COLUMN_MESSAGES_LAST_DATE_UPDATE = "lastDateUpdate";
	public static final String COLUMN_MESSAGES_REPLIED = "replied";
	public static final String COLUMN_MESSAGES_EXTERNAL_MESSAGE_ID = "externalMessageID";
	public static final String COLUMN_MESSAGES_IS_HTML = "isHtml";
	
	public static final String TABLE_MESSAGES = "messages";

	/**
	 * Holds the same string as COLUMN_ACCOUNTS_LAST_UPDATE and COLUMN_MESSAGES_LAST_DATE_UPDATE,
	 * so it names the column in either table.
	 */
	public static final String COLUMN_LAST_DATE_UPDATE = "lastDateUpdate";
	public static final String COLUMN_TEMPLATES_NAME = "name";
	public static final String TABLE_TEMPLATES = "templates";

	/**
	 * This table is never created here; the name is kept only so that upgrades can drop it.
	 */
	private static final String _TABLE_MESSAGE_CONTENT = "messageContent";
	// Database creation sql statement
	private static final String CREATE_TEMPLATE_TABLE = "create table "
			+ TABLE_TEMPLATES + " ( " + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_TEMPLATES_NAME
			+ " text, " + COLUMN_BODY + " text " + " ); ";

	/**
	 * Already includes lastDateUpdate and expirationTime, which the upgrade steps add to older
	 * databases, so fresh and upgraded schemas match.
	 */
	private static final String CREATE_ACCOUNTS_TABLE = "create table "
			+ TABLE_ACCOUNTS + " ( " + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_ACCOUNTS_USER_NAME
			+ " text, " + COLUMN_ACCOUNTS_TOKEN + " text, " + COLUMN_ACCOUNTS_IS_ACTIVE + " integer, " + COLUMN_ACCOUNTS_LAST_UPDATE + " text, " + COLUMN_ACCOUNTS_EXPIRATION_TIME + " text "
			+ " ); ";

	/**
	 * The message counts are stored as text, and accountId carries a column-level REFERENCES
	 * constraint to accounts(_id).
	 */
	private static final String CREATE_FOLDER_TABLE = "create table "
			+ TABLE_FOLDERS + " ( " + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_FOLDERS_FOLDER_ID + " text, "
			+ COLUMN_FOLDERS_FOLDER_NAME + " text, "
			+ COLUMN_FOLDERS_NEW_MESSAGE_COUNT + " text, "
			+ COLUMN_ACCOUNT_ID + " integer "
			+ "CONSTRAINT fk_accountsFol_id REFERENCES " + TABLE_ACCOUNTS
			+ " (" + COLUMN_ID + ")"
            + ", "
			+ COLUMN_FOLDERS_TOTAL_MESSAGE_COUNT + " text "
            + " ); ";

	/**
	 * isHtml is NOT NULL default 0, so an insert that omits it stores 0; the 14-to-15 upgrade adds
	 * the column with the same definition.
	 */
	private static final String CREATE_MESSAGE_TABLE = "create table "
			+ TABLE_MESSAGES + " ( " + COLUMN_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_MESSAGES_SENDER + " text, "
			+ COLUMN_MESSAGES_SENDING_USER_ID + " text, "
			+ COLUMN_MESSAGES_RECEPIENT_USER_ID + " text, "
			+ COLUMN_MESSAGES_SUBJECT + " text, "
			+ COLUMN_MESSAGES_MESSAGE_ID + " text, "
			+ COLUMN_MESSAGES_READ + " text, "
			+ COLUMN_MESSAGES_RECEIVE_DATE + " text, "
			+ COLUMN_BODY + " text, "
			+ COLUMN_MESSAGES_ITEM_ID + " text, "
			+ COLUMN_MESSAGES_FOLDER + " text, "
			+ COLUMN_MESSAGES_ITEM_TITLE + " text, "
			+ COLUMN_MESSAGES_LAST_DATE_UPDATE + " text, "
			+ COLUMN_MESSAGES_REPLIED + " text, "
			+ COLUMN_ACCOUNT_ID + " integer "
			+ "CONSTRAINT fk_accounts_id REFERENCES " + TABLE_ACCOUNTS
			+ " (" + COLUMN_ID + ")"
			+ ", "
			+ COLUMN_MESSAGES_EXTERNAL_MESSAGE_ID + " text , "
			+ COLUMN_MESSAGES_IS_HTML + " boolean NOT NULL default 0 "
			+ " ); ";

	public static final String DATABASE_NAME = "ebay.db";

	/**
	 * Raising this value makes existing installs run onUpgrade, so each new version needs its own
	 * step there.
	 */
	private static final int DATABASE_VERSION = 16;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLite accepts a REFERENCES target that does not exist yet, so creating accounts after
		// folders and messages does not fail.
		database.execSQL(CREATE_TEMPLATE_TABLE);

		database.execSQL(CREATE_FOLDER_TABLE);

		database.execSQL(CREATE_MESSAGE_TABLE);

		database.execSQL(CREATE_ACCOUNTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Log.d(TAG, "onUpgrade database from " + oldVersion + " to " + newVersion + " version");

		// Records whether any upgrade step ran; if none did, the tables are rebuilt from scratch
		// below.
		boolean isOK = false;
		// The steps are cumulative: an upgrade from 13 to 16 runs all three in order, while an
		// upgrade from 15 to 16 runs only the last.
		if (oldVersion <= 13 && newVersion >= 14) {
			database.beginTransaction();
			try {
				//Upgrade database from 13 to 14 version: add columns lastDateUpdate in accounts table
				database.execSQL("ALTER TABLE `" + TABLE_ACCOUNTS + "` ADD COLUMN " + COLUMN_ACCOUNTS_LAST_UPDATE + " text ; ");
				// Existing rows get '' instead of NULL in the new column.
				database.execSQL("UPDATE `" + TABLE_ACCOUNTS + "` SET " + COLUMN_ACCOUNTS_LAST_UPDATE + " = ''; ");

				database.setTransactionSuccessful();
			} finally {
				// If a statement throws, endTransaction runs without setTransactionSuccessful, so
				// this step's changes roll back and the exception leaves onUpgrade.
				database.endTransaction();
			}
			isOK = true;
		}
		if (oldVersion <= 14 && newVersion >= 15) {
			database.beginTransaction();
			try {
				//Upgrade database from 14 to 15 version: add columns isHTML in messages table
				database.execSQL("ALTER TABLE `" + TABLE_MESSAGES + "` ADD COLUMN " + COLUMN_MESSAGES_IS_HTML + " boolean NOT NULL default 0; ");
				// A row with a non-empty body is marked as HTML; for a NULL body the comparison
				// yields NULL, so that row keeps 0.
				database.execSQL("UPDATE `" + TABLE_MESSAGES + "` SET " + COLUMN_MESSAGES_IS_HTML + " = 1 WHERE " + COLUMN_BODY + " != ''; ");

				// Removes the older content table if an earlier schema left it behind.
				database.execSQL("DROP TABLE IF EXISTS " + _TABLE_MESSAGE_CONTENT);

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			isOK = true;
		}
		if (oldVersion <= 15 && newVersion >= 16) {
			database.beginTransaction();
			try {
				//Upgrade database from 15 to 16 version: add column expirationTime in accounts table
				database.execSQL("ALTER TABLE `" + TABLE_ACCOUNTS + "` ADD COLUMN " + COLUMN_ACCOUNTS_EXPIRATION_TIME + " text NOT NULL default '' ; ");
				database.execSQL("UPDATE `" + TABLE_ACCOUNTS + "` SET " + COLUMN_ACCOUNTS_EXPIRATION_TIME + " = ''; ");

				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
			isOK = true;
		}

		// This fallback discards all stored data; it also drops messageContent, so no table from
		// an older schema survives.
		if (!isOK) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_TEMPLATES);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_FOLDERS);
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
			database.execSQL("DROP TABLE IF EXISTS " + _TABLE_MESSAGE_CONTENT);
			// Rebuilds the four tables empty, using the same statements as a fresh install.
			onCreate(database);
		}
	}

}
