/*
 * Maps rows of category_articles, each pairing a category id with an article id, into
 * CategoryArticle objects. getAll and findById share the same row-mapping helper; the list path
 * also closes the cursor.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CategoryArticle;

import java.util.ArrayList;
import java.util.List;

public class CategoryArticleAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = CategoryArticleAdapter.class.getSimpleName();

    public static final String DATABASE_TABLE = "category_articles";

    public CategoryArticleAdapter(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor over every link row; the caller owns it and must close it.
     */
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, CategoryArticle.FIELDS, null, null, null, null, null);
    }

    public List<CategoryArticle> getAll() {
        return this.fetchByCursor(this.getAllCursor());
    }

    /**
     * Returns the first link row with this id, or null when none matches.
     */
    public CategoryArticle findById(int id) {
        Cursor cursor = database.query(true, DATABASE_TABLE, CategoryArticle.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            CategoryArticle item = this.fetchOneByCursor(cursor);
            cursor.close();
            return item;
        }

        return null;
    }

    private List<CategoryArticle> fetchByCursor(Cursor cursor) {
        List<CategoryArticle> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(this.fetchOneByCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * Expects a cursor positioned on a row with the id, category and article columns.
     */
    private CategoryArticle fetchOneByCursor(Cursor cursor) {
        CategoryArticle item = new CategoryArticle();
        item.setId(cursor.getInt(cursor.getColumnIndex("id")));
        item.setCategoryId(cursor.getInt(cursor.getColumnIndex("category")));
        item.setArticleId(cursor.getInt(cursor.getColumnIndex("article")));
        return item;
    }

}
