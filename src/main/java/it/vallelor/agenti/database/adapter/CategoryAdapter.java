/*
 * Reads the categories table into Category objects, listing all of them, those whose code contains
 * a given text, or the children of one parent. The list queries project id, code, parent and name
 * and pass the cursor to fetchByCursor, which maps each row and closes the cursor.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends AbstractAdapterRemote {

    private static final String LOG_TAG = CategoryAdapter.class.getSimpleName();

    public static final String DATABASE_TABLE = "categories";

    public CategoryAdapter(Context context) {
        super(context);
    }

    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, Category.FIELDS, null, null, null, null, null);
    }

    /**
     * Distinct over the four projected columns and ordered by name, unlike getAllCursor, which
     * returns the FIELDS projection unsorted.
     */
    public List<Category> getAll() {
        return this.fetchByCursor(database.query(true, DATABASE_TABLE,
                new String[]{
                        "id",
                        "code",
                        "parent",
                        "name"
                }, null, null, null, null, "name", null));
    }

    public Category findById(int id) {

        Cursor cursor = database.query(true, DATABASE_TABLE, Category.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Category category = this.fetchOneByCursor(cursor);
            cursor.close();
            return category;
        }
        return null;

    }

    /**
     * The code is wrapped in % wildcards and bound as a parameter, so "AB" matches "XAB1"; the
     * result is not sorted.
     */
    public List<Category> getByCode(String code) {
        return this.fetchByCursor(database.query(true, DATABASE_TABLE,
                new String[]{
                        "id",
                        "code",
                        "parent",
                        "name"
                }, "code like ?", new String[]{"%" + code + "%"}, null, null, null, null));
    }

    /**
     * A parent of 0 or less selects root categories with parent IS NULL; any positive value, e.g.
     * 5, gives "parent = 5". Results are ordered by name.
     */
    public List<Category> getByParent(int parent) {
        return this.fetchByCursor(database.query(true, DATABASE_TABLE,
                new String[]{
                        "id",
                        "code",
                        "parent",
                        "name"
                }, "parent" + (parent > 0 ? (" = "+parent) : " IS NULL"), null, null, null, "name", null));
    }

    private List<Category> fetchByCursor(Cursor cursor) {
        List<Category> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(this.fetchOneByCursor(cursor));
        }
        cursor.close();
        return list;
    }

    /**
     * A NULL parent column is read by getInt as 0, the same value getByParent treats as asking for
     * roots.
     */
    private Category fetchOneByCursor(Cursor cursor) {
        Category category = new Category();
        category.setId(cursor.getInt(cursor.getColumnIndex("id")));
        category.setCode(cursor.getString(cursor.getColumnIndex("code")));
        category.setParentId(cursor.getInt(cursor.getColumnIndex("parent")));
        category.setName(cursor.getString(cursor.getColumnIndex("name")));
        return category;
    }

}
