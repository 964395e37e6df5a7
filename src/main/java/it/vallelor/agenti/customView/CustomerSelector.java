/*
 * Shows a popup panel inside an AbstractActivity where the user searches, pages through and picks
 * a customer, or enters a new one, and then switches the order context to that customer.
 * initialize inflates nothing itself: it sizes the panel, loads the price lists, wires the
 * listeners through setListeners and runs the first search. Text edits (after a 600 ms pause),
 * filter switches, pull-to-refresh and the reset button go through startNewSearch, scrolling to
 * the end goes through updateSearch, and both end in searchCustomers, which reads pages of 30 rows
 * using the shared offset field. Tapping a row or saving the new-customer form leads to
 * selectCustomer, which either suspends the current cart and selects the customer (catalog source)
 * or duplicates an order through ManageOrdersActivity (manage-orders source), sometimes after a
 * confirmation dialog. Filter text, selected customer and cart totals are read from and written to
 * SessionManager, so they outlive this view.
 */
package it.vallelor.agenti.customView;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import it.vallelor.agenti.ManageOrdersActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.CustomerAdapter;
import it.vallelor.agenti.adapter.PriceListAdapter;
import it.vallelor.agenti.backgroundworker.InsertRemoteCallBackgroundWorker;
import it.vallelor.agenti.component.EndlessRecyclerViewScrollListener;
import it.vallelor.agenti.database.adapter.CustomerPaymentAdapter;
import it.vallelor.agenti.database.adapter.CustomerPriceListAdapter;
import it.vallelor.agenti.database.adapter.EmployeeCustomerAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerPaymentAdapter;
import it.vallelor.agenti.database.adapter.LocalCustomerPriceListAdapter;
import it.vallelor.agenti.database.adapter.LocalEmployeeCustomerAdapter;
import it.vallelor.agenti.database.adapter.LocalPaymentAdapter;
import it.vallelor.agenti.database.adapter.LocalPriceListAdapter;
import it.vallelor.agenti.database.adapter.PaymentAdapter;
import it.vallelor.agenti.database.adapter.UserAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.Payment;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.database.entity.RemoteCall;
import it.vallelor.agenti.library.Constant;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.StringHelper;
import it.vallelor.agenti.library.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A RelativeLayout whose children come from R.layout.custom_view_customer_selector; the
 * constructors only inflate it, and initialize must be called before any search or selection,
 * because the activity, source and price lists are set there.
 */
public class CustomerSelector extends RelativeLayout {

  /**
   * The source value decides what selectCustomer does: SOURCE_CATALOG suspends the current cart
   * and switches customer, SOURCE_MANAGEORDERS duplicates the order named by orderIdentifier. Any
   * other value makes a row tap only hide the keyboard.
   */
  public static final int SOURCE_CATALOG = 1;
  public static final int SOURCE_MANAGEORDERS = 2;

  private RecyclerView recyclerView;
  private RecyclerView recyclerViewPriceList;
  /**
   * Public; it is the same manager the endless-scroll listener is built on, so replacing it would
   * detach the paging trigger.
   */
  public LinearLayoutManager recyclerLayoutManager;
  private EndlessRecyclerViewScrollListener recyclerViewScrollListener;
  private SwipeRefreshLayout swipeRefreshLayout;

  private AbstractActivity activity;

  private List<Customer> resultList;
  private CustomerAdapter listAdapter;

  /**
   * Zero-based page index for searchCustomers: the query skips offset*30 rows. The value -1 marks
   * that a later page came back empty, so updateSearch stops asking for more until startNewSearch
   * resets it to 0.
   */
  int offset = 0;

  int source;
  /**
   * Identifier of the order to duplicate; it is passed unchanged to
   * ManageOrdersActivity.cloneOrder and is not read in the catalog flow.
   */
  String orderIdentifier;

  /**
   * A new Handler is assigned on every keystroke, so this field only refers to the most recent
   * one; earlier handlers still run their posted runnables.
   */
  public Handler startSearchHandler;
  /**
   * Time of the latest text change in milliseconds; the delayed search runnables compare the
   * current time against it to decide whether typing has stopped.
   */
  public long lastEditTextModifiedTimestamp = 0;

  /**
   * Boxed flags that stay null until setListeners sets them to false; searchCustomers unboxes
   * them, so a search before setListeners would throw a NullPointerException.
   */
  private Boolean lastYearOrder;
  private Boolean notOrderThisYear;
  /**
   * Assigned only when the filter row is shown (non-zero role on a non-smartphone); otherwise they
   * stay null and both filters stay false.
   */
  private Switch switchFilterCustomerOrderLastYear;
  private Switch switchFilterCustomerNotOrderCurrentYear;
  private PriceListAdapter priceListAdapter;
  /**
   * Price lists loaded once in initialize; the new-customer form reads their isSelected() flags on
   * save, and clearNewCustomerForm rebinds an adapter over these same objects.
   */
  private List<PriceList> priceLists;

  /**
   * Each constructor delegates to init, so the child views exist right after construction
   * regardless of which inflation path created the view.
   */
  public CustomerSelector (Context context) {
    super(context);
    init(null);
  }

  public CustomerSelector (Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public CustomerSelector (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  public CustomerSelector (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(attrs);
  }

  /**
   * Inflates the layout with this view as the parent, so the later findViewById calls on this find
   * the popup's children.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void init (AttributeSet attrs) {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.custom_view_customer_selector, this);
  }


  /**
   * Must be called once after construction; it stores the activity and source, marks the customer
   * popup as open, shows the overlay, sizes the container, restores the saved filter text, wires
   * listeners and runs the first search.
   */
  public void initialize (final AbstractActivity activity, int source, String orderIdentifier) {
    this.activity = activity;
    // Set here and set back to POPUP_OPEN_NOTHING only by closePopup.
    this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_CUSTOMERS);
    this.source = source;
    this.orderIdentifier = orderIdentifier;
    // The visible display frame of the window's decor view gives the usable area, and the margins
    // below are fractions of it.
    Rect displaySize = new Rect();
    Window window = this.activity.getWindow();
    this.activity.showOverlay();
    window.getDecorView().getWindowVisibleDisplayFrame(displaySize);

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    // On non-smartphones the panel is inset 10% of the width on each side and 2% of the height top
    // and bottom; for a 1000 x 800 frame that is 100 px sides and 16 px top and bottom.
    // Smartphones keep the 2% vertical inset and get no side inset.
    if(!Util.isSmartphone(this.activity)) {
      layoutParams.setMargins((int) (displaySize.width() * 0.10f), (int) (displaySize.height() * 0.02f), (int) (displaySize.width() * 0.10f), (int) (displaySize.height() * 0.02f));
    } else {
      layoutParams.setMargins((int) (displaySize.width() * 0.0f), (int) (displaySize.height() * 0.02f), (int) (displaySize.width() * 0.0f), (int) (displaySize.height() * 0.02f));
    }
    this.findViewById(R.id.customerSelectorContainer).setLayoutParams(layoutParams);

    // Restores the filter text kept in SessionManager from an earlier session, and shows the reset
    // button so it can be cleared. Setting the text also fires the TextWatcher once setListeners
    // has attached it; here it is attached later, so no delayed search is queued by this line.
    if(!"".equals(SessionManager.getCustomerFilterText(this.getContext()))) {
      ((EditText) this.findViewById(R.id.customerSelectorTextSearch)).setText(SessionManager.getCustomerFilterText(this.getContext()));
      this.findViewById(R.id.customerSelectorResetArticleSearch).setVisibility(VISIBLE);
    }


    // The reset control is a TextView drawn with the FontAwesome typeface, so its text renders as
    // an icon.
    TextView resetArticleSearchButton = (TextView) this.findViewById(R.id.customerSelectorResetArticleSearch);
    resetArticleSearchButton.setTypeface(FontManager.getFontAwesomeTypeface(this.getContext()));

    recyclerViewPriceList = (RecyclerView) findViewById(R.id.customerSelectorRecyclerViewPriceList);
    recyclerViewPriceList.setLayoutManager(new LinearLayoutManager(this.getContext()));

    recyclerView = (RecyclerView) findViewById(R.id.customerSelectorRecyclerView);
    recyclerLayoutManager = new LinearLayoutManager(this.getContext());
    recyclerView.setLayoutManager(recyclerLayoutManager);
    // When the list is scrolled near its end, the endless listener calls updateSearch, which loads
    // the next page of 30 and appends it.
    recyclerViewScrollListener = new EndlessRecyclerViewScrollListener(recyclerLayoutManager) {
      @Override
      public void onLoadMore (int page, int totalItemsCount, RecyclerView view) {
        updateSearch();
      }
    };
    recyclerView.addOnScrollListener(recyclerViewScrollListener);

    // Pull-to-refresh restarts from page 0; startNewSearch also clears the refreshing spinner.
    swipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.customerSelectorSwipeContainer);
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh () {
        startNewSearch();
      }
    });
    swipeRefreshLayout.setColorSchemeResources(R.color.colorRed, R.color.colorRed, R.color.colorRed, R.color.colorRed);

    // Must run before startNewSearch, because it initialises lastYearOrder and notOrderThisYear,
    // which searchCustomers unboxes.
    setListeners();

    // For the first 1200 ms the close control has no listener and is hidden behind
    // popupCloseDisabled, so a tap or clickPopupClose during that time does nothing; callOnClick
    // returns false with no listener set.
    this.findViewById(R.id.popupClose).setOnClickListener(null);
    this.findViewById(R.id.popupCloseDisabled).setVisibility(View.VISIBLE);
    this.findViewById(R.id.popupClose).setVisibility(View.GONE);
    // After 1200 ms the enabled close control is shown and wired to closePopup; this Handler is
    // bound to the calling thread's looper, so initialize is expected on the UI thread.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        CustomerSelector.this.findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
        CustomerSelector.this.findViewById(R.id.popupClose).setVisibility(View.VISIBLE);
        CustomerSelector.this.findViewById(R.id.popupClose).setOnClickListener(new OnClickListener(){
          @Override
          public void onClick(View v) {
            closePopup();
          }
        });
      }
    }, 1200);

    // Loads all price lists from the database adapter, lets each one resolve its currency against
    // the activity, then closes the adapter before the list is bound to the RecyclerView.
    it.vallelor.agenti.database.adapter.PriceListAdapter priceListAdapterDB = new it.vallelor.agenti.database.adapter.PriceListAdapter(activity);
    priceListAdapterDB.open();
    List<PriceList> priceListList = priceListAdapterDB.getAll();
    for(int i=0;i<priceListList.size();i++) {
      priceListList.get(i).setCurrency(activity);
    }
    priceListAdapterDB.close();
    this.priceLists = priceListList;
    this.priceListAdapter = new PriceListAdapter(activity, this.priceLists);
    recyclerViewPriceList.setAdapter(priceListAdapter);

    // First search with offset 0, using whatever filter text was restored above.
    startNewSearch();

  }

  /**
   * Empties every new-customer field except the payment description, and rebinds the price-list
   * RecyclerView with a fresh adapter over the same priceLists objects.
   */
  public void clearNewCustomerForm () {
    ((TextView) findViewById(R.id.newCustomerBusinessName)).setText("");
    ((TextView) findViewById(R.id.newCustomerVat)).setText("");
    ((TextView) findViewById(R.id.newCustomerFiscalCode)).setText("");
    ((TextView) findViewById(R.id.newCustomerAddress)).setText("");
    ((TextView) findViewById(R.id.newCustomerAddressNumber)).setText("");
    ((TextView) findViewById(R.id.newCustomerPostalCode)).setText("");
    ((TextView) findViewById(R.id.newCustomerCity)).setText("");
    ((TextView) findViewById(R.id.newCustomerProvince)).setText("");
    ((TextView) findViewById(R.id.newCustomerPhone)).setText("");
    ((TextView) findViewById(R.id.newCustomerFax)).setText("");
    ((TextView) findViewById(R.id.newCustomerMobile)).setText("");
    ((TextView) findViewById(R.id.newCustomerMobile2)).setText("");
    ((TextView) findViewById(R.id.newCustomerEmail)).setText("");
    ((TextView) findViewById(R.id.newCustomerEmail2)).setText("");
    ((TextView) findViewById(R.id.newCustomerEmailPec)).setText("");
    ((TextView) findViewById(R.id.newCustomerRefereer)).setText("");
    ((TextView) findViewById(R.id.newCustomerSdi)).setText("");
    ((TextView) findViewById(R.id.newCustomerFirstDiscount)).setText("");
    ((TextView) findViewById(R.id.newCustomerSecondDiscount)).setText("");
    ((TextView) findViewById(R.id.newCustomerThirdDiscount)).setText("");
    this.priceListAdapter = new PriceListAdapter(activity, this.priceLists);
    recyclerViewPriceList.setAdapter(priceListAdapter);
  }

  /**
   * Wires reset, focus, search button, filter switches, debounced text search, the new-customer
   * button and the save handler; it also resets both filter flags to false, so calling it again
   * clears active filters.
   */
  public void setListeners () {

    // Reset clears both the field and the persisted filter text, drops focus, hides itself and the
    // soft keyboard, then searches from page 0 with an empty filter.
    this.findViewById(R.id.customerSelectorResetArticleSearch).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick (View v) {
        ((EditText) CustomerSelector.this.findViewById(R.id.customerSelectorTextSearch)).setText("");
        SessionManager.setCustomerFilterText(CustomerSelector.this.activity, "");
        CustomerSelector.this.findViewById(R.id.customerSelectorTextSearch).clearFocus();
        CustomerSelector.this.findViewById(R.id.customerSelectorResetArticleSearch).setVisibility(GONE);
        InputMethodManager imm = ((InputMethodManager) CustomerSelector.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE));
        // getCurrentFocus can be null when nothing has focus, and hideSoftInputFromWindow needs a
        // window token, so the keyboard is hidden only when a focused view exists.
        if(CustomerSelector.this.activity.getCurrentFocus() != null) {
          imm.hideSoftInputFromWindow(CustomerSelector.this.activity.getCurrentFocus().getWindowToken(), 0);
        }
        startNewSearch();
      }
    });

    // The reset button appears whenever the search field gains focus, and on focus loss it hides
    // only if the trimmed text is empty, so a filled filter keeps its reset button.
    this.findViewById(R.id.customerSelectorTextSearch).setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange (View v, boolean hasFocus) {
        if(hasFocus) {
          CustomerSelector.this.findViewById(R.id.customerSelectorResetArticleSearch).setVisibility(VISIBLE);
        } else {
          if(((EditText) CustomerSelector.this.findViewById(R.id.customerSelectorTextSearch)).getText().toString().trim().length() == 0) {
            CustomerSelector.this.findViewById(R.id.customerSelectorResetArticleSearch).setVisibility(GONE);
          }
        }
      }
    });

    // The search button simulates the Done action on the field; no search is started here
    // directly, so results come from the text watcher's delayed search or any editor-action
    // handling elsewhere.
    this.findViewById(R.id.customerSelectorButtonSearch).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        ((EditText) CustomerSelector.this.findViewById(R.id.customerSelectorTextSearch)).onEditorAction(EditorInfo.IME_ACTION_DONE);
      }
    });

    lastYearOrder = false;
    notOrderThisYear = false;


    // The two filter switches are shown only for a non-zero session role on a device not flagged
    // as a smartphone; on other devices the filters cannot be turned on.
    if(SessionManager.getRole(this.getContext()) != 0 && !Constant.getInstance().getSmartphone()) {
      this.findViewById(R.id.customerSelectorHeaderSeparator1B).setVisibility(VISIBLE);
      this.findViewById(R.id.customerSFContainerLinearLayout).setVisibility(VISIBLE);

      switchFilterCustomerOrderLastYear = (Switch) this.findViewById(R.id.switchFilterCustomerOrderLastYear);
      switchFilterCustomerNotOrderCurrentYear = (Switch) this.findViewById(R.id.switchFilterCustomerNotOrderCurrentYear);
      switchFilterCustomerOrderLastYear.setChecked(false);
      switchFilterCustomerNotOrderCurrentYear.setChecked(false);

      // Each switch updates its flag and restarts from page 0, so toggling both quickly runs two
      // searches.
      switchFilterCustomerOrderLastYear.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          lastYearOrder = isChecked;
          startNewSearch();
        }
      });

      switchFilterCustomerNotOrderCurrentYear.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
          notOrderThisYear = isChecked;
          startNewSearch();
        }
      });
    }



    ((EditText) this.findViewById(R.id.customerSelectorTextSearch)).addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) { }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Debounce: each change records its time and posts a check for 600 ms later. Typing at t=0
        // and t=400 posts checks for t=600 and t=1000; the first sees 600 < 400+600 and does
        // nothing, the second sees 1000 >= 1000 and searches once.
        lastEditTextModifiedTimestamp = System.currentTimeMillis();
        startSearchHandler = new Handler();
        startSearchHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // search only once typing has paused for 600 ms
            if(System.currentTimeMillis() >= (lastEditTextModifiedTimestamp + 600)) {
              // The trimmed filter text is saved to SessionManager before searching, so the next
              // initialize restores it.
              SessionManager.setCustomerFilterText(CustomerSelector.this.activity, ((EditText) CustomerSelector.this.findViewById(R.id.customerSelectorTextSearch)).getText().toString().trim());
              startNewSearch();
            }

          }
        }, 600);

      }
    });


    // Switches the panel from the customer list to the new-customer form and clears the form;
    // closePopup reverses this switch.
    this.findViewById(R.id.customerSelectorButtonNew).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick (View v) {
        CustomerSelector.this.findViewById(R.id.customerSelectorExistent).setVisibility(GONE);
        CustomerSelector.this.findViewById(R.id.customerSelectorNew).setVisibility(VISIBLE);
        ((TextView) CustomerSelector.this.findViewById(R.id.customerSelectorTitle)).setText("Nuovo Cliente");
        CustomerSelector.this.clearNewCustomerForm();
      }
    });


    // Runs on ACTION_DOWN rather than on a click, and the listener returns true for every event,
    // which consumes the touch so no click listener on this button fires.
    this.findViewById(R.id.buttonSaveFormNewCustomer).setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
          // Every check runs in turn, with no early exit, so all invalid fields get the error
          // background at once; valid fields are reset to the normal background.
          boolean error = false;
          if(TextUtils.isEmpty(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerBusinessName)).getText().toString())) {
            error = true;
            CustomerSelector.this.findViewById(R.id.newCustomerBusinessName).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item_error));
          } else {
            CustomerSelector.this.findViewById(R.id.newCustomerBusinessName).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item));
          }
          // VAT is optional; when filled, it is upper-cased and must match the country-prefixed
          // pattern, for example IT followed by 11 digits.
          if(!TextUtils.isEmpty(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerVat)).getText().toString().trim()) && !((EditText) CustomerSelector.this.findViewById(R.id.newCustomerVat)).getText().toString().trim().toUpperCase().matches("((ATU|DK|FI|HU|LU|MT|SI)[0-9]{8}|(BE|BG)[0-9]{9,10}|(ES([0-9]|[A-Z])[0-9]{7}([A-Z]|[0-9]))|(HR|IT|LV)[0-9]{11}|CY[0-9]{8}[A-Z]|CZ[0-9]{8,10}|(DE|EE|EL|GB|PT)[0-9]{9}|FR[A-Z0-9]{2}[0-9]{8}[A-Z0-9]|IE[0-9]{7}[A-Z0-9]{2}|LT[0-9]{9}([0-9]{3})?|NL[0-9]{9}B([0-9]{2})|PL[0-9]{10}|RO[0-9]{2,10}|SK[0-9]{10}|SE[0-9]{12})")) {
            error = true;
            CustomerSelector.this.findViewById(R.id.newCustomerVat).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item_error));
          } else {
            CustomerSelector.this.findViewById(R.id.newCustomerVat).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item));
          }
          // The fiscal code is optional and marked as an error only when it is non-empty, does not
          // match the 16-character letter and digit pattern, and the VAT field also fails the VAT
          // pattern.
          if(!TextUtils.isEmpty(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerFiscalCode)).getText().toString().trim()) && !((EditText) CustomerSelector.this.findViewById(R.id.newCustomerFiscalCode)).getText().toString().trim().matches("[a-zA-Z]{6}[0-9]{2}[a-zA-Z][0-9]{2}[a-zA-Z][0-9]{3}[a-zA-Z]") && !((EditText) CustomerSelector.this.findViewById(R.id.newCustomerVat)).getText().toString().trim().toUpperCase().matches("((ATU|DK|FI|HU|LU|MT|SI)[0-9]{8}|(BE|BG)[0-9]{9,10}|(ES([0-9]|[A-Z])[0-9]{7}([A-Z]|[0-9]))|(HR|IT|LV)[0-9]{11}|CY[0-9]{8}[A-Z]|CZ[0-9]{8,10}|(DE|EE|EL|GB|PT)[0-9]{9}|FR[A-Z0-9]{2}[0-9]{8}[A-Z0-9]|IE[0-9]{7}[A-Z0-9]{2}|LT[0-9]{9}([0-9]{3})?|NL[0-9]{9}B([0-9]{2})|PL[0-9]{10}|RO[0-9]{2,10}|SK[0-9]{10}|SE[0-9]{12})")) {
            error = true;
            CustomerSelector.this.findViewById(R.id.newCustomerFiscalCode).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item_error));
          } else {
            CustomerSelector.this.findViewById(R.id.newCustomerFiscalCode).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item));
          }
          // The three e-mail fields are each optional and checked with Android's
          // Patterns.EMAIL_ADDRESS when filled.
          if(!TextUtils.isEmpty(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerEmail)).getText().toString().trim()) && !android.util.Patterns.EMAIL_ADDRESS.matcher(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerEmail)).getText().toString().trim()).matches()) {
            error = true;
            CustomerSelector.this.findViewById(R.id.newCustomerEmail).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item_error));
          } else {
            CustomerSelector.this.findViewById(R.id.newCustomerEmail).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item));
          }
          if(!TextUtils.isEmpty(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerEmail2)).getText().toString().trim()) && !android.util.Patterns.EMAIL_ADDRESS.matcher(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerEmail2)).getText().toString().trim()).matches()) {
            error = true;
            CustomerSelector.this.findViewById(R.id.newCustomerEmail2).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item_error));
          } else {
            CustomerSelector.this.findViewById(R.id.newCustomerEmail2).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item));
          }
          if(!TextUtils.isEmpty(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerEmailPec)).getText().toString().trim()) && !android.util.Patterns.EMAIL_ADDRESS.matcher(((EditText) CustomerSelector.this.findViewById(R.id.newCustomerEmailPec)).getText().toString().trim()).matches()) {
            error = true;
            CustomerSelector.this.findViewById(R.id.newCustomerEmailPec).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item_error));
          } else {
            CustomerSelector.this.findViewById(R.id.newCustomerEmailPec).setBackground(ContextCompat.getDrawable(CustomerSelector.this.getContext(), R.drawable.discount_item));
          }
          // On any error only a dialog is shown; its button has no action, so the form stays open
          // with the marked fields.
          if(error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSelector.this.activity);
            builder.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti")
                    .setPositiveButton("Correggi", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                      }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
          } else {
            try {
              // The selected price lists are collected before any insert, from the isSelected()
              // flags set through the price-list adapter.
              List<PriceList> selectedPriceListList = new ArrayList<>();
              for(PriceList priceList : CustomerSelector.this.priceLists) {
                if(priceList.isSelected()) {
                  selectedPriceListList.add(priceList);
                }
              }
              it.vallelor.agenti.database.adapter.CustomerAdapter customerAdapter = new it.vallelor.agenti.database.adapter.CustomerAdapter(CustomerSelector.this.activity);
              LocalCustomerAdapter localCustomerAdapter = new LocalCustomerAdapter(CustomerSelector.this.activity);
              customerAdapter.open();
              localCustomerAdapter.open();
              // The new code is "NUOVO_" plus the session counter left-padded to 3 characters;
              // suspendOrder later recognises new customers by this prefix.
              String newCustomerCode = "NUOVO_" + StringHelper.leftPad(SessionManager.getNextNewCustomerCount(CustomerSelector.this.activity)+"", 3, '0');
              SessionManager.setNextNewCustomerCount(CustomerSelector.this.activity, SessionManager.getNextNewCustomerCount(CustomerSelector.this.activity));
              // The same trimmed field values go to two stores, the main customer adapter and the
              // local one, with the same code; address and street number are joined with one
              // space.
              Customer newCustomer = customerAdapter.insertNewCustomer(
                      3,
                      newCustomerCode,
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerBusinessName)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerVat)).getText().toString().trim().toUpperCase(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerFiscalCode)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerAddress)).getText().toString().trim()+" "+((TextView) CustomerSelector.this.findViewById(R.id.newCustomerAddressNumber)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPostalCode)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerCity)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerProvince)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPhone)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerFax)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerMobile)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerMobile2)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerEmail)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerEmail2)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerEmailPec)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerRefereer)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerSdi)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerFirstDiscount)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerSecondDiscount)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerThirdDiscount)).getText().toString().trim()
              );
              customerAdapter.close();

              Customer newLocalCustomer = localCustomerAdapter.insertNewCustomer(
                      3,
                      newCustomerCode,
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerBusinessName)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerVat)).getText().toString().trim().toUpperCase(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerFiscalCode)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerAddress)).getText().toString().trim()+" "+((TextView) CustomerSelector.this.findViewById(R.id.newCustomerAddressNumber)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPostalCode)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerCity)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerProvince)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPhone)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerFax)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerMobile)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerMobile2)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerEmail)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerEmail2)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerEmailPec)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerRefereer)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerSdi)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerFirstDiscount)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerSecondDiscount)).getText().toString().trim(),
                      ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerThirdDiscount)).getText().toString().trim()
              );
              localCustomerAdapter.close();

              // Everything after the customer rows runs only if both inserts returned a customer;
              // if either is null, nothing else is linked, no dialog appears and the form stays
              // open.
              if(newCustomer != null && newLocalCustomer != null) {
                EmployeeCustomerAdapter employeeCustomerAdapter = new EmployeeCustomerAdapter(CustomerSelector.this.activity);
                employeeCustomerAdapter.open();
                // Links the new customer to the session employee in both stores, each with that
                // store's own customer id.
                employeeCustomerAdapter.insert(SessionManager.getEmployeeId(CustomerSelector.this.activity), newCustomer.getId());
                employeeCustomerAdapter.close();

                LocalEmployeeCustomerAdapter localEmployeeCustomerAdapter = new LocalEmployeeCustomerAdapter(CustomerSelector.this.activity);
                localEmployeeCustomerAdapter.open();
                localEmployeeCustomerAdapter.insert(SessionManager.getEmployeeId(CustomerSelector.this.activity), newLocalCustomer.getId());
                localEmployeeCustomerAdapter.close();

                // The main store links the customer to the existing price-list ids directly.
                CustomerPriceListAdapter customerPriceListAdapter = new CustomerPriceListAdapter(CustomerSelector.this.activity);
                customerPriceListAdapter.open();
                for(PriceList priceList : selectedPriceListList) {
                  customerPriceListAdapter.insertRow(newCustomer.getId(), priceList.getId());
                }
                customerPriceListAdapter.close();

                // The local store gets a new price-list row per selected list, copied from its
                // code and currency id, and the customer is linked to that new row's id.
                LocalPriceListAdapter localPriceListAdapter = new LocalPriceListAdapter(CustomerSelector.this.activity);
                localPriceListAdapter.open();
                LocalCustomerPriceListAdapter localCustomerPriceListAdapter = new LocalCustomerPriceListAdapter(CustomerSelector.this.activity);
                localCustomerPriceListAdapter.open();
                for(PriceList priceList : selectedPriceListList) {
                  PriceList newLocalPriceList = localPriceListAdapter.insertRow(priceList.getCode(), priceList.getCurrencyId());
                  localCustomerPriceListAdapter.insertRow(newLocalCustomer.getId(), newLocalPriceList.getId());
                }
                localCustomerPriceListAdapter.close();
                localPriceListAdapter.close();

                // A payment is created and linked only when a payment description was entered; the
                // main and local stores are handled independently, each linked only if its own
                // insert returned non-null.
                if(((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPaymentDescription)).getText().toString().trim().length() > 0) {
                  PaymentAdapter paymentAdapter = new PaymentAdapter(CustomerSelector.this.activity);
                  paymentAdapter.open();
                  Payment newPayment = paymentAdapter.insert("", ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPaymentDescription)).getText().toString().trim());
                  paymentAdapter.close();
                  if(newPayment != null) {
                    CustomerPaymentAdapter customerPaymentAdapter = new CustomerPaymentAdapter(CustomerSelector.this.activity);
                    customerPaymentAdapter.open();
                    customerPaymentAdapter.insert(newCustomer.getId(), newPayment.getId());
                    customerPaymentAdapter.close();
                  }

                  LocalPaymentAdapter localPaymentAdapter = new LocalPaymentAdapter(CustomerSelector.this.activity);
                  localPaymentAdapter.open();
                  Payment newLocalPayment = localPaymentAdapter.insert("", ((TextView) CustomerSelector.this.findViewById(R.id.newCustomerPaymentDescription)).getText().toString().trim());
                  localPaymentAdapter.close();
                  if(newLocalPayment != null) {
                    LocalCustomerPaymentAdapter localCustomerPaymentAdapter = new LocalCustomerPaymentAdapter(CustomerSelector.this.activity);
                    localCustomerPaymentAdapter.open();
                    localCustomerPaymentAdapter.insert(newLocalCustomer.getId(), newLocalPayment.getId());
                    localCustomerPaymentAdapter.close();
                  }
                }

                // Discounts are read back from the inserted customer in first, second, third
                // order, the same order the row-tap callback supplies them to selectCustomer.
                List<Integer> discounts = new ArrayList<>();
                discounts.add(newCustomer.getDiscountFirst());
                discounts.add(newCustomer.getDiscountSecond());
                discounts.add(newCustomer.getDiscountThird());

                CustomerSelector.this.clearNewCustomerForm();
                // A customer just created is selected with a last-year articles count of 0,
                // passing through the same suspend or duplicate logic as a tapped row.
                CustomerSelector.this.selectCustomer(newCustomer.getId(), newCustomer.getCode(), newCustomer.getCompleteName(), 0, discounts);
              }
            } catch (Exception e) {
              // Any exception in the save sequence is printed and reported with a generic retry
              // dialog; rows written before the exception stay, since nothing here removes them.
              e.printStackTrace();
              AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSelector.this.activity);
              builder.setMessage("si è verificato un errore, riprovare")
                      .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                      });
              AlertDialog dialog = builder.create();
              dialog.show();
            }


          }
        }
        return true;
      }
    });

  }

  /**
   * Routes an external close request through the close control, so it has no effect during the
   * first 1200 ms after initialize, while that control has no listener.
   */
  public void clickPopupClose () {
    this.findViewById(R.id.popupClose).callOnClick();
  }

  public void closePopup () {
    // se è aperto il form per inserire un nuovo cliente lo chiudo e torno alla selezione di un cliente esistente
    if(this.findViewById(R.id.customerSelectorNew).getVisibility() == VISIBLE) {
      this.findViewById(R.id.customerSelectorExistent).setVisibility(VISIBLE);
      this.findViewById(R.id.customerSelectorNew).setVisibility(GONE);
      ((TextView) this.findViewById(R.id.customerSelectorTitle)).setText("Seleziona Cliente");
    } else { // se no chiudo tutto
      this.activity.hideCustomerSelector();
      // Resets the value that initialize sets on opening.
      this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
    }
  }




  /**
   * Builds the condition map for getByParams and loads one page. With offset 2 and limit "30" the
   * query skips "60" rows. offset 0 replaces the list and adapter; later pages append.
   */
  public void searchCustomers (String search, Boolean filterLastYearOrder, Boolean filterNotOrderThisYear, String order, String orderType, String limit) {
    it.vallelor.agenti.database.adapter.CustomerAdapter customerAdapter = new it.vallelor.agenti.database.adapter.CustomerAdapter(this.activity);
    customerAdapter.open();
    Map<String, String> conditions = new ArrayMap<>();

    // Role 0 restricts to customers of the user found by the session username; any other role
    // restricts to customers linked to the session employee id.
    if(SessionManager.getUser(CustomerSelector.this.activity).getRole() == 0) {
      UserAdapter userAdapter = new UserAdapter(CustomerSelector.this.activity);
      conditions.put("customers.user", "" + userAdapter.findByUsername(SessionManager.getUsername(CustomerSelector.this.activity)).getId());
    } else {
      conditions.put("employee_customers.employee", "" + SessionManager.getEmployeeId(CustomerSelector.this.activity));
    }

    if(search.length() > 0) {
      // The text is matched with LIKE against twelve columns, each single quote doubled before
      // being placed in the SQL literal, so "D'Amico" becomes '%D''Amico%'. An empty search adds
      // no text condition.
      conditions.put("orGroup1", "(code LIKE '%"+search.replace("'", "''")+"%' OR first_name LIKE '%"+search.replace("'", "''")+"%' OR last_name LIKE '%"+search.replace("'", "''")+"%' OR vat LIKE '%"+search.replace("'", "''")+"%' OR fiscal_code LIKE '%"+search.replace("'", "''")+"%' OR address LIKE '%"+search.replace("'", "''")+"%' OR postal_code LIKE '%"+search.replace("'", "''")+"%' OR city LIKE '%"+search.replace("'", "''")+"%' OR province LIKE '%"+search.replace("'", "''")+"%' OR email LIKE '%"+search.replace("'", "''")+"%' OR email_alternative LIKE '%"+search.replace("'", "''")+"%' OR email_pec LIKE '%"+search.replace("'", "''")+"%')");
    }
    // The flags are unboxed here, so both must be non-null; setListeners guarantees that before
    // the first search.
    if(filterNotOrderThisYear) {
      conditions.put("orGroup2", "(ordered != 1)");
    }
    if(filterLastYearOrder) {
      conditions.put("orGroup3", "( customer_article_last_years_count > 0)");
    }

    // Results are sorted by the given column and direction; the offset is multiplied by the page
    // size 30, which matches the limit both callers pass.
    List<Customer> customerList = customerAdapter.getByParams(conditions, order, orderType, offset*30 + "", limit);
    // Each customer loads its payment data before being shown.
    for(int i = 0; i < customerList.size(); i++) {
      Customer customer = customerList.get(i);
      customer.setPayment(this.activity);
    }

    this.findViewById(R.id.customerMiniLoadingProgressBar).setVisibility(View.GONE);

    // An empty later page sets offset to -1 and returns, leaving the list as it was; updateSearch
    // then stops loading pages.
    if(customerList.isEmpty() && offset != 0) {
      offset = -1;
      return;
    }

    // Page 0 builds a new adapter, which also discards the results of any earlier search.
    if(offset == 0) {
      this.resultList = customerList;
      this.listAdapter = new CustomerAdapter(this.activity, this.resultList, new CustomerAdapter.OnCustomerClickListener() {
        @Override
        public void onItemClick (int customerId, String customerCode, String customerName, int lastYearArticlesCount, List<Integer> discounts) {
          selectCustomer(customerId, customerCode, customerName, lastYearArticlesCount, discounts);
        }
      }, new CustomerAdapter.OnDiscountChangeListener() {
        // Discount edits in a row are queued as a remote call with the discount JSON, handled by a
        // background worker; exceptions from starting it are only printed.
        @Override
        public void onTextChange(JSONObject discount) {
          try {
            InsertRemoteCallBackgroundWorker insertRemote = new InsertRemoteCallBackgroundWorker(CustomerSelector.this.activity);
            insertRemote.execute(RemoteCall.DISPATCH_ACTION_CUSTOMER_DISCOUNT, discount.toString());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      this.recyclerView.setAdapter(this.listAdapter);
      // An empty first page hides the swipe container and shows the empty view; a non-empty one
      // restores them.
      if(customerList.isEmpty()) {
        this.swipeRefreshLayout.setVisibility(View.GONE);
        this.findViewById(R.id.customerSelectorEmptyView).setVisibility(View.VISIBLE);
      } else {
        this.swipeRefreshLayout.setVisibility(View.VISIBLE);
        this.findViewById(R.id.customerSelectorEmptyView).setVisibility(View.GONE);
      }
    } else {
      // Later pages are appended to the list the adapter already holds, so notifyDataSetChanged is
      // enough to show them.
      this.resultList.addAll(customerList);
      this.listAdapter.notifyDataSetChanged();
    }
  }


  /**
   * Hides the keyboard, then branches on source. Catalog: a different customer either asks to
   * suspend a non-empty cart or suspends straight away; the same customer just closes the popup.
   * Manage orders: a chosen customer with their own cart asks first; otherwise a non-empty current
   * cart asks to save, else the order is duplicated.
   */
  private void selectCustomer (int customerId, String customerCode, String customerName, int lastYearCustomerOrdersArticlesCount, List<Integer> discounts) {
    InputMethodManager imm = (InputMethodManager) CustomerSelector.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if(CustomerSelector.this.activity.getCurrentFocus() != null) {
      imm.hideSoftInputFromWindow(CustomerSelector.this.activity.getCurrentFocus().getWindowToken(), 0);
    }

    if(this.source == SOURCE_CATALOG) {
      // Reselecting the customer already in the session leaves the cart untouched and only hides
      // the popup.
      if(SessionManager.getSelectedCustomerId(CustomerSelector.this.activity) != customerId) {
        if(SessionManager.getCartTotal(CustomerSelector.this.activity) > 0) {
          showSuspendAlert(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
        } else {
          suspendOrder(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
        }
      } else {
        CustomerSelector.this.activity.hideCustomerSelector();
      }
    } else if(this.source == SOURCE_MANAGEORDERS) {
      // The chosen customer's own cart total is looked up by customer code, separately from the
      // current cart.
      if(SessionManager.getCustomerCartTotal(CustomerSelector.this.activity, customerCode) > 0) {
        AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSelector.this.activity);
        builder.setMessage("Cliente con ordine sospeso.\nProcedendo con la duplicazione, gli articoli inseriti nell'ordine in sospeso per questo cliente verranno cancellati.")
                .setPositiveButton("Duplica", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // Duplica first confirms saving a current cart that has items and belongs to a
                    // different customer; otherwise it clones straight away.
                    if(SessionManager.getCartTotal(CustomerSelector.this.activity) > 0 && !(SessionManager.getSelectedCustomerId(CustomerSelector.this.activity) == customerId)) {
                      showSuspendAlert(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
                    } else {
                      cloneOrder(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
                    }
                  }
                })
                .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                  }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
      } else {
        // On this path any non-empty current cart triggers the save prompt, without comparing the
        // selected customer id.
        if(SessionManager.getCartTotal(CustomerSelector.this.activity) > 0) {
          showSuspendAlert(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
        } else {
          cloneOrder(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
        }
      }
    }
  }

  /**
   * Confirmation dialog whose Procedi button continues with suspendOrder or cloneOrder according
   * to source; Annulla does nothing and the popup stays open.
   */
  private void showSuspendAlert (int customerId, String customerCode, String customerName, int lastYearCustomerOrdersArticlesCount, List<Integer> discounts) {
    AlertDialog.Builder builder = new AlertDialog.Builder(CustomerSelector.this.activity);
    builder.setMessage("Selezionando un nuovo cliente l'attuale ordine sarà salvato.\nTroverete l'ordine in: \"Gestione Ordini\" o riselezionando il cliente.")
            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                if(CustomerSelector.this.source == SOURCE_CATALOG) {
                  suspendOrder(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
                } else if (CustomerSelector.this.source == SOURCE_MANAGEORDERS) {
                  cloneOrder(customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
                }
              }
            })
            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
              }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Parks the current customer's cart and selects the new customer in SessionManager, then
   * refreshes the activity's order state and hides the popup.
   */
  private void suspendOrder (int customerId, String customerCode, String customerName, int lastYearCustomerOrdersArticlesCount, List<Integer> discounts) {
    SessionManager.setSuspendedCartTimestamp(this.getContext(), System.currentTimeMillis());
    // These steps read the still-selected customer's code and name, so they must run before the
    // setSelectedCustomer calls below overwrite them.
    SessionManager.addSuspendedCustomerCode(this.getContext(), SessionManager.getSelectedCustomerCode(this.getContext()));

    SessionManager.setSuspendedCustomerName(this.getContext(), SessionManager.getSelectedCustomerCode(this.getContext()), SessionManager.getSelectedCustomerName(this.getContext()));
    // Id, code, name, last-year articles count and discounts together replace the session's
    // selected customer.
    SessionManager.setSelectedCustomerId(this.getContext(), customerId);
    SessionManager.setSelectedCustomerCode(this.getContext(), customerCode);
    SessionManager.setSelectedCustomerName(this.getContext(), customerName);
    SessionManager.setSelectedCustomerLastYearArticlesCount(this.getContext(), lastYearCustomerOrdersArticlesCount);
    SessionManager.setSelectedCustomerDiscounts(this.getContext(), discounts);

    // For a customer created in this popup (code containing "NUOVO_"), every new-customer field is
    // cleared, including the payment description that clearNewCustomerForm leaves.
    if(customerCode.indexOf("NUOVO_") >= 0) {
      ((TextView) this.findViewById(R.id.newCustomerBusinessName)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerVat)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerFiscalCode)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerAddress)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerAddressNumber)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerPostalCode)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerCity)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerProvince)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerPhone)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerFax)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerMobile)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerMobile2)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerEmail)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerEmail2)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerEmailPec)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerRefereer)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerSdi)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerFirstDiscount)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerSecondDiscount)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerThirdDiscount)).setText("");
      ((TextView) this.findViewById(R.id.newCustomerPaymentDescription)).setText("");
    }

    // The activity reloads its order state from the session before the popup is hidden.
    this.activity.updateSessionOrder();
    this.activity.hideCustomerSelector();
  }

  /**
   * Reached only from manage-orders paths, so the activity is cast to ManageOrdersActivity;
   * calling it with another source would throw ClassCastException.
   */
  private void cloneOrder(int customerId, String customerCode, String customerName, int lastYearCustomerOrdersArticlesCount, List<Integer> discounts) {
    // The duplicate replaces the chosen customer's suspended cart, as the Duplica warning says.
    SessionManager.removeCustomerCartArticles(this.activity, customerCode);
    // Both the customer's cart and its "temp" variant are emptied before duplicating, so the copy
    // starts from an empty cart for that customer.
    SessionManager.removeCustomerCartArticles(this.activity, customerCode, "temp");
    ((ManageOrdersActivity) this.activity).cloneOrder(this.orderIdentifier, customerId, customerCode, customerName, lastYearCustomerOrdersArticlesCount, discounts);
  }

  /**
   * Shows the mini progress bar, resets to page 0 and clears the pull-to-refresh spinner, then
   * searches synchronously with the trimmed field text, current filters, first_name ascending, 30
   * rows.
   */
  private void startNewSearch () {
    this.findViewById(R.id.customerMiniLoadingProgressBar).setVisibility(View.VISIBLE);
    this.offset = 0;
    // searchCustomers runs on this thread and hides the progress bar itself, so the spinner is
    // turned off here rather than after a callback.
    swipeRefreshLayout.setRefreshing(false);
    searchCustomers(((EditText)this.findViewById(R.id.customerSelectorTextSearch)).getText().toString().trim(), lastYearOrder, notOrderThisYear, "first_name", "ASC", "30");
  }

  /**
   * Loads the next page unless an earlier empty page set offset to -1; the increment happens
   * before the query, so the page requested is offset+1.
   */
  private void updateSearch () {
    if(this.offset == -1) return;
    this.findViewById(R.id.customerMiniLoadingProgressBar).setVisibility(View.VISIBLE);
    this.offset++;
    searchCustomers(((EditText)this.findViewById(R.id.customerSelectorTextSearch)).getText().toString().trim(), lastYearOrder, notOrderThisYear, "first_name", "ASC", "30");
  }

}
