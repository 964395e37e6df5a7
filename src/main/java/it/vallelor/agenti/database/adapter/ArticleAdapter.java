/*
 * Reads the articles table of the remote database into Article objects. Every list query ends in
 * fetchByCursor, which maps each row through fetchOneByCursor and then closes the cursor. Optional
 * columns, such as the group count, the concatenated codes and the fixed or last-year prices, are
 * mapped only when a query selects them. getAllInCart combines the session cart with the selected
 * customer's prices and price-list tiers. getByParams builds a filtered, sorted, paged query whose
 * shape depends on the session show mode.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.ArticleFixedPrice;
import it.vallelor.agenti.database.entity.ArticlePriceList;
import it.vallelor.agenti.database.entity.Attachment;
import it.vallelor.agenti.database.entity.Currency;
import it.vallelor.agenti.database.entity.CustomerArticleFixedPrice;
import it.vallelor.agenti.database.entity.CustomerArticleLastYear;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.library.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ArticleAdapter extends AbstractAdapterRemote {

    public static final String DATABASE_TABLE = "articles";
    private static final String LOG_TAG = "ArticleAdapter";

    public ArticleAdapter(Context context) {
        super(context);
    }

    /**
     * Returns an open cursor that the caller must close, unless it is passed to fetchByCursor as
     * getAll does.
     */
    public Cursor getAllCursor() {
        return database.query(DATABASE_TABLE, Article.FIELDS, null, null, null, null, null);
    }

    /**
     * Builds the cart view: article rows in cart order, each carrying the selected customer's
     * fixed and last-year prices plus its price-list tiers.
     */
    public List<Article> getAllInCart() {

        List<CartArticle> articles = SessionManager.getCartArticles(context);
        // Collections.sort is stable, so this natural-order sort decides the order of items whose
        // timestamps tie in the sort that follows.
        Collections.sort(articles);
        // most recently modified first
        Collections.sort(articles, new Comparator<CartArticle>() {
            @Override
            public int compare(CartArticle object1, CartArticle object2) {
                // Returns 1 when the first item is older, which places newer items first:
                // timestamps 100 and 200 come out as 200, 100.
                return (object1.getModifiedTimestamp() < object2.getModifiedTimestamp() ? 1 : (object1.getModifiedTimestamp() == object2.getModifiedTimestamp() ? 0 : -1));
            }
        });

        // Codes keep the cart order and size, and both queries below bind exactly these values.
        List<String> codes = new ArrayList<>();
        for (CartArticle article : articles) {
            codes.add(article.getCode());
        }

        // The LEFT JOINs keep articles that have no fixed or last-year price. Those columns then
        // come back NULL, and fetchOneByCursor leaves the matching price object unset. The
        // customer id is the session's selected customer.
        String query = "SELECT articles.*, article_fixed_prices.price AS globalFixedPrice, customer_article_fixed_prices.price AS fixedPrice, customer_article_last_years.price AS lastYearPrice " +
                " FROM articles" +
                " LEFT JOIN article_fixed_prices ON (articles.id = article_fixed_prices.article)" +
                " LEFT JOIN customer_article_fixed_prices ON (articles.id = customer_article_fixed_prices.article AND customer_article_fixed_prices.customer = "+SessionManager.getSelectedCustomerId(context)+")" +
                " LEFT JOIN customer_article_last_years ON (articles.id = customer_article_last_years.article AND customer_article_last_years.customer = "+SessionManager.getSelectedCustomerId(context)+")" +
                "WHERE articles.code IN ("+placeholders(codes.size())+")";

        // The only parameters in both queries are the IN placeholders, so this one array serves
        // each.
        String[] codeArgs = codes.toArray(new String[0]);
        Cursor cursor = database.rawQuery(query, codeArgs);

        // This query has no ORDER BY, so the nested loop rebuilds the list in cart order, matching
        // codes regardless of case. Cart [B, A] with rows [A, B] gives [B, A], and a cart code
        // with no row is dropped.
        List<Article> resultArticles = fetchByCursor(cursor);
        List<Article> tmpArticles = new ArrayList<>();
        for (CartArticle article : articles) {
            for (Article rArticle : resultArticles) {
                if (rArticle.getCode().equalsIgnoreCase(article.getCode())) {
                    tmpArticles.add(rArticle);
                }
            }
        }
        resultArticles = tmpArticles;

        // The WHERE on customer_price_lists.customer discards rows where that LEFT JOIN found
        // nothing, so only price lists linked to the selected customer remain. Sorting by quantity
        // ascending, then price descending, sets the order in which tiers are added: (qty 1, 10),
        // (qty 5, 8), (qty 1, 9) arrive as (1, 10), (1, 9), (5, 8).
        query = "SELECT article_price_lists.*, price_lists.code AS priceListCode, currencies.code AS priceListCurrencyCode " +
                " FROM article_price_lists" +
                " LEFT JOIN customer_price_lists ON (article_price_lists.price_list = customer_price_lists.price_list)" +
                " LEFT JOIN price_lists ON (customer_price_lists.price_list = price_lists.id)" +
                " LEFT JOIN currencies ON (price_lists.currency = currencies.id)" +
                " LEFT JOIN articles ON (article_price_lists.article = articles.id)" +
                " WHERE customer_price_lists.customer = " + SessionManager.getSelectedCustomerId(context) +
                " AND articles.code IN (" + placeholders(codes.size()) + ")" +
                " ORDER BY article_price_lists.quantity, article_price_lists.price DESC";

        Cursor articlePriceCursor = database.rawQuery(query, codeArgs);

        ArticlePriceList artPrList;
        while (articlePriceCursor.moveToNext()) {
            // PriceList and Currency carry only their codes here, not ids.
            artPrList = new ArticlePriceList();
            artPrList.setArticleId(articlePriceCursor.getInt(articlePriceCursor.getColumnIndex("article")));
            artPrList.setPrice(articlePriceCursor.getFloat(articlePriceCursor.getColumnIndex("price")));
            artPrList.setQuantity(articlePriceCursor.getInt(articlePriceCursor.getColumnIndex("quantity")));

            PriceList priceList = new PriceList();
            priceList.setCode(articlePriceCursor.getString(articlePriceCursor.getColumnIndex("priceListCode")));
            Currency currency = new Currency();
            currency.setCode(articlePriceCursor.getString(articlePriceCursor.getColumnIndex("priceListCurrencyCode")));
            priceList.setCurrency(currency);
            artPrList.setPriceList(priceList);

            // Attaches the tier to each result article with the same id, and rows for other
            // articles are ignored.
            for (int i = 0; i < resultArticles.size(); i++) {
                if (resultArticles.get(i).getId() == artPrList.getArticleId()) {
                    resultArticles.get(i).addArticlePriceLists(artPrList);
                }
            }
        }
        // Only this cursor needs closing here, because fetchByCursor already closed the first one.
        articlePriceCursor.close();

        return resultArticles;
    }

    public List<Article> getAll() {
        return fetchByCursor(getAllCursor());
    }

    /**
     * Returns the first matching row, or null when there is none. The cursor is closed on both
     * paths.
     */
    public Article findById(int id) {
        Cursor cursor = database.query(true, DATABASE_TABLE, Article.FIELDS, "id = " + id, null, null, null, null, null);
        if (cursor.moveToNext()) {
            Article data = fetchOneByCursor(cursor);
            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    /**
     * Builds one SELECT from the filters. Only the where values are bound. whereNative fragments,
     * whereIn value lists, join texts and orderby go into the SQL exactly as written, so each must
     * already be valid SQL.
     */
    public List<Article> getByParams(
            Map<String, String> where,
            List<String> whereNative,
            Map<String, String> whereIn,
            Map<String, String> joins,
            String orderby,
            String direction,
            String start,
            String length) {
        String whereClause = "";
        String joinClause = "";
        List<String> args = new ArrayList<>();

        // Each entry becomes key = ?, joined by AND. Its value is added to args in the same order,
        // which matches the order of the ? marks in the clause.
        if (where != null) {
            for (Map.Entry<String, String> entry : where.entrySet()) {
                if (whereClause.length() == 0) {
                    whereClause += entry.getKey() + " = ?";
                } else {
                    whereClause += " AND " + entry.getKey() + " = ?";
                }
                args.add(entry.getValue());
            }
        }

        // Raw conditions are wrapped in parentheses so that an OR inside one cannot spread to its
        // neighbours: [a = 1 OR b = 2] after where {c: x} gives c = ? AND (a = 1 OR b = 2). They
        // add no args, so a ? inside one would shift the bindings.
        if (whereNative != null) {
            for (String nativeOne : whereNative) {
                if (whereClause.length() == 0) {
                    whereClause += " (" + nativeOne + ")";
                } else {
                    whereClause += " AND (" + nativeOne + ")";
                }
            }
        }

        // The map value is the list itself, so key brand with value 3,4 gives brand IN (3,4).
        if (whereIn != null) {
            for (Map.Entry<String, String> entry : whereIn.entrySet()) {
                if (whereClause.length() == 0) {
                    whereClause += entry.getKey() + " IN (" + entry.getValue() + ")";
                } else {
                    whereClause += " AND " + entry.getKey() + " IN (" + entry.getValue() + ")";
                }
            }
        }

        // Keys hold the join keyword and table, and values hold the condition: key LEFT JOIN b
        // with value b.id = articles.b gives LEFT JOIN b ON (b.id = articles.b).
        if (joins != null) {
            for (Map.Entry<String, String> entry : joins.entrySet()) {
                joinClause += entry.getKey() + " ON (" + entry.getValue() + ")";
            }
        }

        String query = "";
        // Only DESC, in any case and with or without surrounding spaces, gives descending order.
        // Null or any other text falls back to ASC.
        String sortDirection = direction != null && "DESC".equalsIgnoreCase(direction.trim()) ? "DESC" : "ASC";

        // Show mode 0 collapses articles that share a group_identifier into one row: c counts the
        // group's articles and codes lists their codes joined by commas. The inner query applies
        // joins, filters and a price-descending order before grouping.
        if (SessionManager.getShowMode(context) == 0) {
            // grouped mode: one row per group identifier, with count and codes of the group
            query = "SELECT count(*) AS c, GROUP_CONCAT(code) AS codes, A.* FROM" +
                    " (SELECT " + ArticleAdapter.DATABASE_TABLE + ".*" +
                    " FROM " + ArticleAdapter.DATABASE_TABLE +
                    " " + joinClause +
                    " " + (whereClause.length() > 0 ? "WHERE " + whereClause : "") +
                    " ORDER BY " + ArticleAdapter.DATABASE_TABLE + ".price DESC " +
                    ") AS A" +
                    " GROUP BY group_identifier" +
                    " ORDER BY " + orderby + " " + sortDirection +
                    " LIMIT ?, ?";
        } else {
            // Other modes return one row per article. The constant c = 1 makes fetchOneByCursor
            // set a count of 1, and no codes column is selected.
            query = "SELECT 1 as c, articles.* FROM " + ArticleAdapter.DATABASE_TABLE +
                    " " + joinClause +
                    " " + (whereClause.length() > 0 ? "WHERE " + whereClause : "") +
                    " ORDER BY " + orderby + " " + sortDirection +
                    " LIMIT ?, ?";
        }
        // SQLite reads LIMIT ?, ? as offset and then count, and these two args follow every where
        // value. Start 20 with length 10 returns rows 21 to 30.
        args.add(start);
        args.add(length);

        Cursor cursor = database.rawQuery(query, args.toArray(new String[0]));
        return fetchByCursor(cursor);
    }

    /**
     * Because no wildcards are added, LIKE matches the whole code, ignoring ASCII case in SQLite.
     * A % or _ inside the code still acts as a wildcard. String.valueOf turns a null code into the
     * text null.
     */
    public Article findByCode(String code) {
        Cursor cursor = database.query(true, DATABASE_TABLE, Article.FIELDS, "code like ?", new String[]{String.valueOf(code)}, null, null, null, null);
        if (cursor.moveToNext()) {
            Article data = fetchOneByCursor(cursor);
            cursor.close();
            return data;
        }
        cursor.close();
        return null;
    }

    public List<Article> getByCode(String code) {
        // Substring match, so code 12 finds both A123 and 120; getByGroupIdentifier below matches
        // group_identifier the same way.
        return fetchByCursor(database.query(true, DATABASE_TABLE, Article.FIELDS, "code like ?", new String[]{"%" + code + "%"}, null, null, null, null));
    }

    public List<Article> getByGroupIdentifier(String code) {
        return fetchByCursor(database.query(true, DATABASE_TABLE, Article.FIELDS, "group_identifier like ?", new String[]{"%" + code + "%"}, null, null, null, null));
    }

    public List<Article> getByCodes(List<String> codes) {
        // Exact match with one bound ? per code, in the same order as the list.
        return fetchByCursor(database.query(true, DATABASE_TABLE, Article.FIELDS, "code IN (" + placeholders(codes.size()) + ")", codes.toArray(new String[0]), null, null, null, null));
    }

    /**
     * Builds count comma-separated ? marks: 3 gives ?,?,? and 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    public List<String> getPages() {
        // GROUP BY returns each non-zero page once, in ascending order, and the loop turns each
        // into a string.
        String query = "SELECT page FROM " + DATABASE_TABLE + " WHERE page != 0 AND page IS NOT NULL GROUP BY page ORDER BY page";
        Cursor cursor = database.rawQuery(query, null);

        List<String> pages = new ArrayList<>();
        while (cursor.moveToNext()) {
            pages.add("" + cursor.getInt(cursor.getColumnIndex("page")));
        }
        cursor.close();
        return pages;
    }

    public List<String> getLetters() {
        // Returns each distinct non-null letter once, in ascending order.
        String query = "SELECT letter FROM " + DATABASE_TABLE + " WHERE letter IS NOT NULL GROUP BY letter ORDER BY letter";
        Cursor cursor = database.rawQuery(query, null);

        List<String> letters = new ArrayList<>();
        while (cursor.moveToNext()) {
            letters.add("" + cursor.getString(cursor.getColumnIndex("letter")));
        }
        cursor.close();
        return letters;
    }

    /**
     * Reads the cursor to the end and closes it, so the caller must not use it again.
     */
    private List<Article> fetchByCursor(Cursor cursor) {
        List<Article> articles = new ArrayList<Article>();
        while (cursor.moveToNext()) {
            articles.add(fetchOneByCursor(cursor));
        }

        cursor.close();

        return articles;
    }

    private Article fetchOneByCursor(Cursor cursor) {
        Article article = new Article();

        // Only getByParams selects c, so other queries leave the count unset.
        if (cursor.getColumnIndex("c") >= 0)
            article.setCount(cursor.getInt(cursor.getColumnIndex("c")));

        // codes is selected only in grouped mode. GROUP_CONCAT joins with commas by default, so
        // splitting on commas restores the list.
        if (cursor.getColumnIndex("codes") >= 0)
            article.setCodes(Arrays.asList(cursor.getString(cursor.getColumnIndex("codes")).split(",")));

        article.setId(cursor.getInt(cursor.getColumnIndex("id")));
        article.setCode(cursor.getString(cursor.getColumnIndex("code")));
        article.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        article.setEan(cursor.getString(cursor.getColumnIndex("ean")));
        article.setLetter(cursor.getString(cursor.getColumnIndex("letter")));
        article.setPage(cursor.getInt(cursor.getColumnIndex("page")));
        article.setInn(cursor.getInt(cursor.getColumnIndex("inn")));
        article.setBox(cursor.getInt(cursor.getColumnIndex("box")));
        article.setHeight(cursor.getFloat(cursor.getColumnIndex("height")));
        article.setWidth(cursor.getFloat(cursor.getColumnIndex("width")));
        article.setDepth(cursor.getFloat(cursor.getColumnIndex("depth")));
        article.setVolume(cursor.getFloat(cursor.getColumnIndex("volume")));
        article.setVolumeUnit(cursor.getString(cursor.getColumnIndex("volume_unit")));
        article.setDimensionUnit(cursor.getString(cursor.getColumnIndex("dimension_unit")));
        article.setSellingUnit(cursor.getString(cursor.getColumnIndex("selling_unit")));
        article.setPrice(cursor.getFloat(cursor.getColumnIndex("price")));
        article.setCurrencyId(cursor.getInt(cursor.getColumnIndex("currency")));
        // Any positive value marks the article available, whereas the ribbon below needs exactly
        // 1.
        article.setAvailable(cursor.getInt(cursor.getColumnIndex("available")) > 0);
        article.setGroupIdentifier(cursor.getString(cursor.getColumnIndex("group_identifier")));
        article.setShowDiscountRibbon(cursor.getInt(cursor.getColumnIndex("show_discount_ribbon")) == 1);

        // The show mode is read again here, so in mode 0 is_grouped is mapped even for queries
        // other than getByParams.
        if (SessionManager.getShowMode(context) == 0)
            article.setGrouped(cursor.getInt(cursor.getColumnIndex("is_grouped")) > 0);
        else
            article.setGrouped(false);

        // NULL is checked first because reading NULL as a float gives 0, which would look like a
        // real zero price. Each price object is therefore set only when the query selected that
        // price and found one.
        if (cursor.getColumnIndex("globalFixedPrice") >= 0 && cursor.getType(cursor.getColumnIndex("globalFixedPrice")) != Cursor.FIELD_TYPE_NULL) {
            ArticleFixedPrice articleFixedPrice = new ArticleFixedPrice();
            articleFixedPrice.setPrice(cursor.getFloat(cursor.getColumnIndex("globalFixedPrice")));
            article.setArticleFixedPrice(articleFixedPrice);
        }

        if (cursor.getColumnIndex("fixedPrice") >= 0 && cursor.getType(cursor.getColumnIndex("fixedPrice")) != Cursor.FIELD_TYPE_NULL) {
            CustomerArticleFixedPrice customerArticleFixedPrice = new CustomerArticleFixedPrice();
            customerArticleFixedPrice.setPrice(cursor.getFloat(cursor.getColumnIndex("fixedPrice")));
            article.setCustomerArticleFixedPrice(customerArticleFixedPrice);
        }

        if (cursor.getColumnIndex("lastYearPrice") >= 0 && cursor.getType(cursor.getColumnIndex("lastYearPrice")) != Cursor.FIELD_TYPE_NULL) {
            CustomerArticleLastYear customerArticleLastYear = new CustomerArticleLastYear();
            customerArticleLastYear.setPrice(cursor.getFloat(cursor.getColumnIndex("lastYearPrice")));
            article.setCustomerArticleLastYear(customerArticleLastYear);
        }

        // Images are set only when the cursor has a non-null serverName column, with the extension
        // read from the same row.
        if (cursor.getColumnIndex("serverName") >= 0 && cursor.getType(cursor.getColumnIndex("serverName")) != Cursor.FIELD_TYPE_NULL) {
            Attachment attachment = new Attachment();
            attachment.setServerName(cursor.getString(cursor.getColumnIndex("serverName")));
            attachment.setExtension(cursor.getString(cursor.getColumnIndex("extension")));
            article.setImages(context, attachment);
        }

        return article;
    }

}
