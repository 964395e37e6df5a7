/*
 * Reads rows of the "language_descriptions" table through the database inherited from
 * AbstractAdapterRemote and maps each to a LanguageDescription. Each row has an id, a language
 * value and a description text. getAll and findById both build a cursor, and the private
 * fetchOneByCursor converts the rows; fetchByCursor also drains the cursor and closes it for the
 * list case.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.LanguageDescription;

import java.util.ArrayList;
import java.util.List;

public class LanguageDescriptionAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "language_descriptions";
    private static final String LOG_TAG = "LanguageDescriptionAdapter";

    public LanguageDescriptionAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, LanguageDescription.FIELDS, null, null, null, null, null);
    }

    public List<LanguageDescription> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row whose id equals the argument, or null when there is none.
     */
    public LanguageDescription findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, LanguageDescription.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            LanguageDescription item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        return null;
    }

    /**
     * Walks the cursor to its end, collecting each mapped row, then closes it. No rows gives an
     * empty list.
     */
    private List<LanguageDescription> fetchByCursor(Cursor cursor) {
        List<LanguageDescription> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            LanguageDescription item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * The language column is read as an int and stored through setLanguageId; description is read
     * as text.
     */
    private LanguageDescription fetchOneByCursor(Cursor cursor) {
        LanguageDescription item = new LanguageDescription();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setLanguageId(cursor.getInt(cursor.getColumnIndex("language")));
        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        return item;
    }
}
