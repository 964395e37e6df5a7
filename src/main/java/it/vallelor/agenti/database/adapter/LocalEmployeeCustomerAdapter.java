/*
 * Keeps employee-to-customer link rows in the local "employee_customers" table, using the database
 * inherited from AbstractAdapterLocal. EmployeeCustomerAdapter reads a table of the same name
 * through AbstractAdapterRemote, and both map rows to EmployeeCustomer. Queries produce cursors
 * that the private fetch methods convert, and insert writes a link and then re-reads it through
 * findById.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.EmployeeCustomer;

import java.util.ArrayList;
import java.util.List;

public class LocalEmployeeCustomerAdapter extends AbstractAdapterLocal {

    public static final String DATABASE_TABLE = "employee_customers";
    private static final String LOG_TAG = "LocalEmployeeCustomerAdapter";

    public LocalEmployeeCustomerAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, EmployeeCustomer.FIELDS, null, null, null, null, null);
    }

    public List<EmployeeCustomer> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row whose id matches, or null when there is none.
     */
    public EmployeeCustomer findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, EmployeeCustomer.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            EmployeeCustomer item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        return null;
    }

    /**
     * Gives every link for one customer, one item per employee row, or an empty list.
     */
    public List<EmployeeCustomer> getByCustomerId(int customerId) {
        return fetchByCursor(this.database.query(true, DATABASE_TABLE, EmployeeCustomer.FIELDS, "customer = "+customerId, null, null, null, null, null));
    }

    /**
     * The long row id from insertOrThrow is cast to int for the read-back. For example, id 42
     * becomes findById(42). Any failure is printed and yields null rather than an exception.
     */
    public EmployeeCustomer insert(int employeeId, int customerId) {
        ContentValues values = new ContentValues();
        values.put("employee", employeeId);
        values.put("customer", customerId);
        try {
            long id = this.database.insertOrThrow(DATABASE_TABLE, null, values);
            return findById((int)id);
        } catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Collects each row into the list, then closes the cursor so it cannot be read again.
     */
    private List<EmployeeCustomer> fetchByCursor(Cursor cursor) {
        List<EmployeeCustomer> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            EmployeeCustomer item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Reads the id, customer and employee columns as ints into the matching fields.
     */
    private EmployeeCustomer fetchOneByCursor(Cursor cursor) {
        EmployeeCustomer item = new EmployeeCustomer();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        item.setEmployeeId(cursor.getInt(cursor.getColumnIndex("employee")));
        return item;
    }
}
