package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Currency;

import java.util.ArrayList;
import java.util.List;

/**
 * Read and write access to the currencies table.
 */
public class CurrencyAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "currencies";
    private static final String LOG_TAG = "CurrencyAdapter";

    public CurrencyAdapter(Context context) {
        super(context);
    }

    /**
     * Crea il record in base ai parametri passati
     */
    private ContentValues createContentValues(String code, String description) {

        // Only code and description are set, so inserts leave the id to the table and updates
        // never change it.
        ContentValues initialValues = new ContentValues();

        initialValues.put("code", code);
        initialValues.put("description", description);

        return initialValues;
    }

    /**
     * Crea un record in base ai parametri e lo inserisce nel database
     *
     * @return l'id della riga creata
     * @throws SQLException se il record non viene creato
     */
    public long createCurrency(String code, String description) {

        ContentValues initialValues = createContentValues(code, description);

        // insertOrThrow throws SQLException when the insert fails, instead of returning -1 as
        // insert does.
        return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Aggiorna il record della riga in base ai parametri passati
     *
     * @return ritorna vero se l'aggiornamento viene effettuato altrimenti torna falso
     */
    public boolean updateCurrency(long id, String code, String description) {

        ContentValues newValues = createContentValues(code, description);

        // Both columns are overwritten, so a null argument writes null. Returns false when no row
        // has that id.
        return database.update(DATABASE_TABLE, newValues, "id=" + id, null) > 0;
    }

    /**
     * Cancella la riga con l'id indicato
     *
     * @return ritorna vero se la cancellazione viene effettuata altrimenti torna falso
     */
    public boolean deleteCurrency(long id) {

        // Returns false when no row has that id.
        return database.delete(DATABASE_TABLE, "id=" + id, null) > 0;
    }

    /**
     * Prende tutte le riga
     *
     * @return a cursor over all rows of the table
     */
    public Cursor getAllCursor() {

        return database.query(DATABASE_TABLE, Currency.FIELDS, null, null, null, null, null);
    }

    public List<Currency> getAll() {

        return fetchByCursor(getAllCursor());
    }

    public Currency findById(int id) {

        Cursor cursor =
                database.query(true, DATABASE_TABLE, Currency.FIELDS,
                        "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {

            Currency record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            return null;
        }
    }

    /**
     * Substring match on code, ignoring ASCII case: "EU" matches every code that contains it. An
     * empty code returns every row. The three columns selected are exactly the ones
     * fetchOneByCursor reads.
     */
    public List<Currency> getByCode(String code) {

        Cursor cursor =
                database.query(true, DATABASE_TABLE, new String[]{"id", "code", "description"},
                        "code like ?", new String[]{"%" + code + "%"}, null, null, null, null);

        return fetchByCursor(cursor);
    }

    /**
     * Maps every row, then closes the cursor. An empty result gives an empty list.
     */
    private List<Currency> fetchByCursor(Cursor cursor) {

        List<Currency> records = new ArrayList<>();

        while (cursor.moveToNext()) {

            Currency record = fetchOneByCursor(cursor);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    private Currency fetchOneByCursor(Cursor cursor) {

        Currency record = new Currency();

        record.setId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setCode(cursor.getString(cursor.getColumnIndex("code")));
        record.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        return record;
    }
}
