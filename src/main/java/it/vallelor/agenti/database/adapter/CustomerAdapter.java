/*
 * Reads and writes rows of the customers table through the database handle inherited from
 * AbstractAdapterRemote, turning each cursor row into a Customer. The finders build a query and
 * then either map every row with fetchByCursor or keep the first row with fetchOneByCursor,
 * closing the cursor before they return. getAllCursor instead returns an open cursor that the
 * caller must close. getByParams adds a per-customer count from customer_article_last_years and,
 * depending on the session user's role, joins the employee-customer table. insertNewCustomer reads
 * the new row back by its id.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.SessionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerAdapter extends AbstractAdapterRemote {
    private static final String LOG_TAG = CustomerAdapter.class.getSimpleName();
    public static final String DATABASE_TABLE = "customers";

    public CustomerAdapter(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over every row; unlike the list methods, closing it is the caller's
     * job.
     */
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, Customer.FIELDS, null, null, null, null, null);
    }

    public List<Customer> getAll() {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    /**
     * Returns the row with this id, or null when there is none; the cursor is closed in both
     * cases.
     */
    public Customer findById(int id) {
        String where = "id = " + id;
        Cursor cursor = database.query(true, DATABASE_TABLE, Customer.FIELDS, where, null, null, null, null, null);
        Customer customer = null;
        if (cursor.moveToNext()) {
            customer = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customer;
    }

    public List<Customer> getByUserId(int userId) {
        String where = "user = " + userId;
        Cursor cursor = database.query(true, DATABASE_TABLE, Customer.FIELDS, where, null, null, null, null, null);
        return fetchByCursor(cursor);
    }

    /**
     * Uses the same filter as getByUserId but keeps only the first row, or null. With several
     * matches, which row comes first is not fixed, because no ORDER BY is given.
     */
    public Customer findByUserId(int userId) {
        String where = "user = " + userId;
        Cursor cursor = database.query(true, DATABASE_TABLE, Customer.FIELDS, where, null, null, null, null, null);
        Customer customer = null;
        if (cursor.moveToNext()) {
            customer = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customer;
    }

    /**
     * The code is bound as a LIKE pattern, so % and _ inside it act as wildcards and ASCII letters
     * match case-insensitively; "ab%" returns the first customer whose code starts with ab.
     */
    public Customer findByCode(String code) {
        String where = "code like ?";
        Cursor cursor = database.query(true, DATABASE_TABLE, Customer.FIELDS, where, new String[]{String.valueOf(code)}, null, null, null, null);
        Customer customer = null;
        if (cursor.moveToNext()) {
            customer = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customer;
    }

    /**
     * Every plain map entry becomes "key = ?" and its value is bound in the same order. An entry
     * whose key contains "orGroup" is pasted in verbatim with no argument. For example,
     * {city=Roma, orGroup1=(a = 1 OR b = 2)} gives "city = ? AND (a = 1 OR b = 2)" with args
     * [Roma]. sortBy, sortType and the limits are concatenated into the SQL, so they must already
     * be valid SQL text.
     */
    public List<Customer> getByParams(Map<String, String> params, String sortBy, String sortType, String limitStart, String limitEnd) {
        String where = "";
        // Plain parameters are bound as arguments; "orGroup" entries carry ready-made SQL fragments
        List<String> whereArgs = new ArrayList<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The first clause gets no AND; an empty map leaves where empty, and the WHERE keyword
            // is then dropped below.
            if (where.length() == 0) {
                if (entry.getKey().indexOf("orGroup") >= 0) {
                    where += entry.getValue();
                } else {
                    where += entry.getKey() + " = ?";
                    whereArgs.add(String.valueOf(entry.getValue()));
                }
            } else {
                if (entry.getKey().indexOf("orGroup") >= 0) {
                    where += " AND " + entry.getValue();
                } else {
                    where += " AND " + entry.getKey() + " = ?";
                    whereArgs.add(String.valueOf(entry.getValue()));
                }
            }
        }

        // Role 0 reads customers directly; any other role goes through the INNER JOIN, so only
        // customers that have an employee-customer row come back.
        if (SessionManager.getUser(context).getRole() == 0) {
            // The correlated subquery counts last-year article rows per customer under the alias
            // that fetchOneByCursor looks for. SQLite reads LIMIT x, y as offset x and then row
            // count y, so "20", "10" returns rows 21 to 30.
            String query =
                    "SELECT * " +
                            ", ( SELECT count(*) FROM " + CustomerArticleLastYearAdapter.DATABASE_TABLE +
                            " WHERE " + CustomerArticleLastYearAdapter.DATABASE_TABLE + ".customer = " + DATABASE_TABLE + ".id )  customer_article_last_years_count " +
                            " FROM " + DATABASE_TABLE + (where.length() > 0 ? " WHERE " + where : "") +
                            " ORDER BY " + sortBy + " " + sortType + " LIMIT " + limitStart + ", " + limitEnd;
            Cursor cursor = database.rawQuery(query, whereArgs.toArray(new String[0]));
            return fetchByCursor(cursor);
        } else {
            // After the join, customers.id is selected again next to the joined columns. Filter
            // keys that exist on both tables must be qualified, or SQLite rejects them as
            // ambiguous.
            String query =
                    "SELECT  *, " + DATABASE_TABLE + ".id " +
                            ", ( SELECT count(*) FROM " + CustomerArticleLastYearAdapter.DATABASE_TABLE +
                            " WHERE " + CustomerArticleLastYearAdapter.DATABASE_TABLE + ".customer = " + DATABASE_TABLE + ".id )  customer_article_last_years_count " +
                            " FROM " + DATABASE_TABLE + "  INNER JOIN " + EmployeeCustomerAdapter.DATABASE_TABLE +
                            " ON (" + DATABASE_TABLE + ".id = " + EmployeeCustomerAdapter.DATABASE_TABLE + ".customer)" +
                            (where.length() > 0 ? " WHERE " + where : "") +
                            " ORDER BY " + sortBy + " " + sortType + " LIMIT " + limitStart + ", " + limitEnd;
            Cursor cursor = database.rawQuery(query, whereArgs.toArray(new String[0]));
            return fetchByCursor(cursor);
        }
    }

    /**
     * Returns the inserted customer as re-read from the table, or null after printing the error
     * when insertOrThrow fails, for example on a constraint violation. Columns not set here keep
     * their table defaults.
     */
    public Customer insertNewCustomer(int type, String code, String firstName,
                                      String vat, String fiscalCode, String address, String postalCode,
                                      String city, String province, String phone, String fax,
                                      String mobilePhone, String mobilePhoneAlternative, String email, String emailAlternative,
                                      String emailPec, String lastName, String sdi,
                                      String discount_first, String discount_second,String discount_third) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("type", type);
        initialValues.put("code", code);
        initialValues.put("first_name", firstName);
        // A blank or null VAT or fiscal code is left out of the row, so the column takes its
        // default instead of an empty string.
        if (vat != null && vat.trim().length() > 0)
            initialValues.put("vat", vat);
        if (fiscalCode != null && fiscalCode.trim().length() > 0)
            initialValues.put("fiscal_code", fiscalCode);
        initialValues.put("address", address);
        initialValues.put("postal_code", postalCode);
        initialValues.put("city", city);
        initialValues.put("province", province);
        initialValues.put("phone", phone);
        initialValues.put("fax", fax);
        initialValues.put("mobile_phone", mobilePhone);
        initialValues.put("mobile_phone_alternative", mobilePhoneAlternative);
        initialValues.put("email", email);
        initialValues.put("email_alternative", emailAlternative);
        initialValues.put("email_pec", emailPec);
        initialValues.put("last_name", lastName);
        initialValues.put("sdi", sdi);
        initialValues.put("discount_first", discount_first);
        initialValues.put("discount_second", discount_second);
        initialValues.put("discount_third", discount_third);

        try {
            // The long rowid is cast to int, and the row is found again only if its id column
            // equals that rowid.
            int cId = (int) database.insertOrThrow(DATABASE_TABLE, null, initialValues);
            return findById(cId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * priceListKey names the column that receives value. Every customer whose code matches the
     * LIKE pattern is updated, and the method returns true when at least one row changed.
     */
    public boolean updateDiscount(String code, String priceListKey,String value) {
        ContentValues args = new ContentValues();
        args.put(priceListKey, value);

        return database.update(DATABASE_TABLE, args, "code LIKE ?", new String[]{String.valueOf(code)}) > 0;
    }

    /**
     * Maps rows from before the first row to the end, then closes the cursor, so the caller must
     * not use it afterwards.
     */
    private List<Customer> fetchByCursor(Cursor cursor) {
        List<Customer> items = new ArrayList<Customer>();
        while (cursor.moveToNext()) {
            Customer item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Reads columns by name; each one read must be in the query, because getColumnIndex returns -1
     * for a missing name and reading that index fails. Integer flags become true when above 0.
     */
    private Customer fetchOneByCursor(Cursor cursor) {
        Customer customer = new Customer();
        customer.setId(cursor.getInt(cursor.getColumnIndex("id")));
        customer.setCode(cursor.getString(cursor.getColumnIndex("code")));
        customer.setType(cursor.getInt(cursor.getColumnIndex("type")));
        customer.setCountryId(cursor.getInt(cursor.getColumnIndex("country")));
        customer.setTaxResidenceId(cursor.getInt(cursor.getColumnIndex("tax_residence")));
        customer.setPrivateSubject(cursor.getInt(cursor.getColumnIndex("private_subject")) > 0);
        customer.setPhysicalPerson(cursor.getInt(cursor.getColumnIndex("physical_person")) > 0);
        customer.setFiscalCode(cursor.getString(cursor.getColumnIndex("fiscal_code")));
        customer.setVat(cursor.getString(cursor.getColumnIndex("vat")));
        customer.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        customer.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        customer.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        customer.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        customer.setCity(cursor.getString(cursor.getColumnIndex("city")));
        customer.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        customer.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        customer.setPhoneAlternative(cursor.getString(cursor.getColumnIndex("phone_alternative")));
        customer.setMobilePhone(cursor.getString(cursor.getColumnIndex("mobile_phone")));
        customer.setMobilePhoneAlternative(cursor.getString(cursor.getColumnIndex("mobile_phone_alternative")));
        customer.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        customer.setFaxAlternative(cursor.getString(cursor.getColumnIndex("fax_alternative")));
        customer.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        customer.setEmailAlternative(cursor.getString(cursor.getColumnIndex("email_alternative")));
        customer.setEmailPec(cursor.getString(cursor.getColumnIndex("email_pec")));
        customer.setWebsite(cursor.getString(cursor.getColumnIndex("website")));
        customer.setInvoiceCustomerId(cursor.getInt(cursor.getColumnIndex("invoice_customer")));
        customer.setDiscountFirst(cursor.getInt(cursor.getColumnIndex("discount_first")));
        customer.setDiscountSecond(cursor.getInt(cursor.getColumnIndex("discount_second")));
        customer.setDiscountThird(cursor.getInt(cursor.getColumnIndex("discount_third")));
        customer.setDiscountFourth(cursor.getInt(cursor.getColumnIndex("discount_fourth")));
        customer.setDiscountFifth(cursor.getInt(cursor.getColumnIndex("discount_fifth")));
        customer.setDiscountEditable(cursor.getInt(cursor.getColumnIndex("discount_editable")) > 0);
        // Only getByParams selects the count column; elsewhere getColumnIndex gives -1 and the
        // entity keeps its default.
        if (cursor.getColumnIndex("customer_article_last_years_count") > 0) {
            customer.setCustomerArticleLastYearCount(cursor.getInt(cursor.getColumnIndex("customer_article_last_years_count")));
        }
        return customer;
    }

}
