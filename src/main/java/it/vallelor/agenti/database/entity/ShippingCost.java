/*
 * Holds one shipping cost entry: a price with targetMin and targetMax bounds, plus name constants
 * and FIELDS for the four stored values.
 */
package it.vallelor.agenti.database.entity;

public class ShippingCost {
    public static final String FIELD_ID = "id";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_TARGET_MIN = "target_min";
    public static final String FIELD_TARGET_MAX = "target_max";

    public static final String[] FIELDS = {FIELD_ID, FIELD_PRICE, FIELD_TARGET_MIN, FIELD_TARGET_MAX};

    private int id;
    private float price;
    /**
     * Stored as given. Nothing checks that targetMin is at most targetMax, and nothing here says
     * whether a bound is inclusive.
     */
    private float targetMin;
    private float targetMax;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getTargetMin() {
        return targetMin;
    }

    public void setTargetMin(float targetMin) {
        this.targetMin = targetMin;
    }

    public float getTargetMax() {
        return targetMax;
    }

    public void setTargetMax(float targetMax) {
        this.targetMax = targetMax;
    }
}
