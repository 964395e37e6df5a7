/*
 * Reads article_price_lists rows into ArticlePriceList objects, either from the table alone or
 * through a join that narrows them to the price lists linked to one customer. Every list method
 * hands its cursor to fetchByCursor, which maps each row with fetchOneByCursor and closes the
 * cursor.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.ArticlePriceList;

import java.util.ArrayList;
import java.util.List;

public class ArticlePriceListAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = ArticlePriceListAdapter.class.getSimpleName();

    public static final String DATABASE_TABLE = "article_price_lists";

    public ArticlePriceListAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, ArticlePriceList.FIELDS, null, null, null, null, null);
    }

    public List<ArticlePriceList> getAll() {
        return this.fetchByCursor(this.getAllCursor());
    }

    /**
     * Joins each article price row to its price list and then to that list's customer links;
     * because the WHERE tests customer_price_lists.customer, rows without a link for this customer
     * drop out even though the joins are left joins. Only article_price_lists columns are
     * selected, so the customer_article_fixed_prices join adds no fields to the result. Rows come
     * back by quantity ascending and, within a quantity, price descending, e.g. (qty 1, 10.0),
     * (qty 1, 8.0), (qty 10, 7.5).
     */
    public List<ArticlePriceList> getAllByCustomerIdAndArticleId(int customerId, int articleId) {
        String query = "SELECT article_price_lists.* FROM article_price_lists " +
                "LEFT JOIN price_lists ON (article_price_lists.price_list = price_lists.id) " +
                "LEFT JOIN customer_price_lists ON (price_lists.id = customer_price_lists.price_list) " +
                "LEFT JOIN customer_article_fixed_prices ON (article_price_lists.article = customer_article_fixed_prices.article AND customer_price_lists.customer = customer_article_fixed_prices.customer)" +
                "WHERE customer_price_lists.customer = " + customerId + " and article_price_lists.article = " + articleId + " ORDER BY quantity ASC, price DESC";
        return this.fetchByCursor(database.rawQuery(query, null));
    }

    /**
     * Returns the first row with this id, mapped through fetchOneByCursor, or null when none
     * matches.
     */
    public ArticlePriceList findById(int id) {
        Cursor cursor = database.query(true, DATABASE_TABLE, ArticlePriceList.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            ArticlePriceList item = this.fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    private List<ArticlePriceList> fetchByCursor(Cursor cursor) {
        List<ArticlePriceList> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(this.fetchOneByCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Expects a cursor positioned on a row holding the id, article, price_list, price and quantity
     * columns, as both the table projection and the join query provide.
     */
    private ArticlePriceList fetchOneByCursor(Cursor cursor) {
        ArticlePriceList item = new ArticlePriceList();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setArticleId(cursor.getInt(cursor.getColumnIndex("article")));
        item.setPriceListId(cursor.getInt(cursor.getColumnIndex("price_list")));
        item.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        item.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
        return item;
    }

}
