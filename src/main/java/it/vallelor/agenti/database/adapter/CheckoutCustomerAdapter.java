/*
 * Reads checkout_customers rows into CheckoutCustomer objects: all rows, one by id, or every row
 * belonging to a header. Each query's cursor passes through fetchOneByCursor, which maps every
 * column by name, turning integer flags into booleans and the stored insert_date into a Date; the
 * list path closes the cursor once all rows are mapped.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CheckoutCustomer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckoutCustomerAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = "CheckoutCustomerAdapter";

    public static final String DATABASE_TABLE = "checkout_customers";

    public CheckoutCustomerAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CheckoutCustomer.FIELDS, null, null, null, null, null);
    }

    public List<CheckoutCustomer> getAll() {
        return this.fetchByCursor(this.getAllCursor());
    }

    /**
     * Returns the first row with this id, or null when none matches.
     */
    public CheckoutCustomer findById(int id) {
        Cursor cursor = database.query(true, DATABASE_TABLE, CheckoutCustomer.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            CheckoutCustomer item = this.fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    /**
     * Returns every customer row whose header column equals headerId, in cursor order, or an empty
     * list when none matches.
     */
    public List<CheckoutCustomer> findByHeaderId(int headerId) {
        Cursor cursor = database.query(true, DATABASE_TABLE, CheckoutCustomer.FIELDS, "header = " + headerId, null, null, null, null, null);
        return this.fetchByCursor(cursor);
    }

    private List<CheckoutCustomer> fetchByCursor(Cursor cursor) {
        List<CheckoutCustomer> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(this.fetchOneByCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Column indexes are resolved by name for each row, so every name read here must be in
     * CheckoutCustomer.FIELDS; a missing name makes getColumnIndex return -1 and the read fails.
     */
    private CheckoutCustomer fetchOneByCursor(Cursor cursor) {
        CheckoutCustomer item = new CheckoutCustomer();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        // header is the column findByHeaderId filters on, linking this customer to its header row.
        item.setHeaderId(cursor.getInt(cursor.getColumnIndex("header")));
        item.setCode(cursor.getString(cursor.getColumnIndex("code")));
        item.setType(cursor.getInt(cursor.getColumnIndex("type")));
        item.setCountryIso(cursor.getString(cursor.getColumnIndex("country_iso")));
        item.setTaxResidenceIso(cursor.getString(cursor.getColumnIndex("tax_residence_iso")));
        // Flags are stored as integers: any value above 0 becomes true, while 0, a negative value
        // or NULL become false.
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
        item.setInvoiceCustomer(cursor.getString(cursor.getColumnIndex("invoice_customer")));
        // The five discounts are read as whole numbers, in order from first to fifth.
        item.setDiscountFirst(cursor.getInt(cursor.getColumnIndex("discount_first")));
        item.setDiscountSecond(cursor.getInt(cursor.getColumnIndex("discount_second")));
        item.setDiscountThird(cursor.getInt(cursor.getColumnIndex("discount_third")));
        item.setDiscountFourth(cursor.getInt(cursor.getColumnIndex("discount_fourth")));
        item.setDiscountFifth(cursor.getInt(cursor.getColumnIndex("discount_fifth")));
        item.setDiscountEditable(cursor.getInt(cursor.getColumnIndex("discount_editable")) > 0);
        // insert_date is read as milliseconds since the epoch, the unit java.util.Date takes; a
        // NULL column reads as 0 and becomes the epoch instant itself.
        item.setInsertDate(new Date(cursor.getLong(cursor.getColumnIndex("insert_date"))));
        item.setIsNew(cursor.getInt(cursor.getColumnIndex("discount_editable")) > 0);
        item.setNota(cursor.getString(cursor.getColumnIndex("nota")));
        item.setSdi(cursor.getString(cursor.getColumnIndex("sdi")));
        item.setSelectedType(cursor.getInt(cursor.getColumnIndex("selected_type")));
        item.setPaymentCode(cursor.getString(cursor.getColumnIndex("payment_code")));
        item.setPaymentDescription(cursor.getString(cursor.getColumnIndex("payment_description")));

        return item;
    }

}
