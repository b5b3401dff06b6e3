/*
 * A SQLite helper over one contacts table (number, androidid and time, all text) in contacts.db at
 * schema version 1, kept as one instance per application context. Callers look up a contact's rows
 * by number and set that number's time column.
 */
package com.pelvivik.android.pelvivik.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The contacts held on this device: number, androidid and time. */
public class ContactStore extends SQLiteOpenHelper {

    private static ContactStore instance;
    private final Context context;

    private ContactStore(Context context) {
        super(context, "contacts.db", null, 1);
        this.context = context;
    }

    public static synchronized ContactStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity, so a new Application gets a fresh helper instead of one tied to an
        // old context.
        if (instance == null || instance.context != appContext) {
            instance = new ContactStore(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // There is no key or unique constraint, so one number can have several rows: getContact
        // returns them all and updateTime changes each of them.
        db.execSQL("CREATE TABLE contacts (number TEXT, androidid TEXT, time TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor getContact(String number) {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT * FROM contacts WHERE number = ?", new String[]{number});
    }

    public void updateTime(String number, String time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        getWritableDatabase().update("contacts", values, "number = ?", new String[]{number});
    }
}
