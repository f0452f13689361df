package com.ixbetra;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local store of the login: one row of the user table, whose columns 1 and 2 are the username and
 * the password sent with every request.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        // The file is "ixbetra.db" at schema version 1. Raising the version calls onUpgrade, which
        // changes nothing.
        super(context, "ixbetra.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY, username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns a cursor already on the stored user's row; with no stored user it has no rows.
     */
    public Cursor query_user() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM user", null);
        // Callers get the cursor already on its first row and must close it. With no stored user,
        // moveToFirst returns false and getCount is 0.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Stores the login, replacing any earlier one.
     */
    public void insert_user(String username, String password) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        // Deleting first keeps at most one row, so query_user sees only the latest login.
        db.delete("user", null, null);
        db.insert("user", null, values);
    }
}
