/*
 * Maps rows of customer_article_fixed_prices, each pairing a customer and an article with a price,
 * into CustomerArticleFixedPrice entities through the inherited database handle. The finders
 * either collect all matching rows with fetchByCursor or keep the first row with fetchOneByCursor,
 * closing the cursor afterwards. getAllCursor leaves closing to its caller.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerArticleFixedPrice;

import java.util.ArrayList;
import java.util.List;

public class CustomerArticleFixedPriceAdapter extends AbstractAdapterRemote {
    private static final String LOG_TAG = CustomerArticleFixedPriceAdapter.class.getSimpleName();
    public static final String DATABASE_TABLE = "customer_article_fixed_prices";

    public CustomerArticleFixedPriceAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CustomerArticleFixedPrice.FIELDS, null, null, null, null, null);
    }

    public List<CustomerArticleFixedPrice> getAll() {
        Cursor cursor = getAllCursor();
        return fetchByCursor(cursor);
    }

    /**
     * Returns null when no row has this id; the cursor is closed either way.
     */
    public CustomerArticleFixedPrice findById(int id) {
        String where = "id = " + id;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerArticleFixedPrice.FIELDS, where, null, null, null, null, null);
        CustomerArticleFixedPrice price = null;
        if (cursor.moveToNext()) {
            price = fetchOneByCursor(cursor);
        }
        cursor.close();
        return price;
    }

    /**
     * Returns all fixed prices of the customer, or an empty list, never null, when there are none.
     */
    public List<CustomerArticleFixedPrice> getByCustomerId(int customerId) {
        String where = "customer = " + customerId;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerArticleFixedPrice.FIELDS, where, null, null, null, null, null);
        return fetchByCursor(cursor);
    }

    /**
     * Returns the first row for this customer and article pair, or null when the pair has no fixed
     * price. With duplicate pairs only one row is returned, and which one is not ordered.
     */
    public CustomerArticleFixedPrice getByCustomerIdAndArticleId(int customerId, int articleId) {
        String where = "customer = " + customerId + " AND article = " + articleId;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerArticleFixedPrice.FIELDS, where, null, null, null, null, null);
        CustomerArticleFixedPrice price = null;
        if (cursor.moveToNext()) {
            price = fetchOneByCursor(cursor);
        }
        cursor.close();
        return price;
    }

    private List<CustomerArticleFixedPrice> fetchByCursor(Cursor cursor) {
        List<CustomerArticleFixedPrice> items = new ArrayList<CustomerArticleFixedPrice>();
        while (cursor.moveToNext()) {
            CustomerArticleFixedPrice item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * The price is read as a float. id, customer and article must be in
     * CustomerArticleFixedPrice.FIELDS, otherwise getColumnIndex returns -1 and the read fails.
     */
    private CustomerArticleFixedPrice fetchOneByCursor(Cursor cursor) {
        CustomerArticleFixedPrice articleFixedPrice = new CustomerArticleFixedPrice();
        articleFixedPrice.setId(cursor.getInt(cursor.getColumnIndex("id")));
        articleFixedPrice.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        articleFixedPrice.setArticleId(cursor.getInt(cursor.getColumnIndex("article")));
        articleFixedPrice.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        return articleFixedPrice;
    }
}
