package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.CheckoutRow;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Read access to checkout_rows, the lines linked to a checkout header through the header column.
 */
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

    /**
     * Returns the row with the given id, or null when none matches.
     */
    public CheckoutRow findById(int id) {

        Cursor mCursor =
                database.query(true, DATABASE_TABLE, CheckoutRow.FIELDS,
                        "id = " + id, null, null, null, null, null);
        if (mCursor.moveToNext()) {

            CheckoutRow record = fetchOneByCursor(mCursor);
            mCursor.close();

            return record;
        } else {

            mCursor.close();
            return null;
        }
    }

    /**
     * Returns all rows of the given header, in no defined order. The list is empty when the header
     * has none.
     */
    public List<CheckoutRow> findByHeaderId(int id) {

        Cursor mCursor =
                database.query(true, DATABASE_TABLE, CheckoutRow.FIELDS,
                        "header = " + id, null, null, null, null, null);

        return fetchByCursor(mCursor);
    }

    /**
     * Maps every row, then closes the cursor. An empty result gives an empty list.
     */
    private List<CheckoutRow> fetchByCursor(Cursor mCursor) {

        List<CheckoutRow> records = new ArrayList<>();

        while (mCursor.moveToNext()) {

            CheckoutRow record = fetchOneByCursor(mCursor);
            records.add(record);
        }

        mCursor.close();

        return records;
    }

    /**
     * Every column read here must be in CheckoutRow.FIELDS, since getColumnIndex returns -1 for a
     * missing column.
     */
    private CheckoutRow fetchOneByCursor(Cursor mCursor) {

        CheckoutRow record = new CheckoutRow();

        record.setBox(mCursor.getInt(mCursor.getColumnIndex("box")));
        record.setCode(mCursor.getString(mCursor.getColumnIndex("code")));
        record.setCurrencyCode(mCursor.getString(mCursor.getColumnIndex("currency_code")));
        record.setDepth(mCursor.getFloat(mCursor.getColumnIndex("depth")));
        record.setDescription(mCursor.getString(mCursor.getColumnIndex("description")));
        record.setDimensionUnit(mCursor.getString(mCursor.getColumnIndex("dimension_unit")));
        record.setDiscountFirst(mCursor.getInt(mCursor.getColumnIndex("discount_first")));
        record.setDiscountSecond(mCursor.getInt(mCursor.getColumnIndex("discount_second")));
        record.setDiscountThird(mCursor.getInt(mCursor.getColumnIndex("discount_third")));
        record.setDiscountFourth(mCursor.getInt(mCursor.getColumnIndex("discount_fourth")));
        record.setDiscountFifth(mCursor.getInt(mCursor.getColumnIndex("discount_fifth")));
        record.setEan(mCursor.getString(mCursor.getColumnIndex("ean")));
        record.setHeaderId(mCursor.getInt(mCursor.getColumnIndex("header")));
        record.setHeight(mCursor.getFloat(mCursor.getColumnIndex("height")));
        record.setId(mCursor.getInt(mCursor.getColumnIndex("id")));
        record.setInn(mCursor.getInt(mCursor.getColumnIndex("inn")));
        // insert_date is stored as milliseconds since the epoch.
        record.setInsertDate(new Date(mCursor.getLong(mCursor.getColumnIndex("insert_date"))));
        record.setLetter(mCursor.getString(mCursor.getColumnIndex("letter")));
        record.setOriginalPrice(mCursor.getFloat(mCursor.getColumnIndex("original_price")));
        record.setPage(mCursor.getInt(mCursor.getColumnIndex("page")));
        record.setPrice(mCursor.getFloat(mCursor.getColumnIndex("price")));
        record.setPriceListCode(mCursor.getString(mCursor.getColumnIndex("price_list_code")));
        // Flags are stored as integers. Any value above zero reads as true, and zero or a negative
        // value reads as false.
        record.setPriceManuallyModified(mCursor.getInt(mCursor.getColumnIndex("price_manually_modified")) > 0 ? true : false);
        record.setQuantity(mCursor.getInt(mCursor.getColumnIndex("quantity")));
        record.setSellingUnit(mCursor.getString(mCursor.getColumnIndex("selling_unit")));
        record.setVolume(mCursor.getFloat(mCursor.getColumnIndex("volume")));
        record.setVolumeUnit(mCursor.getString(mCursor.getColumnIndex("volume_unit")));
        record.setTotal(mCursor.getFloat(mCursor.getColumnIndex("total")));
        record.setWidth(mCursor.getFloat(mCursor.getColumnIndex("width")));
        record.setFixedPrice(mCursor.getInt(mCursor.getColumnIndex("fixed_price")) > 0 ? true : false);
        record.setPriceLastYear(mCursor.getInt(mCursor.getColumnIndex("price_last_year")) > 0 ? true : false);

        return record;
    }
}
