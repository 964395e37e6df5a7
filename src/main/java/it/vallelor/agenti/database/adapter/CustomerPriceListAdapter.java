/*
 * Manages customer_price_lists, whose rows assign price lists to customers, mapping each row to a
 * CustomerPriceList through the inherited database handle. Reads close their cursors after
 * mapping, except getAllCursor. Writes return raw results: the new rowid or the number of deleted
 * rows. Unlike the inserts in the other adapters, insertRow lets an SQLException from
 * insertOrThrow reach the caller.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerPriceList;

import java.util.ArrayList;
import java.util.List;

public class CustomerPriceListAdapter extends AbstractAdapterRemote {
    private static final String LOG_TAG = CustomerPriceListAdapter.class.getSimpleName();
    public static final String DATABASE_TABLE = "customer_price_lists";

    public CustomerPriceListAdapter(Context context) {
        super(context);
    }

    //region Query
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CustomerPriceList.FIELDS, null, null, null, null, null);
    }

    public List<CustomerPriceList> getAll() {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    public CustomerPriceList findById(int id) {
        String where = "id = " + id;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerPriceList.FIELDS, where, null, null, null, null, null);
        CustomerPriceList customerPriceList = null;
        if (cursor.moveToNext()) {
            customerPriceList = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customerPriceList;
    }

    /**
     * Returns all price-list links of the customer, or an empty list when there are none.
     */
    public List<CustomerPriceList> getByCustomerId(int customer) {
        String where = "customer = " + customer;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerPriceList.FIELDS, where, null, null, null, null, null);
        return fetchByCursor(cursor);


    }
    //endregion

    //region Action
    public long insertRow(int customerId, int priceListId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("customer", customerId);
        initialValues.put("price_list", priceListId);
        return database.insertOrThrow(DATABASE_TABLE, null, initialValues);
    }

    /**
     * Deletes every price-list link of the customer and returns how many rows were removed, 0 when
     * it had none. Replacing a customer's lists therefore needs this call before the new insertRow
     * calls.
     */
    public int deleteByCustomerId(int customerId) {
        return database.delete(DATABASE_TABLE, "customer = " + customerId, null);
    }
    //endregion

    //region Fetch

    private List<CustomerPriceList> fetchByCursor(Cursor cursor) {
        List<CustomerPriceList> items = new ArrayList<CustomerPriceList>();
        while (cursor.moveToNext()) {
            CustomerPriceList item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * id, customer and price_list are read as ints by column name.
     */
    private CustomerPriceList fetchOneByCursor(Cursor cursor) {
        CustomerPriceList customerPriceList = new CustomerPriceList();
        customerPriceList.setId(cursor.getInt(cursor.getColumnIndex("id")));
        customerPriceList.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        customerPriceList.setPriceListId(cursor.getInt(cursor.getColumnIndex("price_list")));
        return customerPriceList;
    }
    //endregion
}
