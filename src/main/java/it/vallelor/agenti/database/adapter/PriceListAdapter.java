/*
 * Reads price list rows from the price_lists table through the database handle inherited from
 * AbstractAdapterRemote, with lookups by id, by code and by customer. Every multi-row result is
 * sorted by code ascending, and fetchByCursor closes the cursor after mapping each row to a
 * PriceList with fetchOneByCursor.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.PriceList;

import java.util.ArrayList;
import java.util.List;

public class PriceListAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = "PriceListAdapter";

    public static final String DATABASE_TABLE = "price_lists";

    // Costruttore
    public PriceListAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor()
    {
        return database.query(DATABASE_TABLE, PriceList.FIELDS,
                null, null, null, null, "price_lists.code ASC");
    }

    public List<PriceList> getAll()
    {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    /**
     * Joins price_lists to customer_price_lists on the price list id and keeps the links of one
     * customer, sorted by code; with no links the result is an empty list.
     */
    public List<PriceList> getByCustomerId(int customerId)
    {
        String query = "SELECT price_lists.* FROM " +
                "price_lists INNER JOIN customer_price_lists ON " +
                "(price_lists.id = customer_price_lists.price_list) " +
                "WHERE customer = " + customerId +
                    " ORDER BY " + DATABASE_TABLE + ".code ASC";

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
     * LIKE is used with the code bound as given, so no wildcards are added: the match ignores
     * ASCII case, a % or _ inside the code acts as a wildcard, and a null code becomes the text
     * "null". Only the first match is returned, or null when none.
     */
    public PriceList findByCode(String code)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                PriceList.FIELDS, "code like ?", new String[]{String.valueOf(code)}, null,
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

    private List<PriceList> fetchByCursor(Cursor cursor) {

        List<PriceList> items = new ArrayList<>();

        while (cursor.moveToNext()) {

            items.add(fetchOneByCursor(cursor));

        }

        cursor.close();

        return items;
    }

    private PriceList fetchOneByCursor(Cursor cursor) {

        PriceList item = new PriceList();

        // The currency column is read as an int and kept as the currency id.
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        item.setCode(cursor.getString(cursor.getColumnIndex("code")));

        item.setCurrencyId(cursor.getInt(cursor.getColumnIndex("currency")));

        return item;
    }
}
