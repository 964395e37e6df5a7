/*
 * A popup view used by the catalog activity lists every article that shares the group identifier
 * of a chosen article. The constructor only inflates the layout, and nothing is filled in until
 * initialize() receives the activity and the starting article. refreshList(), clickPopupClose()
 * and closePopup() rely on the fields that initialize() sets. Articles are read through the
 * database adapters and given images. When a customer is selected in the session, each article
 * also gets its currency, customer and price data before the list goes to ArticleGroupAdapter.
 * Closing goes back through the activity, which resets its popup state and hides the view.
 */
package it.vallelor.agenti.customView;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.ArticleGroupAdapter;
import it.vallelor.agenti.database.adapter.ArticleAdapter;
import it.vallelor.agenti.database.adapter.CurrencyAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Currency;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

import java.util.List;
import java.util.Map;

public class ArticleGroup extends RelativeLayout {

    /**
     * Set only in initialize(), so closePopup() and the close listener need initialize() to have
     * run first.
     */
    private CatalogActivity activity;
    private Article article;
    /**
     * Created in initialize() from the loaded articles. refreshList() only asks it to redraw, so
     * in-place changes to articles show up after that call.
     */
    public ArticleGroupAdapter adapter;
    /**
     * Filled by initialize() from the database and passed to the adapter.
     */
    public List<Article> articles;
    public RecyclerView recyclerView;

    public ArticleGroup(Context context) {
        super(context);
        init(null);
    }

    public ArticleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ArticleGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ArticleGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Every constructor ends here. attrs is not read; the layout is inflated with this view as
     * parent so that findViewById reaches its children.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_article_group, this);
    }

    /**
     * Marks POPUP_OPEN_ARTICLEGROUP as open until closePopup() resets it to POPUP_OPEN_NOTHING.
     * Loads the group's articles, adds images, and adds pricing only when a customer is selected.
     * Then shows the list, with the close button enabled after 1200 ms.
     */
    public void initialize(CatalogActivity activity, Article article) {
        this.activity = activity;
        this.article = article;

        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_ARTICLEGROUP);

        // Receives the window's visible display frame, which gives the width the side margins
        // below are computed from.
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        activity.showOverlay();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        // When Util.isSmartphone is false, the container gets 10% of the visible width as left and
        // right margin. For example, a 1280 px frame gives (int)128.0 = 128 px on each side. The
        // vertical margins are 0 in both branches.
        if(!Util.isSmartphone(this.activity)) {
            layoutParams.setMargins(
                    (int)(rectangle.width() * 0.10f),
                    (int)(rectangle.height() * 0.00f),
                    (int)(rectangle.width() * 0.10f),
                    (int)(rectangle.height() * 0.00f)
            );
        } else {
            // On smartphones every margin is 0, so the container fills its parent.
            layoutParams.setMargins(
                    (int)(rectangle.width() * 0.00f),
                    (int)(rectangle.height() * 0.00f),
                    (int)(rectangle.width() * 0.00f),
                    (int)(rectangle.height() * 0.00f)
            );
        }
        findViewById(R.id.articleGroupContainer).setLayoutParams(layoutParams);

        ((TextView)findViewById(R.id.agCode)).setText("Lista Varianti " + this.article.getCode());

        recyclerView = (RecyclerView)findViewById(R.id.agRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        ArticleAdapter articleAdapter = new ArticleAdapter(getContext());
        // The adapter is closed right after this single query because the result list is all that
        // is needed from it.
        articles = articleAdapter.getByGroupIdentifier(this.article.getGroupIdentifier());
        articleAdapter.close();

        // Images are attached to every article whether or not a customer is selected.
        for (int a = 0; a < articles.size(); a++) {
            articles.get(a).setImages(this.activity);
        }

        // Without a selected customer code the articles get no currency, customer or price data,
        // only images.
        if(SessionManager.getSelectedCustomerCode(this.activity) != null) {
            CustomerAdapter customerAdapter = new CustomerAdapter(activity);
            customerAdapter.open();
            Customer customer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(this.activity));
            // These loads run before the customer is attached to each article below, so the
            // article setters receive it with country, tax residence, payment and last-year data
            // already loaded.
            customer.setCountryEntity(this.activity);
            customer.setTaxResidenceEntity(this.activity);
            customer.setPayment(this.activity);
            customer.setCustomerArticleLastYearCount(this.activity);
            customerAdapter.close();

            CurrencyAdapter currencyAdapter = new CurrencyAdapter(activity);
            currencyAdapter.open();
            // Cache currencies by id so each one is loaded only once
            Map<Object, Currency> mappedCurrencies = new ArrayMap<>();
            for (int a = 0; a < articles.size(); a++) {
                // The cache is keyed by currency.getId(), so a hit needs that id to equal the
                // article's currency id. An id that finds no row is not cached and is queried
                // again for every article that carries it. For example, ids 1, 1, 2 cause two
                // lookups.
                if (!mappedCurrencies.containsKey(articles.get(a).getCurrencyId())) {
                    Currency currency = currencyAdapter.findById(articles.get(a).getCurrencyId());
                    if(currency != null) {
                        mappedCurrencies.put(currency.getId(), currency);
                    }
                }
                // Articles whose currency was not found keep the currency they already had.
                if (mappedCurrencies.containsKey(articles.get(a).getCurrencyId())) {
                    articles.get(a).setCurrency(mappedCurrencies.get(articles.get(a).getCurrencyId()));
                }
                articles.get(a).setRelativeCustomer(customer);
                articles.get(a).setArticleFixedPrice(this.activity);
                articles.get(a).setCustomerArticleFixedPrice(this.activity);
                articles.get(a).setArticlePriceLists(this.activity);
                articles.get(a).setCustomerArticleLastYear(this.activity);
            }
            // Closed only after the loop, because findById is called inside it whenever the cache
            // misses.
            currencyAdapter.close();
        }

        // The adapter is built after all enrichment, so the first bind already has the currency
        // and price data.
        adapter = new ArticleGroupAdapter(this.activity, articles);
        recyclerView.setAdapter(adapter);

        // The close button starts disabled: its listener is cleared and a disabled placeholder is
        // shown in its place.
        findViewById(R.id.popupClose).setOnClickListener(null);
        findViewById(R.id.popupCloseDisabled).setVisibility(View.VISIBLE);
        findViewById(R.id.popupClose).setVisibility(View.GONE);

        // Enable the close button only after a short delay
        new Handler().postDelayed(new Runnable() {
            // Swaps the placeholder for the real button and installs the listener that calls
            // closePopup().
            public void run() {
                findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
                findViewById(R.id.popupClose).setVisibility(View.VISIBLE);
                findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closePopup();
                    }
                });
            }
        }, 1200);
    }

    /**
     * Only notifies the adapter and does not reload articles from the database.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Fires the close button's listener from code. During the first 1200 ms after initialize() the
     * listener is null, so callOnClick() does nothing and the popup stays open.
     */
    public void clickPopupClose() {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Resets the popup state to POPUP_OPEN_NOTHING and asks the activity to hide this view.
     */
    public void closePopup() {
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
        this.activity.hideArticleGroup();
    }
}
