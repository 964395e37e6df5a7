/*
 * Reads rows of the article_fixed_prices table into ArticleFixedPrice objects through the
 * inherited database handle. Public queries build a cursor, and the private helpers walk it, map
 * each row by column name and close it; the single-row lookups keep only the first match and
 * return null when nothing matches.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.ArticleFixedPrice;

import java.util.ArrayList;
import java.util.List;

public class ArticleFixedPriceAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = ArticleFixedPriceAdapter.class.getSimpleName();

    public static final String DATABASE_TABLE = "article_fixed_prices";

    public ArticleFixedPriceAdapter(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over every row with the columns in ArticleFixedPrice.FIELDS; the
     * caller owns it and must close it, unlike getAll, which closes it through fetchByCursor.
     */
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, ArticleFixedPrice.FIELDS, null, null, null, null, null);
    }

    public List<ArticleFixedPrice> getAll() {
        return this.fetchByCursor(this.getAllCursor());
    }

    public ArticleFixedPrice findById(int id) {
        // The id is concatenated into the selection and distinct is true, so identical rows
        // collapse before the first one is mapped.
        Cursor cursor = database.query(true, DATABASE_TABLE, ArticleFixedPrice.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            ArticleFixedPrice item = this.fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        cursor.close();

        return null;
    }

    /**
     * When several rows share the same article, only the first in cursor order is returned; null
     * when none matches.
     */
    public ArticleFixedPrice getByArticleId(int articleId) {
        Cursor cursor = database.query(true, DATABASE_TABLE, ArticleFixedPrice.FIELDS, "article = " + articleId, null, null, null, null, null);
        if (cursor.moveToNext()) {
            ArticleFixedPrice item = this.fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }
        cursor.close();
        return null;
    }

    private List<ArticleFixedPrice> fetchByCursor(Cursor cursor) {
        List<ArticleFixedPrice> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(this.fetchOneByCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Expects the cursor already positioned on a row; columns are looked up by name, so the
     * projection must include id, article and price.
     */
    private ArticleFixedPrice fetchOneByCursor(Cursor cursor) {
        ArticleFixedPrice item = new ArticleFixedPrice();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setArticleId(cursor.getInt(cursor.getColumnIndex("article")));
        item.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        return item;
    }

}
