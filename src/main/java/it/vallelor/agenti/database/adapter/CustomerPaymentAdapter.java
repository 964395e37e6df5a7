/*
 * Stores and reads links between customers and payments in customer_payments, mapping each row to
 * a CustomerPayment through the inherited database handle. insert writes a link and returns it as
 * re-read by id. The finders close their cursors, while getAllCursor leaves that to its caller.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerPayment;

import java.util.ArrayList;
import java.util.List;

public class CustomerPaymentAdapter  extends AbstractAdapterRemote {
    private static final String LOG_TAG = CustomerPaymentAdapter.class.getSimpleName();
    public static final String DATABASE_TABLE = "customer_payments";

    public CustomerPaymentAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CustomerPayment.FIELDS, null, null, null, null, null);
    }

    public List<CustomerPayment> getAll() {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    /**
     * Returns null when no row has this id.
     */
    public CustomerPayment findById(int id) {
        String where = "id = " + id;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerPayment.FIELDS, where, null, null, null, null, null);
        CustomerPayment customerPayment = null;
        if (cursor.moveToNext()) {
            customerPayment = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customerPayment;
    }

    /**
     * Returns all payment links of the customer, or an empty list, never null, when it has none.
     */
    public List<CustomerPayment> getByCustomerId(int customer) {
        String where = "customer = " + customer;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerPayment.FIELDS, where, null, null, null, null, null);
        return fetchByCursor(cursor);


    }

    /**
     * Returns null instead of throwing when insertOrThrow fails, for example on a constraint
     * violation, after printing the stack trace. The long rowid is cast to int before the lookup.
     */
    public CustomerPayment insert(int customerId, int paymentId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("customer", customerId);
        initialValues.put("payment", paymentId);

        try {
            int id = (int) database.insertOrThrow(DATABASE_TABLE, null, initialValues);
            return findById(id);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Maps every row in order, then closes the cursor.
     */
    private List<CustomerPayment> fetchByCursor(Cursor cursor) {
        List<CustomerPayment> items = new ArrayList<CustomerPayment>();
        while (cursor.moveToNext()) {
            CustomerPayment item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Each column read must be in CustomerPayment.FIELDS, because getColumnIndex returns -1 for a
     * missing name and the read then fails.
     */
    private CustomerPayment fetchOneByCursor(Cursor cursor) {
        CustomerPayment customerPayment = new CustomerPayment();
        customerPayment.setId(cursor.getInt(cursor.getColumnIndex("id")));
        customerPayment.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        customerPayment.setPaymentId(cursor.getInt(cursor.getColumnIndex("payment")));
        return customerPayment;
    }

}
