/*
 * Reads the country_locales table into CountryLocale entities, each holding a country id, two- and
 * three-letter language codes and a culture string. getAll and findById both route rows through
 * fetchOneByCursor, and the cursor is closed after a full listing or a hit.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CountryLocale;

import java.util.ArrayList;
import java.util.List;

public class CountryLocaleAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "country_locales";
    private static final String LOG_TAG = "CountryLocaleAdapter";

    public CountryLocaleAdapter(Context context) {
        super(context);
    }

    /**
     * Prende tutte le riga
     *
     * @return a cursor over all rows of the table
     */
    public Cursor getAllCursor() {

        return database.query(DATABASE_TABLE, CountryLocale.FIELDS, null, null, null, null, null);
    }

    public List<CountryLocale> getAll() {

        return fetchByCursor(getAllCursor());
    }

    public CountryLocale findById(int id) {

        // The id goes into the selection as a number. A hit returns the first row mapped and
        // closes the cursor, a miss returns null.
        Cursor cursor =
                database.query(true, DATABASE_TABLE, CountryLocale.FIELDS,
                        "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {

            CountryLocale record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            return null;
        }
    }

    /**
     * Collects one CountryLocale per remaining cursor row, then closes the cursor; an empty table
     * gives an empty list.
     */
    private List<CountryLocale> fetchByCursor(Cursor cursor) {

        List<CountryLocale> records = new ArrayList<>();

        while (cursor.moveToNext()) {

            CountryLocale record = fetchOneByCursor(cursor);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    private CountryLocale fetchOneByCursor(Cursor cursor) {

        CountryLocale record = new CountryLocale();

        record.setId(cursor.getInt(cursor.getColumnIndex("id")));
        // The country column is read as an integer into countryId.
        record.setCountryId(cursor.getInt(cursor.getColumnIndex("country")));
        record.setTwoLetterLang(cursor.getString(cursor.getColumnIndex("two_letter_lang")));
        record.setThreeLetterLang(cursor.getString(cursor.getColumnIndex("three_letter_lang")));
        record.setCulture(cursor.getString(cursor.getColumnIndex("culture")));

        return record;
    }
}
