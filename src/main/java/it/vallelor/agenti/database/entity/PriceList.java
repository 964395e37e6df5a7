/*
 * Holds one price list: its id, code, currency link and a selected flag that has no name constant
 * and is not in FIELDS. The currency is kept both as an id and as an optional Currency object.
 * Setting the id clears the object, and setting the object copies its id.
 */
package it.vallelor.agenti.database.entity;

import android.content.Context;

import it.vallelor.agenti.database.adapter.CurrencyAdapter;

public class PriceList {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_CURRENCY = "currency";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CODE, FIELD_CURRENCY};

    private int id;
    private String code;
    private int currencyId;
    private Currency currency;
    private boolean selected = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
        currency = null;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
        currencyId = currency.getId();
    }

    /**
     * Opens a CurrencyAdapter, looks up the current currencyId with findById, stores the result
     * and closes the adapter. currencyId must be set before this call, and the lookup must return
     * an object, because setCurrency reads its id.
     */
    public void setCurrency(Context context) {
        CurrencyAdapter adapter = new CurrencyAdapter(context);
        adapter.open();
        setCurrency(adapter.findById(currencyId));
        adapter.close();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
