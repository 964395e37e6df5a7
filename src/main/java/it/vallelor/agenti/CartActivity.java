/*
 * Shows the selected customer's cart. A worker loads the cart articles, and they fill a searchable
 * list, a customer header with discounts and price lists, and a total read from the session. Two
 * lists are kept: originalArticles holds the full cart, and articles holds the visible, possibly
 * filtered, subset that adapter rows and popup positions index. Discount edits and the final order
 * go out as remote calls through a background worker. onInsertRemoteCallWorkerFinish applies each
 * result by its dispatchAction, including price list changes made in the selector, and updates the
 * session cart and its total. Spinners, popups and a step-by-step tutorial overlay are all driven
 * from the same activity.
 */
package it.vallelor.agenti;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.michael.easydialog.EasyDialog;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.CartArticleAdapter;
import it.vallelor.agenti.backgroundworker.CartBackgroundWorker;
import it.vallelor.agenti.backgroundworker.CustomerShippingsBackgroundWorker;
import it.vallelor.agenti.backgroundworker.InsertRemoteCallBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.customView.ArticleDetail;
import it.vallelor.agenti.customView.Checkout;
import it.vallelor.agenti.customView.IconButton;
import it.vallelor.agenti.customView.PriceListSelector;
import it.vallelor.agenti.customView.TutorialRect;
import it.vallelor.agenti.database.adapter.LocalCustomerAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerPaymentAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerPriceListAdapter;
import it.vallelor.agenti.database.adapter.LocalPaymentAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.CustomerPayment;
import it.vallelor.agenti.database.entity.CustomerShipping;
import it.vallelor.agenti.database.entity.PriceList;
import com.jakewharton.disklrucache.DiskLruCache;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.StringHelper;
import it.vallelor.agenti.library.Util;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Callbacks from the background workers, the article adapter and the popups all land here, so most
 * methods assume onCartBackgroundWorkerFinish has already run and filled customer and both article
 * lists.
 */
public class CartActivity extends AbstractActivity {
    /**
     * Visible list, indexed by adapter rows and by detail popup positions. After loading it is the
     * same list object as originalArticles, until a search builds a new one.
     */
    public List<Article> articles;
    /**
     * Full cart as loaded. Checkout and the repricing after a discount change use it, so articles
     * hidden by the search are still included.
     */
    public List<Article> originalArticles;
    /**
     * Set by the shipping worker callback just before the checkout popup opens.
     */
    public List<CustomerShipping> shippings;
    /**
     * Relative customer of the first loaded article. The header and the three discount field
     * listeners read it.
     */
    private Customer customer;
    /**
     * isOldYearActive comes from the launching intent and is passed to every article detail popup.
     * The two change flags below are set only by remote call results, and the back button reports
     * them to the caller.
     */
    private boolean isOldYearActive = false;
    private boolean isChangedDiscount = false;
    private boolean isChangedPriceLists = false;
    public RecyclerView recyclerView;
    public CartArticleAdapter listAdapter;
    public CustomerShipping selectedCustomerShipping;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_cart);

        // Defaults to false when the launching intent carries no such extra.
        isOldYearActive = getIntent().getBooleanExtra("isOldYearActive", false);

        // The spinner stays visible until onCartBackgroundWorkerFinish hides it.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        // Runs before the listeners and the load. It sets up the recycler view that the load
        // callback fills, and it registers the download receiver that onDestroy unregisters.
        initialize();
        setButtonListeners();
        hasCheckService = true;
        // The load is asynchronous; the list and header appear only in
        // onCartBackgroundWorkerFinish.
        loadCartArticles();
    }
    /**
     * Starts a new worker on each call, and its result reaches onCartBackgroundWorkerFinish, which
     * replaces both lists and the adapter. The price list result branch also calls this to rebuild
     * the cart.
     */
    public void loadCartArticles() {
        (new CartBackgroundWorker(this)).execute();
    }
    /**
     * Opens the disk image cache off the main thread. It holds the shared lock while opening and
     * then calls notifyAll, so threads waiting on the same lock resume once the cache exists and
     * the starting flag is cleared.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // App version 1 and one value per entry, capped at the shared disk cache size.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);
                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }
    }
    /**
     * Handles download-complete broadcasts for attachments. An attachmentId of 0 or less,
     * including a missing extra, is ignored. A position of 0 or more redraws that row, while the
     * default -1 means no row, so the open detail popup reloads its image instead.
     */
    BroadcastReceiver onComplete=new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Integer articlePosition = intent.getIntExtra("position", -1);
            Integer attachmentId = intent.getIntExtra("attachmentId", 0);
            if (attachmentId > 0) {
                if (articlePosition >= 0) {
                    // The position is applied to the adapter's current list, so it must index the
                    // visible articles list.
                    recyclerView.getAdapter().notifyItemChanged(articlePosition);
                } else {
                    ArticleDetail articleDetail = (ArticleDetail) findViewById(R.id.articleDetail);
                    articleDetail.loadImage();
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in initialize; the receiver would otherwise stay
        // registered after the activity is gone.
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

    private void initialize() {
        // Early initialization
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        // LRU bitmap cache whose budget, computed above in kilobytes, is an eighth of the heap
        // limit. With 256 MB available, 262144 KB / 8 gives 32768 KB.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(final String key, final Bitmap bitmap) {
                // Sizes are counted in kilobytes so they match the budget: a 200×100 ARGB_8888
                // bitmap is 80000 bytes, counted as 78.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Opening the disk cache touches storage, so it runs in the background task above.
        File cacheDir = getDiskCacheDir(this, DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);

        // Registered here and unregistered in onDestroy.
        registerReceiver(
            onComplete,
            new IntentFilter(INTENT_FILTER_DOWNLOAD_COMPLETE));
        // Vertical list whose adapter is set only when cart data arrives. The saved search text
        // restored below is shown in the field, but it narrows the list only when filterArticles
        // runs.
        recyclerView = (RecyclerView) findViewById(R.id.cart_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        ((EditText) findViewById(R.id.articleSearch))
            .setText(SessionManager.getCartArticleFilterText(getApplicationContext()));
        ((TextView) findViewById(R.id.resetArticleSearch)).setTypeface(FontManager.getFontAwesomeTypeface(getApplicationContext()));
    }

    /**
     * Filter the articles while searching.
     */
    private void filterArticles() {
        // Requires a loaded cart, since it walks originalArticles. Matching is case-insensitive on
        // both code and description.
        String filter = ((EditText) findViewById(R.id.articleSearch)).getText().toString().toLowerCase();
        // A new list object, so after the first search articles no longer aliases originalArticles
        // and removals must update both.
        articles = new ArrayList<Article>();

        for (Article article : this.originalArticles) {
            // indexOf gives -1 when absent, so the sum exceeds -2 only if at least one field
            // contains the filter. Code AB12 and description Ring with filter ring gives -1 + 0 =
            // -1, which is kept. An empty filter gives 0 + 0, so every article is kept.
            if (article.getCode().toLowerCase().indexOf(filter) + article.getDescription().toLowerCase().indexOf(filter) > -2) {
                articles.add(article);
            }
        }

        // A fresh adapter rather than a notify, since the list object changed; positions restart
        // at 0 over the subset.
        listAdapter = new CartArticleAdapter(this, articles);
        recyclerView.setAdapter(listAdapter);
    }

    /**
     * Setting click listeners.
     */
    public void setButtonListeners() {
        IconButton buttonHelp = ((IconButton) findViewById(R.id.buttonHelp));

        // Hidden for role -1, and startTutorial also refuses that role, so the two stay
        // consistent.
        buttonHelp.setVisibility(SessionManager.getUser(getApplicationContext()).getRole() == -1 ? View.INVISIBLE : View.VISIBLE);

        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTutorial();
            }
        });

        ((EditText) findViewById(R.id.articleSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Both the keyboard Done action and a hardware Enter run the filter. buttonSearch
                // reaches this listener too, by sending Done to the field.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (((EditText) findViewById(R.id.articleSearch)).getText().toString() != "") {
                        filterArticles();
                    }
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs.
                return false;
            }
        });
        // Clearing the text and then filtering with an empty string restores every cart article,
        // since an empty filter matches at index 0.
        findViewById(R.id.resetArticleSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.articleSearch)).setText("");
                findViewById(R.id.articleSearch).clearFocus();
                findViewById(R.id.resetArticleSearch).setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) CartActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard can be hidden only when some view still has focus, because the
                // window token is taken from it.
                if (CartActivity.this.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(CartActivity.this.getCurrentFocus().getWindowToken(), 0);
                }
                filterArticles();
            }
        });
        findViewById(R.id.articleSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The reset control shows while the field has focus. On losing focus it hides only
                // if the trimmed text is empty, so an active search keeps it visible.
                if (hasFocus) {
                    findViewById(R.id.resetArticleSearch).setVisibility(View.VISIBLE);
                } else {
                    String searchString = ((EditText) findViewById(R.id.articleSearch)).getText().toString().trim();
                    if (searchString.length() == 0) {
                        findViewById(R.id.resetArticleSearch).setVisibility(View.GONE);
                    }
                }
            }
        });
        findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText) findViewById(R.id.articleSearch)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            }
        });

        // Cancel the whole Cart
        findViewById(R.id.buttonCancelCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation, since confirming empties the stored cart and closes the
                // screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                builder.setMessage("Procedendo eliminerai tutti gli articoli dal carrello. Continuare?")
                    .setPositiveButton("Elimina tutto", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Walks backwards so that each removal does not shift indexes still to
                            // visit. This empties the visible list, which is the full cart unless
                            // a search is active.
                            for (int i = articles.size() - 1; i >= 0; i--) {
                                articles.remove(i);
                                listAdapter.notifyDataSetChanged();
                            }

                            // Both the main session cart and its temp copy are cleared, and the
                            // total is reset to 0 before the display refresh reads it.
                            SessionManager.removeCartArticles(CartActivity.this);
                            SessionManager.removeCartArticles(CartActivity.this, "temp");
                            SessionManager.setCartTotal(CartActivity.this, 0f);
                            updateCartTotal();

                            // Closes without setResult, so the caller receives no change flags.
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    })
                    .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // DO NOTHING
                        }
                    });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        // Close the cart and return the changes
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports whether a discount or price list result arrived while the cart was open,
                // so the caller can tell its own data is stale.
                Intent retour = new Intent();
                retour.putExtra("isChangedDiscount", isChangedDiscount);
                retour.putExtra("isChangedPriceLists", isChangedPriceLists);
                setResult(RESULT_OK, retour);

                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Send Order Button
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shipping addresses for the selected customer code are fetched first. The
                // checkout popup opens in onCustomerShippingsBackgroundWorkerFinish.
                new CustomerShippingsBackgroundWorker(CartActivity.this).execute(SessionManager.getSelectedCustomerCode(getApplicationContext()));
                findViewById(R.id.loading).setVisibility(View.VISIBLE);
            }
        });

        ((EditText) findViewById(R.id.customerFirstDiscount)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // An emptied field is reset to 0, so parseInt below has a number to read.
                    if (((EditText) findViewById(R.id.customerFirstDiscount)).getText().toString().length() == 0) {
                        ((EditText) findViewById(R.id.customerFirstDiscount)).setText("0");
                    }
                    // Sent only when the value differs from the customer's stored first discount.
                    // With 10 stored, typing 10 sends nothing, while typing 15 sends a call
                    // carrying all three current fields.
                    if (customer.getDiscountFirst() != Integer.parseInt(((EditText) findViewById(R.id.customerFirstDiscount)).getText().toString())) {
                        applyDiscountChange(customer);
                    }
                }
                return false;
            }
        });
        ((EditText) findViewById(R.id.customerSecondDiscount)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (((EditText) findViewById(R.id.customerSecondDiscount)).getText().toString().length() == 0) {
                        ((EditText) findViewById(R.id.customerSecondDiscount)).setText("0");
                    }
                    // Same rule for the second discount. applyDiscountChange always sends all
                    // three field values, not only the one edited.
                    if (customer.getDiscountSecond() != Integer.parseInt(((EditText) findViewById(R.id.customerSecondDiscount)).getText().toString())) {
                        applyDiscountChange(customer);
                    }
                }
                return false;
            }
        });
        ((EditText) findViewById(R.id.customerThirdDiscount)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (((EditText) findViewById(R.id.customerThirdDiscount)).getText().toString().length() == 0) {
                        ((EditText) findViewById(R.id.customerThirdDiscount)).setText("0");
                    }
                    // Same rule for the third discount, compared against the customer's stored
                    // third value.
                    if (customer.getDiscountThird() != Integer.parseInt(((EditText) findViewById(R.id.customerThirdDiscount)).getText().toString())) {
                        applyDiscountChange(customer);
                    }
                }
                return false;
            }
        });

        // Hidden for role 0 as read from the session. populateCustomerInfo separately disables the
        // button based on the user's role and privileges.
        if (SessionManager.getRole(this) == 0) {
            findViewById(R.id.customerChangePriceLists).setVisibility(View.GONE);
        }

        findViewById(R.id.customerChangePriceLists).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selector receives the customer's current lists. hidePriceListSelector later
                // reverses both the visibility and the overlay.
                findViewById(R.id.priceLists).setVisibility(View.VISIBLE);
                ((PriceListSelector) findViewById(R.id.priceLists)).initialize(CartActivity.this, customer.getPriceLists());
            }
        });

    }

    @Override
    public void hidePriceListSelector() {
        findViewById(R.id.priceLists).setVisibility(View.GONE);
        hideOverlay();
    }

    /**
     * Runs after the shipping worker. It stores the list, swaps the spinner for the overlay and
     * the checkout popup, and hands checkout the full originalArticles, so articles hidden by the
     * search are included.
     */
    public void onCustomerShippingsBackgroundWorkerFinish(List<CustomerShipping> customerShippings) {
        this.shippings = customerShippings;
        findViewById(R.id.loading).setVisibility(View.GONE);
        showOverlay();
        findViewById(R.id.checkout).setVisibility(View.VISIBLE);
        ((Checkout) findViewById(R.id.checkout)).setCustomerShippingsAdapter(this, this.originalArticles);
    }

    /**
     * Builds a discount change call that holds the old values from the customer object, the new
     * ones from the three fields, identity codes and a timestamp. Nothing changes locally here:
     * the customer and the carts are updated only when a result with this action reaches
     * onInsertRemoteCallWorkerFinish.
     */
    public void applyDiscountChange(Customer customer) {
        try {
            JSONObject discountsOld = new JSONObject();
            discountsOld.put("first", customer.getDiscountFirst());
            discountsOld.put("second", customer.getDiscountSecond());
            discountsOld.put("third", customer.getDiscountThird());

            JSONObject discountsNew = new JSONObject();
            discountsNew.put("first", Integer.parseInt(((EditText) findViewById(R.id.customerFirstDiscount)).getText().toString()));
            discountsNew.put("second", Integer.parseInt(((EditText) findViewById(R.id.customerSecondDiscount)).getText().toString()));
            discountsNew.put("third", Integer.parseInt(((EditText) findViewById(R.id.customerThirdDiscount)).getText().toString()));

            JSONObject json = new JSONObject();
            json.put("customerId", customer.getId());
            json.put("customerCode", customer.getCode());
            json.put("employeeCode", SessionManager.getEmployee(this).getCode());
            // Seconds since the epoch, so 12345678 ms becomes 12345.
            json.put("editTimestamp", System.currentTimeMillis() / 1000L);
            json.put("discountsNew", discountsNew);
            json.put("discountsOld", discountsOld);

            (new InsertRemoteCallBackgroundWorker(this)).execute(RemoteCall.DISPATCH_ACTION_CUSTOMER_DISCOUNT, json.toString());
        } catch (Exception e) {
            // Any failure while building the JSON, including an unparsable field, is only logged
            // and no call is queued.
            e.printStackTrace();
        }

    }

    /**
     * Post cart articles process.
     * @param cartArticles
     */
    public void onCartBackgroundWorkerFinish(List<Article> cartArticles) {
        // Both fields point to the same list until a search runs.
        this.originalArticles = cartArticles;
        this.articles = cartArticles;
        // The total comes from the session rather than the list, so it can be shown first.
        updateCartTotal();
        // Requires a non-empty list, because the header customer is the relative customer of the
        // first article.
        this.customer = cartArticles.get(0).getRelativeCustomer();

        populateCustomerInfo();
        findViewById(R.id.loading).setVisibility(View.GONE);

        // The adapter is created here, so the list stays empty until this callback runs.
        listAdapter = new CartArticleAdapter(this, this.articles);
        recyclerView.setAdapter(listAdapter);
    }

    /**
     * Fills the header from customer. The name reads as code, then " - " and the complete name, so
     * code C01 with no name shows just C01. Phone, fax, mail and payment rows, each with its icon,
     * are hidden when empty. Edit controls are only ever disabled by this method, never enabled.
     */
    private void populateCustomerInfo() {
        // Customer name & code
        if (customer.getCode() == null && customer.getCompleteName() == null) {
            ((TextView) findViewById(R.id.customerName)).setText("");
        } else {
            ((TextView) findViewById(R.id.customerName)).setText(
                (customer.getCode() != null ? customer.getCode() : "") +
                (customer.getCompleteName() != null ? " - " + customer.getCompleteName() : ""));
        }

        // Address & codes
        if (customer.getCompleteAddress().length() > 0) {
            ((TextView) findViewById(R.id.customerAddress)).setText(customer.getCompleteAddress());
        } else {
            ((TextView) findViewById(R.id.customerAddress)).setText("");
        }
        // As with the address, an empty string clears the field. Both calls expect the customer to
        // return non-null strings, since length is read directly.
        if (customer.getCompleteCodes().length() > 0) {
            ((TextView) findViewById(R.id.customerCodes)).setText(customer.getCompleteCodes());
        } else {
            ((TextView) findViewById(R.id.customerCodes)).setText("");
        }

        ((TextView) findViewById(R.id.customerPhoneIcon)).setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
        ((TextView) findViewById(R.id.customerFaxIcon)).setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
        ((TextView) findViewById(R.id.customerMailIcon)).setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
        ((TextView) findViewById(R.id.customerPaymentIcon)).setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));

        // Phone
        if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
            ((TextView) findViewById(R.id.customerPhone)).setText(customer.getPhone());
            findViewById(R.id.customerPhone).setVisibility(View.VISIBLE);
            findViewById(R.id.customerPhoneIcon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.customerPhone).setVisibility(View.GONE);
            findViewById(R.id.customerPhoneIcon).setVisibility(View.GONE);
        }

        // Fax
        if (customer.getFax() != null && !customer.getFax().isEmpty()) {
            ((TextView) findViewById(R.id.customerFax)).setText(customer.getFax());
            findViewById(R.id.customerFax).setVisibility(View.VISIBLE);
            findViewById(R.id.customerFaxIcon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.customerFax).setVisibility(View.GONE);
            findViewById(R.id.customerFaxIcon).setVisibility(View.GONE);
        }

        // Mail
        if (customer.getEmail() != null && !customer.getEmail().isEmpty()) {
            ((TextView) findViewById(R.id.customerMail)).setText(customer.getEmail());
            findViewById(R.id.customerMail).setVisibility(View.VISIBLE);
            findViewById(R.id.customerMailIcon).setVisibility(View.VISIBLE);
            // Acts on ACTION_DOWN only, so one touch opens one dialog. Returning false lets the
            // touch continue to the view.
            findViewById(R.id.customerMail).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CartActivity.this);
                        builder.setMessage("Vuoi inviare una mail al cliente?")
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                                        intent.setData(Uri.parse("mailto:" + customer.getEmail())); // only email apps should handle this
                                        // startActivity is skipped when no app resolves the
                                        // intent, since starting an unresolvable intent throws.
                                        if (intent.resolveActivity(getPackageManager()) != null) {
                                            startActivity(intent);
                                        }
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // DO NOTHING
                                    }
                                });
                        builder.create().show();
                    }
                    return false;
                }
            });
        } else {
            findViewById(R.id.customerMail).setVisibility(View.GONE);
            findViewById(R.id.customerMailIcon).setVisibility(View.GONE);
        }

        // Payment type
        if (customer.getPayment() != null) {
            ((TextView) findViewById(R.id.customerPayment)).setText(customer.getPayment().getDescription());
            findViewById(R.id.customerPayment).setVisibility(View.VISIBLE);
            findViewById(R.id.customerPaymentIcon).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.customerPayment).setVisibility(View.GONE);
            findViewById(R.id.customerPaymentIcon).setVisibility(View.GONE);
        }

        // Pricelists
        findViewById(R.id.customerPriceLists).setVisibility(View.VISIBLE);
        // A non-null, non-empty list shows its codes joined by StringHelper.implode after the
        // Listino prefix; otherwise the base price list label is shown.
        if (customer.getPriceLists() != null && customer.getPriceLists().size() > 0) {
            List<String> priceListCodes = new ArrayList<String>();
            for (PriceList priceList : customer.getPriceLists()) {
                priceListCodes.add(priceList.getCode());
            }
            ((TextView) findViewById(R.id.customerPriceListsLabel)).setText("Listino: " + StringHelper.implode(", ", priceListCodes));
        } else {
            ((TextView) findViewById(R.id.customerPriceListsLabel)).setText("Listino base");
        }

        // Discounts
        ((TextView) findViewById(R.id.customerFirstDiscount)).setText(customer.getDiscountFirst() + "");
        ((TextView) findViewById(R.id.customerSecondDiscount)).setText(customer.getDiscountSecond() + "");
        ((TextView) findViewById(R.id.customerThirdDiscount)).setText(customer.getDiscountThird() + "");

        // Disable all edits depending on role, employee privileges and customer editability.
        if (SessionManager.getUser(this).getRole() == 0 ||
            SessionManager.getEmployeePrivileges(this) == 0 ||
            (SessionManager.getEmployeePrivileges(this) == 1 && !customer.isDiscountEditable()))
        {
            // Disabled when the user role is 0, when employee privileges are 0, or when privileges
            // are 1 and the customer's discounts are not editable. Any other privilege value
            // leaves editing on. The price list button shares this rule.
            findViewById(R.id.customerFirstDiscount).setEnabled(false);
            findViewById(R.id.customerFirstDiscount).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.discount_item_disabled));
            findViewById(R.id.customerSecondDiscount).setEnabled(false);
            findViewById(R.id.customerSecondDiscount).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.discount_item_disabled));
            findViewById(R.id.customerThirdDiscount).setEnabled(false);
            findViewById(R.id.customerThirdDiscount).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.discount_item_disabled));
            findViewById(R.id.customerChangePriceLists).setEnabled(false);
            findViewById(R.id.customerChangePriceLists).setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_disabled));
        }
    }
    /**
     * Reads the total from the session, not from the lists, and formats it as Italian currency,
     * with a dot for thousands, a comma for decimals and the euro sign.
     */
    @Override
    public void updateCartTotal() {
        ((TextView) findViewById(R.id.totalCart)).setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(SessionManager.getCartTotal(this)));
    }

    /**
     * Remove an item from the cart.
     * @param position
     */
    public void removeCartItem(int position) {
        // The position indexes the visible list, which may be filtered; the article also leaves
        // the full cart list, which is the same list while no filter is set.
        originalArticles.remove(articles.remove(position));
        // The shown total is read from the session, so it reflects this removal only if the
        // session total was updated before this call.
        listAdapter.notifyDataSetChanged();
        updateCartTotal();

        // If there is no items in the cart, close the cart!
        if (articles.size() == 0) {
            // Finishes without setResult when the visible list becomes empty.
            finish();
        }
    }

    /**
     * Show the article detail popup.
     * @param article
     * @param position
     * @param viewFromSearch
     */
    public void showArticleDetail(Article article, int position, boolean viewFromSearch) {
        // position must index the visible articles list, because next and previous navigation read
        // their neighbours from it.
        findViewById(R.id.articleDetail).setVisibility(View.VISIBLE);
        showOverlay();

        ((ArticleDetail) findViewById(R.id.articleDetail)).initialize(this, article, position, isOldYearActive, viewFromSearch);
    }

    /**
     * Show next article
     * @param article
     * @param position
     * @param viewFromSearch
     */
    @Override
    public void showNextArticleInPopup(Article article, int position, boolean viewFromSearch) {
        // Bounds check against the visible list. With 5 articles, position 3 shows index 4, while
        // position 4 only hides the popup's loading indicator.
        if (articles.size() - 1 > position) {
            ((ArticleDetail) findViewById(R.id.articleDetail)).initialize(this, articles.get(position + 1), position + 1, isOldYearActive, viewFromSearch);
        } else {
            findViewById(R.id.articleDetailLoading).setVisibility(View.GONE);
        }
    }

    /**
     * Show previous article
     * @param article
     * @param position
     * @param viewFromSearch
     */
    @Override
    public void showPrevArticleInPopup(Article article, int position, boolean viewFromSearch) {
        // Position 0 is the first article, so there it only hides the loading indicator.
        if (position > 0) {
            ((ArticleDetail) findViewById(R.id.articleDetail)).initialize(this, articles.get(position - 1), position - 1, isOldYearActive, viewFromSearch);
        } else {
            findViewById(R.id.articleDetailLoading).setVisibility(View.GONE);
        }
    }

    /**
     * Hide article detail popup.
     */
    @Override
    public void hideArticleDetail() {
        listAdapter.notifyDataSetChanged();
        // The overlay is hidden together with the popup, matching the showOverlay call in
        // showArticleDetail.
        findViewById(R.id.articleDetail).setVisibility(View.GONE);
        hideOverlay();
    }

    /**
     * Send order.
     * @param carrello
     */
    public void sendOrder(JSONObject carrello) {
        // The spinner stays visible until the order result is handled; the order branch then
        // finishes the activity.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        (new InsertRemoteCallBackgroundWorker(this)).execute(RemoteCall.DISPATCH_ACTION_ORDER, carrello.toString());
    }

    /**
     * Handle the result of a remote call.
     * @param response
     */
    @Override
    public void onInsertRemoteCallWorkerFinish(String response) {
        // Dispatches on the result's dispatchAction. An unknown action does nothing, and any JSON
        // or number error stops the handling and is only logged.
        try {
            JSONObject result = new JSONObject(response);

            if (result.getString("dispatchAction").equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_PRICE_LISTS)) {
                // Marks the change for the caller, refreshes rows and the total, reloads price
                // lists via setPriceLists for the header customer and each visible article, then
                // reloads the whole cart, whose callback rebuilds both lists and the adapter.
                isChangedPriceLists = true;
                updateSessionOrder();

                listAdapter.notifyDataSetChanged();
                updateCartTotal();

                this.customer.setPriceLists(getApplicationContext());

                // Only the visible list is walked here; the reload below replaces every article
                // anyway.
                for (Article article : this.articles) {
                    article.getRelativeCustomer().setPriceLists(getApplicationContext());
                }

                loadCartArticles();
            } else if (result.getString("dispatchAction").equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_CUSTOMER_DISCOUNT)) {
                isChangedDiscount = true;
                // Values are read with getString and then parseInt, which accepts them whether
                // stored as JSON numbers or numeric strings.
                JSONObject newDiscounts = result.getJSONObject("discountsNew");

                // Update discount for the articles in cart, those hidden by a filter as well
                for (Article article : this.originalArticles) {
                    // customer is the first loaded article's relative customer, so it receives the
                    // new values too while that article stays in the full list. The discount field
                    // listeners then compare against them.
                    article.getRelativeCustomer().setDiscountFirst(Integer.parseInt(newDiscounts.getString("first")));
                    article.getRelativeCustomer().setDiscountSecond(Integer.parseInt(newDiscounts.getString("second")));
                    article.getRelativeCustomer().setDiscountThird(Integer.parseInt(newDiscounts.getString("third")));
                }

                // Stored in the session in first, second, third order.
                List<Integer> discounts = new ArrayList<Integer>();
                discounts.add(Integer.parseInt(newDiscounts.getString("first")));
                discounts.add(Integer.parseInt(newDiscounts.getString("second")));
                discounts.add(Integer.parseInt(newDiscounts.getString("third")));
                SessionManager.setSelectedCustomerDiscounts(this, discounts);

                float totalCart = 0f;
                // The main cart total is rebuilt from every stored cart article. Only articles with
                // the article or discount price source are repriced from the first article whose
                // code matches case-insensitively. All others, including those with no match, add
                // their existing total unchanged.
                for (CartArticle cartArticle : SessionManager.getCartArticles(this)) {
                    // A single match condition keeps both repriceable sources together; every
                    // other source skips straight to adding its stored total.
                    if (cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT || cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_ARTICLE) {
                        for (Article article : this.originalArticles) {
                            if (!article.getCode().equalsIgnoreCase(cartArticle.getCode())) {
                                continue;
                            }
    
                            // The price comes from the loaded article and all five discounts from
                            // its customer, although this result changes only the first three.
                            cartArticle.setPrice(article.getPrice());
                            cartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                            cartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                            cartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                            cartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                            cartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());

                            // The discount source marks a discounted price that differs from the
                            // list price; the article source marks one equal to it. The updated
                            // entry is stored back into the session cart.
                            if (cartArticle.getPrice() != cartArticle.getDiscountPrice()) {
                                cartArticle.setRightPriceSource(Article.RIGHT_PRICE_SOURCE_DISCOUNT);
                            } else {
                                cartArticle.setRightPriceSource(Article.RIGHT_PRICE_SOURCE_ARTICLE);
                            }
                            SessionManager.addCartArticle(getApplicationContext(), cartArticle);
                            // break keeps only the first code match, so later articles with the
                            // same code in the full list are ignored.
                            break;
                        }
                        // Added after any repricing above, so the sum uses the updated entry.
                        totalCart += cartArticle.getTotal();
                    } else {
                        totalCart += cartArticle.getTotal();
                    }
                }

                // The session total must be set before updateCartTotal, which reads it back.
                SessionManager.setCartTotal(this, totalCart);

                updateCartTotal();

                // Update discount for temp session cart
                for (CartArticle cartArticle : SessionManager.getCartArticles(this, "temp")) {
                    // The temp cart gets the same repricing, but no total is summed for it.
                    if (cartArticle.getRightPriceSource() != Article.RIGHT_PRICE_SOURCE_DISCOUNT && cartArticle.getRightPriceSource() != Article.RIGHT_PRICE_SOURCE_ARTICLE) {
                        continue;
                    }

                    for (Article article : this.originalArticles) {
                        if (!article.getCode().equalsIgnoreCase(cartArticle.getCode())) {
                            continue;
                        }

                        cartArticle.setPrice(article.getPrice());
                        cartArticle.setDiscountFirst(article.getRelativeCustomer().getDiscountFirst());
                        cartArticle.setDiscountSecond(article.getRelativeCustomer().getDiscountSecond());
                        cartArticle.setDiscountThird(article.getRelativeCustomer().getDiscountThird());
                        cartArticle.setDiscountFourth(article.getRelativeCustomer().getDiscountFourth());
                        cartArticle.setDiscountFifth(article.getRelativeCustomer().getDiscountFifth());

                        if (cartArticle.getPrice() != cartArticle.getDiscountPrice()) {
                            cartArticle.setRightPriceSource(Article.RIGHT_PRICE_SOURCE_DISCOUNT);
                        } else {
                            cartArticle.setRightPriceSource(Article.RIGHT_PRICE_SOURCE_ARTICLE);
                        }
                        // Written back under the temp key, leaving the main cart entries
                        // untouched.
                        SessionManager.addCartArticle(getApplicationContext(), cartArticle, "temp");
                        break;
                    }
                }

                listAdapter.notifyDataSetChanged();
                // The spinner is hidden only in this branch; the price list branch leaves that to
                // the cart reload.
                findViewById(R.id.loading).setVisibility(View.GONE);
            } else if (result.getString("dispatchAction").equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_ORDER)) {
                // Remove filters
                SessionManager.removeArticleFilters(this);
                // Filters and cart articles are cleared under both the main and temp keys, the
                // total is reset and all three search texts are emptied, so nothing of this order
                // remains in the session.
                SessionManager.removeArticleFilters(getApplicationContext(), "temp");
                // Remove articles from cart
                SessionManager.removeCartArticles(this);
                SessionManager.removeCartArticles(this, "temp");
                // Reset the cart total
                SessionManager.setCartTotal(this, 0f);
                // Reset the filter texts
                SessionManager.setArticleFilterText(this, "");
                SessionManager.setCustomerFilterText(this, "");
                SessionManager.setCartArticleFilterText(this, "");

                if (SessionManager.getUser(getApplicationContext()).getRole() != 0) {
                    // The suspended code of the selected customer is dropped for every role except
                    // 0.
                    SessionManager.removeSuspendedCustomerCode(this, SessionManager.getSelectedCustomerCode(this));
                }

                updateCartTotal();

                // Delete offline new customer
                deleteNewCustomer();

                // Returns sendOrder=true instead of the change flags that the back button returns.
                Intent retour = new Intent();
                retour.putExtra("sendOrder", true);
                setResult(RESULT_OK, retour);

                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // With a popup open, back closes it through that popup's own close handler instead of
        // leaving. The price list case is last, so it needs no break.
        if (this.popupOpen != POPUP_OPEN_NOTHING) {
            switch (this.popupOpen) {
                case POPUP_OPEN_ARTICLEDETAIL:
                    ((ArticleDetail) findViewById(R.id.articleDetail)).clickPopupClose();
                    break;
                case POPUP_OPEN_CHECKOUT:
                    ((Checkout) findViewById(R.id.checkout)).clickPopupClose();
                    break;
                case POPUP_OPEN_PRICE_LISTS:
                    ((PriceListSelector) findViewById(R.id.priceLists)).clickPopupClose();
            }
        } else {
            // Default handling finishes without setResult, unlike the back button, so no change
            // flags reach the caller.
            super.onBackPressed();
        }
    }

    /**
     * Deletes the local record whose code is the selected customer code in the session, along with
     * its price list links, its payment links and the payments they point to. With no match, only
     * the adapter is closed.
     */
    private void deleteNewCustomer() {
        LocalCustomerAdapter customerAdapter = new LocalCustomerAdapter(getApplicationContext());
        Customer customer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(this));
        if (customer != null) {
            // Delete pricelists
            LocalCustomerPriceListAdapter customerPriceListAdapter = new LocalCustomerPriceListAdapter(this);
            // Children are removed before the customer row, so no link rows are left pointing at a
            // deleted customer.
            customerPriceListAdapter.deleteByCustomerId(customer.getId());
            customerPriceListAdapter.close();

            // Delete payments
            LocalCustomerPaymentAdapter customerPaymentAdapter = new LocalCustomerPaymentAdapter(this);
            List<CustomerPayment> customerPayments = customerPaymentAdapter.getByCustomerId(customer.getId());
            LocalPaymentAdapter paymentAdapter = new LocalPaymentAdapter(this);
            if (customerPayments.size() > 0) {
                for (CustomerPayment customerPayment : customerPayments) {
                    // Each linked payment row is deleted by its id, then the link row itself.
                    paymentAdapter.deleteById(customerPayment.getPaymentId());
                    customerPaymentAdapter.deleteById(customerPayment.getId());
                }
            }
            paymentAdapter.close();

            customerAdapter.deleteById(customer.getId());
        }
        customerAdapter.close();
    }

    /**
     * Steps of the current tutorial run, cleared and refilled on each start.
     */
    ArrayList<TutorialComponent> tutorialComponents = new ArrayList<>();
    int currentCount = 0;

    /**
     * One tutorial step: a title and text, an anchor view (null for a centered dialog) and a
     * gravity of TOP or BOTTOM that places the bubble relative to the anchor.
     */
    private class TutorialComponent {
        public String gravity;
        public String title;
        public String text;
        public View reference;
        public Boolean openLeftDrawer = false;

        public TutorialComponent() {
        }
    }

    private void startTutorial() {
        // Role -1 gets no tutorial, matching the hidden help button.
        if (SessionManager.getUser(this.getApplicationContext()).getRole() == -1) {
            return;
        }
        tutorial();
    }

    private void tutorial() {
        // Builds three steps for role 0 and four for other roles, since the price list step is
        // added only when the role is not 0.
        tutorialComponents.clear();
        TutorialComponent cart = new TutorialComponent();
        cart.gravity = "";
        cart.title = getString(R.string.carrello_tutorial);
        cart.text = getString(R.string.carrello_tutorial_text);
        cart.reference = null;
        tutorialComponents.add(cart);

        TutorialComponent articleInList = new TutorialComponent();
        articleInList.gravity = "BOTTOM";
        articleInList.title = getString(R.string.prodotto_nel_carrello);
        articleInList.text = getString(R.string.prodotto_nel_carrello_text);
        // findViewById returns the first matching row view, or null when no row is shown, in which
        // case this step falls back to the centered dialog.
        articleInList.reference = findViewById(R.id.itemCartArticleContainer);
        tutorialComponents.add(articleInList);

        TutorialComponent customerPriceList = new TutorialComponent();
        customerPriceList.gravity = "BOTTOM";
        customerPriceList.title = getString(R.string.modifica_listini_cliente);
        customerPriceList.text = getString(R.string.modifica_listini_cliente_text);
        customerPriceList.reference = findViewById(R.id.customerChangePriceLists);
        if (SessionManager.getUser(this.getApplicationContext()).getRole() != 0) {
            tutorialComponents.add(customerPriceList);
        }

        TutorialComponent sendOrder = new TutorialComponent();
        sendOrder.gravity = "TOP";
        sendOrder.title = getString(R.string.conferma_ordine);
        sendOrder.text = getString(R.string.conferma_ordine_text);
        sendOrder.reference = findViewById(R.id.buttonSend);
        tutorialComponents.add(sendOrder);

        tutorialDialog(0);
    }

    /**
     * Shows step i. Previous and Next dismiss the current dialog and call this again with i - 1 or
     * i + 1. With 4 steps, index 3 is last and gets the check icon; the centered dialog's Next
     * then calls index 4, which returns at once.
     */
    private void tutorialDialog(int i) {
        // Stops for indexes past the end. Negative values do not arrive, because Previous is
        // invisible at index 0.
        if (i + 1 > tutorialComponents.size()) {
            return;
        }
        final TutorialComponent myTutorialComponent = tutorialComponents.get(i);
        final boolean isLastDialog = (i+1) >= tutorialComponents.size();
        final int position = i;
        // A step without an anchor view uses an AlertDialog with a transparent background; an
        // anchored one uses EasyDialog pointing at the view.
        if (myTutorialComponent.reference == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final LayoutInflater inflater = getLayoutInflater();
            final View lpview = inflater.inflate(R.layout.custom_tutorial_horizontal, null);
            builder.setView(lpview);
            final AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView title = ((TextView) lpview.findViewById(R.id.textViewCustomDialogTitle));
            TextView text = ((TextView) lpview.findViewById(R.id.textViewCustomDialogText));
            title.setText(myTutorialComponent.title);
            text.setText(myTutorialComponent.text);
            TextView cross = ((TextView) lpview.findViewById(R.id.textViewDialogCross));
            cross.setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
            cross.setText(getString(R.string.fa_times));
            LinearLayout termina = ((LinearLayout) lpview.findViewById(R.id.customDialogTermina));
            // The close link is hidden on the last step, where Next already ends the tour.
            termina.setVisibility(isLastDialog ? View.INVISIBLE : View.VISIBLE);
            termina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ends the tour by hiding this dialog without opening another step.
                    dialog.hide();
                }
            });
            IconButton precedente = (IconButton) lpview.findViewById(R.id.buttonCustomDialogPrecedente);
            precedente.setVisibility(i > 0 ? View.VISIBLE : View.INVISIBLE);
            // On non-smartphone devices the buttons get text labels; on smartphones they keep the
            // layout's own labels.
            if (!Util.isSmartphone(this)) {
                precedente.setLabel(getString(R.string.dialog_indietro).toUpperCase());
            }
            precedente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    tutorialDialog(position - 1);
                }
            });
            IconButton prossimo = (IconButton) lpview.findViewById(R.id.buttonCustomDialogProssimo);
            if (isLastDialog) {
                if (!Util.isSmartphone(this)) {
                    prossimo.setLabel(getString(R.string.finito));
                }
                prossimo.setIcon(getString(R.string.fa_check));
            } else if (!Util.isSmartphone(this)) {
                prossimo.setLabel(getString(R.string.dialog_avanti).toUpperCase());
            }
            prossimo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    tutorialDialog(position + 1);
                }
            });
            dialog.show();
        } else {
            // The content root hosts the highlight rectangle, so every exit path below must remove
            // it again.
            final ViewGroup rootGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

            // First find the view to know coordinates.
            int[] location = new int[2];
            final View view = myTutorialComponent.reference;
            view.getLocationInWindow(location);
            // Anchor point at the horizontal centre, 5 px below the top for TOP or 5 px below the
            // bottom for BOTTOM. A view at (100, 200) sized 80×40 gives (140, 205) for TOP and
            // (140, 245) for BOTTOM.
            switch (myTutorialComponent.gravity) {
                case "TOP":
                    location[1] += 5;
                    location[0] += view.getMeasuredWidth() / 2;
                    break;
                case "BOTTOM":
                    location[1] += (view.getMeasuredHeight() + 5);
                    location[0] += view.getMeasuredWidth() / 2;
                    break;
            }

            // Highlight bounds with a 5 px margin: the same view gives top 195, left 95, right 185
            // and bottom 245.
            int[] location2 = new int[2];
            view.getLocationInWindow(location2);
            final int top = location2[1] - 5;
            final int left = location2[0] - 5;
            final int right = location2[0] + view.getMeasuredWidth() + 5;
            final int bottom = location2[1] + view.getMeasuredHeight() + 5;
            final TutorialRect tutorialRect = new TutorialRect(getApplicationContext(), top, left, right, bottom);
            rootGroup.addView(tutorialRect);

            // Touches outside do not dismiss the bubble, so the highlight rectangle is removed
            // only through the three buttons below.
            final EasyDialog easyDialog = new EasyDialog(this)
                    .setBackgroundColor(getResources().getColor(R.color.backgroundTutorial))
                    .setLocation(location)
                    .setAnimationAlphaShow(500, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(false)
                    .setMatchParent(Util.isSmartphone(this))
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(getResources().getColor(R.color.colorBackgroundDark10Alpha));
            final LayoutInflater inflater = getLayoutInflater();
            final View lpview = inflater.inflate(R.layout.custom_tutorial_horizontal, null);
            TextView title = ((TextView) lpview.findViewById(R.id.textViewCustomDialogTitle));
            TextView text = ((TextView) lpview.findViewById(R.id.textViewCustomDialogText));
            title.setText(myTutorialComponent.title);
            text.setText(myTutorialComponent.text);
            TextView cross = ((TextView) lpview.findViewById(R.id.textViewDialogCross));
            cross.setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
            cross.setText(getString(R.string.fa_times));
            LinearLayout termina = ((LinearLayout) lpview.findViewById(R.id.customDialogTermina));
            termina.setVisibility(isLastDialog ? View.INVISIBLE : View.VISIBLE);
            termina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rectangle is removed before dismissing, so the overlay never outlives
                    // the bubble.
                    rootGroup.removeView(tutorialRect);
                    easyDialog.dismiss();
                }
            });
            IconButton precedente = (IconButton) lpview.findViewById(R.id.buttonCustomDialogPrecedente);
            precedente.setVisibility(i > 0 ? View.VISIBLE : View.INVISIBLE);
            if (!Util.isSmartphone(this)) {
                precedente.setLabel(getString(R.string.dialog_indietro).toUpperCase());
            }
            precedente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rootGroup.removeView(tutorialRect);
                    easyDialog.dismiss();
                    tutorialDialog(position - 1);
                }
            });
            IconButton prossimo = (IconButton) lpview.findViewById(R.id.buttonCustomDialogProssimo);
            if (isLastDialog) {
                if (!Util.isSmartphone(this)) {
                    prossimo.setLabel(getString(R.string.finito));
                }
                prossimo.setIcon(getString(R.string.fa_check));
            } else if (!Util.isSmartphone(this)) {
                prossimo.setLabel(getString(R.string.dialog_avanti).toUpperCase());
            }
            prossimo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the last step Next only closes the bubble and the highlight, with no
                    // further step.
                    if (isLastDialog) {
                        rootGroup.removeView(tutorialRect);
                        easyDialog.dismiss();
                    } else {
                        rootGroup.removeView(tutorialRect);
                        easyDialog.dismiss();
                        tutorialDialog(position + 1);
                    }
                }
            });
            // The gravity follows the same TOP or BOTTOM choice used to offset the anchor point.
            switch (myTutorialComponent.gravity) {
                case "TOP":
                    easyDialog.setGravity(EasyDialog.GRAVITY_TOP);
                    break;
                case "BOTTOM":
                    easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
                    break;
            }
            // The layout is set once all its buttons are wired, and the bubble is shown last.
            easyDialog.setLayout(lpview);
            easyDialog.show();
        }
    }
}
