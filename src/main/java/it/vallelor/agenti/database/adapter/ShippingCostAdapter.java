/*
 * Reads shipping cost bands from the shipping_costs table through the database handle inherited
 * from AbstractAdapterRemote, each band holding a price and the range of order totals, from
 * target_min to target_max, it covers. getInRange picks the band for an order total, and
 * fetchOneByCursor maps rows to ShippingCost objects for the list and single lookups.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.ShippingCost;

import java.util.ArrayList;
import java.util.List;

public class ShippingCostAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = "ShippingCostAdapter";

    public static final String DATABASE_TABLE = "shipping_costs";

    // Costruttore
    public ShippingCostAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor()
    {
        return database.query(DATABASE_TABLE, ShippingCost.FIELDS,
                null, null, null, null, null);
    }

    public List<ShippingCost> getAll()
    {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    public ShippingCost findById(int id)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                ShippingCost.FIELDS, "id = " + id, null, null,
                null, null, null);

        ShippingCost item = null;

        while (cursor.moveToNext()) {

            item = fetchOneByCursor(cursor);

            break;
        }
        cursor.close();
        return item;
    }

    /**
     * Both bounds are inclusive, so a total of 50 matches a band from 0 to 50 and one from 50 to
     * 100; with no ORDER BY, LIMIT 1 takes whichever row SQLite yields first. The float goes into
     * the SQL as its text, such as 49.9.
     */
    public ShippingCost getInRange(float orderSum)
    {
        String query = "SELECT shipping_costs.* FROM " +
                "shipping_costs WHERE " + orderSum + " >= shipping_costs.target_min AND " +
                orderSum + " <= shipping_costs.target_max LIMIT 1";

        Cursor cursor = database.rawQuery(query, null);

        ShippingCost shippingCost = null;

        while (cursor.moveToNext()) {

            shippingCost = fetchOneByCursor(cursor);

            break;
        }
        cursor.close();
        if (shippingCost != null) {
            return shippingCost;
        }

        // Fallback: range whose target_max is 0
        query = "SELECT shipping_costs.* FROM " +
                "shipping_costs WHERE " + orderSum + " >= shipping_costs.target_min AND " +
                "0 = shipping_costs.target_max LIMIT 1";

        // A target_max of 0 stands for a band with no upper bound: a total of 500 with no bounded
        // match falls into a band with target_min 200 and target_max 0. If this query also finds
        // nothing, null is returned.
        cursor = database.rawQuery(query, null);

        while (cursor.moveToNext()) {

            shippingCost = fetchOneByCursor(cursor);

            break;
        }
        cursor.close();

        return shippingCost;
    }

    private List<ShippingCost> fetchByCursor(Cursor cursor) {

        List<ShippingCost> items = new ArrayList<ShippingCost>();

        while (cursor.moveToNext()) {

            items.add(fetchOneByCursor(cursor));

        }

        cursor.close();

        return items;
    }

    private ShippingCost fetchOneByCursor(Cursor cursor) {

        ShippingCost item = new ShippingCost();

        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        // price and both targets are read as floats, the same type as the order total compared in
        // getInRange.
        item.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));

        item.setTargetMin(cursor.getFloat(cursor.getColumnIndex("target_min")));

        item.setTargetMax(cursor.getFloat(cursor.getColumnIndex("target_max")));

        return item;
    }
}
