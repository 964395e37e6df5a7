/*
 * Reads customer_article_last_years, whose rows link a customer and an article with a price, into
 * CustomerArticleLastYear entities via the inherited database handle. Besides row lookups, it
 * counts one customer's rows. This is the same count that CustomerAdapter.getByParams computes per
 * customer with a subquery on this DATABASE_TABLE.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CustomerArticleLastYear;

import java.util.ArrayList;
import java.util.List;

public class CustomerArticleLastYearAdapter extends AbstractAdapterRemote {
    private static final String LOG_TAG = CustomerArticleLastYearAdapter.class.getSimpleName();
    public static final String DATABASE_TABLE = "customer_article_last_years";

    public CustomerArticleLastYearAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CustomerArticleLastYear.FIELDS, null, null, null, null, null);
    }

    /**
     * Counts one customer's rows under the alias c and reads the count by that name. COUNT(*)
     * always yields one row, so a customer with no rows gets 0 from the query itself.
     */
    public int getCustomerCount(int customerId) {
        String query = "SELECT COUNT(*) AS c FROM " + DATABASE_TABLE + " WHERE customer = " + customerId;
        Cursor cursor = database.rawQuery(query, null);
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(cursor.getColumnIndex("c"));
        }
        cursor.close();
        return count;
    }

    /**
     * Returns null when no row has this id; the cursor is closed either way.
     */
    public CustomerArticleLastYear findById(int id) {
        String where = "id = " + id;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerArticleLastYear.FIELDS, where, null, null, null, null, null);
        CustomerArticleLastYear customerArticleLastYear = null;
        if (cursor.moveToNext()) {
            customerArticleLastYear = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customerArticleLastYear;
    }

    /**
     * Returns the first row matching both the customer id and the article id, or null when the
     * pair has no row.
     */
    public CustomerArticleLastYear getByCustomerIdAndArticleId(int customerId, int articleId) {
        String where = "customer = " + customerId + " AND article = " + articleId;
        Cursor cursor = database.query(true, DATABASE_TABLE, CustomerArticleLastYear.FIELDS, where, null, null, null, null, null);
        CustomerArticleLastYear customerArticleLastYear = null;
        if (cursor.moveToNext()) {
            customerArticleLastYear = fetchOneByCursor(cursor);
        }
        cursor.close();
        return customerArticleLastYear;
    }

    /**
     * Collects every row and then closes the cursor, so the returned list does not depend on it.
     */
    private List<CustomerArticleLastYear> fetchByCursor(Cursor cursor) {
        List<CustomerArticleLastYear> items = new ArrayList<CustomerArticleLastYear>();
        while (cursor.moveToNext()) {
            CustomerArticleLastYear item = fetchOneByCursor(cursor);
            items.add(item);
        }
        cursor.close();
        return items;
    }

    /**
     * id, customer and article are read as ints and the price as a float, all by column name.
     */
    private CustomerArticleLastYear fetchOneByCursor(Cursor cursor) {
        CustomerArticleLastYear articleLastYear = new CustomerArticleLastYear();
        articleLastYear.setId(cursor.getInt(cursor.getColumnIndex("id")));
        articleLastYear.setCustomerId(cursor.getInt(cursor.getColumnIndex("customer")));
        articleLastYear.setArticleId(cursor.getInt(cursor.getColumnIndex("article")));
        articleLastYear.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        return articleLastYear;
    }
}
