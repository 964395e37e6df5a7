/*
 * Reads checkout header rows from the checkout_headers table, either as full CheckoutHeader
 * entities or as Order summaries joined with customer names. The getAll and find methods query the
 * table through the inherited database handle and pass the cursor to fetchByCursor or
 * fetchOneByCursor, which map each row column by column and close the cursor once it is read. The
 * two paged order queries build raw SQL with positional arguments and join each header to its
 * customer row of selected_type 2. They map the results through fetchOrderByCursor into Order
 * beans, newest header id first.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.bean.Order;
import it.vallelor.agenti.database.entity.CheckoutHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckoutHeaderAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "checkout_headers";
    private static final String LOG_TAG = "CheckoutHeaderAdapter";

    public CheckoutHeaderAdapter(Context context) {
        super(context);
    }

    /**
     * Prende tutte le riga
     *
     * @return a cursor over all rows of the table
     */
    public Cursor getAllCursor() {

        return database.query(DATABASE_TABLE, CheckoutHeader.FIELDS, null, null, null, null, null);
    }

    public List<CheckoutHeader> getAll() {

        return fetchByCursor(getAllCursor());
    }

    public CheckoutHeader findById(int id) {

        // The id is concatenated into the selection as a number, so no selection arguments are
        // passed. Every matching row is fetched, but only the first is read.
        Cursor cursor =
                database.query(true, DATABASE_TABLE, CheckoutHeader.FIELDS,
                        "id = " + id, null, null, null, null, null);
        // On a hit the first row is mapped and the cursor closed; when no row matches, null is
        // returned.
        if (cursor.moveToNext()) {

            CheckoutHeader record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            return null;
        }
    }

    public CheckoutHeader findByIdentifier(String identifier) {

        // The identifier is bound as an argument and gets no wildcards, so LIKE must match the
        // whole value, though SQLite's LIKE ignores ASCII case. String.valueOf turns a null
        // identifier into the text "null".
        Cursor cursor =
                database.query(true, DATABASE_TABLE, CheckoutHeader.FIELDS,
                        "identifier LIKE ?", new String[]{String.valueOf(identifier)}, null, null, null, null);

        if (cursor.moveToNext()) {

            CheckoutHeader record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            return null;
        }
    }

    public CheckoutHeader findByUserId(final int userId) {

        // Only the first header for the user is returned, and with no ORDER BY, which header comes
        // first is up to SQLite when a user has several.
        Cursor cursor =
                database.query(true, DATABASE_TABLE, CheckoutHeader.FIELDS,
                        "user = " + userId, null, null, null, null, null);

        if (cursor.moveToNext()) {

            CheckoutHeader record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            return null;
        }
    }

    public List<Order> getEmployeeOrdersByParams(String employeeCode, String searchTerm, String offset, String limit) {

        // Arguments are collected in the same order as the ? placeholders: the employee code
        // first, then the two name patterns when a search term is given.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(employeeCode));

        // The LEFT JOIN keeps headers that have no customer row of selected_type 2; for them code,
        // first_name and last_name come back null, so the name filter below drops them.
        String sql = "SELECT " +
                "checkout_headers.identifier, " +
                "checkout_headers.insert_date, " +
                "checkout_headers.total, " +
                "checkout_customers.code," +
                "first_name, " +
                "last_name " +
                "FROM checkout_headers " +
                "LEFT JOIN checkout_customers ON (checkout_headers.id = checkout_customers.header AND checkout_customers.selected_type = 2 ) " +
                "WHERE employee_code = ?";

        // A blank or whitespace-only term adds no filter. Otherwise the untrimmed term is wrapped
        // in % so it matches anywhere in either name, e.g. "oss" matches a last name containing
        // "oss". A null term throws NullPointerException here.
        if (searchTerm.trim().length() > 0) {
            sql = sql + " AND (first_name LIKE ? OR last_name LIKE ?)";
            args.add("%" + searchTerm + "%");
            args.add("%" + searchTerm + "%");
        }

        // offset and limit are spliced in as text in SQLite's "LIMIT offset, count" form; offset
        // "20" and limit "10" return rows 21 to 30 of the newest-first list.
        sql = sql + " ORDER BY checkout_headers.id DESC LIMIT " + offset + ", " + limit;

        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));

        return fetchOrderByCursor(cursor);
    }

    /**
     * Same page query, filtered by customer code. A null code matches every header and leaves out
     * its bound argument, so the arguments stay aligned with the placeholders.
     */
    public List<Order> getCustomerOrdersByParams(String customerCode, String searchTerm, String offset, String limit) {

        List<String> args = new ArrayList<>();
        if (customerCode != null) args.add(customerCode);

        String sql = "SELECT " +
                "checkout_headers.identifier, " +
                "checkout_headers.insert_date, " +
                "checkout_headers.total, " +
                "checkout_customers.code," +
                "first_name, " +
                "last_name " +
                "FROM checkout_headers " +
                "LEFT JOIN checkout_customers ON (checkout_headers.id = checkout_customers.header AND checkout_customers.selected_type = 2 ) " +
                (customerCode == null ? "WHERE 1"  : "WHERE code = ?");

        // Same optional name filter as the employee query; its two patterns follow the customer
        // code argument, or come first when the code is null.
        if (searchTerm.trim().length() > 0) {
            sql = sql + " AND (first_name LIKE ? OR last_name LIKE ?)";
            args.add("%" + searchTerm + "%");
            args.add("%" + searchTerm + "%");
        }

        sql = sql + " ORDER BY checkout_headers.id DESC LIMIT " + offset + ", " + limit;

        Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));

        return fetchOrderByCursor(cursor);
    }

    /**
     * Maps every row into an Order and closes the cursor; an empty result gives an empty list.
     */
    private List<Order> fetchOrderByCursor(Cursor cursor) {

        List<Order> records = new ArrayList<>();

        while (cursor.moveToNext()) {

            Order record = fetchOneOrderByCursor(cursor);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    private Order fetchOneOrderByCursor(Cursor cursor) {

        Order record = new Order();

        record.setId(cursor.getString(cursor.getColumnIndex("identifier")));

        // Here insert_date is read as text of the form month/day/four-digit year, then a 12-hour
        // time with seconds and an AM/PM marker.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

        // If the text is null or does not match the pattern, the stack trace is printed and the
        // Order gets no date; the rest of the row is still mapped.
        try {
            Date date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("insert_date")));
            record.setDate(date);

        } catch (Exception e) {

            e.printStackTrace();
        }

        record.setCustomerCode(cursor.getString(cursor.getColumnIndex("code")));
        // The name is first_name, followed by a space and last_name only when last_name is not
        // null: first "A" with last "B" gives "A B", and with a null last name gives "A".
        record.setCustomerName(cursor.getString(cursor.getColumnIndex("first_name")) + (cursor.getString(cursor.getColumnIndex("last_name")) == null ? "" : " " + cursor.getString(cursor.getColumnIndex("last_name"))));
        record.setTotal(cursor.getFloat(cursor.getColumnIndex("total")));

        return record;
    }

    /**
     * Reads from the cursor's current position to the end, so it expects a fresh cursor, and
     * closes it afterwards.
     */
    private List<CheckoutHeader> fetchByCursor(Cursor cursor) {

        List<CheckoutHeader> records = new ArrayList<>();

        while (cursor.moveToNext()) {

            CheckoutHeader record = fetchOneByCursor(cursor);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    private CheckoutHeader fetchOneByCursor(Cursor cursor) {

        CheckoutHeader record = new CheckoutHeader();

        record.setAdditionalEmails(cursor.getString(cursor.getColumnIndex("additional_emails")));
        // Here delivery_date and insert_date are read as epoch milliseconds and wrapped in Date.
        record.setDeliveryDate(new Date(cursor.getLong(cursor.getColumnIndex("delivery_date"))));
        record.setEmployeeCode(cursor.getString(cursor.getColumnIndex("employee_code")));
        record.setEmployeeEmail(cursor.getString(cursor.getColumnIndex("employee_email")));
        record.setEmployeeName(cursor.getString(cursor.getColumnIndex("employee_name")));
        record.setEmployeeUsername(cursor.getString(cursor.getColumnIndex("employee_code")));
        record.setId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
        record.setInsertDate(new Date(cursor.getLong(cursor.getColumnIndex("insert_date"))));
        record.setNote(cursor.getString(cursor.getColumnIndex("note")));
        record.setType(cursor.getInt(cursor.getColumnIndex("type")));
        record.setTotal(cursor.getFloat(cursor.getColumnIndex("total")));
        record.setUserId(cursor.getInt(cursor.getColumnIndex("user")));

        return record;
    }
}
