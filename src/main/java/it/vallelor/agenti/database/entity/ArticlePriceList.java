/*
 * Row model for an article's price under a price list, keyed by article and price list ids with a
 * price and a quantity. FIELDS names the five columns in the order id, article, price_list, price,
 * quantity. getPriceFormatted renders the price as Italian currency text.
 */
package it.vallelor.agenti.database.entity;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * priceList is set apart from priceListId: it may be null or a PriceList built without an id.
 */
public class ArticlePriceList {
    public static final String FIELD_ID = "id";
    public static final String FIELD_ARTICLE = "article";
    public static final String FIELD_PRICE_LIST = "price_list";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_QUANTITY = "quantity";

    public static final String[] FIELDS = {FIELD_ID, FIELD_ARTICLE, FIELD_PRICE_LIST, FIELD_PRICE, FIELD_QUANTITY};

    private int id;
    private int articleId;
    private int priceListId;
    private float price;
    private int quantity;
    /**
     * Not part of FIELDS; it is filled only through setPriceList and stays null otherwise.
     */
    private PriceList priceList;

    public void setId(int id) {
        this.id = id;
    }

    public int getArticleId() {
        return articleId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public int getPriceListId() {
        return priceListId;
    }

    public void setPriceListId(int priceListId) {
        this.priceListId = priceListId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public PriceList getPriceList() {
        return priceList;
    }

    public void setPriceList(PriceList priceList) {
        this.priceList = priceList;
    }

    /**
     * Formats the stored float price with a fresh Italian-locale currency formatter on each call.
     */
    public String getPriceFormatted() {
        return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(this.getPrice());
    }
}
