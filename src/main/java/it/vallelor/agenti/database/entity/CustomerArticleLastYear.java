/*
 * Records a price of one article for one customer, formatted the same way as
 * CustomerArticleFixedPrice; Customer counts these rows per customer through
 * CustomerArticleLastYearAdapter.
 */
package it.vallelor.agenti.database.entity;

import java.text.NumberFormat;
import java.util.Locale;

public class CustomerArticleLastYear {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CUSTOMER = "customer";
    public static final String FIELD_ARTICLE = "article";
    public static final String FIELD_PRICE = "price";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CUSTOMER, FIELD_ARTICLE, FIELD_PRICE};

    private int id;
    private int customerId;
    private int articleId;
    private float price;

    public void setId(int id) {
        this.id = id;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setArticleId(int articleId) {
        this.articleId = articleId;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getPriceFormatted() {
        // Formats with a fresh it-IT currency instance, so 1234.5f comes out with a dot for
        // thousands and a comma for decimals, such as "1.234,50 €".
        return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(this.getPrice());
    }
}
