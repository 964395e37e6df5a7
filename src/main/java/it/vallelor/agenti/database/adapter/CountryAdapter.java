/*
 * Reads the countries table, one Country per row, with a full listing and a lookup by numeric id.
 * Both paths share fetchOneByCursor for the column mapping, and the cursor is closed after
 * reading, even when findById finds nothing.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Country;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "countries";
    private static final String LOG_TAG = "CountryAdapter";

    public CountryAdapter(Context context) {
        super(context);
    }

    /**
     * Prende tutte le riga
     *
     * @return a cursor over all rows of the table
     */
    public Cursor getAllCursor() {

        return database.query(DATABASE_TABLE, Country.FIELDS, null, null, null, null, null);
    }

    public List<Country> getAll() {

        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row with the id, or null when none has it.
     */
    public Country findById(int id) {

        Cursor cursor =
                database.query(true, DATABASE_TABLE, Country.FIELDS,
                        "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {

            Country record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            cursor.close();
            return null;
        }
    }

    /**
     * Walks the cursor from its current position to the end, collecting one Country per row, then
     * closes it; an empty table gives an empty list.
     */
    private List<Country> fetchByCursor(Cursor cursor) {

        List<Country> records = new ArrayList<>();

        while (cursor.moveToNext()) {

            Country record = fetchOneByCursor(cursor);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    private Country fetchOneByCursor(Cursor cursor) {

        Country record = new Country();

        record.setId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setIso(cursor.getString(cursor.getColumnIndex("iso")));
        record.setName(cursor.getString(cursor.getColumnIndex("name")));
        // nicename and iso3 are read as text, while numcode and phonecode are read as ints.
        record.setNiceName(cursor.getString(cursor.getColumnIndex("nicename")));
        record.setIso3(cursor.getString(cursor.getColumnIndex("iso3")));
        record.setNumCode(cursor.getInt(cursor.getColumnIndex("numcode")));
        record.setPhoneCode(cursor.getInt(cursor.getColumnIndex("phonecode")));

        return record;
    }
}
