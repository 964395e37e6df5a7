/*
 * Maintains the local "customer_price_lists" table, which links a customer id to a price list id,
 * through the database inherited from AbstractAdapterLocal. The queries return cursors that are
 * turned into CustomerPriceList objects by fetchOneByCursor. Links are added one at a time with
 * insertRow and removed in bulk for a customer with deleteByCustomerId.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerPriceList;

import java.util.ArrayList;
import java.util.List;

public class LocalCustomerPriceListAdapter extends AbstractAdapterLocal {

    public static final String DATABASE_TABLE = "customer_price_lists";
    private static final String LOG_TAG = "LocalCustomerPriceListAdapter";

    public LocalCustomerPriceListAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, CustomerPriceList.FIELDS, null, null, null, null, null);
    }

    public List<CustomerPriceList> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row with the given id, or null when no row matches.
     */
    public CustomerPriceList findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, CustomerPriceList.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            CustomerPriceList item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        return null;
    }

    /**
     * Lists every price list linked to one customer; an empty list means none.
     */
    public List<CustomerPriceList> getByCustomerId(int customerId) {
        return fetchByCursor(this.database.query(true, DATABASE_TABLE, CustomerPriceList.FIELDS, "customer = "+customerId, null, null, null, null, null));
    }

    /**
     * Returns the new row id. A failed insert throws android.database.SQLException to the caller,
     * because nothing here catches it.
     */
    public long insertRow(int customerId, int priceListId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("customer", customerId);
        initialValues.put("price_list", priceListId);
        return this.database.insertOrThrow(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Removes every link for the customer in one statement and returns how many rows went; 0 means
     * the customer had none.
     */
    public int deleteByCustomerId(int customerId) {
        return this.database.delete(DATABASE_TABLE, "customer = "+customerId, null);
    }

    /**
     * Consumes the cursor fully and closes it.
     */
    private List<CustomerPriceList> fetchByCursor(Cursor cursor) {
        List<CustomerPriceList> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            CustomerPriceList item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Reads the id, customer and price_list columns, all as ints.
     */
    private CustomerPriceList fetchOneByCursor(Cursor cursor) {
        CustomerPriceList item = new CustomerPriceList();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        item.setPriceListId(cursor.getInt(cursor.getColumnIndex("price_list")));
        return item;
    }
}
