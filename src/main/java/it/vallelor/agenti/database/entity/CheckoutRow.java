/*
 * Holds one checkout row as a plain mutable bean. String constants give a name for each stored
 * value, and FIELDS lists those names in one fixed order. Getters and setters read and write
 * private fields with no checks or computation. The header link is kept twice, as an int id and as
 * an optional CheckoutHeader object, and the two header setters keep them from disagreeing.
 * Numeric fields start at zero, booleans at false and object fields at null until set.
 */
package it.vallelor.agenti.database.entity;

import java.util.Date;

public class CheckoutRow {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_DEPTH = "depth";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_HEADER = "header";
    public static final String FIELD_QUANTITY = "quantity";
    public static final String FIELD_INSERTDATE = "insert_date";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_EAN = "ean";
    public static final String FIELD_LETTER = "letter";
    public static final String FIELD_PAGE = "page";
    public static final String FIELD_INN = "inn";
    public static final String FIELD_BOX = "box";
    public static final String FIELD_VOLUMEUNIT = "volume_unit";
    public static final String FIELD_DIMENSIONUNIT = "dimension_unit";
    public static final String FIELD_SELLINGUNIT = "selling_unit";
    public static final String FIELD_CURRENCYCODE = "currency_code";
    public static final String FIELD_ORIGINALPRICE = "original_price";
    public static final String FIELD_PRICELISTCODE = "price_list_code";
    public static final String FIELD_PRICEMANUALLYMODIFIED = "price_manually_modified";
    public static final String FIELD_DISCOUNTFIRST = "discount_first";
    public static final String FIELD_DISCOUNTSECOND = "discount_second";
    public static final String FIELD_DISCOUNTTHIRD = "discount_third";
    public static final String FIELD_DISCOUNTFOURTH = "discount_fourth";
    public static final String FIELD_DISCOUNTFIFTH = "discount_fifth";
    public static final String FIELD_TOTAL = "total";
    public static final String FIELD_FIXEDPRICE = "fixed_price";
    public static final String FIELD_PRICELASTYEAR = "price_last_year";

    /**
     * Holds the 31 name constants above in declaration order. A new constant is not included here
     * unless it is also appended, and this order is the only ordering of names this class defines.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_CODE, FIELD_HEIGHT, FIELD_WIDTH, FIELD_DEPTH, FIELD_VOLUME, FIELD_PRICE,
            FIELD_HEADER, FIELD_QUANTITY, FIELD_INSERTDATE, FIELD_DESCRIPTION, FIELD_EAN, FIELD_LETTER, FIELD_PAGE, FIELD_INN, FIELD_BOX,
            FIELD_VOLUMEUNIT, FIELD_DIMENSIONUNIT, FIELD_SELLINGUNIT, FIELD_CURRENCYCODE, FIELD_ORIGINALPRICE, FIELD_PRICELISTCODE,
            FIELD_PRICEMANUALLYMODIFIED, FIELD_DISCOUNTFIRST, FIELD_DISCOUNTSECOND, FIELD_DISCOUNTTHIRD, FIELD_DISCOUNTFOURTH,
            FIELD_DISCOUNTFIFTH, FIELD_TOTAL, FIELD_FIXEDPRICE, FIELD_PRICELASTYEAR};

    private int id;
    private String code;
    private float height;
    private float width;
    private float depth;
    private float volume;
    private float price;
    /**
     * Numeric link to the header, set directly or copied from a header object. Of the name
     * constants, only FIELD_HEADER refers to the header.
     */
    private int headerId;
    /**
     * Cached header object. It is null by default and after setHeaderId, so a non-zero headerId
     * does not mean getHeader returns an object.
     */
    private CheckoutHeader header;
    private int quantity;
    /**
     * Date is mutable and both accessors pass the same reference through, so changing the Date
     * returned by getInsertDate also changes this row.
     */
    private Date insertDate;
    private String description;
    private String ean;
    private String letter;
    private int page;
    private int inn;
    private int box;
    private String volumeUnit;
    private String dimensionUnit;
    private String sellingUnit;
    private String currencyCode;
    private float originalPrice;
    private String priceListCode;
    /**
     * Stored on its own: setPrice does not raise this flag, and nothing in this class sets it when
     * the price changes.
     */
    private boolean priceManuallyModified;
    /**
     * Five separate discount values. This class never combines them or applies them to price or
     * total.
     */
    private float discountFirst;
    private float discountSecond;
    private float discountThird;
    private float discountFourth;
    private float discountFifth;
    /**
     * Stored as given and never recomputed here from price, quantity or discounts. If those change
     * without a new setTotal call, total keeps its old value.
     */
    private float total;
    private boolean fixedPrice;
    private boolean priceLastYear;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        // Clearing the cached object stops header and headerId from naming different headers. For
        // example, calling setHeaderId(7) after setHeader with a header whose id is 3 leaves
        // getHeader returning null, not the id-3 header.
        this.headerId = headerId;
        header = null;
    }

    public CheckoutHeader getHeader() {
        return header;
    }

    /**
     * Copies the id from the object so both forms agree. The header must be non-null: with null,
     * header is cleared first, then getId throws NullPointerException, and headerId keeps its
     * previous value.
     */
    public void setHeader(CheckoutHeader header) {
        this.header = header;
        this.headerId = header.getId();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getInn() {
        return inn;
    }

    public void setInn(int inn) {
        this.inn = inn;
    }

    public int getBox() {
        return box;
    }

    public void setBox(int box) {
        this.box = box;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Independent of height, width and depth: no product of the three is computed. Units are kept
     * separately in volumeUnit and dimensionUnit.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public String getVolumeUnit() {
        return volumeUnit;
    }

    public void setVolumeUnit(String volumeUnit) {
        this.volumeUnit = volumeUnit;
    }

    public String getDimensionUnit() {
        return dimensionUnit;
    }

    public void setDimensionUnit(String dimensionUnit) {
        this.dimensionUnit = dimensionUnit;
    }

    public String getSellingUnit() {
        return sellingUnit;
    }

    public void setSellingUnit(String sellingUnit) {
        this.sellingUnit = sellingUnit;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getOriginalPrice() {
        return originalPrice;
    }

    /**
     * setPrice leaves this value untouched, so the current price and the original price are kept
     * side by side.
     */
    public void setOriginalPrice(float originalPrice) {
        this.originalPrice = originalPrice;
    }

    public String getPriceListCode() {
        return priceListCode;
    }

    public void setPriceListCode(String priceListCode) {
        this.priceListCode = priceListCode;
    }

    public boolean isPriceManuallyModified() {
        return priceManuallyModified;
    }

    public void setPriceManuallyModified(boolean priceManuallyModified) {
        this.priceManuallyModified = priceManuallyModified;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Accepts any int, including zero or negative values; no range check is made here.
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public float getDiscountFirst() {
        return discountFirst;
    }

    public void setDiscountFirst(float discountFirst) {
        this.discountFirst = discountFirst;
    }

    public float getDiscountSecond() {
        return discountSecond;
    }

    public void setDiscountSecond(float discountSecond) {
        this.discountSecond = discountSecond;
    }

    public float getDiscountThird() {
        return discountThird;
    }

    public void setDiscountThird(float discountThird) {
        this.discountThird = discountThird;
    }

    public float getDiscountFourth() {
        return discountFourth;
    }

    public void setDiscountFourth(float discountFourth) {
        this.discountFourth = discountFourth;
    }

    public float getDiscountFifth() {
        return discountFifth;
    }

    public void setDiscountFifth(float discountFifth) {
        this.discountFifth = discountFifth;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public boolean isFixedPrice() {
        return fixedPrice;
    }

    public void setFixedPrice(boolean fixedPrice) {
        this.fixedPrice = fixedPrice;
    }

    public boolean isPriceLastYear() {
        return priceLastYear;
    }

    /**
     * A plain flag with no link to price or originalPrice inside this class.
     */
    public void setPriceLastYear(boolean priceLastYear) {
        this.priceLastYear = priceLastYear;
    }
}
