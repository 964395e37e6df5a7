/*
 * Reads rows of the "languages" table through the database inherited from AbstractAdapterRemote
 * and maps each one to a Language with an id, a code and a preset. The public queries build
 * cursors, and the private fetch methods turn the rows into objects. For lists, the cursor is also
 * closed.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Language;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "languages";
    private static final String LOG_TAG = "LanguageAdapter";

    public LanguageAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, Language.FIELDS, null, null, null, null, null);
    }

    public List<Language> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row with the given id, or null when no row matches.
     */
    public Language findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, Language.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Language item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        return null;
    }

    /**
     * Maps every row left in the cursor and then closes it. An empty cursor gives an empty list.
     */
    private List<Language> fetchByCursor(Cursor cursor) {
        List<Language> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            Language item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Both code and preset are read as strings; only id is read as an int.
     */
    private Language fetchOneByCursor(Cursor cursor) {
        Language item = new Language();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
        item.setPreset(cursor.getString(cursor.getColumnIndex("preset")));
        return item;
    }
}
