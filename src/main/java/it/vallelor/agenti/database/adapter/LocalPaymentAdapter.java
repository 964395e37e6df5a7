/*
 * Reads and writes payment rows in the payments table through the database handle inherited from
 * AbstractAdapterLocal. Queries give cursors that fetchByCursor walks to the end and then closes,
 * with fetchOneByCursor turning each row into a Payment. insert writes a row and then reads it
 * back through findById.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Payment;

import java.util.ArrayList;
import java.util.List;

public class LocalPaymentAdapter extends AbstractAdapterLocal {
    private static final String LOG_TAG = "LocalPaymentAdapter";

    public static final String DATABASE_TABLE = "payments";

    // Costruttore
    public LocalPaymentAdapter(Context context) {
        super(context);
    }

    /**
     * Returns every payment row with the columns in Payment.FIELDS, in no set order; the caller
     * owns the cursor and must close it.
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
     * Runs a distinct query on the id and maps only the first row; when no row has that id the
     * result is null.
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
     * insertOrThrow yields the new row id, which is cast to int and looked up again so the caller
     * gets the row as stored; any failure prints its stack trace and yields null.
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

    /**
     * Returns how many rows were removed, 0 when no row has that id.
     */
    public int deleteById(int id) {
        return database.delete(
                DATABASE_TABLE,
                "id = " + id,
                null
        );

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
