/*
 * Serves as the base for table services. Each instance owns its own DatabaseHelper, and open()
 * gets the writable database that subclasses reach through getDatabase(). Calls to open and close
 * are counted, so nested pairs share one connection. After two opens and one close the counter is
 * 1 and the helper stays open; the second close brings it to 0 and really closes it.
 */
package com.quavazo.comomail.service;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quavazo.comomail.database.DatabaseHelper;

public class BaseService {

    private static final String TAG = BaseService.class.getSimpleName();

    private SQLiteDatabase database = null;

    private DatabaseHelper dbHelper = null;

    /**
     * Counts this service's open() calls, so each service closes its own helper.
     */
    private int counter = 0;

    public BaseService(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() throws SQLException {

        Log.v(TAG, "++counter=" + ++counter);
        database = dbHelper.getWritableDatabase();
    }

    public void close() {

        // A close with the counter already at 0 leaves it at 0 and still closes the helper.
        if (counter > 0) {
            Log.v(TAG, "--counter=" + --counter);
        } else {
            Log.v(TAG, "counter=" + counter);
        }
        if (counter <= 0) {
            Log.v(TAG, "real close");
            dbHelper.close();
        }
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public void setDbHelper(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

};
