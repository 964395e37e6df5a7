/*
 * Base for adapters over the local database. The context constructor fetches the shared
 * LocalDbHelper and opens its writable database into the protected field that subclasses query.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.vallelor.agenti.database.LocalDbHelper;

public class AbstractAdapterLocal {
    protected SQLiteDatabase database;
    protected LocalDbHelper dbHelper;
    protected Context context;

    /**
     * Leaves all three fields null.
     */
    public AbstractAdapterLocal() {
    }

    public AbstractAdapterLocal(Context context) {
        this.context = context;
        dbHelper = LocalDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    public void open() throws SQLException {

    }

    public void close() {
    }

}
