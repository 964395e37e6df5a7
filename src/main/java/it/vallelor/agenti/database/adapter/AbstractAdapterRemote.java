/*
 * Base for adapters over the remote database. The context constructor fetches the shared
 * RemoteDbHelper and opens its writable database into the protected field that subclasses such as
 * ArticleAdapter query.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.vallelor.agenti.database.RemoteDbHelper;

public class AbstractAdapterRemote {
    protected SQLiteDatabase database;
    protected RemoteDbHelper dbHelper;
    protected Context context;

    /**
     * Leaves all three fields null.
     */
    public AbstractAdapterRemote() {
    }

    public AbstractAdapterRemote(Context context) {
        this.context = context;
        dbHelper = RemoteDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    public void open() throws SQLException {

    }

    public void close() {
    }

}
