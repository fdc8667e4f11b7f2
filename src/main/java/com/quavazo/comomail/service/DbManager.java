/*
 * Holds one process-wide SQLite connection behind getIstance. open() gets the writable database
 * only when none is held or the held one is closed, and close() closes the helper. close() keeps
 * the database field, so isOpen() then reports false and the next open() fetches a fresh
 * connection. open() also rebuilds the helper if setDbHelper cleared it. setInstance replaces the
 * shared instance.
 */
package com.quavazo.comomail.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.quavazo.comomail.database.DatabaseHelper;

public class DbManager {

    private static DbManager instance = null;

    private Context context = null;

    private SQLiteDatabase database = null;

    private DatabaseHelper dbHelper = null;

    public static synchronized DbManager getIstance(Context context) {
        if (instance == null) {
            instance = new DbManager(context);
        }
        return instance;
    }

    public DbManager(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(this.context);
    }

    public void open() throws SQLException {

        if (database == null || !database.isOpen()) {
            if (dbHelper == null) {
                dbHelper = new DatabaseHelper(this.context);
            }
            database = dbHelper.getWritableDatabase();
        }
    }


    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public boolean isOpen() {
        // False before the first open(), when no database has been obtained yet.
        return (database != null) ? database.isOpen() : false;
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public void setDbHelper(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static void setInstance(DbManager instance) {
        DbManager.instance = instance;
    }


};
