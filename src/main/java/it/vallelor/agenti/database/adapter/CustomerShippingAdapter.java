/*
 * Reads customer_shippings into CustomerShipping entities through the inherited database handle.
 * Each row holds address, contact and tax fields like a customer's, plus a customer column linking
 * it to its owner. The list finders delegate to fetchByCursor and findById to fetchOneByCursor,
 * and all three close their cursors. getAllCursor returns an open cursor that the caller must
 * close. Nothing in this adapter writes rows.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerShipping;

import java.util.ArrayList;
import java.util.List;

public class CustomerShippingAdapter  extends AbstractAdapterRemote {
    private static final String LOG_TAG = CustomerShippingAdapter.class.getSimpleName();
    public static final String DATABASE_TABLE = "customer_shippings";

    public CustomerShippingAdapter(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over every row; the caller must close it.
     */
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CustomerShipping.FIELDS, null, null, null, null, null);
    }

    public List<CustomerShipping> getAll() {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    /**
     * Returns null when no row has this id; the cursor is closed either way.
     */
    public CustomerShipping findById(int id) {
        String where = "id = " + id;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerShipping.FIELDS, where, null, null, null, null, null);
        CustomerShipping customerShipping = null;
        if (cursor.moveToNext()) {
            customerShipping = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customerShipping;
    }

    /**
     * Returns every row whose customer column equals the given customer id, possibly none. The
     * argument is the owner's id, not a shipping row id.
     */
    public List<CustomerShipping> getByCustomerId(int customer) {
        String where = "customer = " + customer;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerShipping.FIELDS, where, null, null, null, null, null);
        return fetchByCursor(cursor);


    }

    /**
     * Maps each row in order and closes the cursor once it is exhausted.
     */
    private List<CustomerShipping> fetchByCursor(Cursor cursor) {
        List<CustomerShipping> items = new ArrayList<CustomerShipping>();
        while (cursor.moveToNext()) {
            CustomerShipping item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * Unlike the customer mapping, this has no type or discount columns. private_subject and
     * physical_person are stored as integers and become true when above 0. Each named column must
     * be in CustomerShipping.FIELDS, since a missing name makes getColumnIndex return -1 and the
     * read fail.
     */
    private CustomerShipping fetchOneByCursor(Cursor cursor) {
        CustomerShipping customerShipping = new CustomerShipping();
        customerShipping.setId(cursor.getInt(cursor.getColumnIndex("id")));
        customerShipping.setCode(cursor.getString(cursor.getColumnIndex("code")));

        customerShipping.setCountryId(cursor.getInt(cursor.getColumnIndex("country")));
        customerShipping.setTaxResidenceId(cursor.getInt(cursor.getColumnIndex("tax_residence")));
        customerShipping.setPrivateSubject(cursor.getInt(cursor.getColumnIndex("private_subject")) > 0);
        customerShipping.setPhysicalPerson(cursor.getInt(cursor.getColumnIndex("physical_person")) > 0);
        customerShipping.setFiscalCode(cursor.getString(cursor.getColumnIndex("fiscal_code")));
        customerShipping.setVat(cursor.getString(cursor.getColumnIndex("vat")));
        customerShipping.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
        customerShipping.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
        customerShipping.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        customerShipping.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
        customerShipping.setCity(cursor.getString(cursor.getColumnIndex("city")));
        customerShipping.setProvince(cursor.getString(cursor.getColumnIndex("province")));
        customerShipping.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        customerShipping.setPhoneAlternative(cursor.getString(cursor.getColumnIndex("phone_alternative")));
        customerShipping.setMobilePhone(cursor.getString(cursor.getColumnIndex("mobile_phone")));
        customerShipping.setMobilePhoneAlternative(cursor.getString(cursor.getColumnIndex("mobile_phone_alternative")));
        customerShipping.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        customerShipping.setFaxAlternative(cursor.getString(cursor.getColumnIndex("fax_alternative")));
        customerShipping.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        customerShipping.setEmailAlternative(cursor.getString(cursor.getColumnIndex("email_alternative")));
        customerShipping.setEmailPec(cursor.getString(cursor.getColumnIndex("email_pec")));
        customerShipping.setWebsite(cursor.getString(cursor.getColumnIndex("website")));

        // The owning customer's id, the column that getByCustomerId filters on.
        customerShipping.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        return customerShipping;
    }


}
