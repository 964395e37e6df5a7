/*
 * Reads rows of the "employees" table through the database handle inherited from
 * AbstractAdapterRemote and turns them into Employee objects; it has no write methods. Every
 * public query produces a Cursor, and all results pass through the private fetchOneByCursor, so
 * every lookup shares one row-to-object mapping. The list path drains and closes the cursor in
 * fetchByCursor. The single-row finders keep only the first row returned and yield null when the
 * query finds none.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Employee;

import java.util.ArrayList;
import java.util.List;

public class EmployeeAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "employees";
    private static final String LOG_TAG = "EmployeeAdapter";

    public EmployeeAdapter(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over every row, limited to the columns in Employee.FIELDS. The caller
     * owns it and must close it, as getAll does through fetchByCursor.
     */
    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, Employee.FIELDS, null, null, null, null, null);
    }

    public List<Employee> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Runs a distinct query with the id written straight into the condition; for id 7 that is "id
     * = 7". The cursor is closed on both the found and the not-found path.
     */
    public Employee findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, Employee.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Employee employee = fetchOneByCursor(cursor);
            cursor.close();
            return employee;
        }
        cursor.close();
        return null;
    }

    /**
     * Works like findById but filters on the user column. If several employees share a user id,
     * only the first row the query returns is used.
     */
    public Employee findByUserId(int user_id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, Employee.FIELDS, "user = "+user_id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Employee employee = fetchOneByCursor(cursor);
            cursor.close();
            return employee;
        }
        cursor.close();
        return null;
    }

    /**
     * Starts before the first row and maps each row in turn. It closes the cursor when done, so
     * the cursor cannot be reused. A cursor with no rows gives an empty list.
     */
    private List<Employee> fetchByCursor(Cursor cursor) {
        List<Employee> items = new ArrayList<>();
        while(cursor.moveToNext()) {
            Employee item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Columns are found by name, so their order in Employee.FIELDS does not matter. Every column
     * named here must be in that projection, though, or its index lookup fails.
     */
    private Employee fetchOneByCursor(Cursor cursor) {

        Employee item = new Employee();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setUserId(cursor.getInt(cursor.getColumnIndex("user")));
        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
        item.setUsername(cursor.getString(cursor.getColumnIndex("username")));
        item.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        item.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        item.setFiscalCode(cursor.getString(cursor.getColumnIndex("fiscal_code")));
        item.setVat(cursor.getString(cursor.getColumnIndex("vat")));
        item.setDiscountPrivileges(cursor.getInt(cursor.getColumnIndex("discount_privileges")));

        return item;
    }
}
