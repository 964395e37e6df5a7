/*
 * Reads, inserts, updates and deletes rows of the local "customers" table, through the database
 * inherited from AbstractAdapterLocal, and maps each row to a Customer. Every read path ends in
 * fetchByCursor, which closes the cursor, and in fetchOneByCursor, the only place where columns
 * become fields. getByParams builds a filtered, ordered and paged SELECT from a map. It quotes
 * column names with quoteIdentifier and binds plain values as arguments. insertNewCustomer writes
 * a row and reads it back by its generated id.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Customer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalCustomerAdapter extends AbstractAdapterLocal {

    public static final String DATABASE_TABLE = "customers";
    private static final String LOG_TAG = "LocalCustomerAdapter";

    public LocalCustomerAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return this.database.query(DATABASE_TABLE, Customer.FIELDS, null, null, null, null, null);
    }

    public List<Customer> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first row with the given id or null; the cursor is closed on both paths.
     */
    public Customer findById(int id) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, Customer.FIELDS, "id = "+id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Customer item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }

    /**
     * Matches the code with LIKE and a bound argument. In SQLite, LIKE ignores ASCII case, and any
     * % or _ in the code acts as a wildcard. The first matching row is returned.
     */
    public Customer findByCode(String code) {
        Cursor cursor = this.database.query(true, DATABASE_TABLE, Customer.FIELDS, "code like ?", new String[]{String.valueOf(code)}, null, null, null, null);
        if (cursor.moveToNext()) {
            Customer item = fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }

    /**
     * Builds "SELECT * FROM customers [WHERE ...] ORDER BY ... LIMIT ?, ?". Plain entries become
     * quoted equality tests with bound values, and entries are joined with AND in the map's
     * iteration order. For example, {"city"="Roma", "orGroup1"="(type = 1 OR type = 2)"} can give
     * WHERE "city" = ? AND (type = 1 OR type = 2), with args [Roma]. The exact order depends on
     * the map.
     */
    public List<Customer> getByParams(Map<String, String> params, String orderBy, String orderByDirection, String offset, String limit) {
        String query = "";
        String whereClause = "";
        List<String> whereArgs = new ArrayList<>();
        // The first condition written gets no leading AND; every later one is prefixed with it.
        // Only plain entries add a bound value, so ready-made conditions add none.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // keys containing "orGroup" carry a ready-made condition as value
            if(whereClause.length() ==0) {
                if(entry.getKey().indexOf("orGroup") >= 0) {
                    whereClause += entry.getValue();
                } else {
                    whereClause += quoteIdentifier(entry.getKey()) + " = ?";
                    whereArgs.add(String.valueOf(entry.getValue()));
                }
            } else {
                if(entry.getKey().indexOf("orGroup") >= 0) {
                    whereClause += " AND " + entry.getValue();
                } else {
                    whereClause += " AND " + quoteIdentifier(entry.getKey()) + " = ?";
                    whereArgs.add(String.valueOf(entry.getValue()));
                }
            }
        }
        query  = "SELECT * FROM "+DATABASE_TABLE+" ";
        query += (whereClause.length() > 0) ? "WHERE "+whereClause+" " : "";
        // Only "DESC", ignoring case and surrounding spaces, keeps a descending order. Anything
        // else, including null, becomes ASC, so only these two words reach the SQL.
        String direction = (orderByDirection != null && "DESC".equalsIgnoreCase(orderByDirection.trim())) ? "DESC" : "ASC";
        // The order column is quoted the same way as the filter columns. In SQLite, "LIMIT ?, ?"
        // takes the offset first and the count second. So offset "20" with limit "10" returns rows
        // 21 to 30 of the ordered result.
        query += "ORDER BY "+quoteIdentifier(orderBy)+" "+direction+" LIMIT ?, ?";
        whereArgs.add(String.valueOf(offset));
        whereArgs.add(String.valueOf(limit));
        // The argument array must follow the placeholders in order: the filter values in map
        // order, then offset, then limit.
        Cursor cursor = this.database.rawQuery(query, whereArgs.toArray(new String[0]));
        return fetchByCursor(cursor);
    }

    /**
     * Trims the name, doubles any inner double quote and wraps the result in double quotes, so
     * SQLite reads it as one identifier. For example, my"col becomes "my""col".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).trim().replace("\"", "\"\"") + "\"";
    }

    /**
     * Most text values are stored as given. vat and fiscalCode are added only when non-blank, so a
     * blank one leaves that column at its default; both must be non-null because trim is called on
     * them. Columns not set here, such as country, website or discount_fourth, keep their
     * defaults. On success the stored row is returned; any insert error is printed and gives null.
     */
    public Customer insertNewCustomer (int type, String code, String firstName, String vat, String fiscalCode, String address, String postalCode, String city, String province, String phone, String fax, String mobilePhone, String mobilePhoneAlternative, String email, String emailAlternative, String emailPec, String lastName, String sdi, String discountFirst, String discountSecond, String discountThird) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("code", code);
        values.put("first_name", firstName);
        if(vat.trim().length() > 0) values.put("vat", vat);
        if(fiscalCode.trim().length() > 0) values.put("fiscal_code", fiscalCode);
        values.put("address", address);
        values.put("postal_code", postalCode);
        values.put("city", city);
        values.put("province", province);
        values.put("phone", phone);
        values.put("fax", fax);
        values.put("mobile_phone", mobilePhone);
        values.put("mobile_phone_alternative", mobilePhoneAlternative);
        values.put("email", email);
        values.put("email_alternative", emailAlternative);
        values.put("email_pec", emailPec);
        values.put("last_name", lastName);
        values.put("sdi", sdi);
        values.put("discount_first", discountFirst);
        values.put("discount_second", discountSecond);
        values.put("discount_third", discountThird);
        try {
            long id = this.database.insertOrThrow(DATABASE_TABLE, null, values);
            return findById((int)id);
        } catch(Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Sets one caller-named column to the given value on every row whose code matches with LIKE.
     * Returns true when at least one row changed, and false when none matched.
     */
    public boolean updateDiscount(String code, String column, String value) {
        ContentValues args = new ContentValues();
        args.put(column, value);
        return this.database.update(DATABASE_TABLE, args, "code LIKE ?", new String[]{String.valueOf(code)}) > 0;
    }

    /**
     * Returns how many rows were removed, which is 0 when the id is absent.
     */
    public int deleteById(int id) {
        return this.database.delete(DATABASE_TABLE, "id = "+id, null);
    }

    /**
     * Drains the cursor into a list and closes it. An empty result gives an empty list.
     */
    private List<Customer> fetchByCursor(Cursor cursor) {
        List<Customer> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            items.add(fetchOneByCursor(cursor));
        }
        cursor.close();
        return items;
    }

    /**
     * The flags private_subject, physical_person and discount_editable are stored as integers; any
     * value above 0 reads as true. All five discount columns are read as ints.
     */
    private Customer fetchOneByCursor(Cursor cursor) {
        Customer item = new Customer();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
        item.setType(cursor.getInt(cursor.getColumnIndex("type")));
        item.setCountryId(cursor.getInt(cursor.getColumnIndex("country")));
        item.setTaxResidenceId(cursor.getInt(cursor.getColumnIndex("tax_residence")));
        item.setPrivateSubject(cursor.getInt(cursor.getColumnIndex("private_subject")) > 0);
        item.setPhysicalPerson(cursor.getInt(cursor.getColumnIndex("physical_person")) > 0);
        item.setFiscalCode(cursor.getString(cursor.getColumnIndex("fiscal_code")));
        item.setVat(cursor.getString(cursor.getColumnIndex("vat")));
        item.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        item.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        item.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        item.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        item.setCity(cursor.getString(cursor.getColumnIndex("city")));
        item.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        item.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        item.setPhoneAlternative(cursor.getString(cursor.getColumnIndex("phone_alternative")));
        item.setMobilePhone(cursor.getString(cursor.getColumnIndex("mobile_phone")));
        item.setMobilePhoneAlternative(cursor.getString(cursor.getColumnIndex("mobile_phone_alternative")));
        item.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        item.setFaxAlternative(cursor.getString(cursor.getColumnIndex("fax_alternative")));
        item.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        item.setEmailAlternative(cursor.getString(cursor.getColumnIndex("email_alternative")));
        item.setEmailPec(cursor.getString(cursor.getColumnIndex("email_pec")));
        item.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
        item.setInvoiceCustomerId(cursor.getInt(cursor.getColumnIndex("invoice_customer")));
        item.setDiscountFirst(cursor.getInt(cursor.getColumnIndex("discount_first")));
        item.setDiscountSecond(cursor.getInt(cursor.getColumnIndex("discount_second")));
        item.setDiscountThird(cursor.getInt(cursor.getColumnIndex("discount_third")));
        item.setDiscountFourth(cursor.getInt(cursor.getColumnIndex("discount_fourth")));
        item.setDiscountFifth(cursor.getInt(cursor.getColumnIndex("discount_fifth")));
        item.setDiscountEditable(cursor.getInt(cursor.getColumnIndex("discount_editable")) > 0);
        return item;
    }
}
