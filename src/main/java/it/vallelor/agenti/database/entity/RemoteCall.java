/*
 * Holds one remote call record: an action name, a JSON body string and a sent flag. Name constants
 * and FIELDS list the stored values, and the DISPATCH_ACTION constants give the action names. sent
 * starts as false.
 */
package it.vallelor.agenti.database.entity;

public class RemoteCall {
    /**
     * Action names for this record. setAction does not check that a given string is one of them.
     */
    public static final String DISPATCH_ACTION_DEBUG = "debug";
    public static final String DISPATCH_ACTION_ERROR = "error";
    public static final String DISPATCH_ACTION_ORDER = "order";
    public static final String DISPATCH_ACTION_ORDER_SUSPENDED = "order-suspended";
    public static final String DISPATCH_ACTION_CUSTOMER_DISCOUNT = "discounts";
    public static final String DISPATCH_ACTION_PRICE_LISTS = "price-lists";

    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTION = "action";
    public static final String FIELD_SENT = "sent";
    public static final String FIELD_JSON = "json";

    public static final String[] FIELDS = {FIELD_ID, FIELD_ACTION, FIELD_SENT, FIELD_JSON};

    private int id;
    private String action;
    /**
     * Stays false until setSent(true) is called; nothing here changes it automatically.
     */
    private boolean sent;
    /**
     * Stored as a plain string; it is not parsed or validated here.
     */
    private String json;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
