/*
 * Maintains the local "customer_payments" table, which links a customer id to a payment id,
 * through the database inherited from AbstractAdapterLocal. Reads go through cursors that
 * fetchOneByCursor maps and fetchByCursor drains and closes. insert writes a link and reads it
 * back by its new id; deleteById removes a single link.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerPayment;

import java.util.ArrayList;
import java.util.List;

public class LocalCustomerPaymentAdapter extends AbstractAdapterLocal {

    public static final String DATABASE_TABLE = "customer_payments";
    private static final String LOG_TAG = "LocalCustomerPaymentAdapter";

    public LocalCustomerPaymentAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, CustomerPayment.FIELDS, null, null, null, null, null);
    }

    public List<CustomerPayment> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row with the given id, or null when there is none; the cursor is closed
     * either way.
     */
    public CustomerPayment findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, CustomerPayment.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            CustomerPayment item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }

    /**
     * Lists every payment link for one customer; a customer with several payments gives several
     * items, and none gives an empty list.
     */
    public List<CustomerPayment> getByCustomerId(int customerId) {
        return fetchByCursor(this.database.query(true, DATABASE_TABLE, CustomerPayment.FIELDS, "customer = "+customerId, null, null, null, null, null));
    }

    /**
     * The long row id from insertOrThrow is cast to int and looked up, so the caller receives the
     * stored row. Any failure is printed and turned into null instead of being thrown.
     */
    public CustomerPayment insert(int customerId, int paymentId) {
        ContentValues values = new ContentValues();
        values.put("customer", customerId);
        values.put("payment", paymentId);
        try {
            long id = this.database.insertOrThrow(DATABASE_TABLE, null, values);
            return findById((int)id);
        } catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes at most the row with that id and returns the count removed, 0 if it was absent.
     */
    public int deleteById(int id) {
        return this.database.delete(DATABASE_TABLE, "id = "+id, null);
    }

    /**
     * Maps every remaining row and closes the cursor before returning.
     */
    private List<CustomerPayment> fetchByCursor(Cursor cursor) {
        List<CustomerPayment> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            CustomerPayment item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Reads the id, customer and payment columns, all as ints.
     */
    private CustomerPayment fetchOneByCursor(Cursor cursor) {
        CustomerPayment item = new CustomerPayment();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        item.setPaymentId(cursor.getInt(cursor.getColumnIndex("payment")));
        return item;
    }
}
