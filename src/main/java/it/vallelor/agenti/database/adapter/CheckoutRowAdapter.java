/*
 * Reads rows of the checkout_rows table into CheckoutRow entities, each linked to a checkout
 * header through its header column. Every lookup builds a query through the inherited database
 * handle and hands the cursor to fetchByCursor or fetchOneByCursor. These copy every column into
 * the entity and close the cursor after reading.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CheckoutRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckoutRowAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "checkout_rows";
    private static final String LOG_TAG = "CheckoutRowAdapter";

    public CheckoutRowAdapter(Context context) {
        super(context);
    }

    /**
     * Prende tutte le riga
     *
     * @return a cursor over all rows of the table
     */
    public Cursor getAllCursor() {

        return database.query(DATABASE_TABLE, CheckoutRow.FIELDS, null, null, null, null, null);
    }

    public List<CheckoutRow> getAll() {

        return fetchByCursor(getAllCursor());
    }

    public CheckoutRow findById(int id) {

        // The id is concatenated into the selection as a number; on a miss the cursor is closed
        // before null is returned.
        Cursor cursor =
                database.query(true, DATABASE_TABLE, CheckoutRow.FIELDS,
                        "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {

            CheckoutRow record = fetchOneByCursor(cursor);
            cursor.close();

            return record;
        } else {

            cursor.close();
            return null;
        }
    }

    /**
     * Returns every row whose header column equals the given header id, in no set order; a header
     * with no rows gives an empty list.
     */
    public List<CheckoutRow> findByHeaderId(int id) {

        Cursor cursor =
                database.query(true, DATABASE_TABLE, CheckoutRow.FIELDS,
                        "header = " + id, null, null, null, null, null);

        return fetchByCursor(cursor);
    }

    /**
     * Collects one CheckoutRow per remaining cursor row, then closes the cursor; no rows give an
     * empty list.
     */
    private List<CheckoutRow> fetchByCursor(Cursor cursor) {

        List<CheckoutRow> records = new ArrayList<>();

        while (cursor.moveToNext()) {

            CheckoutRow record = fetchOneByCursor(cursor);
            records.add(record);
        }

        cursor.close();

        return records;
    }

    private CheckoutRow fetchOneByCursor(Cursor cursor) {

        CheckoutRow record = new CheckoutRow();

        // Columns are looked up by name, so the mapping does not depend on the order of
        // CheckoutRow.FIELDS. Every named column must still be in that projection, since
        // getColumnIndex returns -1 for an absent one.
        record.setBox(cursor.getInt(cursor.getColumnIndex("box")));
        record.setCode(cursor.getString(cursor.getColumnIndex("code")));
        record.setCurrencyCode(cursor.getString(cursor.getColumnIndex("currency_code")));
        record.setDepth(cursor.getFloat(cursor.getColumnIndex("depth")));
        record.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        record.setDimensionUnit(cursor.getString(cursor.getColumnIndex("dimension_unit")));
        // The five discount levels are read as whole numbers, one column each.
        record.setDiscountFirst(cursor.getInt(cursor.getColumnIndex("discount_first")));
        record.setDiscountSecond(cursor.getInt(cursor.getColumnIndex("discount_second")));
        record.setDiscountThird(cursor.getInt(cursor.getColumnIndex("discount_third")));
        record.setDiscountFourth(cursor.getInt(cursor.getColumnIndex("discount_fourth")));
        record.setDiscountFifth(cursor.getInt(cursor.getColumnIndex("discount_fifth")));
        record.setEan(cursor.getString(cursor.getColumnIndex("ean")));
        record.setHeaderId(cursor.getInt(cursor.getColumnIndex("header")));
        record.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
        record.setId(cursor.getInt(cursor.getColumnIndex("id")));
        record.setInn(cursor.getInt(cursor.getColumnIndex("inn")));
        // insert_date is stored as epoch milliseconds and wrapped in a Date.
        record.setInsertDate(new Date(cursor.getLong(cursor.getColumnIndex("insert_date"))));
        record.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
        record.setOriginalPrice(cursor.getFloat(cursor.getColumnIndex("original_price")));
        record.setPage(cursor.getInt(cursor.getColumnIndex("page")));
        record.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        record.setPriceListCode(cursor.getString(cursor.getColumnIndex("price_list_code")));
        // Integer flags become booleans by a greater-than-zero test: 1 gives true, 0 or any
        // negative gives false; fixed_price and price_last_year below follow the same rule.
        record.setPriceManuallyModified(cursor.getInt(cursor.getColumnIndex("price_manually_modified")) > 0);
        record.setQuantity(cursor.getInt(cursor.getColumnIndex("quantity")));
        record.setSellingUnit(cursor.getString(cursor.getColumnIndex("selling_unit")));
        record.setVolume(cursor.getFloat(cursor.getColumnIndex("volume")));
        record.setVolumeUnit(cursor.getString(cursor.getColumnIndex("volume_unit")));
        record.setTotal(cursor.getFloat(cursor.getColumnIndex("total")));
        record.setWidth(cursor.getFloat(cursor.getColumnIndex("width")));
        record.setFixedPrice(cursor.getInt(cursor.getColumnIndex("fixed_price")) > 0);
        record.setPriceLastYear(cursor.getInt(cursor.getColumnIndex("price_last_year")) > 0);

        return record;
    }
}
