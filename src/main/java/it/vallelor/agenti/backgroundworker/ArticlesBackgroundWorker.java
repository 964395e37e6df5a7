/*
 * Builds the catalog query from the article filters kept in SessionManager, runs it through
 * ArticleAdapter.getByParams and hands the list to
 * CatalogActivity.onArticlesBackgroundWorkerFinish. The text, letter, page and category filters
 * become a LIKE condition, IN conditions and a join. The last-years filter adds an inner join on
 * the selected customer, and the order setting picks the sort. Every article then gets its images;
 * when a customer is selected, each also gets currency, customer and price data. Any exception,
 * from the query or the enrichment, makes the whole result null.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;
import android.util.ArrayMap;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.database.adapter.ArticleAdapter;
import it.vallelor.agenti.database.adapter.CurrencyAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Currency;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArticlesBackgroundWorker extends AsyncTask<String, Void, List<Article>> {

    CatalogActivity activity;

    public ArticlesBackgroundWorker(CatalogActivity activity) {
        this.activity = activity;
    }

    protected void onPostExecute(List<Article> result) {
        try {
            super.onPostExecute(result);
            activity.onArticlesBackgroundWorkerFinish(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected List<Article> doInBackground(String... values) {
        try {
            ArticleAdapter articleAdapter = new ArticleAdapter(activity);
            articleAdapter.open();

            ArrayMap<String, String> fieldValues = new ArrayMap<>();

            List<String> conditions = new ArrayList<>();
            Map<String, String> fieldInConditions = new ArrayMap<>();
            Map<String, String> complexeJoins = new ArrayMap<>();

            // These defaults never reach the query: the order block below sets both fields on
            // every path.
            String orderField = "page";
            String orderDirection = "ASC";


            // The text matches anywhere in code, description or EAN; single quotes are doubled so
            // the value stays one SQL literal, e.g. d'oro becomes d''oro.
            if (!"".equals(SessionManager.getArticleFilterText(activity))) {
                conditions.add("articles.code LIKE '%" + SessionManager.getArticleFilterText(activity).replace("'", "''") + "%' OR articles.description LIKE '%" + SessionManager.getArticleFilterText(activity).replace("'", "''") + "%' OR articles.ean LIKE '%" + SessionManager.getArticleFilterText(activity).replace("'", "''") + "%'");
            }
            if (SessionManager.getArticleFilterLetters(activity).size() > 0) {
                // Letters are joined with a quote character passed to StringHelper.implode; pages
                // and category ids are joined without one.
                fieldInConditions.put("articles.letter", StringHelper.implode(",", SessionManager.getArticleFilterLetters(activity), "'"));
            }
            if (SessionManager.getArticleFilterPages(activity).size() > 0) {
                fieldInConditions.put("articles.page", StringHelper.implode(",", SessionManager.getArticleFilterPages(activity)));
            }
            if (SessionManager.getArticleFilterCategories(activity).size() > 0) {
                Iterator<String> stringIterator = SessionManager.getArticleFilterCategories(activity).iterator();
                List<String> idCategories = new ArrayList<>();
                // Category keys come from CatalogFilterValuesBackgroundWorker as trimmed name, "_"
                // and id, so the id is the second part, e.g. "Rings_12" gives "12". Entries
                // without an "_" are skipped, yet the join and the IN condition are still added
                // even when no id is left.
                while (stringIterator.hasNext()) {
                    String elem = stringIterator.next();
                    String[] elems = elem.split("_");
                    if (elems.length > 1) {
                        idCategories.add(elems[1]);
                    }
                }
                complexeJoins.put("LEFT JOIN category_articles", "articles.id = category_articles.article");
                fieldInConditions.put("category_articles.category", StringHelper.implode(",", idCategories));
            }
            SessionManager.getArticleFilterPrice(activity);
            // "Yes" keeps only articles that have a customer_article_last_years row for the selected
            // customer.
            if (SessionManager.getArticleFilterOldyear(activity).equalsIgnoreCase(CatalogActivity.ARTICLE_FILTERS_OLDYEAR_YES)) {
                complexeJoins.put("INNER JOIN customer_article_last_years", "articles.id = customer_article_last_years.article AND customer_article_last_years.customer = " + SessionManager.getSelectedCustomerId(activity));
            }
            // An order code with no case below, or an empty setting, sorts by code ASC. A
            // non-numeric value throws, and the whole result becomes null.
            if (SessionManager.getArticleFilterOrder(activity).length() > 0) {
                switch (Integer.parseInt(SessionManager.getArticleFilterOrder(activity))) {
                    case CatalogActivity.ARTICLE_FILTERS_ORDER_CODE_DESC:
                        orderField = "code";
                        orderDirection = "DESC";
                        break;
                    case CatalogActivity.ARTICLE_FILTERS_ORDER_DESCRIPTION_ASC:
                        orderField = "description";
                        orderDirection = "ASC";
                        break;
                    case CatalogActivity.ARTICLE_FILTERS_ORDER_DESCRIPTION_DESC:
                        orderField = "description";
                        orderDirection = "DESC";
                        break;
                    case CatalogActivity.ARTICLE_FILTERS_ORDER_PAGE_ASC:
                        orderField = "page";
                        orderDirection = "ASC";
                        break;
                    case CatalogActivity.ARTICLE_FILTERS_ORDER_PAGE_DESC:
                        orderField = "page";
                        orderDirection = "DESC";
                        break;
                    default:
                        orderField = "code";
                        orderDirection = "ASC";
                        break;
                }
            } else {
                orderField = "code";
                orderDirection = "ASC";
            }

            // The two execute arguments are passed through as the last parameters of getByParams;
            // with fewer than two the index throws and the result is null. fieldValues is always
            // empty here.
            List<Article> articles = articleAdapter.getByParams(fieldValues, conditions, fieldInConditions, complexeJoins, orderField, orderDirection, values[0], values[1]);
            articleAdapter.close();

            // Images are set for every article, whether or not a customer is selected.
            for (int i = 0; i < articles.size(); i++) {
                articles.get(i).setImages(activity);
            }

            // Customer data is loaded only when a customer code is stored. findByCode must then
            // find a row, since its result is used without a check and a missing customer ends in
            // the catch.
            if (SessionManager.getSelectedCustomerCode(activity) != null) {
                CustomerAdapter customerAdapter = new CustomerAdapter(activity);
                customerAdapter.open();
                Customer customer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(activity));
                customer.setCountryEntity(activity);
                customer.setTaxResidenceEntity(activity);
                customer.setPayment(activity);
                customer.setCustomerArticleLastYearCount(activity);
                customerAdapter.close();

                CurrencyAdapter currencyAdapter = new CurrencyAdapter(activity);
                currencyAdapter.open();
                // Currencies are cached by id, so each one is read once, e.g. ten articles in the
                // same currency cost one findById. An id with no stored currency is not cached, so
                // it is looked up again for each such article, and that article keeps no currency.
                Map<Integer, Currency> currencies = new ArrayMap<Integer, Currency>();
                for (int i = 0; i < articles.size(); i++) {
                    if (!currencies.containsKey(articles.get(i).getCurrencyId())) {
                        Currency currency = currencyAdapter.findById(articles.get(i).getCurrencyId());
                        if (currency != null) {
                            currencies.put(currency.getId(), currency);
                        }
                    }
                    if (currencies.containsKey(articles.get(i).getCurrencyId())) {
                        articles.get(i).setCurrency(currencies.get(articles.get(i).getCurrencyId()));
                    }
                    // Unlike CartBackgroundWorker, this path also calls setArticleFixedPrice and
                    // does not load the customer's price lists.
                    articles.get(i).setRelativeCustomer(customer);
                    articles.get(i).setArticleFixedPrice(activity);
                    articles.get(i).setCustomerArticleFixedPrice(activity);
                    articles.get(i).setArticlePriceLists(activity);
                    articles.get(i).setCustomerArticleLastYear(activity);

                }
                currencyAdapter.close();
            }

            return articles;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
