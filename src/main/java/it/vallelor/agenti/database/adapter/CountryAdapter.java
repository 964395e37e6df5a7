package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Country;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only access to the countries table.
 */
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
     * Returns the country with the given id, or null when no row matches.
     */
    public Country findById(int id) {

        Cursor mCursor =
                database.query(true, DATABASE_TABLE, Country.FIELDS,
                        "id = " + id, null, null, null, null, null);
        if (mCursor.moveToNext()) {

            Country record = fetchOneByCursor(mCursor);
            mCursor.close();

            return record;
        } else {

            mCursor.close();
            return null;
        }
    }

    /**
     * Maps every row, then closes the cursor. An empty table gives an empty list.
     */
    private List<Country> fetchByCursor(Cursor mCursor) {

        List<Country> records = new ArrayList<>();

        while (mCursor.moveToNext()) {

            Country record = fetchOneByCursor(mCursor);
            records.add(record);
        }

        mCursor.close();

        return records;
    }

    /**
     * Every column read here must be in Country.FIELDS, since getColumnIndex returns -1 for a
     * missing one. numcode and phonecode are read as integers.
     */
    private Country fetchOneByCursor(Cursor mCursor) {

        Country record = new Country();

        record.setId(mCursor.getInt(mCursor.getColumnIndex("id")));
        record.setIso(mCursor.getString(mCursor.getColumnIndex("iso")));
        record.setName(mCursor.getString(mCursor.getColumnIndex("name")));
        record.setNiceName(mCursor.getString(mCursor.getColumnIndex("nicename")));
        record.setIso3(mCursor.getString(mCursor.getColumnIndex("iso3")));
        record.setNumCode(mCursor.getInt(mCursor.getColumnIndex("numcode")));
        record.setPhoneCode(mCursor.getInt(mCursor.getColumnIndex("phonecode")));

        return record;
    }
}
