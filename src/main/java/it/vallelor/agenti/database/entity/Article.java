/*
 * Holds one catalogue article read from the local database and works out which unit price applies
 * to it for a given customer and quantity. Related rows (global fixed price, customer fixed price,
 * price-list tiers, last-year data, attachments) are filled either by passing objects in or
 * through the Context overloads, which each open an adapter, query by this id and close it. The
 * customer-scoped loaders and the discount methods read relativeCustomer, so setRelativeCustomer
 * must be called first. getRightPrice, getRightPriceSource and getSelectedPriceListCode walk the
 * same precedence chain, so a change to one must be mirrored in the other two.
 */
package it.vallelor.agenti.database.entity;

import android.content.Context;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.adapter.ArticleFixedPriceAdapter;
import it.vallelor.agenti.database.adapter.ArticlePriceListAdapter;
import it.vallelor.agenti.database.adapter.AttachmentAdapter;
import it.vallelor.agenti.database.adapter.CustomerArticleFixedPriceAdapter;
import it.vallelor.agenti.database.adapter.CustomerArticleLastYearAdapter;
import it.vallelor.agenti.database.adapter.PriceListAdapter;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Article {

    private int id;
    private String code;
    private List<String> codes;
    private String description;
    private String ean;
    private String letter;
    private int page;
    private int inn;
    private int box;
    /**
     * Dimensions and volume are boxed Floats, so unlike the int fields they can be left null when
     * no value was stored.
     */
    private Float height;
    private Float width;
    private Float depth;
    private Float volume;
    private String volumeUnit;
    private String dimensionUnit;
    private String sellingUnit;
    private float price;
    /**
     * Public, so code can write it directly and bypass the setters that keep currencyId and
     * currency in step.
     */
    public int currencyId;
    public Currency currency;
    public boolean available;
    public boolean isGrouped;
    private String groupIdentifier;
    private ArticleFixedPrice articleFixedPrice;
    private CustomerArticleFixedPrice customerArticleFixedPrice;
    private List<ArticlePriceList> articlePriceLists;
    private CustomerArticleLastYear customerArticleLastYear;
    private List<String> imagesNames;
    private List<String> imagesFiles;
    private List<String> imagesThumbFiles;
    private List<Attachment> attachments;
    private Customer relativeCustomer;
    private boolean showDiscountRibbon;
    /**
     * Starts at 1 for every new instance rather than 0.
     */
    public int count = 1;

    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_EAN = "ean";
    public static final String FIELD_LETTER = "letter";
    public static final String FIELD_PAGE = "page";
    public static final String FIELD_INN = "inn";
    public static final String FIELD_BOX = "box";
    public static final String FIELD_HEIGHT = "height";
    public static final String FIELD_WIDTH = "width";
    public static final String FIELD_DEPTH = "depth";
    public static final String FIELD_VOLUME = "volume";
    public static final String FIELD_VOLUMEUNIT = "volume_unit";
    public static final String FIELD_DIMENSIONUNIT = "dimension_unit";
    public static final String FIELD_SELLINGUNIT = "selling_unit";
    public static final String FIELD_PRICE = "price";
    public static final String FIELD_CURRENCY = "currency";
    public static final String FIELD_AVAILABLE = "available";
    public static final String FIELD_GROUP_IDENTIFIER = "group_identifier";
    public static final String FIELD_IS_GROUPED = "is_grouped";
    public static final String FIELD_SHOW_DISCOUNT_RIBBON = "show_discount_ribbon";
    /**
     * Collects all twenty-one column-name constants above, in declaration order.
     */
    public static final String[] FIELDS = new String[] {FIELD_ID, FIELD_CODE, FIELD_DESCRIPTION, FIELD_EAN, FIELD_LETTER, FIELD_PAGE, FIELD_INN, FIELD_BOX, FIELD_HEIGHT, FIELD_WIDTH, FIELD_DEPTH, FIELD_VOLUME, FIELD_VOLUMEUNIT, FIELD_DIMENSIONUNIT, FIELD_SELLINGUNIT, FIELD_PRICE, FIELD_CURRENCY, FIELD_AVAILABLE, FIELD_GROUP_IDENTIFIER, FIELD_IS_GROUPED, FIELD_SHOW_DISCOUNT_RIBBON};

    /**
     * Codes returned by getRightPriceSource to tell callers which rule picked the unit price.
     */
    public static final int RIGHT_PRICE_SOURCE_ARTICLE = 1;
    public static final int RIGHT_PRICE_SOURCE_DISCOUNT = 2;
    public static final int RIGHT_PRICE_SOURCE_PRICELIST = 3;
    public static final int RIGHT_PRICE_SOURCE_FIXED = 4;
    public static final int RIGHT_PRICE_SOURCE_EDITED = 5;
    public static final int RIGHT_PRICE_SOURCE_GLOBAL_FIXED = 6;

    public static final int IMAGE_TYPE_DEFAULT = 0;
    public static final int IMAGE_TYPE_THUMB = 1;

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

    /**
     * Uses inn when it is positive, otherwise box; for example, inn 0 and box 12 give 12, and inn
     * 6 and box 12 give 6.
     */
    public int getMinQuantity() {
        return this.inn > 0 ? this.inn : this.box;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(Float height) {
        this.height = height;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(Float width) {
        this.width = width;
    }

    public Float getDepth() {
        return depth;
    }

    public void setDepth(Float depth) {
        this.depth = depth;
    }

    public Float getVolume() {
        return volume;
    }

    public void setVolume(Float volume) {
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

    /**
     * Always formats with Italian locale currency conventions, whatever the device locale and
     * whatever currencyId holds.
     */
    public String getPriceFormatted() {
        return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(this.getPrice());
    }

    public int getCurrencyId() {
        return currencyId;
    }

    /**
     * Clears the cached Currency object so it cannot disagree with the new id.
     */
    public void setCurrencyId(int idCurrency) {
        this.currencyId = idCurrency;
        this.currency = null;
    }

    public Currency getCurrency() {
        return currency;
    }

    /**
     * The argument must be non-null, because its id is read to keep currencyId in step.
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
        this.currencyId = currency.getId();
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isGrouped() {
        return isGrouped;
    }

    public void setGrouped(boolean grouped) {
        isGrouped = grouped;
    }

    public String getGroupIdentifier() {
        return groupIdentifier;
    }

    public void setGroupIdentifier(String groupIdentifier) {
        this.groupIdentifier = groupIdentifier;
    }

    public ArticleFixedPrice getArticleFixedPrice() {
        return articleFixedPrice;
    }

    /**
     * Replaces any value set earlier with the row the adapter returns for this article id.
     */
    public void setArticleFixedPrice(Context context) {
        ArticleFixedPriceAdapter articleFixedPriceAdapter = new ArticleFixedPriceAdapter(context);
        articleFixedPriceAdapter.open();
        this.articleFixedPrice = articleFixedPriceAdapter.getByArticleId(this.id);
        articleFixedPriceAdapter.close();
    }

    public void setArticleFixedPrice(ArticleFixedPrice articleFixedPrice) {
        this.articleFixedPrice = articleFixedPrice;
    }

    public CustomerArticleFixedPrice getCustomerArticleFixedPrice() {
        return customerArticleFixedPrice;
    }

    /**
     * Queries by the related customer's id, so relativeCustomer must be set before this call.
     */
    public void setCustomerArticleFixedPrice(Context context) {
        CustomerArticleFixedPriceAdapter customerArticleFixedPriceAdapter = new CustomerArticleFixedPriceAdapter(context);
        customerArticleFixedPriceAdapter.open();
        this.customerArticleFixedPrice = customerArticleFixedPriceAdapter.getByCustomerIdAndArticleId(this.relativeCustomer.getId(), this.id);
        customerArticleFixedPriceAdapter.close();
    }

    public void setCustomerArticleFixedPrice(CustomerArticleFixedPrice customerArticleFixedPrice) {
        this.customerArticleFixedPrice = customerArticleFixedPrice;
    }

    public List<ArticlePriceList> getArticlePriceLists() {
        return articlePriceLists;
    }

    /**
     * Loads the customer's tiers for this article, then resolves each tier's PriceList by id while
     * both adapters are open. getSelectedPriceListCode depends on that PriceList being attached.
     * The stored order matters, because the pricing methods consult only the first two entries.
     */
    public void setArticlePriceLists(Context context) {
        PriceListAdapter priceListAdapter = new PriceListAdapter(context);
        priceListAdapter.open();

        ArticlePriceListAdapter articlePriceListAdapter = new ArticlePriceListAdapter(context);
        articlePriceListAdapter.open();
        this.articlePriceLists = articlePriceListAdapter.getAllByCustomerIdAndArticleId(this.relativeCustomer.getId(), this.id);
        for (int i = 0; i < articlePriceLists.size(); i++) {
            articlePriceLists.get(i).setPriceList(priceListAdapter.findById(articlePriceLists.get(i).getPriceListId()));
        }
        articlePriceListAdapter.close();

        priceListAdapter.close();
    }

    /**
     * Creates the list on first use; unlike the Context overload, it does not resolve the entry's
     * PriceList.
     */
    public void addArticlePriceLists(ArticlePriceList articlePriceList) {
        if (this.articlePriceLists == null) {
            this.articlePriceLists = new ArrayList<>();
        }
        this.articlePriceLists.add(articlePriceList);
    }

    public CustomerArticleLastYear getCustomerArticleLastYear() {
        return customerArticleLastYear;
    }

    /**
     * Like the other customer-scoped loaders, this reads relativeCustomer.getId() and fails if no
     * customer is set.
     */
    public void setCustomerArticleLastYear(Context context) {
        CustomerArticleLastYearAdapter customerArticleLastYearAdapter = new CustomerArticleLastYearAdapter(context);
        customerArticleLastYearAdapter.open();
        this.customerArticleLastYear = customerArticleLastYearAdapter.getByCustomerIdAndArticleId(this.relativeCustomer.getId(), this.id);
        customerArticleLastYearAdapter.close();
    }

    public void setCustomerArticleLastYear(CustomerArticleLastYear customerArticleLastYear) {
        this.customerArticleLastYear = customerArticleLastYear;
    }

    public List<String> getImagesNames() {
        return imagesNames;
    }

    public List<String> getImagesFiles() {
        return imagesFiles;
    }

    public List<String> getImagesThumbFiles() {
        return imagesThumbFiles;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    /**
     * Replaces attachments with the database rows for this article and rebuilds three parallel
     * lists, so index i in imagesNames, imagesFiles and imagesThumbFiles always refers to the same
     * attachment.
     */
    public void setImages(AbstractActivity context) {
        AttachmentAdapter attachmentAdapter = new AttachmentAdapter(context);
        attachmentAdapter.open();
        this.attachments = attachmentAdapter.findByArticleId(this.id);
        attachmentAdapter.close();

        this.imagesNames = new ArrayList<String>();
        this.imagesFiles = new ArrayList<String>();
        this.imagesThumbFiles = new ArrayList<String>();
        for (Attachment attachment : this.attachments) {
            this.imagesNames.add(attachment.getServerName());

            // Full-size images are under filesDir/images. With server name "abc" and extension
            // "jpg", the path ends in images/abc.jpg.webp, because getWebpExtension appends
            // ".webp".
            File file = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "images" + File.separator + attachment.getServerName() + "." + attachment.getWebpExtension());
            this.imagesFiles.add(file.getAbsolutePath());

            // Thumbnails use the same file name under images400 instead of images.
            File fileThumb = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + "images400" + File.separator + attachment.getServerName() + "." + attachment.getWebpExtension());
            this.imagesThumbFiles.add(fileThumb.getAbsolutePath());
        }
    }

    /**
     * Builds the three image lists from a single attachment and leaves the attachments field
     * untouched; paths come from context.getFilesDir() directly.
     */
    public void setImages(Context context, Attachment attachment) {
        this.imagesNames = new ArrayList<String>();
        this.imagesFiles = new ArrayList<String>();
        this.imagesThumbFiles = new ArrayList<String>();

        this.imagesNames.add(attachment.getServerName());

        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "images" + File.separator + attachment.getServerName() + "." + attachment.getWebpExtension());
        this.imagesFiles.add(file.getAbsolutePath());

        File fileThumb = new File(context.getFilesDir().getAbsolutePath() + File.separator + "images400" + File.separator + attachment.getServerName() + "." + attachment.getWebpExtension());
        this.imagesThumbFiles.add(fileThumb.getAbsolutePath());
    }

    public Customer getRelativeCustomer() {
        return relativeCustomer;
    }

    public void setRelativeCustomer(Customer relativeCustomer) {
        this.relativeCustomer = relativeCustomer;
    }

    /**
     * Applies the customer's three discounts in cascade, each to the already reduced price. For
     * example, price 100 with discounts 10, 5 and 0 gives 90, then 85.5, then 85.5.
     * relativeCustomer must not be null.
     */
    public float getDiscountPrice() {
        float discountPrice = this.price;
        discountPrice = discountPrice - ((discountPrice * this.relativeCustomer.getDiscountFirst()) / 100);
        discountPrice = discountPrice - ((discountPrice * this.relativeCustomer.getDiscountSecond()) / 100);
        discountPrice = discountPrice - ((discountPrice * this.relativeCustomer.getDiscountThird()) / 100);
        return discountPrice;
    }

    public float getRoundedDiscountPrice() {
        float discountPrice = this.price;
        discountPrice = discountPrice - ((discountPrice * this.relativeCustomer.getDiscountFirst()) / 100);
        discountPrice = discountPrice - ((discountPrice * this.relativeCustomer.getDiscountSecond()) / 100);
        discountPrice = discountPrice - ((discountPrice * this.relativeCustomer.getDiscountThird()) / 100);
        // Rounds to cents: 85.456 becomes 8545.6, then 8546, then 85.46.
        return (float) Math.round(discountPrice * 100) / 100;
    }

    public String getDiscountPriceFormatted() {
        float discountPrice = this.getDiscountPrice();
        return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(discountPrice);
    }

    /**
     * The discounted price is used only when the source is DISCOUNT, that is when the customer has
     * a discount and no fixed price or reachable tier overrides it; every other source returns
     * getRightPrice.
     */
    public float getRightPriceOrDiscountPrice(int quantity) {
        if (getRightPriceSource(quantity) == RIGHT_PRICE_SOURCE_DISCOUNT) {
            return getDiscountPrice();
        }
        return getRightPrice(quantity);
    }

    /**
     * Precedence is global fixed price, then customer fixed price, then price-list tiers reached
     * by the quantity, then the base price. A fixed price wins regardless of quantity.
     */
    public float getRightPrice(int quantity) {
        float rightPrice = this.price;

        if (this.getArticleFixedPrice() != null) {
            rightPrice = this.getArticleFixedPrice().getPrice();
        } else if (this.getCustomerArticleFixedPrice() != null) {
            rightPrice = this.getCustomerArticleFixedPrice().getPrice();
        } else {
            // article fixed price non definito, si cerca uno sconto generale sulla relazione cliente articolo

            if (this.getRelativeCustomer() != null && this.getRelativeCustomer().hasDiscount()) {
                // This branch leaves the base price in place; the discount itself is applied only
                // by getRightPriceOrDiscountPrice and getMinTotalFormatted when the source is
                // DISCOUNT.
                rightPrice = this.getPrice();
            }

            // With tiers 10 at 8.0 and 50 at 7.0, a quantity of 60 gives 7.0, 20 gives 8.0, and 5
            // keeps the base price.
            if (this.getArticlePriceLists() != null && this.getArticlePriceLists().size() > 0) {
                if (quantity >= this.getArticlePriceLists().get(0).getQuantity()) {
                    rightPrice = this.getArticlePriceLists().get(0).getPrice();
                }
                if (this.getArticlePriceLists().size() > 1) {
                    // The second tier overrides only if its threshold is strictly above the first;
                    // with equal thresholds, or a lower second one, the first tier's price stays.
                    if (quantity >= this.getArticlePriceLists().get(1).getQuantity() && this.getArticlePriceLists().get(1).getQuantity() > this.getArticlePriceLists().get(0).getQuantity()) {
                        rightPrice = this.getArticlePriceLists().get(1).getPrice();
                    }
                }
            }
        }

        return rightPrice;
    }

    /**
     * Mirrors getRightPrice step by step but returns which rule applied instead of the amount.
     */
    public int getRightPriceSource(int quantity) {
        int rightPriceSource = RIGHT_PRICE_SOURCE_ARTICLE;

        if (this.getArticleFixedPrice() != null) {
            rightPriceSource = RIGHT_PRICE_SOURCE_GLOBAL_FIXED;
        } else if (this.getCustomerArticleFixedPrice() != null) {
            rightPriceSource = RIGHT_PRICE_SOURCE_FIXED;
        } else {
            // article fixed price non definito, si cerca uno sconto generale sulla relazione cliente articolo

            if (this.getRelativeCustomer() != null && this.getRelativeCustomer().hasDiscount()) {
                // A reachable price-list tier below replaces DISCOUNT with PRICELIST, so tiers
                // take precedence over the customer discount.
                rightPriceSource = RIGHT_PRICE_SOURCE_DISCOUNT;
            }

            if (this.getArticlePriceLists() != null && this.getArticlePriceLists().size() > 0) {
                if (quantity >= this.getArticlePriceLists().get(0).getQuantity()) {
                    rightPriceSource = RIGHT_PRICE_SOURCE_PRICELIST;
                }
                if (this.getArticlePriceLists().size() > 1) {
                    if (quantity >= this.getArticlePriceLists().get(1).getQuantity() && this.getArticlePriceLists().get(1).getQuantity() > this.getArticlePriceLists().get(0).getQuantity()) {
                        rightPriceSource = RIGHT_PRICE_SOURCE_PRICELIST;
                    }
                }
            }
        }

        return rightPriceSource;
    }

    /**
     * Returns the code of the tier getRightPrice would use, or an empty string when a fixed price
     * applies or no tier is reached.
     */
    public String getSelectedPriceListCode(int quantity) {
        String rightPriceListCode = "";

        if (this.getArticleFixedPrice() != null) {
            // nop
        } else if (this.getCustomerArticleFixedPrice() != null) {
            // nop
        } else {
            if (this.getArticlePriceLists() != null && this.getArticlePriceLists().size() > 0) {
                if (quantity >= this.getArticlePriceLists().get(0).getQuantity()) {
                    // Reads getPriceList(), so tiers must have their PriceList attached, as
                    // setArticlePriceLists does.
                    rightPriceListCode = this.getArticlePriceLists().get(0).getPriceList().getCode();
                }
                if (this.getArticlePriceLists().size() > 1) {
                    if (quantity >= this.getArticlePriceLists().get(1).getQuantity() && this.getArticlePriceLists().get(1).getQuantity() > this.getArticlePriceLists().get(0).getQuantity()) {
                        rightPriceListCode = this.getArticlePriceLists().get(1).getPriceList().getCode();
                    }
                }
            }
        }

        return rightPriceListCode;
    }

    /**
     * Prices the minimum quantity as a total. With inn 6 and a reachable tier price of 2.0, this
     * gives 6 × 2.0 = 12.0, formatted in the Italian locale.
     */
    public String getMinTotalFormatted() {
        if (this.getRightPriceSource(this.getMinQuantity()) == RIGHT_PRICE_SOURCE_DISCOUNT) {
            return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(getDiscountPrice() * this.getMinQuantity());
        } else {
            return NumberFormat.getCurrencyInstance(new Locale("it", "IT")).format(getRightPrice(this.getMinQuantity()) * this.getMinQuantity());
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getCodes() {
        return codes;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }

    public boolean isShowDiscountRibbon() {
        return showDiscountRibbon;
    }

    public void setShowDiscountRibbon(boolean showDiscountRibbon) {
        this.showDiscountRibbon = showDiscountRibbon;
    }

}
