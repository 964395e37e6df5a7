/*
 * Runs the catalog screen: a paged grid of articles loaded 60 at a time by
 * ArticlesBackgroundWorker, with a debounced search box, a filters drawer on the left, a user
 * drawer on the right, a customer selector, article detail and group popups, and a guided
 * tutorial. startNewSearch and updateSearch start the worker, and onArticlesBackgroundWorkerFinish
 * either replaces or extends resultList, which the adapter, the popup navigation and the discount
 * updates all share. Filter, customer, cart and show-mode state live in SessionManager, so
 * handlers usually write there first and then call startNewSearch, updateFiltersCount or
 * updateCartTotal to redraw. onCreate must run initialize before setButtonListeners, and the
 * inSearch flag blocks the customer, cart and last-year buttons while a page is loading.
 */
package it.vallelor.agenti;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.michael.easydialog.EasyDialog;

import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.ArticleAdapter;
import it.vallelor.agenti.backgroundworker.ArticlesBackgroundWorker;
import it.vallelor.agenti.backgroundworker.CatalogFilterValuesBackgroundWorker;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.component.EndlessRecyclerViewScrollListener;
import it.vallelor.agenti.customView.ArticleDetail;
import it.vallelor.agenti.customView.ArticleGroup;
import it.vallelor.agenti.customView.CatalogFilters;
import it.vallelor.agenti.customView.CustomerSelector;
import it.vallelor.agenti.customView.IconButton;
import it.vallelor.agenti.customView.ManageUser;
import it.vallelor.agenti.customView.Settings;
import it.vallelor.agenti.customView.TutorialRect;
import it.vallelor.agenti.database.adapter.AttachmentAdapter;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.adapter.UserAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.database.entity.User;
import it.vallelor.agenti.library.Constant;
import com.jakewharton.disklrucache.DiskLruCache;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CatalogActivity extends AbstractActivity {
    /**
     * Filter type numbers and order values are two separate numbering sets, so equal numbers
     * across them (ARTICLE_FILTERS_ORDER and ARTICLE_FILTERS_ORDER_CODE_ASC are both 1) do not
     * collide within one set. In this class only the old-year values below are read.
     */
    public static final int ARTICLE_FILTERS_LETTER = 2,
            ARTICLE_FILTERS_PAGE = 3,
            ARTICLE_FILTERS_CATEGORY = 4,
            ARTICLE_FILTERS_PRICE = 5,
            ARTICLE_FILTERS_ORDER = 1,
            ARTICLE_FILTERS_OLDYEAR = 6,
            ARTICLE_FILTERS_ORDER_CODE_ASC = 1,
            ARTICLE_FILTERS_ORDER_CODE_DESC = 2,
            ARTICLE_FILTERS_ORDER_DESCRIPTION_ASC = 3,
            ARTICLE_FILTERS_ORDER_DESCRIPTION_DESC = 4,
            ARTICLE_FILTERS_ORDER_PAGE_ASC = 5,
            ARTICLE_FILTERS_ORDER_PAGE_DESC = 6;
    /**
     * Values of the old-year filter kept in SessionManager. startNewSearch compares them ignoring
     * case: "1" turns the old-year view on, "2" turns it off, and any other stored value, such as
     * an empty one, leaves isOldYearActive as it is.
     */
    public static final String ARTICLE_FILTERS_OLDYEAR_YES = "1",
            ARTICLE_FILTERS_OLDYEAR_NO = "2";
    public DrawerLayout drawerLayout;
    public NavigationView navigationViewCatalogFilters, navigationViewManageUser;
    public CatalogFilters catalogFilters;
    public ManageUser manageUser;

    /**
     * Replaced by a new Handler on every keystroke; each one posts a single delayed check, so
     * earlier checks still run and rely on lastEditTextModifiedTimestamp to do nothing.
     */
    public Handler startSearchHandler;
    public GridLayoutManager recyclerLayoutManager;
    public RecyclerView recyclerView;
    public ArticleAdapter listAdapter;
    private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
    /**
     * Time in milliseconds of the latest change in the search box; the delayed checks compare
     * against it so that only the last of a burst of keystrokes starts a search.
     */
    public long lastEditTextModifiedTimestamp = 0;
    ArticleDetail articleDetail;
    ArticleGroup articleGroup;
    /**
     * Set by a first Back press with no popup open and cleared again 2000 ms later by a posted
     * Runnable.
     */
    boolean doubleBackToExitPressedOnce = false;
    /**
     * Copy of the selected customer as last applied on screen; hideCustomerSelector compares the
     * session code with selectedCustomerCode to tell whether the selector picked a different
     * customer. An empty string and id 0 stand for no customer.
     */
    int selectedCustomerId = 0;
    String selectedCustomerCode = "";
    /**
     * Filter values from CatalogFilterValuesBackgroundWorker; null until that worker finishes, and
     * handed to the filters view each time the left drawer opens.
     */
    Map<String, Map> catalogFilterVaues;
    /**
     * Index of the page last requested, each page holding 60 articles; 0 is the first page, and -1
     * means a later page came back empty, which stops updateSearch from asking again until
     * startNewSearch sets it back to 0.
     */
    int offset = 0;
    /**
     * Articles shown in the grid; replaced by a first-page result and extended in place by later
     * pages, and also read by the popup navigation and by the discount updates.
     */
    private List<Article> resultList;
    /**
     * Set together with positionSwiped when swiping past the last loaded article has to load the
     * next page first; onArticlesBackgroundWorkerFinish then resumes the swipe and clears it.
     */
    private Article articleSwiped = null;
    private TextView suspendedCount;
    private int positionSwiped;
    private boolean isOldYearActive;
    /**
     * True from the start of a page request until its result arrives; while true, the last-year,
     * customer, customer reset and cart buttons ignore clicks.
     */
    boolean inSearch = false;

    /**
     * Handles the download-complete broadcast. An attachmentId extra above 0 is required, and its
     * default of 0 makes the intent do nothing. A position of 0 or more redraws that grid row; the
     * default -1 means the download was for the article detail popup, whose image is reloaded
     * instead.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            Integer pos = intent.getIntExtra("position", -1);
            Integer attachmentId = intent.getIntExtra("attachmentId", 0);

            if (attachmentId > 0) {
                if (pos >= 0) {
                    recyclerView.getAdapter().notifyItemChanged(pos);
                } else {
                    // notifica per articolo in pagina dettaglio
                    articleDetail.loadImage();
                }
            }

        }
    };
    /**
     * Whether onComplete is registered now: onResume registers it, the cart button and onPause
     * unregister it.
     */
    boolean onCompleteRegistered = false;
    int savedShowMode;
    /**
     * Ordered tutorial steps, rebuilt by tutorial() on each run and walked by index in
     * tutorialDialog.
     */
    ArrayList<TutorialComponent> tutorialComponents = new ArrayList<>();
    int currentCount = 0;
    /**
     * True for a role 0 user with more than one customer; decides whether the tutorial includes
     * the customer selection step.
     */
    boolean isMultiAzienda = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_catalog);

        // initialize has to come first: it finds the drawer, list and filter views and builds the
        // grid layout manager, which setButtonListeners then attaches listeners and the endless
        // scroll listener to.
        initialize();
        setButtonListeners();
        // The first page is requested before the tutorial offer, which may switch the show mode
        // and request the first page again.
        startNewSearch();
        startCheckSessionService();
        // Loads filter values in the background; the result arrives in
        // onCatalogFilterValuesBackgroundWorkerFinish.
        new CatalogFilterValuesBackgroundWorker(CatalogActivity.this).execute();

        // Session flags saying articles were dropped from the cart or prices changed. Each flag is
        // cleared only by its dialog's Ok button, so closing the dialog any other way leaves it
        // set for the next start.
        if (SessionManager.getOrderChanged(CatalogActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Uno o più articoli non sono più disponibili, quindi non è stato possibile aggiungerli al carrello.")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SessionManager.setOrderChanged(CatalogActivity.this, false);
                        }
                    });
            builder.create().show();
        }

        if (SessionManager.getPriceChanged(CatalogActivity.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.uno_o_piu_articoli_variazione_prezzo))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SessionManager.setPriceChanged(CatalogActivity.this, false);
                        }
                    });
            builder.create().show();
        }

        // The tutorial preference defaults to true, so the tutorial offer appears on each start
        // until the checkbox in its dialog is unticked.
        final boolean tutorialCheck = getApplicationContext().getSharedPreferences(Constant.getInstance().getMyPreference(), MODE_PRIVATE)
                .getBoolean("tutorialCheck", true);

        if (tutorialCheck) {
            startTutorial(tutorialCheck);
        }
    }

    private void initialize() {
        // Runtime.maxMemory is in bytes; dividing by 1024 gives KiB, and an eighth of that is the
        // memory cache budget. With a 256 MiB heap: 268435456 / 1024 = 262144 KiB, so cacheSize =
        // 32768 KiB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        // The disk cache is opened off the main thread by InitDiskCacheTask, which clears
        // mDiskCacheStarting when ready.
        File cacheDir = getDiskCacheDir(this, DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);

        TextView c = (TextView) findViewById(R.id.resetArticleSearch);
        c.setTypeface(FontManager.getFontAwesomeTypeface(getApplicationContext()));

        drawerLayout = (DrawerLayout) findViewById(R.id.catalog_activity);
        navigationViewCatalogFilters = (NavigationView) findViewById(R.id.navigation_view_catalog_filter);
        catalogFilters = (CatalogFilters) navigationViewCatalogFilters.findViewById(R.id.catalog_filters);

        navigationViewManageUser = (NavigationView) findViewById(R.id.navigation_view_manage_user);
        manageUser = (ManageUser) findViewById(R.id.manage_user);

        suspendedCount = (TextView) findViewById(R.id.suspendedCount);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        // One column on phones, three on larger screens.
        recyclerLayoutManager = new GridLayoutManager(CatalogActivity.this, (Util.isSmartphone(this)) ? 1 : 3);

        recyclerView.setLayoutManager(recyclerLayoutManager);

        articleDetail = (ArticleDetail) findViewById(R.id.articleDetail);
        articleGroup = (ArticleGroup) findViewById(R.id.articleGroup);

        // The session user's role sets up the toolbar: below 0 is a guest without customer or
        // last-year buttons, 0 works with the customers linked to its own user record, and above 0
        // gets both buttons shown plus the customer reset when a customer is already selected.
        if (SessionManager.getUser(getApplicationContext()).getRole() < 0) {
            findViewById(R.id.buttonCustomerContainer).setVisibility(View.GONE);
            findViewById(R.id.buttonLastYear).setVisibility(View.GONE);
            if (!Util.isSmartphone(this)) {
                ((IconButton) findViewById(R.id.buttonProfile)).setLabel("Ospite");
            }
        } else if (SessionManager.getUser(getApplicationContext()).getRole() == 0) {
            User user = new UserAdapter(getApplicationContext()).findByUsername(SessionManager.getUsername(this));
            List<Customer> customers = new CustomerAdapter(getApplicationContext()).getByUserId(user.getId());
            // A role 0 user with exactly one customer cannot change or reset it, so both buttons
            // are hidden and the profile label shows that customer's name; with none or several,
            // the profile label shows the user's name. Labels longer than 15 characters are cut,
            // so a 20-character name becomes its first 15 characters plus "...".
            isMultiAzienda = customers.size() > 1;
            if (customers.size() == 1) {
                findViewById(R.id.buttonCustomer).setVisibility(View.GONE);
                findViewById(R.id.buttonCustomerReset).setVisibility(View.GONE);
                if (!Util.isSmartphone(this)) {
                    String customerName = SessionManager.getSelectedCustomerName(this);
                    ((IconButton) findViewById(R.id.buttonProfile)).setLabel((customerName.length() > 15) ? customerName.substring(0, 15) + "..." : customerName);
                }
            } else {
                ((IconButton) findViewById(R.id.buttonCustomer)).setLabel("Seleziona cliente");
                if (!Util.isSmartphone(this)) {
                    String username = SessionManager.getName(this);
                    ((IconButton) findViewById(R.id.buttonProfile)).setLabel((username.length() > 15) ? username.substring(0, 15) + "..." : username);
                }
            }
        } else {
            if (SessionManager.getSelectedCustomerCode(getApplicationContext()) != null) {
                findViewById(R.id.buttonCustomerReset).setVisibility(View.VISIBLE);
            }

            findViewById(R.id.buttonCustomerContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonLastYear).setVisibility(View.VISIBLE);

            User userEntity = SessionManager.getUserEntity(this);
            // Without a user entity the screen cannot go on: the dialog clears the session user,
            // goes back to LoginActivity and finishes this activity.
            if (userEntity == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Errore nella lettura dell'utente loggato, se il problema persiste contattare il supporto tecnico.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionManager.setUser(getApplicationContext(), null);

                                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                finish();
                            }
                        });
                builder.create().show();
            } else if (!Util.isSmartphone(this)) {
                String username = userEntity.getName();
                ((IconButton) findViewById(R.id.buttonProfile)).setLabel((username.length() > 15) ? username.substring(0, 15) + "..." : username);
            }
        }

        // Sets the filter button label, breadcrumb, search hint and category reset button from the
        // filters stored in the session.
        updateFiltersCount();


    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the cart button or onPause may already have removed it, hence the flag
        // check.
        if (onCompleteRegistered) {
            unregisterReceiver(onComplete);
        }

        super.onDestroy();
    }

    /**
     * Exposes the toggle set by the last-year button, startNewSearch and the customer resets.
     */
    public boolean isOldYearActive() {
        return isOldYearActive;
    }

    /**
     * Clears the selected customer and everything tied to it, then reloads the catalog. A role 0
     * user with a single customer keeps that customer; for them only the last-year state, discount
     * text, cart label and list are reset. Cart articles are not removed by this method; only the
     * stored total is set to 0.
     */
    public void resetCurrentCustomer() {
        User user = new UserAdapter(getApplicationContext()).findByUsername(SessionManager.getUsername(this));
        List<Customer> customers = new CustomerAdapter(getApplicationContext()).getByUserId(user.getId());

        // role != 0 covers guests and higher roles; for role 0 the reset only applies when the
        // user has more than one customer.
        if (SessionManager.getUser(getApplicationContext()).getRole() != 0 || customers.size() > 1) {
            selectedCustomerId = 0;
            selectedCustomerCode = "";

            SessionManager.setSelectedCustomerId(this, 0);
            SessionManager.setSelectedCustomerCode(this, null);
            SessionManager.setSelectedCustomerName(this, "");
            SessionManager.setCartTotal(CatalogActivity.this, 0);
            // Both the applied filters and the "temp" set are removed, and on larger screens the
            // filter label goes back to plain "Filtri".
            SessionManager.removeArticleFilters(getApplicationContext()); // tutti i filtri
            SessionManager.removeArticleFilters(getApplicationContext(), "temp");

            if (!Util.isSmartphone(this)) {
                ((IconButton) findViewById(R.id.buttonFilter)).setLabel("Filtri");
            }

            findViewById(R.id.buttonCustomerReset).setVisibility(View.GONE);
            ((IconButton) findViewById(R.id.buttonCustomer)).setLabel("Seleziona cliente");
        }

        ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundGrey));
        // Grey marks the last-year button as unusable until a customer with last-year articles is
        // chosen.
        isOldYearActive = false;

        ((TextView) findViewById(R.id.discountText)).setText("");

        updateCartTotal();
        startNewSearch();
    }

    /**
     * Wires the toolbar buttons, drawers, search box and endless scroll listener. Buttons that
     * change the customer, cart or last-year state return at once while inSearch is true, so they
     * do not act on a list that is being replaced.
     */
    private void setButtonListeners() {
        final IconButton buttonHelp = (IconButton) findViewById(R.id.buttonHelp);
        // Only role -1 hides the help button, using INVISIBLE so it keeps its place in the
        // toolbar; startTutorial also returns early for that role.
        buttonHelp.setVisibility(SessionManager.getUser(getApplicationContext()).getRole() == -1 ? View.INVISIBLE : View.VISIBLE);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the preference again at click time, since the checkbox in the tutorial
                // dialog may have changed it after onCreate.
                final boolean tutorialCheck = getApplicationContext().getSharedPreferences(Constant.getInstance().getMyPreference(), MODE_PRIVATE)
                        .getBoolean("tutorialCheck", true);
                startTutorial(tutorialCheck);
            }
        });

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Only onDrawerOpened does work. The left drawer gets the latest filter values,
                // which are still null if the worker has not finished; the right drawer is
                // initialized for a logged-in user, or closed again with a login offer for a
                // guest.
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    catalogFilters.initializeCatalogFilterValues(CatalogActivity.this, catalogFilterVaues);
                } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    if (SessionManager.getUser(getApplicationContext()).getRole() < 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                        builder.setMessage("Accedi per poter visualizzare i dettagli del tuo account ed i tuoi ordini.")
                                .setPositiveButton("Accedi", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SessionManager.setUser(getApplicationContext(), null);

                                        Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                        finish();
                                    }
                                })
                                .setNegativeButton("No, Grazie", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // do nothing
                                    }
                                });
                        builder.create().show();

                        drawerLayout.closeDrawer(Gravity.RIGHT);
                    } else {
                        manageUser.initialize(CatalogActivity.this);
                    }
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        findViewById(R.id.buttonLastYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSearch) {
                    return;
                }

                // The toggle only works when the selected customer has last-year articles. Yellow
                // marks it on and white marks it off; no page is requested, the current rows are
                // only redrawn.
                if (SessionManager.getSelectedCustomerLastYearArticlesCount(CatalogActivity.this) > 0) {
                    isOldYearActive = !isOldYearActive;
                    if (isOldYearActive) {
                        ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
                    } else {
                        ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });

        findViewById(R.id.buttonCustomerReset).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inSearch) {
                    return;
                }

                // Hides the keyboard before the reset or its dialog; getCurrentFocus is null when
                // no view has focus, so the call is skipped then.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // With a non-empty cart the order is parked before the reset: the time, the
                // customer code and the customer name keyed by that code are stored in the
                // session, then resetCurrentCustomer clears the selection. Annulla leaves
                // everything as it was.
                if (SessionManager.getCartTotal(getApplicationContext()) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                    builder.setMessage("Stai deselezionando il cliente, se procedi l'ordine verrà sospeso ed il carrello svuotato")
                            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SessionManager.setSuspendedCartTimestamp(getApplicationContext(), System.currentTimeMillis());
                                    SessionManager.addSuspendedCustomerCode(
                                            getApplicationContext(),
                                            SessionManager.getSelectedCustomerCode(getApplicationContext())
                                    );
                                    SessionManager.setSuspendedCustomerName(
                                            getApplicationContext(),
                                            SessionManager.getSelectedCustomerCode(getApplicationContext()) + "",
                                            SessionManager.getSelectedCustomerName(
                                                    getApplicationContext()
                                            )
                                    );

                                    resetCurrentCustomer();
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // do nothing
                                }
                            });
                    builder.create().show();
                } else {
                    resetCurrentCustomer();
                }
            }
        });

        findViewById(R.id.buttonCustomer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (inSearch) {
                    return;
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                // The customer selector opens over the overlay; hideCustomerSelector later hides
                // it and applies any new choice.
                findViewById(R.id.customerSelector).setVisibility(View.VISIBLE);

                showOverlay();

                ((CustomerSelector) findViewById(R.id.customerSelector)).initialize(CatalogActivity.this, CustomerSelector.SOURCE_CATALOG, "");
            }
        });

        // Clearing the text also fires the text watcher below, whose delayed check later stores
        // the empty text; the search is started here at once as well.
        findViewById(R.id.resetArticleSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((EditText) findViewById(R.id.articleSearch)).setText("");
                findViewById(R.id.articleSearch).clearFocus();
                findViewById(R.id.resetArticleSearch).setVisibility(View.GONE);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                startNewSearch();
            }
        });

        // The reset cross shows while the box has focus, and after focus leaves it stays only when
        // there is non-blank text to clear.
        findViewById(R.id.articleSearch).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    findViewById(R.id.resetArticleSearch).setVisibility(View.VISIBLE);
                } else {
                    if (((EditText) findViewById(R.id.articleSearch)).getText().toString().trim().length() == 0) {
                        findViewById(R.id.resetArticleSearch).setVisibility(View.GONE);
                    }
                }
            }
        });

        ((EditText) findViewById(R.id.articleSearch)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: each change stamps the time and posts a check 600 ms later, and a
                // check only acts if no newer change came after it. Typing at t=0 and t=300: the
                // first check at t=600 sees 600 < 900 and does nothing; the second at t=900 sees
                // 900 >= 900, stores the trimmed text and starts the search.
                lastEditTextModifiedTimestamp = System.currentTimeMillis();

                startSearchHandler = new Handler();
                startSearchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() >= (lastEditTextModifiedTimestamp + 600)) {
                            SessionManager.setArticleFilterText(
                                    getApplicationContext(),
                                    ((EditText) findViewById(R.id.articleSearch)).getText().toString().trim()
                            );

                            startNewSearch();
                        }
                    }
                }, 600);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Removes the category filter from both the applied and the "temp" sets, then refreshes
        // the labels and reloads the list.
        findViewById(R.id.buttonResetCategories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.removeArticleFilterCategories(getApplicationContext());
                SessionManager.removeArticleFilterCategories(getApplicationContext(), "temp");

                updateFiltersCount();

                startNewSearch();
            }
        });

        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (resultList.size() > 0) {
                    recyclerView.smoothScrollToPosition(0);
                }
            }
        });

        findViewById(R.id.buttonFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });

        findViewById(R.id.buttonProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SessionManager.getUser(getApplicationContext()).getRole() < 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                    builder.setMessage("Accedi per poter visualizzare i dettagli del tuo account ed i tuoi ordini.")
                            .setPositiveButton("Accedi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SessionManager.setUser(getApplicationContext(), null);

                                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    finish();
                                }
                            })
                            .setNegativeButton("No, Grazie", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // do nothing
                                }
                            });
                    builder.create().show();
                } else {
                    // A guest gets a login offer; anyone else opens the right drawer, whose
                    // opening then initializes manageUser.
                    drawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        findViewById(R.id.buttonCart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inSearch) {
                    return;
                }

                // Guests are offered the login. Others reach the cart only when it holds articles:
                // the download receiver is unregistered and its flag cleared first, so onPause
                // does not unregister it a second time, and request code 1 is what
                // onActivityResult checks on return.
                if (SessionManager.getUser(getApplicationContext()).getRole() < 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                    builder.setMessage("Accedi per poter vedere i prezzi dei prodotti ed aggiungerli al carrello.")
                            .setPositiveButton("Accedi", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SessionManager.setUser(getApplicationContext(), null);

                                    Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                    finish();
                                }
                            })
                            .setNegativeButton("No, Grazie", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // do nothing
                                }
                            });
                    builder.create().show();
                } else {
                    if (SessionManager.getCartArticles(CatalogActivity.this).size() > 0) {
                        Intent myIntent = new Intent(CatalogActivity.this, CartActivity.class);
                        myIntent.putExtra("isOldYearActive", isOldYearActive);
                        unregisterReceiver(onComplete);
                        onCompleteRegistered = false;
                        startActivityForResult(myIntent, 1);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        Toast.makeText(getApplicationContext(), "Carrello vuoto", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // When the scroll listener needs more rows, updateSearch requests the next page of 60; it
        // does nothing once offset is -1.
        recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(recyclerLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Triggered only when new data needs to be appended to the list
                updateSearch();
            }
        };
        recyclerView.addOnScrollListener(recyclerViewScrollListener);

        catalogFilters.setListeners(this);
    }

    /**
     * Starts a search from the first page and shows the loading views; the result reaches
     * onArticlesBackgroundWorkerFinish, which replaces the adapter because offset is 0.
     */
    public void startNewSearch() {
        inSearch = true;
        if (!Util.isSmartphone(this)) {
            findViewById(R.id.miniLoadingProgressBar).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        offset = 0;
        // The stored old-year filter overrides the toggle: "1" turns it on and colours it yellow
        // when the customer has last-year articles; "2" turns it off, white with last-year
        // articles and grey without. Any other value keeps the current toggle and colour.
        if (SessionManager.getArticleFilterOldyear(this).equalsIgnoreCase(ARTICLE_FILTERS_OLDYEAR_YES)) {
            isOldYearActive = true;
            if (SessionManager.getSelectedCustomerLastYearArticlesCount(this) > 0) {
                ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
            }
        } else if (SessionManager.getArticleFilterOldyear(this).equalsIgnoreCase(ARTICLE_FILTERS_OLDYEAR_NO)) {
            isOldYearActive = false;
            if (SessionManager.getSelectedCustomerLastYearArticlesCount(this) > 0) {
                ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else {
                ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundGrey));
            }
        }

        // The worker gets the start row and page size as strings; offset 0 gives "0" and "60".
        new ArticlesBackgroundWorker(this).execute("" + (offset * 60), "60");
    }

    /**
     * Requests the next page: offset 1 asks for rows from "60", offset 2 from "120", each "60"
     * long. An offset of -1 means the last page was already reached, so nothing is requested.
     */
    private void updateSearch() {
        if (offset == -1) {
            return;
        }

        inSearch = true;
        if (!Util.isSmartphone(this)) {
            findViewById(R.id.miniLoadingProgressBar).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.loading).setVisibility(View.VISIBLE);

        offset++;
        new ArticlesBackgroundWorker(this).execute("" + (offset * 60), "60");
    }

    /**
     * A first-page result always replaces the list and adapter, even when empty or null, and
     * switches between the grid and the empty view. A later page is appended only when it holds
     * articles; otherwise offset becomes -1 so no more pages are requested, and a toast says the
     * articles are finished.
     */
    public void onArticlesBackgroundWorkerFinish(List<Article> resultList) {
        inSearch = false;
        findViewById(R.id.loading).setVisibility(View.GONE);
        if (!Util.isSmartphone(this)) {
            findViewById(R.id.miniLoadingProgressBar).setVisibility(View.INVISIBLE);
        }

        if ((resultList != null && resultList.isEmpty() == false) || offset == 0) {
            if (offset == 0) {
                this.resultList = resultList;
                listAdapter = new ArticleAdapter(this, this.resultList);
                recyclerView.setAdapter(listAdapter);

                if (resultList == null || resultList.isEmpty()) {
                    recyclerView.setVisibility(View.GONE);
                    findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    findViewById(R.id.empty_view).setVisibility(View.GONE);
                }
            } else {
                this.resultList.addAll(resultList);
                listAdapter.notifyDataSetChanged();
            }

            // A swipe past the last loaded article was waiting for this page; now that resultList
            // is longer, showNextArticleInPopup is called again with the same position and finds
            // the next article.
            if (articleSwiped != null) {
                showNextArticleInPopup(articleSwiped, positionSwiped, false);
                articleSwiped = null;
            }
        } else {
            offset = -1;

            // No more articles for the waiting swipe: the detail's loading view is hidden and the
            // swipe forgotten.
            if (articleSwiped != null) {
                findViewById(R.id.articleDetailLoading).setVisibility(View.GONE);
                articleSwiped = null;
            }

            Toast.makeText(getApplicationContext(), "Articoli finiti", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the filter values; the left drawer reads them each time it opens.
     */
    public void onCatalogFilterValuesBackgroundWorkerFinish(Map<String, Map> catalogFilterVaues) {
        this.catalogFilterVaues = catalogFilterVaues;
    }

    /**
     * Counts each of six filter kinds once when set, however many values it holds. With an order
     * and three categories the count is 2, giving "2 Filtri" on larger screens and "2" on phones;
     * one filter gives "1 Filtro", none gives "Filtri" or an empty label.
     */
    public void updateFiltersCount() {
        int numberOfFilters = 0;

        if (SessionManager.getArticleFilterOrder(this).length() > 0) {
            numberOfFilters++;
        }
        if (SessionManager.getArticleFilterLetters(this).size() > 0) {
            numberOfFilters++;
        }
        if (SessionManager.getArticleFilterPages(this).size() > 0) {
            numberOfFilters++;
        }
        if (SessionManager.getArticleFilterCategories(this).size() > 0) {
            numberOfFilters++;
        }
        if (SessionManager.getArticleFilterPrice(this).length() > 0) {
            numberOfFilters++;
        }
        if (SessionManager.getArticleFilterOldyear(this).length() > 0) {
            numberOfFilters++;
        }

        if (!Util.isSmartphone(this)) {
            ((IconButton) findViewById(R.id.buttonFilter)).setLabel(numberOfFilters == 0 ? "Filtri" : numberOfFilters + " Filtr" + (numberOfFilters == 1 ? "o" : "i"));
        } else {
            ((IconButton) findViewById(R.id.buttonFilter)).setLabel(numberOfFilters == 0 ? "" : "" + numberOfFilters);
        }

        if (SessionManager.getArticleFilterCategories(getApplicationContext()).size() > 0) {
            ((TextView) findViewById(R.id.breadCrumbText1)).setText(SessionManager.getArticleFilterCategoriesLabel(getApplicationContext()));
        } else {
            ((TextView) findViewById(R.id.breadCrumbText1)).setText("");
        }

        // The hint names the category count when categories are set; the format string gets the
        // count and "a" for one category or "e" for several.
        Integer categoriesCount = SessionManager.getArticleFilterCategories(this).size();
        String searchArticleHint = ((categoriesCount > 0) ?
                String.format(
                        getApplicationContext().getString(R.string.cerca_prodotto_in_),
                        Integer.toString(categoriesCount),
                        (categoriesCount > 1) ? "e" : "a"
                ) :
                getApplicationContext().getString(R.string.cerca_prodotto)
        );
        ((TextView) findViewById(R.id.articleSearch)).setHint(searchArticleHint);

        // On larger screens the category reset button keeps its place when hidden (INVISIBLE); on
        // phones it leaves the layout (GONE).
        if (!Util.isSmartphone(this)) {
            findViewById(R.id.buttonResetCategories).setVisibility(
                    (categoriesCount > 0 ? View.VISIBLE : View.INVISIBLE)
            );
        } else {
            findViewById(R.id.buttonResetCategories).setVisibility(
                    (categoriesCount > 0 ? View.VISIBLE : View.GONE)
            );
        }
    }

    /**
     * Puts the session cart total, formatted as Italian currency, on the cart button; for roles
     * other than 0 it also shows the number of suspended orders, hidden when that number is 0.
     */
    public void updateCartTotal() {
        ((IconButton) findViewById(R.id.buttonCart)).setLabel(NumberFormat.getCurrencyInstance(Locale.ITALY).format(SessionManager.getCartTotal(this)));

        if (suspendedCount != null) {
            if (SessionManager.getUser(getApplicationContext()).getRole() != 0) {
                int countSuspendedOrder = SessionManager.getCountSuspendedOrder(getApplicationContext());
                suspendedCount.setText(String.valueOf(countSuspendedOrder));
                suspendedCount.setVisibility(countSuspendedOrder > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Unregisters the download receiver while paused, only if it is registered; onResume registers
     * it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (onCompleteRegistered) {
            unregisterReceiver(onComplete);
            onCompleteRegistered = false;
        }
    }

    /**
     * The download receiver is registered on every resume. The cart button, onPause and onDestroy
     * unregister it, and onResume registers it again when the screen comes back.
     */
    public void onResume() {
        super.onResume();
        registerReceiver(onComplete, new IntentFilter(INTENT_FILTER_DOWNLOAD_COMPLETE));
        onCompleteRegistered = true;

        // With a customer selected, the cached id and code are refreshed from the session and the
        // customer button relabelled from the database record.
        if (SessionManager.getSelectedCustomerCode(getApplicationContext()) != null) {
            selectedCustomerId = SessionManager.getSelectedCustomerId(getApplicationContext());
            selectedCustomerCode = SessionManager.getSelectedCustomerCode(getApplicationContext());

            CustomerAdapter customerAdapter = new CustomerAdapter(getApplicationContext());

            Customer currentCustomer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(this));
            // Phones show only the last six characters of the VAT field, for example
            // "IT01234567890" → "567890", or the name without such a VAT. Larger screens show the full name.
            if (Util.isSmartphone(this)) {
                ((IconButton) findViewById(R.id.buttonCustomer)).setLabel(currentCustomer.getVat() != null && currentCustomer.getVat().length() >= 6 ? currentCustomer.getVat().substring(currentCustomer.getVat().length() - 6) : currentCustomer.getCompleteName());
            } else {
                ((IconButton) findViewById(R.id.buttonCustomer)).setLabel(currentCustomer.getCompleteName());
            }

            User user = new UserAdapter(getApplicationContext()).findByUsername(SessionManager.getUsername(this));
            List<Customer> customers = customerAdapter.getByUserId(user.getId());
            // The reset button is shown for roles other than 0, and for role 0 only with more than
            // one customer, the same rule resetCurrentCustomer uses.
            if (SessionManager.getUser(getApplicationContext()).getRole() != 0 || customers.size() > 1) {
                findViewById(R.id.buttonCustomerReset).setVisibility(View.VISIBLE);
            }

            List<Integer> currentCustomerDiscounts = SessionManager.getSelectedCustomerDiscounts(getApplicationContext());
            // The first three session discounts are shown only when their sum is above 0, for
            // example "Sconti: 10 + 5 + 0"; all three at 0 clear the text.
            if (currentCustomerDiscounts.get(0) + currentCustomerDiscounts.get(1) + currentCustomerDiscounts.get(2) > 0) {
                ((TextView) findViewById(R.id.discountText)).setText("Sconti: " + currentCustomerDiscounts.get(0) + " + " + currentCustomerDiscounts.get(1) + " + " + currentCustomerDiscounts.get(2));
            } else {
                ((TextView) findViewById(R.id.discountText)).setText("");
            }
        }

        // Colour by availability only: white when the selected customer has last-year articles,
        // grey otherwise; isOldYearActive is not looked at here.
        if (SessionManager.getSelectedCustomerLastYearArticlesCount(this) > 0) {
            ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        } else {
            ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundGrey));
        }

        // setText fires the text watcher and its delayed search, so the box is only overwritten
        // when the stored text differs, ignoring case.
        if (!SessionManager.getArticleFilterText(getApplicationContext()).equalsIgnoreCase(((EditText) findViewById(R.id.articleSearch)).getText().toString())) {
            ((EditText) findViewById(R.id.articleSearch)).setText(SessionManager.getArticleFilterText(getApplicationContext()));
        }

        if (SessionManager.getArticleFilterText(getApplicationContext()).length() > 0) {
            findViewById(R.id.resetArticleSearch).setVisibility(View.VISIBLE);
        }

        updateCartTotal();

        // listAdapter stays null until the first page result creates it.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes the selector and resets its layout to the existing-customer view, then applies the
     * choice only when the session's selected code differs from selectedCustomerCode, ignoring
     * case; closing without a new choice changes nothing else.
     */
    public void hideCustomerSelector() {
        hideOverlay();
        findViewById(R.id.customerSelector).setVisibility(View.GONE);
        findViewById(R.id.customerSelectorExistent).setVisibility(View.VISIBLE);
        findViewById(R.id.customerSelectorNew).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.customerSelectorTitle)).setText("Seleziona Cliente");

        if (SessionManager.getSelectedCustomerCode(getApplicationContext()) != null && !SessionManager.getSelectedCustomerCode(getApplicationContext()).equalsIgnoreCase(selectedCustomerCode)) {
            selectedCustomerId = SessionManager.getSelectedCustomerId(getApplicationContext());
            selectedCustomerCode = SessionManager.getSelectedCustomerCode(getApplicationContext());

            CustomerAdapter customerAdapter = new CustomerAdapter(getApplicationContext());
            Customer currentCustomer = customerAdapter.findByCode(SessionManager.getSelectedCustomerCode(this));
            if (Util.isSmartphone(this)) {
                ((IconButton) findViewById(R.id.buttonCustomer)).setLabel(currentCustomer.getVat() != null && currentCustomer.getVat().length() >= 6 ? currentCustomer.getVat().substring(currentCustomer.getVat().length() - 6) : currentCustomer.getCompleteName());
            } else {
                ((IconButton) findViewById(R.id.buttonCustomer)).setLabel(currentCustomer.getCompleteName());
            }

            // For roles other than 0, the label set just above is replaced by the customer name
            // stored in the session.
            if (SessionManager.getUser(getApplicationContext()).getRole() != 0) {
                ((IconButton) findViewById(R.id.buttonCustomer)).setLabel(SessionManager.getSelectedCustomerName(this));
            }

            List<Integer> currentCustomerDiscounts = SessionManager.getSelectedCustomerDiscounts(getApplicationContext());
            if (currentCustomerDiscounts.get(0) + currentCustomerDiscounts.get(1) + currentCustomerDiscounts.get(2) > 0) {
                ((TextView) findViewById(R.id.discountText)).setText("Sconti: " + currentCustomerDiscounts.get(0) + " + " + currentCustomerDiscounts.get(1) + " + " + currentCustomerDiscounts.get(2));
            } else {
                ((TextView) findViewById(R.id.discountText)).setText("");
            }

            User user = new UserAdapter(getApplicationContext()).findByUsername(SessionManager.getUsername(this));
            List<Customer> customers = customerAdapter.getByUserId(user.getId());
            if (SessionManager.getUser(getApplicationContext()).getRole() != 0 || customers.size() > 1) {
                findViewById(R.id.buttonCustomerReset).setVisibility(View.VISIBLE);
            }

            if (SessionManager.getSelectedCustomerLastYearArticlesCount(this) > 0) {
                ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else {
                ((IconButton) findViewById(R.id.buttonLastYear)).setIconColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBackgroundGrey));
            }

            // A newly chosen customer starts with a clean catalog: last-year view off, both filter
            // sets removed, and the search text cleared in the session and in the box.
            isOldYearActive = false;
            SessionManager.removeArticleFilters(getApplicationContext()); // tutti i filtri
            SessionManager.removeArticleFilters(getApplicationContext(), "temp");
            SessionManager.setArticleFilterText(this, "");
            ((EditText) findViewById(R.id.articleSearch)).setText("");
            updateFiltersCount();

            // With a non-empty cart the user chooses: Ripristina keeps the cart and takes this
            // customer off the suspended list, first showing the missing-articles notice when the
            // order-changed flag is set; Nuovo ordine empties both cart sets and zeroes the total.
            // Either way the cart label and list are refreshed only after the choice.
            if (SessionManager.getCartTotal(this) > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Ripristinare i prodotti già aggiunti precedentemente al carrello oppure inizia un nuovo ordine? Iniziando un nuovo ordine gli articoli inseriti precedentemente verranno cancellati.")
                        .setPositiveButton("Ripristina", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (SessionManager.getOrderChanged(CatalogActivity.this)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CatalogActivity.this);
                                    builder.setMessage("Uno o più articoli non sono più disponibili, quindi non è stato possibile aggiungerli al carrello.")
                                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SessionManager.removeSuspendedCustomerCode(CatalogActivity.this, selectedCustomerCode);
                                                    SessionManager.setOrderChanged(CatalogActivity.this, false);
                                                    updateCartTotal();
                                                    startNewSearch();
                                                }
                                            });
                                    builder.create().show();
                                } else {
                                    SessionManager.removeSuspendedCustomerCode(CatalogActivity.this, selectedCustomerCode);
                                    updateCartTotal();
                                    startNewSearch();
                                }
                            }
                        })
                        .setNegativeButton("Nuovo ordine", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SessionManager.removeCartArticles(CatalogActivity.this);
                                SessionManager.removeCartArticles(CatalogActivity.this, "temp");
                                SessionManager.setCartTotal(CatalogActivity.this, 0);
                                updateCartTotal();
                                startNewSearch();
                            }
                        });
                builder.create().show();
            } else {
                updateCartTotal();
                startNewSearch();
            }
        }
    }

    /**
     * Opens the detail popup over the overlay for the article at position, passing the current
     * last-year state and showOrder to ArticleDetail.
     */
    public void showArticleDetail(Article article, int position, boolean showOrder) {
        articleDetail.setVisibility(View.VISIBLE);

        showOverlay();

        articleDetail.initialize(CatalogActivity.this, article, position, isOldYearActive, showOrder);
    }

    /**
     * The group popup replaces the detail popup, which is hidden first.
     */
    public void showArticleGroup(Article article) {
        articleDetail.setVisibility(View.GONE);
        articleGroup.setVisibility(View.VISIBLE);

        showOverlay();

        articleGroup.initialize(this, article);
    }

    /**
     * Moves the detail popup to the next article. Inside a group it stops at the last member. In
     * the grid it also scrolls the list; at the last loaded article it stores the swipe and loads
     * the next page while more pages may exist, else it hides the loading view. With 60 loaded and
     * position 59, updateSearch asks for rows from 60 and the callback then shows index 60.
     */
    public void showNextArticleInPopup(Article article, int currentPosition, boolean fromArticleGroup) {
        if (fromArticleGroup) {
            if (articleGroup.articles.size() - 1 > currentPosition) {
                articleDetail.initialize(CatalogActivity.this, articleGroup.articles.get(currentPosition + 1), currentPosition + 1, isOldYearActive, fromArticleGroup);
            } else {
                // Acts only when the given article is the one at currentPosition.
                if (articleGroup.articles.get(currentPosition).getId() == article.getId()) {
                    findViewById(R.id.articleDetailLoading).setVisibility(View.GONE);
                }
            }
        } else {
            if (resultList.size() - 1 > currentPosition) {
                articleDetail.initialize(CatalogActivity.this, resultList.get(currentPosition + 1), currentPosition + 1, isOldYearActive, fromArticleGroup);
                recyclerView.smoothScrollToPosition(currentPosition + 1);
            } else {
                if (resultList.get(currentPosition).getId() == article.getId()) {
                    if (offset != -1) {
                        positionSwiped = currentPosition;
                        articleSwiped = article;
                        updateSearch();
                    } else {
                        findViewById(R.id.articleDetailLoading).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Moves back one article, also scrolling the grid when not inside a group; at position 0 there
     * is nothing before, so only the loading view is hidden.
     */
    public void showPrevArticleInPopup(Article article, int currentPosition, boolean fromArticleGroup) {
        if (currentPosition > 0) {
            if (fromArticleGroup) {
                articleDetail.initialize(CatalogActivity.this, articleGroup.articles.get(currentPosition - 1), currentPosition - 1, isOldYearActive, fromArticleGroup);
            } else {
                articleDetail.initialize(CatalogActivity.this, resultList.get(currentPosition - 1), currentPosition - 1, isOldYearActive, fromArticleGroup);
                recyclerView.smoothScrollToPosition(currentPosition - 1);
            }
        } else {
            findViewById(R.id.articleDetailLoading).setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the grid rows, and refreshes the group list when the group popup is still visible
     * under the detail.
     */
    public void hideArticleDetail() {
        listAdapter.notifyDataSetChanged();
        articleDetail.setVisibility(View.GONE);

        if (articleGroup.getVisibility() == View.VISIBLE) {
            articleGroup.refreshList();
        }

        hideOverlay();
    }

    public void hideArticleGroup() {
        listAdapter.notifyDataSetChanged();

        articleGroup.setVisibility(View.GONE);

        hideOverlay();
    }

    /**
     * Counts downloadable attachments between open and close of the attachment database, then
     * shows the settings view over the overlay with that count.
     */
    public void openSettings() {
        AttachmentAdapter attachmentAdapter = new AttachmentAdapter(getApplicationContext());
        attachmentAdapter.open();
        int countDownloadableAttachments = attachmentAdapter.getAllDownloadableCount();
        attachmentAdapter.close();

        showOverlay();

        ((Settings) findViewById(R.id.userSettings)).initialize(CatalogActivity.this, countDownloadableAttachments);

        findViewById(R.id.userSettings).setVisibility(View.VISIBLE);
    }

    /**
     * Handles a remote call result given as JSON with a dispatchAction. A customer-discount action
     * for the selected customer copies the new first three discounts into each loaded article,
     * reprices matching cart lines and recomputes the cart total; a suspended-order action shows a
     * toast. Any exception, such as a missing key or a non-numeric discount, ends the handling
     * without a message.
     */
    public void onInsertRemoteCallWorkerFinish(String result) {
        try {
            JSONObject jObject = new JSONObject(result);

            if (jObject.getString("dispatchAction").equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_CUSTOMER_DISCOUNT)) {
                if (jObject.getString("customerCode").equalsIgnoreCase(SessionManager.getSelectedCustomerCode(this))) {
                    JSONObject discountsNew = jObject.getJSONObject("discountsNew");
                    // The discounts arrive as strings and are parsed to int, so "10" becomes 10.
                    for (Article article : resultList) {
                        article.getRelativeCustomer().setDiscountFirst(Integer.parseInt(discountsNew.getString("first")));
                        article.getRelativeCustomer().setDiscountSecond(Integer.parseInt(discountsNew.getString("second")));
                        article.getRelativeCustomer().setDiscountThird(Integer.parseInt(discountsNew.getString("third")));
                    }

                    List<CartArticle> cartArticles = SessionManager.getCartArticles(this);
                    float cartNewTotal = 0;
                    // Lines priced from discount or article are matched by code, ignoring case,
                    // against the loaded articles, take the article's discount price and all five
                    // discounts, and are saved again; the source becomes DISCOUNT when price and
                    // discount price differ, else ARTICLE. Unmatched lines keep their price but
                    // still count: A matched at 9.00 plus B unmatched at 5.00 gives a total of
                    // 14.00.
                    for (CartArticle cartArticle : cartArticles) {
                        if (cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT || cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_ARTICLE) {
                            for (Article article : resultList) {
                                if (article.getCode().equalsIgnoreCase(cartArticle.getCode())) {
                                    cartArticle.setPrice(article.getDiscountPrice());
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

                                    SessionManager.addCartArticle(getApplicationContext(), cartArticle);
                                    break;
                                }
                            }
                        }

                        cartNewTotal += cartArticle.getTotal();
                    }
                    SessionManager.setCartTotal(this, cartNewTotal);

                    updateCartTotal();

                    // The "temp" cart gets the same repricing, but only for lines whose source is
                    // DISCOUNT, and no total is recomputed for it.
                    List<CartArticle> cartArticlesTemp = SessionManager.getCartArticles(this, "temp");
                    for (CartArticle cartArticle : cartArticlesTemp) {
                        if (cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT) {
                            for (Article article : resultList) {
                                if (article.getCode().equalsIgnoreCase(cartArticle.getCode())) {
                                    cartArticle.setPrice(article.getDiscountPrice());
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

                                    SessionManager.addCartArticle(getApplicationContext(), cartArticle, "temp");
                                    break;
                                }
                            }
                        }
                    }

                    listAdapter.notifyDataSetChanged();
                }
            }

            if (jObject.getString("dispatchAction").equalsIgnoreCase(RemoteCall.DISPATCH_ACTION_ORDER_SUSPENDED)) {
                Toast.makeText(getApplicationContext(), "Gli ordini sospesi sono stati inviati.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * On a finger lift while a drawer is open, the touch point is tested against that drawer's
     * on-screen rectangle, and a lift outside it closes the drawer's popup. The touch still goes
     * to the normal dispatch afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean dispatchEvent = true;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                int location[] = new int[2];
                navigationViewCatalogFilters.getLocationOnScreen(location);
                Rect rectDrawer = new Rect(location[0], location[1], location[0] + navigationViewCatalogFilters.getWidth(), location[1] + navigationViewCatalogFilters.getHeight());
                dispatchEvent = rectDrawer.contains((int) event.getX(), (int) event.getY());

                if (!dispatchEvent) {
                    catalogFilters.clickPopupClose();
                }
            } else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                int location[] = new int[2];
                navigationViewManageUser.getLocationOnScreen(location);
                Rect rectDrawer = new Rect(location[0], location[1], location[0] + navigationViewManageUser.getWidth(), location[1] + navigationViewManageUser.getHeight());
                dispatchEvent = rectDrawer.contains((int) event.getX(), (int) event.getY());
                if (!dispatchEvent) {
                    manageUser.clickPopupClose();
                }
            }
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * popupOpen decides what Back closes: the article group, the customer selector, the
     * article detail, settings, the user drawer or the filter drawer. With none open, a first press arms
     * a 2000 ms window, and a second press inside it opens the home screen without finishing this
     * activity. Any other value does nothing.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(startMain);
        } else {
            if (popupOpen == POPUP_OPEN_ARTICLEGROUP) {
                articleGroup.clickPopupClose();
            } else if (popupOpen == POPUP_OPEN_CUSTOMERS) {
                ((CustomerSelector) findViewById(R.id.customerSelector)).clickPopupClose();
            } else if (popupOpen == POPUP_OPEN_ARTICLEDETAIL) {
                articleDetail.clickPopupClose();
            } else if (popupOpen == POPUP_OPEN_SETTINGS) {
                ((Settings) findViewById(R.id.userSettings)).clickPopupClose();
            } else if (popupOpen == POPUP_OPEN_MANAGEUSER) {
                manageUser.clickPopupClose();
            } else if (popupOpen == POPUP_OPEN_FILTERS) {
                catalogFilters.clickPopupClose();
            } else if (popupOpen == POPUP_OPEN_NOTHING) {
                doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Clicca velocemente due volte per uscire", Toast.LENGTH_SHORT).show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the cart. The first four extras are checked in order and only the
        // first true one acts; orderCloned is checked separately and can act as well.
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null && requestCode == 1) {
            // A sent order is confirmed, then the customer is reset, which also clears filters and
            // reloads the list.
            if (data.getBooleanExtra("sendOrder", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Ordine inviato correttamente.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                resetCurrentCustomer();
                            }
                        });
                builder.create().show();
            } else if (data.getBooleanExtra("isChangedDiscount", false)) {
                // The loaded articles take the first three discounts now stored for the selected
                // customer; onResume, which runs after this callback, redraws the rows through the
                // adapter.
                if (SessionManager.getSelectedCustomerCode(this) != null) {
                    List<Integer> currentCustomerDiscounts = SessionManager.getSelectedCustomerDiscounts(this);

                    if (resultList != null) {
                        for (int i = 0; i < resultList.size(); i++) {
                            resultList.get(i).getRelativeCustomer().setDiscountFirst(currentCustomerDiscounts.get(0));
                            resultList.get(i).getRelativeCustomer().setDiscountSecond(currentCustomerDiscounts.get(1));
                            resultList.get(i).getRelativeCustomer().setDiscountThird(currentCustomerDiscounts.get(2));
                        }
                    }
                }
            } else if (data.getBooleanExtra("isChangedPriceLists", false)) {
                // Each loaded article and its customer reload their price lists.
                if (SessionManager.getSelectedCustomerCode(this) != null) {
                    for (int i = 0; i < resultList.size(); i++) {
                        resultList.get(i).setArticlePriceLists(getApplicationContext());
                        resultList.get(i).getRelativeCustomer().setPriceLists(getApplicationContext());
                    }
                }
            } else if (data.getBooleanExtra("missingArticles", false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Uno o più articoli non sono più disponibili, quindi non è stato possibile aggiungerli al carrello.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
            }

            // A cloned order clears both filter sets and all three search texts before a fresh
            // search.
            if (data.getBooleanExtra("orderCloned", false)) {
                SessionManager.removeArticleFilters(getApplicationContext());
                SessionManager.removeArticleFilters(getApplicationContext(), "temp");
                SessionManager.setArticleFilterText(this, "");
                SessionManager.setCustomerFilterText(this, "");
                SessionManager.setCartArticleFilterText(this, "");

                if (!Util.isSmartphone(this)) {
                    ((IconButton) findViewById(R.id.buttonFilter)).setLabel("Filtri");
                }

                startNewSearch();
            }
        }
    }

    /**
     * Forwards the password change result to the settings view.
     */
    public void onChangePasswordBackgroundWorkerFinish(String result) {
        ((Settings) findViewById(R.id.userSettings)).onChangePasswordBackgroundWorkerFinish(result);
    }

    /**
     * Never runs for role -1. savedShowMode keeps the stored show mode. When it is 0, the mode is
     * set to 1 and the list reloaded for the tutorial, and resetVariantTutorial puts the saved
     * value back when the tutorial is declined or ended.
     */
    private void startTutorial(boolean tutorialCheck) {
        if (SessionManager.getUser(getApplicationContext()).getRole() == -1) {
            return;
        }

        savedShowMode = SessionManager.getShowMode(getApplicationContext());
        if (savedShowMode == 0) {
            SessionManager.setShowMode(getApplicationContext(), 1);
            startNewSearch();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.custom_dialog_tutorial, null);
        builder.setView(dialogLayout);

        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Ticking or unticking saves the choice at once with commit, so onCreate and the help
        // button read the new value next time.
        final CheckBox tutorialCheckView = (CheckBox) dialogLayout.findViewById(R.id.checkBoxCustomDialog);
        tutorialCheckView.setChecked(tutorialCheck);

        tutorialCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplicationContext().getSharedPreferences(Constant.getInstance().getMyPreference(), MODE_PRIVATE)
                        .edit()
                        .putBoolean("tutorialCheck", ((CheckBox) v).isChecked())
                        .commit();
            }
        });

        IconButton buttonSi = (IconButton) dialogLayout.findViewById(R.id.buttonCustomDialogSi);

        IconButton buttonNo = (IconButton) dialogLayout.findViewById(R.id.buttonCustomDialogNo);

        // Yes closes the offer and builds and starts the steps; No restores the saved show mode
        // and hides the offer.
        buttonSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                tutorial();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetVariantTutorial();
                alertDialog.hide();
            }
        });

        alertDialog.show();
    }

    /**
     * Restores the show mode saved by startTutorial and reloads only when it differs from the
     * current one, so no extra search runs when nothing changed.
     */
    private void resetVariantTutorial() {
        if (savedShowMode != SessionManager.getShowMode(getApplicationContext())) {
            SessionManager.setShowMode(getApplicationContext(), savedShowMode);
            startNewSearch();
        }
    }

    /**
     * Builds the steps in display order and shows the first. The first step has no reference and
     * appears as a centred dialog; the others point at whichever view with that id findViewById
     * finds first, so with no article rows on screen the row steps get null and are shown centred
     * as well.
     */
    private void tutorial() {
        tutorialComponents.clear();
        TutorialComponent tc;

        tc = new TutorialComponent();
        tc.gravity = "";
        tc.title = getString(R.string.catalogo);
        tc.text = getString(R.string.questa_e_la_sezione);
        tc.reference = null;
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.box_prodotto);
        tc.text = getString(R.string.box_prodotto_text);
        tc.reference = findViewById(R.id.itemArticleMain);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.quantita_inner);
        tc.text = getString(R.string.quantita_inner_text);
        tc.reference = findViewById(R.id.articleAddInner);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.quantita_box);
        tc.text = getString(R.string.quantita_box_text);
        tc.reference = findViewById(R.id.articleAddBox);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.quantita_manuale);
        tc.text = getString(R.string.quantita_manuale_text);
        tc.reference = findViewById(R.id.articleQuantity);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.title = getString(R.string.aggiungi_carrello);
        tc.text = getString(R.string.aggiungi_carrello_text);
        tc.reference = findViewById(R.id.articleTotalContainer);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.title = getString(R.string.conferma_cambio_quantita);
        tc.text = getString(R.string.conferma_cambio_quantita_text);
        tc.reference = findViewById(R.id.articleTotalContainer);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.dettaglio_prodotto);
        tc.text = getString(R.string.dettaglio_prodotto_text);
        tc.reference = findViewById(R.id.articleImageContainer);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.title = getString(R.string.carrello);
        tc.text = getString(R.string.carrello_text);
        tc.reference = findViewById(R.id.buttonCart);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.filtri);
        tc.text = getString(R.string.filtri_text);
        tc.reference = findViewById(R.id.buttonFilter);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        // The two filter steps open the left drawer before showing, so their buttons inside it can
        // be pointed at.
        tc.openLeftDrawer = true;
        tc.title = getString(R.string.applica_filtri);
        tc.text = getString(R.string.applica_filtri_text);
        tc.reference = findViewById(R.id.popupGo);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.openLeftDrawer = true;
        tc.title = getString(R.string.reset_filtri);
        tc.text = getString(R.string.reset_filtri_text);
        tc.reference = findViewById(R.id.popupReset);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "BOTTOM";
        tc.title = getString(R.string.gestione_utente);
        tc.text = getString(R.string.gestione_utente_text);
        tc.reference = findViewById(R.id.buttonProfile);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.title = getString(R.string.seleziona_cliente);
        tc.text = getString(R.string.seleziona_cliente_text);
        tc.reference = findViewById(R.id.buttonCustomerContainer);
        // The customer step is only added when the customer button can be used: roles other than
        // 0, or a role 0 user with several customers. This gives 15 or 16 steps.
        if (SessionManager.getUser(getApplicationContext()).getRole() != 0 || isMultiAzienda) {
            tutorialComponents.add(tc);
        }

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.title = getString(R.string.acquisti_precedenti);
        tc.text = getString(R.string.acquisti_precedenti_text);
        tc.reference = findViewById(R.id.buttonLastYear);
        tutorialComponents.add(tc);

        tc = new TutorialComponent();
        tc.gravity = "TOP";
        tc.title = getString(R.string.tutorial);
        tc.text = getString(R.string.tutorial_text);
        tc.reference = findViewById(R.id.buttonHelp);
        tutorialComponents.add(tc);

        tutorialDialog(0);
    }

    /**
     * Shows step currPosition and chains to the neighbouring steps from its buttons; an index past
     * the end returns at once. Previous is hidden on the first step and the end link on the last,
     * where Next ends the tutorial instead.
     */
    private void tutorialDialog(final int currPosition) {
        if (currPosition + 1 > tutorialComponents.size()) {
            return;
        }

        final TutorialComponent tc = tutorialComponents.get(currPosition);
        final boolean isLast = currPosition + 1 >= tutorialComponents.size();

        if (tc.openLeftDrawer) {
            drawerLayout.openDrawer(Gravity.LEFT, false);
        }

        // Steps without a target view use a plain centred AlertDialog with the same layout.
        if (tc.reference == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            final View dialogLayout = inflater.inflate(R.layout.custom_tutorial_horizontal, null);
            builder.setView(dialogLayout);

            final AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            TextView tvTitle = (TextView) dialogLayout.findViewById(R.id.textViewCustomDialogTitle);
            TextView tvText = (TextView) dialogLayout.findViewById(R.id.textViewCustomDialogText);

            tvTitle.setText(tc.title);
            tvText.setText(tc.text);

            TextView tvCross = (TextView) dialogLayout.findViewById(R.id.textViewDialogCross);
            tvCross.setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
            tvCross.setText(getString(R.string.fa_times));

            LinearLayout cdTermina = (LinearLayout) dialogLayout.findViewById(R.id.customDialogTermina);
            cdTermina.setVisibility((isLast) ? View.INVISIBLE : View.VISIBLE);
            cdTermina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The end link hides the dialog and restores the show mode.
                    alertDialog.hide();
                    resetVariantTutorial();
                }
            });

            IconButton buttonPrecedente = (IconButton) dialogLayout.findViewById(R.id.buttonCustomDialogPrecedente);
            buttonPrecedente.setVisibility((currPosition > 0) ? View.VISIBLE : View.INVISIBLE);
            if (!Util.isSmartphone(this)) {
                buttonPrecedente.setLabel(getString(R.string.dialog_indietro).toUpperCase());
            }
            buttonPrecedente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    tutorialDialog(currPosition - 1);
                }
            });

            IconButton buttonProssimo = (IconButton) dialogLayout.findViewById(R.id.buttonCustomDialogProssimo);

            if (isLast) {
                if (!Util.isSmartphone(this)) {
                    buttonProssimo.setLabel(getString(R.string.finito));
                }
                buttonProssimo.setIcon(getString(R.string.fa_check));
            } else {
                if (!Util.isSmartphone(this)) {
                    buttonProssimo.setLabel(getString(R.string.dialog_avanti).toUpperCase());
                }
            }

            buttonProssimo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    tutorialDialog(currPosition + 1);
                }
            });

            alertDialog.show();
        } else {
            // Steps with a target view add a highlight rectangle to the content view and show an
            // EasyDialog pointing at the view.
            final ViewGroup mainViewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);

            int[] location = new int[2];
            final View targetView = tc.reference;
            targetView.getLocationInWindow(location);

            // Anchor point: horizontally the middle of the view; vertically 5 px below its top for
            // TOP, or 5 px below its bottom for BOTTOM. A view at (100, 200) sized 80 by 40 gives
            // (140, 205) for TOP and (140, 245) for BOTTOM.
            switch (tc.gravity) {
                case "TOP":
                    location[1] = location[1] + 5;
                    location[0] = location[0] + targetView.getMeasuredWidth() / 2;
                    break;
                case "BOTTOM":
                    location[1] = location[1] + targetView.getMeasuredHeight() + 5;
                    location[0] = location[0] + targetView.getMeasuredWidth() / 2;
                    break;
            }

            int[] location1 = new int[2];
            targetView.getLocationInWindow(location1);

            // The highlight is the view's bounds grown by 5 px on each side; the same view gives
            // top 195, left 95, right 185, bottom 245.
            int top = location1[1] - 5;
            int left = location1[0] - 5;

            int right = location1[0] + targetView.getMeasuredWidth() + 5;
            int bottom = location1[1] + targetView.getMeasuredHeight() + 5;

            final TutorialRect tRect = new TutorialRect(getApplicationContext(), top, left, right, bottom);

            mainViewGroup.addView(tRect);

            // Touches outside do not dismiss the dialog, so only its buttons close it, and each of
            // them removes the highlight rectangle and closes the drawer when this step opened it.
            final EasyDialog easyDialog = new EasyDialog(this)
                    .setBackgroundColor(getResources().getColor(R.color.backgroundTutorial))
                    .setLocation(location)
                    // fade in / fade out animations
                    .setAnimationAlphaShow(500, 0.3f, 1.0f)
                    .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                    .setTouchOutsideDismiss(false)
                    .setMatchParent(Util.isSmartphone(this))
                    .setMarginLeftAndRight(24, 24)
                    .setOutsideColor(getResources().getColor(R.color.colorBackgroundDark10Alpha));

            final View dialogLayout = getLayoutInflater().inflate(R.layout.custom_tutorial_horizontal, null);

            TextView tvTitle = (TextView) dialogLayout.findViewById(R.id.textViewCustomDialogTitle);
            TextView tvText = (TextView) dialogLayout.findViewById(R.id.textViewCustomDialogText);

            tvTitle.setText(tc.title);
            tvText.setText(tc.text);

            TextView tvCross = (TextView) dialogLayout.findViewById(R.id.textViewDialogCross);
            tvCross.setTypeface(FontManager.getTypeface(getApplicationContext(), "fonts/font_awesome.ttf"));
            tvCross.setText(getString(R.string.fa_times));

            LinearLayout cdTermina = (LinearLayout) dialogLayout.findViewById(R.id.customDialogTermina);
            cdTermina.setVisibility((isLast) ? View.INVISIBLE : View.VISIBLE);
            // Ending mid-way restores the show mode, closes a drawer this step opened and removes
            // the highlight before dismissing.
            cdTermina.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetVariantTutorial();
                    if (tc.openLeftDrawer) {
                        drawerLayout.closeDrawer(Gravity.LEFT, false);
                    }
                    mainViewGroup.removeView(tRect);
                    easyDialog.dismiss();
                }
            });

            IconButton buttonPrecedente = (IconButton) dialogLayout.findViewById(R.id.buttonCustomDialogPrecedente);
            buttonPrecedente.setVisibility((currPosition > 0) ? View.VISIBLE : View.INVISIBLE);
            if (!Util.isSmartphone(this)) {
                buttonPrecedente.setLabel(getString(R.string.dialog_indietro).toUpperCase());
            }
            // Going back cleans up this step the same way, without touching the show mode, and
            // then shows the previous step.
            buttonPrecedente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tc.openLeftDrawer) {
                        drawerLayout.closeDrawer(Gravity.LEFT, false);
                    }
                    mainViewGroup.removeView(tRect);
                    easyDialog.dismiss();

                    tutorialDialog(currPosition - 1);
                }
            });

            IconButton buttonProssimo = (IconButton) dialogLayout.findViewById(R.id.buttonCustomDialogProssimo);

            if (isLast) {
                if (!Util.isSmartphone(this)) {
                    buttonProssimo.setLabel(getString(R.string.finito));
                }
                buttonProssimo.setIcon(getString(R.string.fa_check));
            } else {
                if (!Util.isSmartphone(this)) {
                    buttonProssimo.setLabel(getString(R.string.dialog_avanti).toUpperCase());
                }
            }

            // On the last step Next ends the tutorial like the end link; otherwise it cleans up
            // this step and shows the next one.
            buttonProssimo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isLast) {
                        resetVariantTutorial();
                        if (tc.openLeftDrawer) {
                            drawerLayout.closeDrawer(Gravity.LEFT, false);
                        }
                        mainViewGroup.removeView(tRect);
                        easyDialog.dismiss();
                    } else {
                        if (tc.openLeftDrawer) {
                            drawerLayout.closeDrawer(Gravity.LEFT, false);
                        }
                        mainViewGroup.removeView(tRect);
                        easyDialog.dismiss();

                        tutorialDialog(currPosition + 1);
                    }
                }
            });


            // The dialog's gravity follows the same TOP or BOTTOM choice as the anchor point.
            switch (tc.gravity) {
                case "TOP":
                    easyDialog.setGravity(EasyDialog.GRAVITY_TOP);
                    break;
                case "BOTTOM":
                    easyDialog.setGravity(EasyDialog.GRAVITY_BOTTOM);
                    break;
            }

            easyDialog.setLayout(dialogLayout);
            easyDialog.show();
        }
    }

    /**
     * Opens the thumbnail disk cache while holding mDiskCacheLock, then clears mDiskCacheStarting
     * and wakes waiting threads.
     */
    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    // DiskLruCache.open takes the directory, an app version of 1, one value per
                    // entry and DISK_CACHE_SIZE as the byte limit.
                    mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE);

                    mDiskCacheStarting = false; // Finished initialization
                    mDiskCacheLock.notifyAll(); // Wake any waiting threads
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }
        }
    }

    /**
     * One tutorial step: gravity is "TOP", "BOTTOM" or empty, reference is the view to point at or
     * null for a centred dialog, and openLeftDrawer opens the filter drawer before the step shows.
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
}
