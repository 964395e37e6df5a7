/*
 * Reads and writes price list rows in the price_lists table through the database handle inherited
 * from AbstractAdapterLocal. Lists come from fetchByCursor, which walks a cursor to the end and
 * closes it, and each row becomes a PriceList in fetchOneByCursor. insertRow writes a row and
 * reads it back through findById.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.PriceList;

import java.util.ArrayList;
import java.util.List;

public class LocalPriceListAdapter extends AbstractAdapterLocal {

    private static final String LOG_TAG = "LocalPriceListAdapter";

    public static final String DATABASE_TABLE = "price_lists";

    // Costruttore
    public LocalPriceListAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor()
    {
        return database.query(DATABASE_TABLE, PriceList.FIELDS,
                null, null, null, null, null);
    }

    public List<PriceList> getAll()
    {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Finds the price lists linked to one customer through the customer_price_lists join table,
     * matching its price_list column to price_lists.id. Rows come back in no set order, and an
     * empty list is returned when there is no link or the cursor is null.
     */
    public List<PriceList> getByCustomerId(int customerId)
    {
        String query = "SELECT price_lists.* FROM " +
                "price_lists INNER JOIN customer_price_lists ON " +
                "(price_lists.id = customer_price_lists.price_list) " +
                "WHERE customer = " + customerId;

        Cursor cursor = database.rawQuery(query, null);

        if(cursor != null)
            return fetchByCursor(cursor);
        else
            return new ArrayList<PriceList>();
    }

    public PriceList findById(int id)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                PriceList.FIELDS, "id = " + id, null, null,
                null, null, null);

        PriceList priceList = null;

        while (cursor.moveToNext()) {

            priceList = fetchOneByCursor(cursor);

            break;
        }
        if (priceList != null) {
            cursor.close();
        }
        return priceList;
    }

    /**
     * The currency argument goes into the currency column, which is read back as the currency id;
     * on any insert failure the stack trace is printed and null is returned.
     */
    public PriceList insertRow(String code, int currency) {
        ContentValues values = new ContentValues();
        values.put("code", code);

        values.put("currency", currency);

        try {
            long id = database.insertOrThrow(DATABASE_TABLE, null, values);
            return findById((int) id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<PriceList> fetchByCursor(Cursor cursor) {

        List<PriceList> items = new ArrayList<PriceList>();

        while (cursor.moveToNext()) {

            items.add(fetchOneByCursor(cursor));

        }

        cursor.close();

        return items;
    }

    private PriceList fetchOneByCursor(Cursor cursor) {

        PriceList item = new PriceList();

        // Columns are looked up by name, so their order in PriceList.FIELDS does not matter, but
        // the id, code and currency columns must be in the result.
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        item.setCode(cursor.getString(cursor.getColumnIndex("code")));

        item.setCurrencyId(cursor.getInt(cursor.getColumnIndex("currency")));

        return item;
    }
}
