/*
 * Loads the selected customer with country, tax residence, payment, last-year count and price
 * lists, then every article in the cart, and gives the enriched list to
 * CartActivity.onCartBackgroundWorkerFinish. Each article gets its currency, images, the customer,
 * and its fixed-price, price-list and last-year data. Any exception returns null.
 */
package it.vallelor.agenti.backgroundworker;

import android.os.AsyncTask;
import android.util.ArrayMap;

import it.vallelor.agenti.CartActivity;
import it.vallelor.agenti.database.adapter.ArticleAdapter;
import it.vallelor.agenti.database.adapter.CurrencyAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Currency;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.SessionManager;

import java.util.List;
import java.util.Map;

public class CartBackgroundWorker  extends AsyncTask<Void, Void, List<Article> > {

    CartActivity activity;

    public CartBackgroundWorker(CartActivity activity) {
        this.activity = activity;
    }

    protected void onPostExecute(List<Article> result) {
        try {
            super.onPostExecute(result);
            activity.onCartBackgroundWorkerFinish(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected List<Article> doInBackground(Void... values) {
        try {
            CustomerAdapter customerAdapter = new CustomerAdapter(activity);
            customerAdapter.open();
            // A customer must be selected and stored: the result is used without a null check, so
            // a missing one throws and the cart result becomes null.
            Customer customer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(activity));
            customer.setCountryEntity(activity);
            customer.setTaxResidenceEntity(activity);
            customer.setPayment(activity);
            customer.setCustomerArticleLastYearCount(activity);
            customer.setPriceLists(activity);

            customerAdapter.close();

            // The customer adapter is already closed here; the articles receive the customer
            // object loaded above.
            ArticleAdapter articleAdapter = new ArticleAdapter(activity);
            articleAdapter.open();
            List<Article> articles = articleAdapter.getAllInCart();
            articleAdapter.close();

            CurrencyAdapter currencyAdapter = new CurrencyAdapter(activity);
            currencyAdapter.open();
            // Each currency id is read from the database once and reused. An id with no stored row
            // is looked up again for each article and leaves that article without a currency.
            Map<Integer, Currency> currencies = new ArrayMap<>();
            for (Article article : articles) {
                if (!currencies.containsKey(article.getCurrencyId())) {
                    Currency currency = currencyAdapter.findById(article.getCurrencyId());
                    if (currency != null) {
                        currencies.put(currency.getId(), currency);
                    }
                }
                if (currencies.containsKey(article.getCurrencyId())) {
                    article.setCurrency(currencies.get(article.getCurrencyId()));
                }
                article.setImages(activity);
                article.setRelativeCustomer(customer);
                article.setCustomerArticleFixedPrice(activity);
                article.setArticlePriceLists(activity);
                article.setCustomerArticleLastYear(activity);
            }
            currencyAdapter.close();

            return articles;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
