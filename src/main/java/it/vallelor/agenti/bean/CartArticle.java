package it.vallelor.agenti.bean;

import com.google.gson.Gson;

import it.vallelor.agenti.database.entity.Article;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * One cart line, stored in the session as Gson JSON. price is the article's right price for the
 * quantity (Article.getRightPrice), without the customer discounts; for the discount price source
 * the discounts are applied here in cascade, as Article.getDiscountPrice does. An editedPrice above
 * 0 is a manual price that replaces both.
 */
public class CartArticle implements Comparable<CartArticle> {

    private String code;
    private String groupIdentifier;
    private int quantity;
    private float price;
    private float editedPrice;
    private int rightPriceSource;
    private int discountFirst;
    private int discountSecond;
    private int discountThird;
    private int discountFourth;
    private int discountFifth;
    private boolean lastYearPrice;
    private long modifiedTimestamp;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getEditedPrice() {
        return editedPrice;
    }

    /**
     * 0 removes the manual price.
     */
    public void setEditedPrice(float editedPrice) {
        this.editedPrice = editedPrice;
    }

    /**
     * RIGHT_PRICE_SOURCE_EDITED (5) whenever a manual price is set, whatever source was stored.
     * A stored 5 without a manual price reads as RIGHT_PRICE_SOURCE_ARTICLE, so callers that keep
     * 5 and then reset the price do not stay flagged as manually modified.
     */
    public int getRightPriceSource() {
        if (editedPrice > 0) {
            return Article.RIGHT_PRICE_SOURCE_EDITED;
        }
        return rightPriceSource == Article.RIGHT_PRICE_SOURCE_EDITED ? Article.RIGHT_PRICE_SOURCE_ARTICLE : rightPriceSource;
    }

    public void setRightPriceSource(int rightPriceSource) {
        this.rightPriceSource = rightPriceSource;
    }

    public void setDiscountFirst(int discountFirst) {
        this.discountFirst = discountFirst;
    }

    public void setDiscountSecond(int discountSecond) {
        this.discountSecond = discountSecond;
    }

    public void setDiscountThird(int discountThird) {
        this.discountThird = discountThird;
    }

    public void setDiscountFourth(int discountFourth) {
        this.discountFourth = discountFourth;
    }

    public void setDiscountFifth(int discountFifth) {
        this.discountFifth = discountFifth;
    }

    public boolean isLastYearPrice() {
        return lastYearPrice;
    }

    public void setLastYearPrice(boolean lastYearPrice) {
        this.lastYearPrice = lastYearPrice;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    /**
     * Same cascade and float arithmetic as Article.getDiscountPrice, on the first three discounts
     * only (fourth and fifth are carried, not applied), so the cart matches the catalogue.
     */
    public float getDiscountPrice() {
        float discountPrice = this.price;
        discountPrice = discountPrice - ((discountPrice * this.discountFirst) / 100);
        discountPrice = discountPrice - ((discountPrice * this.discountSecond) / 100);
        discountPrice = discountPrice - ((discountPrice * this.discountThird) / 100);
        return discountPrice;
    }

    /**
     * The manual price if set, otherwise price (undiscounted, as the cart row shows it).
     */
    public float getRightPrice() {
        return editedPrice > 0 ? editedPrice : price;
    }

    public float getRightPriceRounded() {
        return round(getRightPrice());
    }

    /**
     * Plain number with a dot and two decimals, e.g. "12.35": the price fields parse it back with
     * Float.parseFloat.
     */
    public String getRightPriceFormatted() {
        return String.format(Locale.US, "%.2f", getRightPriceRounded());
    }

    /**
     * The unit price actually charged: the manual price if set, the discounted price for the
     * discount source, price otherwise. Matches Article.getRightPriceOrDiscountPrice.
     */
    public float getRightPriceOrDiscountPrice() {
        if (editedPrice > 0) {
            return editedPrice;
        }
        return rightPriceSource == Article.RIGHT_PRICE_SOURCE_DISCOUNT ? getDiscountPrice() : price;
    }

    public float getRightPriceOrDiscountPriceRounded() {
        return round(getRightPriceOrDiscountPrice());
    }

    public String getRightPriceOrDiscountPriceFormatted() {
        return String.format(Locale.US, "%.2f", getRightPriceOrDiscountPriceRounded());
    }

    public float getFinalPrice() {
        return getRightPriceOrDiscountPrice();
    }

    public float getTotal() {
        return getFinalPrice() * quantity;
    }

    public String getTotalFormatted() {
        return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(getTotal());
    }

    private static float round(float value) {
        return (float) Math.round(value * 100) / 100;
    }

    public String serialize() {
        return new Gson().toJson(this);
    }

    /**
     * Returns null for an empty or null string (no stored line).
     */
    public static CartArticle deserialize(String json) {
        return new Gson().fromJson(json, CartArticle.class);
    }

    @Override
    public int compareTo(CartArticle other) {
        return code.compareTo(other.code);
    }
}
