/*
 * Reads and writes payment rows in the payments table through the database handle inherited from
 * AbstractAdapterRemote. Cursors are mapped to Payment objects by fetchOneByCursor and closed by
 * fetchByCursor once every row is read. insert writes a row and reads it back by its new id.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Payment;

import java.util.ArrayList;
import java.util.List;

public class PaymentAdapter extends AbstractAdapterRemote {
    private static final String LOG_TAG = "PaymentAdapter";

    public static final String DATABASE_TABLE = "payments";

    // Costruttore
    public PaymentAdapter(Context context) {
        super(context);
    }

    /**
     * Returns all payment rows in no set order; the caller must close the cursor.
     */
    public Cursor getAllCursor()
    {
        return database.query(DATABASE_TABLE, Payment.FIELDS,
                null, null, null, null, null);
    }

    public List<Payment> getAll()
    {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    /**
     * Maps only the first row of a distinct id query; when no row matches, null is returned.
     */
    public Payment findById(int id)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                Payment.FIELDS, "id = " + id, null, null,
                null, null, null);

        Payment item = null;

        while (cursor.moveToNext()) {

            item = fetchOneByCursor(cursor);

            break;
        }
        if (item != null) {
            cursor.close();
        }
        return item;
    }

    /**
     * The new row id from insertOrThrow is cast to int and re-read so the caller receives the
     * stored row; any exception is printed and turns into null.
     */
    public Payment insert(String code, String description) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("description", description);

        try {
            long id = database.insertOrThrow(DATABASE_TABLE, null, values);
            return findById((int) id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<Payment> fetchByCursor(Cursor cursor) {

        List<Payment> items = new ArrayList<Payment>();

        while (cursor.moveToNext()) {

            items.add(fetchOneByCursor(cursor));

        }

        cursor.close();

        return items;
    }

    private Payment fetchOneByCursor(Cursor cursor) {

        Payment item = new Payment();

        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        item.setCode(cursor.getString(cursor.getColumnIndex("code")));

        item.setDescription(cursor.getString(cursor.getColumnIndex("description")));

        return item;
    }
}
