/*
 * Activity with three tabs of orders: a paged history read from the local checkout tables,
 * suspended carts rebuilt from session data, and confirmed orders fetched through the remote-call
 * adapter. One search field filters whichever tab is selected. Typing is debounced and then routed
 * through filterOrders, which either re-queries history from page zero or filters the in-memory
 * suspended or confirmed list by customer name. The selectedSection and offset fields drive this
 * routing and paging. Order rows call back into showPdf, showCustomerSelector and cloneOrder.
 * Cloning rebuilds the session cart and finishes with a result intent.
 */
package it.vallelor.agenti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.OrderAdapter;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.bean.Order;
import it.vallelor.agenti.component.EndlessRecyclerViewScrollListener;
import it.vallelor.agenti.customView.CustomerSelector;
import it.vallelor.agenti.database.adapter.ArticleAdapter;
import it.vallelor.agenti.database.adapter.CheckoutHeaderAdapter;
import it.vallelor.agenti.database.adapter.CheckoutRowAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.adapter.RemoteCallAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.CheckoutHeader;
import it.vallelor.agenti.database.entity.CheckoutRow;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class ManageOrdersActivity extends AbstractActivity {


    /**
     * Holds one of the SECTION_ constants once a tab has been opened. It is 0 before the first tab
     * is set up, and filterOrders uses it to pick which list to refresh.
     */
    public int selectedSection;
    private TextView suspendedCount;

    /**
     * Zero-based page index of the history list, 60 rows per page. The value -1 means the last
     * page has been reached, and further scroll-triggered loads are ignored.
     */
    public int offset;

    public static final int SECTION_HISTORY = 1;
    public static final int SECTION_SUSPENDED = 2;
    public static final int SECTION_CONFIRMED = 3;

    /**
     * Full lists per tab as loaded. The suspended and confirmed lists are the source from which
     * the filtered lists below are rebuilt on every search.
     */
    public List<Order> confirmedOrders;
    public List<Order> historyOrders;
    public List<Order> suspendedOrders;

    /**
     * Rebuilt from scratch on each filter pass and handed to a fresh OrderAdapter, so these are
     * the lists the suspended and confirmed tabs actually display.
     */
    public List<Order> filteredSuspendedOrders;
    public List<Order> filteredConfirmedOrders;

    public OrderAdapter historyAdapter;
    public OrderAdapter suspendedAdapter;
    public OrderAdapter confirmedAdapter;

    public RecyclerView recyclerViewHistory;
    public RecyclerView recyclerViewSuspended;
    public RecyclerView recyclerViewConfirmed;

    public LinearLayoutManager recyclerLayoutManagerHistory;
    public LinearLayoutManager recyclerLayoutManagerSuspended;
    public LinearLayoutManager recyclerLayoutManagerConfirmed;

    private EndlessRecyclerViewScrollListener recyclerViewScrollListenerHistory;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListenerSuspended;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListenerConfirmed;

    /**
     * Time of the most recent keystroke in the search field. Delayed search runnables compare
     * against it so that only the last edit in a burst triggers filtering.
     */
    public long lastEditTextModifiedTimestamp = 0;
    public Handler startSearchHandler;

    //  WEBVIEW
    boolean loadingFinished = true;
    /**
     * loadingFinished and redirect are shared by the WebViewClient in showPdf. Together they keep
     * the loading overlay up until the final page of a redirect chain has finished.
     */
    boolean redirect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call stays ahead of the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_manage_orders);

        // initialize must run first because it creates the layout managers and recycler views.
        // initializeHistoryOrders then sets an adapter on recyclerViewHistory, so history is the
        // tab shown on entry.
        initialize();
        setButtonListeners();
        initializeHistoryOrders();

        hasCheckService = true;
    }

    private void initialize() {

        ((TextView) findViewById(R.id.historyIcon)).setTypeface(FontManager.getFontAwesomeTypeface(getApplicationContext()));
        ((TextView) findViewById(R.id.suspendedIcon)).setTypeface(FontManager.getFontAwesomeTypeface(getApplicationContext()));
        ((TextView) findViewById(R.id.confirmedIcon)).setTypeface(FontManager.getFontAwesomeTypeface(getApplicationContext()));

        suspendedCount = (TextView) findViewById(R.id.suspendedCount);
        // Only updates the badge when the view was found and the user's role is not 0. Role 0 also
        // hides the suspended tab further down.
        countSuspendedOrder();

        recyclerViewHistory = (RecyclerView) findViewById(R.id.mohRecyclerView);
        recyclerLayoutManagerHistory = new LinearLayoutManager(this);
        recyclerViewHistory.setLayoutManager(recyclerLayoutManagerHistory);
        // Only the history list pages on scroll. Each time the listener asks for more,
        // updateHistorySearch fetches the next block of 60 rows.
        recyclerViewHistory.addOnScrollListener(new EndlessRecyclerViewScrollListener(recyclerLayoutManagerHistory) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                updateHistorySearch();
            }
        });


        // The suspended and confirmed lists get no scroll listener because their whole list is
        // loaded in one go.
        recyclerViewSuspended = (RecyclerView) findViewById(R.id.mosRecyclerView);
        recyclerLayoutManagerSuspended = new LinearLayoutManager(this);
        recyclerViewSuspended.setLayoutManager(recyclerLayoutManagerSuspended);

        recyclerViewConfirmed = (RecyclerView) findViewById(R.id.mocRecyclerView);
        recyclerLayoutManagerConfirmed = new LinearLayoutManager(this);
        recyclerViewConfirmed.setLayoutManager(recyclerLayoutManagerConfirmed);


        ((EditText) findViewById(R.id.customerSearch)).setText(SessionManager.getCartArticleFilterText(getApplicationContext()));
        ((TextView) findViewById(R.id.resetCustomerSearch)).setTypeface(FontManager.getFontAwesomeTypeface(getApplicationContext()));

        //  CON RUOLO 0 NASCONDE IL TAB LISTA SOSPESI
        if (SessionManager.getUser(getApplicationContext()).getRole() == 0) {
            ((LinearLayout) findViewById(R.id.tabButtonContainer)).setWeightSum(2);
            findViewById(R.id.suspendedTabButton).setVisibility(View.GONE);
        }


    }

    private void countSuspendedOrder() {
        // Reads the stored suspended-order count and shows the badge only when it is above zero.
        // For example, a count of 3 shows "3", and a count of 0 hides the badge.
        if (suspendedCount != null && SessionManager.getUser(getApplicationContext()).getRole() != 0) {
            int count = SessionManager.getCountSuspendedOrder(getApplicationContext());
            suspendedCount.setText(String.valueOf(count));
            suspendedCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void closePdf() {
        findViewById(R.id.manageOrdersPdf).setVisibility(View.GONE);

        WebView pdfView = (WebView) findViewById(R.id.webView);
        // Loading a blank page clears the previous document out of the shared WebView before it is
        // hidden.
        pdfView.loadUrl("about:blank");

        // Resets the popup state so that onBackPressed goes back to default handling.
        setPopupOpen(POPUP_OPEN_NOTHING);
    }

    public void setButtonListeners() {
        findViewById(R.id.orderPdfPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePdf();
            }
        });
        findViewById(R.id.resetCustomerSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.customerSearch)).setText("");
                // Clearing the text also fires the text watcher's delayed search. The direct
                // filterOrders call below refreshes immediately without waiting for it.
                findViewById(R.id.customerSearch).clearFocus();
                findViewById(R.id.resetCustomerSearch).setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), 0);
                }

                filterOrders();
            }
        });
        findViewById(R.id.customerSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The reset button is shown while the field has focus. On blur it is hidden only
                // if the field is empty, so a filled search keeps its reset button.
                if (hasFocus) {
                    findViewById(R.id.resetCustomerSearch).setVisibility(View.VISIBLE);
                } else if (((EditText) findViewById(R.id.customerSearch)).getText().toString().trim().length() == 0) {
                    findViewById(R.id.resetCustomerSearch).setVisibility(View.GONE);
                }
            }
        });
        ((EditText) findViewById(R.id.customerSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Debounce: each change stores its time and posts a check 600 ms later. For
                // example, edits at t=0 and t=300 post checks at 600 and 900. At 600 the last edit
                // plus 600 is 900, so nothing happens; at 900 the check passes and filterOrders
                // runs once.
                lastEditTextModifiedTimestamp = System.currentTimeMillis();
                startSearchHandler = new Handler();
                startSearchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() >= (lastEditTextModifiedTimestamp + 600)) {
                            filterOrders();
                        }
                    }
                }, 600);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.customerSearch)).onEditorAction(EditorInfo.IME_ACTION_DONE);
                ((EditText) findViewById(R.id.customerSearch)).clearFocus();
            }
        });
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reverse slide pairs with the slide-in played in onCreate.
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        findViewById(R.id.historyTabButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initializeHistoryOrders();
            }
        });
        findViewById(R.id.suspendedTabButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initializeSuspendedOrders();
            }
        });
        findViewById(R.id.confirmedTabButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initializeConfirmedOrders();
            }
        });
    }

    private void initializeHistoryOrders() {

        // Every call restarts paging at the first block of 60 rows.
        offset = 0;

        // The field is cleared only when arriving from another section. On the first call from
        // onCreate, selectedSection is still 0, so any text restored in initialize is cleared
        // here. When re-run by a history search, the typed text is kept as the query.
        if(selectedSection != SECTION_HISTORY && ((EditText) findViewById(R.id.customerSearch)).getText().toString().trim().length() > 0) {
            ((EditText) findViewById(R.id.customerSearch)).setText("");
        }
        selectedSection = SECTION_HISTORY;

        findViewById(R.id.manageOrdersHistory).setVisibility(View.VISIBLE);
        findViewById(R.id.manageOrdersSuspended).setVisibility(View.GONE);
        findViewById(R.id.manageOrdersConfirmed).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.historyIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        ((TextView) findViewById(R.id.historyLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        ((TextView) findViewById(R.id.suspendedIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.suspendedLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.confirmedIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.confirmedLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));

        // The spinner is hidden again in onHistoryOrdersBackgroundWorkerFinish.
        findViewById(R.id.miniLoadingProgressBar).setVisibility(View.VISIBLE);

        CheckoutHeaderAdapter checkoutHeaderAdapter = new CheckoutHeaderAdapter(this);
        checkoutHeaderAdapter.open();

        // Role 0 lists orders of the selected customer, and other roles list orders of the session
        // employee. Both queries take the trimmed search text, a start row of "0" and a count of
        // "60".
        if (SessionManager.getUser(getApplicationContext()).getRole() == 0) {
            List<Order> orders = checkoutHeaderAdapter.getCustomerOrdersByParams(SessionManager.getSelectedCustomerCode(this), ((EditText) findViewById(R.id.customerSearch)).getText().toString().trim(), "0", "60");
            onHistoryOrdersBackgroundWorkerFinish(orders);
        } else {
            List<Order> orders = checkoutHeaderAdapter.getEmployeeOrdersByParams(
                    SessionManager.getEmployee(this).getCode(),
                    ((EditText) findViewById(R.id.customerSearch)).getText().toString().trim(),
                    "0", "60");
            onHistoryOrdersBackgroundWorkerFinish(orders);
        }

        // The query runs synchronously on this thread, so the adapter can be closed as soon as the
        // result has been handed on.
        checkoutHeaderAdapter.close();
    }

    public void initializeSuspendedOrders() {

        selectedSection = SECTION_SUSPENDED;

        offset = 0;

        // Any existing text is always cleared. The setText also fires the text watcher, which
        // re-filters this tab about 600 ms later.
        if(((EditText) findViewById(R.id.customerSearch)).getText().toString().trim().length() > 0) {
            ((EditText) findViewById(R.id.customerSearch)).setText("");
        }

        findViewById(R.id.manageOrdersHistory).setVisibility(View.GONE);
        findViewById(R.id.manageOrdersSuspended).setVisibility(View.VISIBLE);
        findViewById(R.id.manageOrdersConfirmed).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.historyIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.historyLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.suspendedIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        ((TextView) findViewById(R.id.suspendedLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        ((TextView) findViewById(R.id.confirmedIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.confirmedLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));

        // Suspended carts live only in the session. Each stored customer code becomes one
        // pseudo-order whose id is the customer code.
        String[] customerCodes = SessionManager.getSuspendedCustomerCodes(getApplicationContext());

        suspendedOrders = new ArrayList<>();
        if (customerCodes != null) {
            for (int i = 0; i < customerCodes.length; i++) {
                // A code whose cart total is 0 is dropped from the session list rather than shown.
                // The currently selected customer is also skipped, since that cart is the active
                // one.
                if (SessionManager.getCustomerCartTotal(getApplicationContext(), customerCodes[i]) == 0) {
                    SessionManager.removeSuspendedCustomerCode(getApplicationContext(), customerCodes[i]);
                } else if (SessionManager.getSelectedCustomerCode(getApplicationContext()) == null || !SessionManager.getSelectedCustomerCode(getApplicationContext()).equalsIgnoreCase(customerCodes[i])) {
                    Order order = new Order();
                    order.setId(customerCodes[i]);
                    order.setCustomerCode(customerCodes[i]);
                    order.setDate(SessionManager.getCustomerSuspendedCartTimestamp(getApplicationContext(), customerCodes[i]));
                    order.setCustomerName(SessionManager.getSuspendedCustomerName(getApplicationContext(), customerCodes[i]));
                    order.setTotal(SessionManager.getCustomerCartTotal(getApplicationContext(), customerCodes[i]));
                    suspendedOrders.add(order);
                }
            }
        }

        // filterSuspendedOrders must run after suspendedOrders is built, because it iterates that
        // list.
        filterSuspendedOrders();

    }

    private void initializeConfirmedOrders() {

        selectedSection = SECTION_CONFIRMED;

        offset = 0;

        if(((EditText) findViewById(R.id.customerSearch)).getText().toString().trim().length() > 0) {
            ((EditText) findViewById(R.id.customerSearch)).setText("");
        }

        findViewById(R.id.manageOrdersHistory).setVisibility(View.GONE);
        findViewById(R.id.manageOrdersSuspended).setVisibility(View.GONE);
        findViewById(R.id.manageOrdersConfirmed).setVisibility(View.VISIBLE);


        ((TextView) findViewById(R.id.historyIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.historyLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.suspendedIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.suspendedLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.confirmedIcon)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        ((TextView) findViewById(R.id.confirmedLabel)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));


        // Confirmed orders are reloaded through the remote-call adapter each time the tab is
        // opened. Searching then filters this in-memory list only.
        RemoteCallAdapter remoteCallAdapter = new RemoteCallAdapter(this);
        remoteCallAdapter.open();
        confirmedOrders = remoteCallAdapter.getOrdersByParams();
        remoteCallAdapter.close();

        filterConfirmedOrders();
    }

    private void updateHistorySearch() {

        // After the last page has been reached, further scroll events do nothing until a section
        // initializer resets offset to 0.
        if (offset == -1) {
            return;
        }

        findViewById(R.id.miniLoadingProgressBar).setVisibility(View.VISIBLE);

        // The start row is offset times 60. For example, the second scroll load has offset 2 and
        // requests rows starting at "120".
        offset++;

        CheckoutHeaderAdapter checkoutHeaderAdapter = new CheckoutHeaderAdapter(this);
        checkoutHeaderAdapter.open();

        if (SessionManager.getUser(getApplicationContext()).getRole() == 0) {
            List<Order> orders = checkoutHeaderAdapter.getCustomerOrdersByParams(SessionManager.getSelectedCustomerCode(this), ((EditText) findViewById(R.id.customerSearch)).getText().toString().trim(), "" + (offset * 60), "60");
            onHistoryOrdersBackgroundWorkerFinish(orders);
        } else {
            List<Order> orders = checkoutHeaderAdapter.getEmployeeOrdersByParams(
                    SessionManager.getEmployee(this).getCode(),
                    ((EditText) findViewById(R.id.customerSearch)).getText().toString().trim(),
                    "" + (offset * 60), "60");
            onHistoryOrdersBackgroundWorkerFinish(orders);
        }

        checkoutHeaderAdapter.close();


    }

    /**
     * Before switching customers, the currently selected customer's cart is recorded as suspended,
     * with a timestamp, its code and its name. Only then is the returned customer stored as the
     * new selection.
     */
    public void onCustomerBackgroundWorkerFinish(Customer customer) {
        if (customer != null) {
            // Only the first three of the customer's discounts are stored as the session discount
            // list.
            List<Integer> discounts = new ArrayList<>();
            discounts.add(customer.getDiscountFirst());
            discounts.add(customer.getDiscountSecond());
            discounts.add(customer.getDiscountThird());

            SessionManager.setSuspendedCartTimestamp(getApplicationContext(), System.currentTimeMillis());
            SessionManager.addSuspendedCustomerCode(getApplicationContext(), SessionManager.getSelectedCustomerCode(getApplicationContext()));
            SessionManager.setSuspendedCustomerName(getApplicationContext(), SessionManager.getSelectedCustomerCode(getApplicationContext()), SessionManager.getSelectedCustomerName(getApplicationContext()));

            SessionManager.setSelectedCustomerId(getApplicationContext(), customer.getId());
            SessionManager.setSelectedCustomerCode(getApplicationContext(), customer.getCode());
            SessionManager.setSelectedCustomerName(getApplicationContext(), customer.getCompleteName());
            SessionManager.setSelectedCustomerLastYearArticlesCount(getApplicationContext(), customer.getCustomerArticleLastYearCount());
            SessionManager.setSelectedCustomerDiscounts(getApplicationContext(), discounts);
        }

        // The activity finishes even when customer is null, in which case the session selection is
        // left unchanged.
        finish();
    }

    public void onHistoryOrdersBackgroundWorkerFinish(List<Order> orders) {

        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.miniLoadingProgressBar).setVisibility(View.INVISIBLE);

        // An empty or null page after the first one marks the end of the list with offset -1 and a
        // toast, and leaves the shown rows untouched. An empty first page falls through to show
        // the empty view.
        if (orders == null || orders.isEmpty()) {
            if (offset != 0) {
                offset = -1;
                Toast.makeText(getApplicationContext(), "Fine lista", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Page zero replaces the list and the adapter. Later pages append to the same list object,
        // and notifyDataSetChanged redraws it.
        if (offset == 0) {
            historyOrders = orders;
            historyAdapter = new OrderAdapter(this, historyOrders, R.layout.item_manage_order_history);
            recyclerViewHistory.setAdapter(historyAdapter);

            if (orders == null || orders.isEmpty()) {
                findViewById(R.id.mohEmptyView).setVisibility(View.VISIBLE);
                findViewById(R.id.mohRecyclerView).setVisibility(View.GONE);
            } else {
                findViewById(R.id.mohEmptyView).setVisibility(View.GONE);
                findViewById(R.id.mohRecyclerView).setVisibility(View.VISIBLE);
            }
        } else {
            historyOrders.addAll(orders);
            historyAdapter.notifyDataSetChanged();
        }

    }

    private void filterOrders() {

        // History re-queries the database with the search text, while the other two tabs filter
        // their already loaded lists. Nothing happens while selectedSection is 0.
        switch (selectedSection) {
            case SECTION_HISTORY:
                initializeHistoryOrders();
                break;
            case SECTION_SUSPENDED:
                filterSuspendedOrders();
                break;
            case SECTION_CONFIRMED:
                filterConfirmedOrders();
                break;
        }

    }

    private void filterSuspendedOrders() {
        filteredSuspendedOrders = new ArrayList<>();

        for (Order order : suspendedOrders) {
            // Case-insensitive substring match on customer name. An empty search matches every
            // order, because indexOf of an empty string returns 0.
            if (order.getCustomerName().toLowerCase().indexOf(((EditText) findViewById(R.id.customerSearch)).getText().toString().trim().toLowerCase()) > -1) {
                filteredSuspendedOrders.add(order);
            }
        }

        // Refreshes the badge, since initializeSuspendedOrders may have just removed empty carts
        // from the session.
        countSuspendedOrder();

        suspendedAdapter = new OrderAdapter(this, filteredSuspendedOrders, R.layout.item_manage_order_suspended);
        recyclerViewSuspended.setAdapter(suspendedAdapter);

    }

    private void filterConfirmedOrders() {
        filteredConfirmedOrders = new ArrayList<>();

        // Uses the same name match as the suspended tab, applied to the list loaded by
        // initializeConfirmedOrders. That list must already be set before this runs.
        for (Order order : confirmedOrders) {
            if (order.getCustomerName().toLowerCase().indexOf(((EditText) findViewById(R.id.customerSearch)).getText().toString().trim().toLowerCase()) > -1) {
                filteredConfirmedOrders.add(order);
            }
        }

        confirmedAdapter = new OrderAdapter(this, filteredConfirmedOrders, R.layout.item_manage_order_confirmed);
        recyclerViewConfirmed.setAdapter(confirmedAdapter);

    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showPdf(String orderIdentifier) {

        // Without a connection only an informational dialog is shown, and its button simply
        // dismisses it.
        if (!hasInternet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Per poter visualizzare il dettaglio dell'ordine devi essere connesso ad internet.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {

            // The order PDF is not loaded directly. The viewer URL wraps the gateway address, the
            // session access token and the order identifier.
            String pdfUrl = "https://docs.google.com/viewer?url=" + Constant.getInstance().getGatewayURL() + "order/get-pdf/" + SessionManager.getAccessToken(getApplicationContext()) + "/" + orderIdentifier;

            WebView pdfView = (WebView) findViewById(R.id.webView);
            pdfView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // A navigation starting before the previous page finished is treated as a
                    // redirect. Every URL is reloaded in this same WebView, and returning true
                    // stops the default handling.
                    if (!loadingFinished) {
                        redirect = true;
                    }

                    loadingFinished = false;
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Every page start shows the loading overlay. onPageFinished decides when it
                    // can be hidden.
                    loadingFinished = false;
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // For example, page A starts and redirects to B before A finishes, which sets
                    // redirect to true. When A finishes, loadingFinished stays false and redirect
                    // is reset. When B then finishes, loadingFinished becomes true and the overlay
                    // is hidden.
                    if (!redirect) {
                        loadingFinished = true;
                    }

                    if (loadingFinished && !redirect) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                    } else {
                        redirect = false;
                    }
                }
            });
            // The viewer page needs JavaScript enabled to render the document.
            pdfView.getSettings().setJavaScriptEnabled(true);
            pdfView.loadUrl(pdfUrl);

            findViewById(R.id.manageOrdersPdf).setVisibility(View.VISIBLE);

            // Marks the PDF popup as open so that the back button closes it through closePdf
            // instead of leaving the activity.
            setPopupOpen(POPUP_OPEN_ORDERDETAIL);

        }


    }

    public void showCustomerSelector(String customerCode) {

        // Hides the soft keyboard before the selector appears over the overlay.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }

        // The selector is told it was opened from this screen and receives the customer code, so
        // it can call back into this activity.
        findViewById(R.id.customerSelector).setVisibility(View.VISIBLE);
        showOverlay();

        ((CustomerSelector) findViewById(R.id.customerSelector)).initialize(this, CustomerSelector.SOURCE_MANAGEORDERS, customerCode);
    }

    @Override
    public void hideCustomerSelector() {

        // The overlay is removed first, then the selector view is hidden.
        hideOverlay();
        findViewById(R.id.customerSelector).setVisibility(View.GONE);
    }

    @Override
    public void showClonedOrder(boolean void_order) {

        // Returns RESULT_OK to the caller. "missingArticles" is true when some cloned rows had no
        // matching article, and "orderCloned" is always true.
        Intent data = new Intent();
        data.putExtra("missingArticles", void_order);
        data.putExtra("orderCloned", true);
        // Activity finished ok, return the data
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

    }

    @Override
    public void onBackPressed() {

        // An open popup takes back presses first. The customer selector closes through its own
        // close handler and the PDF view through closePdf. Only with no popup open does the
        // activity itself go back.
        if (popupOpen != POPUP_OPEN_NOTHING) {
            switch (popupOpen) {
                case POPUP_OPEN_CUSTOMERS:
                    ((CustomerSelector) findViewById(R.id.customerSelector)).clickPopupClose();

                    break;
                case POPUP_OPEN_ORDERDETAIL:
                    closePdf();
                    break;

            }
        } else {
            super.onBackPressed();
        }

    }

    public void cloneOrder(String orderIdentifier, int customerId, String customerCode, String customerName, int lastYearArticlesCount, List<Integer> discounts) {

        // As in onCustomerBackgroundWorkerFinish, the current customer's cart is saved as
        // suspended before the cloned order's customer becomes the selected one.
        SessionManager.setSuspendedCartTimestamp(getApplicationContext(), System.currentTimeMillis());
        SessionManager.addSuspendedCustomerCode(getApplicationContext(), SessionManager.getSelectedCustomerCode(getApplicationContext()));
        SessionManager.setSuspendedCustomerName(getApplicationContext(), SessionManager.getSelectedCustomerCode(getApplicationContext()), SessionManager.getSelectedCustomerName(getApplicationContext()));

        SessionManager.setSelectedCustomerId(getApplicationContext(), customerId);
        SessionManager.setSelectedCustomerCode(getApplicationContext(), customerCode);
        SessionManager.setSelectedCustomerName(getApplicationContext(), customerName);
        SessionManager.setSelectedCustomerLastYearArticlesCount(getApplicationContext(), lastYearArticlesCount);
        SessionManager.setSelectedCustomerDiscounts(getApplicationContext(), discounts);

        // The customer is loaded from the local table and enriched with payment and last-year
        // article data, so article prices below can be computed for that customer.
        CustomerAdapter customerAdapter = new CustomerAdapter(this);
        customerAdapter.open();
        Customer customer = customerAdapter.findByCode(customerCode);
        customer.setPayment(this);
        customer.setCustomerArticleLastYearCount(this);

        CheckoutHeaderAdapter headerAdapter = new CheckoutHeaderAdapter(this);
        headerAdapter.open();
        CheckoutHeader header = headerAdapter.findByIdentifier(orderIdentifier);
        headerAdapter.close();

        CheckoutRowAdapter rowAdapter = new CheckoutRowAdapter(this);
        rowAdapter.open();
        // Rows are looked up by the header's id, so the identifier must resolve to a stored
        // header.
        List<CheckoutRow> rows = rowAdapter.findByHeaderId(header.getId());
        rowAdapter.close();

        ArticleAdapter articleAdapter = new ArticleAdapter(this);
        articleAdapter.open();

        // Set when any row's article code is not found locally. Such rows are skipped, and the
        // flag is reported to the caller as "missingArticles".
        boolean void_order = false;

        for (CheckoutRow row : rows) {

            Article article = articleAdapter.findByCode(row.getCode());

            if (article != null) {
                // The article needs its customer and all price sources loaded before getRightPrice
                // and getRightPriceSource can choose a price for the row quantity.
                article.setRelativeCustomer(customer);
                article.setArticleFixedPrice(getApplicationContext());
                article.setCustomerArticleFixedPrice(getApplicationContext());
                article.setArticlePriceLists(getApplicationContext());
                article.setCustomerArticleLastYear(getApplicationContext());

                CartArticle cartArticle = new CartArticle();
                cartArticle.setDiscountFirst(customer.getDiscountFirst());
                cartArticle.setDiscountSecond(customer.getDiscountSecond());
                cartArticle.setDiscountThird(customer.getDiscountThird());
                cartArticle.setDiscountFourth(customer.getDiscountFourth());
                cartArticle.setDiscountFifth(customer.getDiscountFifth());
                // A manually edited price is carried over from the row. Otherwise the edited price
                // is 0, and the price is recomputed from the current article data for the
                // quantity.
                cartArticle.setEditedPrice(row.isPriceManuallyModified() ? row.getPrice() : 0);
                cartArticle.setCode(article.getCode());
                cartArticle.setGroupIdentifier(article.getGroupIdentifier());
                cartArticle.setModifiedTimestamp(System.currentTimeMillis());
                cartArticle.setPrice(article.getRightPrice(row.getQuantity()));
                // Manually edited rows keep the edited source marker. Other rows take whichever
                // source the article picks for the quantity.
                cartArticle.setRightPriceSource(row.isPriceManuallyModified() ? Article.RIGHT_PRICE_SOURCE_EDITED : article.getRightPriceSource(row.getQuantity()));
                cartArticle.setQuantity(row.getQuantity());
                cartArticle.setLastYearPrice(row.isPriceLastYear());
                // Each article goes into the live cart and also into the "temp" cart, which keeps
                // a copy of the cart as it now stands.
                SessionManager.addCartArticle(this, cartArticle);

                //  FAI UNA COPIA DEL CARRELLO ATTUALE
                SessionManager.addCartArticle(this, cartArticle, "temp");

            } else {
                // This row's article is unknown locally, so only the flag is set and the cart gets
                // nothing for it.
                void_order = true;
            }
        }

        articleAdapter.close();

        float total = 0;

        // The total is summed over every article now in the session cart, not only the ones cloned
        // here, and is then stored as the cart total.
        for (CartArticle cartArticle : SessionManager.getCartArticles(this)) {
            total += cartArticle.getTotal();
        }

        SessionManager.setCartTotal(this, total);

        hideCustomerSelector();

        // showClonedOrder sets the result and finishes, so nothing after this point runs on
        // screen.
        showClonedOrder(void_order);

    }

}
