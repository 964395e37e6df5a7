/*
 * Opens the on-device "remote" SQLite database through one lazily created shared helper, which the
 * article adapters read from. It creates no tables itself, and both upgrade and downgrade end in
 * the empty onCreate.
 */
package it.vallelor.agenti.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RemoteDbHelper extends SQLiteOpenHelper {

    private static RemoteDbHelper db = null;

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "remote";

    private RemoteDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized RemoteDbHelper getInstance(Context context) {
        if (db == null) {
            db = new RemoteDbHelper(context);
        }
        return db;
    }

    /**
     * Only clears the cached reference, so the next getInstance call builds a new helper for the
     * same file.
     */
    public static synchronized void destroyInstance() {
        db = null;
    }

    public void open() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

}
