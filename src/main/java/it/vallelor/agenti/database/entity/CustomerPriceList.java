/*
 * Joins a customer to a price list by ids, with the price list id as the value that can be read
 * back.
 */
package it.vallelor.agenti.database.entity;

public class CustomerPriceList {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CUSTOMER = "customer";
    public static final String FIELD_PRICE_LIST = "price_list";

    /**
     * All three FIELD_ constants, in declaration order.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_CUSTOMER, FIELD_PRICE_LIST};

    private int id;
    private int customerId;
    private int priceListId;

    public void setId(int id) {
        this.id = id;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(int priceListId) {
        this.priceListId = priceListId;
    }
}
