/*
 * Runs a checkout popup in which the user picks or creates a delivery address, sets a date, notes
 * and extra emails, reviews a summary and sends the order. setCustomerShippingsAdapter must be
 * called first: it stores the activity, the cart articles keyed by code and the invoice customer,
 * lays out the popup and wires the buttons through setListeners. Four panels (selector, delivery
 * detail, new-address form and summary) share one container, and the touch handlers switch which
 * one is visible; closePopup steps back one panel at a time. The send button builds a JSON payload
 * from the session cart, the stored articles and the chosen address, and after a confirmation
 * dialog it passes the payload to the activity.
 */
package it.vallelor.agenti.customView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import it.vallelor.agenti.CartActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.CustomerShippingAdapter;
import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.database.adapter.ShippingCostAdapter;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.CustomerShipping;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.database.entity.ShippingCost;
import it.vallelor.agenti.library.DateTimeHelper;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.Util;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the checkout state between touches: the chosen address, whether it is a new one, and the
 * JSON built for it. The current step is not stored in a field; it is read back from which
 * inflated panel is visible.
 */
public class Checkout extends RelativeLayout {

    /**
     * Set by setCustomerShippingsAdapter. The handlers and populate methods all go through it, for
     * the session, fonts and dialogs, so none of them may run before that call.
     */
    private CartActivity activity;
    /**
     * Taken from the last article passed to setCustomerShippingsAdapter. It is the billing party
     * in the summary and in the payload, and its discounts and price lists feed the order rows.
     */
    public Customer invoiceCustomer;
    /**
     * The address picked in the selector list. An entry with id 0 makes both the summary and the
     * payload use the invoice customer's own data instead of this entry's fields.
     */
    public CustomerShipping selectedCustomerShipping;
    /**
     * True only after the new-address form has been saved. It makes the summary read the form
     * fields and the payload send newCustomerShippingJson. It is reset to false when the popup is
     * set up and when a list entry is picked.
     */
    public boolean newCustomerShipping;
    /**
     * Built by the save button from the form fields, with is_new set to 1. It is sent as the
     * second customers entry while newCustomerShipping is true.
     */
    private JSONObject newCustomerShippingJson;
    /**
     * Catalogue entries keyed by article code. When sending, each cart row is looked up here for
     * its dimensions, units, description, currency and price-list code.
     */
    public Map<String, Article> articles;


    public Checkout(Context context) {
        super(context);
        init(null);
    }

    public Checkout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Checkout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public Checkout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Inflates the checkout layout into this view as its parent, so every findViewById below
     * searches the inflated panels. All four constructors come through here.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_checkout, this);
    }

    /**
     * Entry point for each checkout. It clears the new-address flag, records the activity and
     * marks the checkout popup as open, then rebuilds the article map and the address list and
     * shows the selector panel. A repeated call replaces the map, the adapter and the touch
     * listeners.
     */
    public void setCustomerShippingsAdapter(final CartActivity activity, List<Article> cartArticleBeansList) {
        newCustomerShipping = false;
        this.activity = activity;
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_CHECKOUT);
        CustomerShippingAdapter adapter;

        articles = new ArrayMap<>();
        // Each article overwrites invoiceCustomer, so with several articles the last one's
        // customer is kept, and an empty list leaves the field as it was. When two articles share
        // a code, the map keeps only the later one.
        for (Article article : cartArticleBeansList) {
            invoiceCustomer = article.getRelativeCustomer();
            articles.put(article.getCode(), article);
        }
        // The visible display frame of the window's decor view gives the usable screen size, and
        // the popup margins below are derived from it.
        Rect rContainer = new Rect();
        Window window = this.activity.getWindow();
        this.activity.showOverlay();
        View root = window.getDecorView();
        root.getWindowVisibleDisplayFrame(rContainer);

        RelativeLayout.LayoutParams paramsPopup = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // On non-smartphones the popup is inset by 10% of the width on each side and 2% of the
        // height at top and bottom; phones keep only the vertical inset. For a 1000 x 800 frame
        // that gives 100 px left and right and 16 px top and bottom, or 0 and 16 px on a phone.
        if (!Util.isSmartphone(this.activity))
            paramsPopup.setMargins((int) (rContainer.width() * 0.10F), (int) (rContainer.height() * 0.02F), (int) (rContainer.width() * 0.10F), (int) (rContainer.height() * 0.02F));
        else
            paramsPopup.setMargins((int) (rContainer.width() * 0.00F), (int) (rContainer.height() * 0.02F), (int) (rContainer.width() * 0.00F), (int) (rContainer.height() * 0.02F));
        findViewById(R.id.checkoutContainer).setLayoutParams(paramsPopup);

        showOverlay();

        // Starts on the selector panel with the other three hidden, whatever step a previous
        // checkout ended on.
        findViewById(R.id.newCustomerShipping).setVisibility(GONE);
        findViewById(R.id.shippingDetail).setVisibility(GONE);
        findViewById(R.id.summary).setVisibility(GONE);
        findViewById(R.id.customerSelector).setVisibility(VISIBLE);


        // Picking an existing address drops any saved new address by clearing the flag. It then
        // moves straight to the delivery-detail panel and shows the back control.
        adapter = new CustomerShippingAdapter(this.activity, this.activity.shippings, new CustomerShippingAdapter.OnCustomerShippingClickListener() {
            @Override
            public void onItemClick(final CustomerShipping customerShipping) {
                selectedCustomerShipping = customerShipping;
                newCustomerShipping = false;
                showOverlay();
                findViewById(R.id.newCustomerShipping).setVisibility(GONE);
                findViewById(R.id.customerSelector).setVisibility(GONE);
                findViewById(R.id.summary).setVisibility(GONE);
                findViewById(R.id.shippingDetail).setVisibility(VISIBLE);
                ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Dettaglio Consegna");
                findViewById(R.id.sceneBack).setVisibility(VISIBLE);
            }
        });


        // The list is vertical and is backed by the activity's shippings list. The emptiness check
        // below uses the same list.
        RecyclerView shippingsRecyclerView = (RecyclerView) findViewById(R.id.customer_shipping_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        shippingsRecyclerView.setLayoutManager(layoutManager);
        shippingsRecyclerView.setAdapter(adapter);
        // With no stored addresses, the list is hidden and the empty view is shown in its place.
        if (this.activity.shippings.isEmpty()) {
            shippingsRecyclerView.setVisibility(GONE);
            findViewById(R.id.empty_view).setVisibility(VISIBLE);
        } else {
            shippingsRecyclerView.setVisibility(VISIBLE);
            findViewById(R.id.empty_view).setVisibility(GONE);
        }
        // When the user's role is 0, the option to email the order to the customer is hidden.
        if (SessionManager.getUser(this.activity).getRole() == 0)
            findViewById(R.id.shippingSendEmailToCustomerContainer).setVisibility(View.GONE);

        ((DatePicker) findViewById(R.id.shippingDate)).setMinDate(System.currentTimeMillis());
        // The date picker above is limited to today onward. The close button stays disabled for
        // 1200 ms, and only then is the enabled button shown and given its click listener. The
        // Handler posts to the calling thread's looper. Before the delay runs out, clickPopupClose
        // finds no click listener to call.
        int delay = 1200; // 1000 milliseconds == 1 second
        new Handler().postDelayed(new Runnable() {
            public void run() {
                findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
                findViewById(R.id.popupClose).setVisibility(View.VISIBLE);
                findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closePopup();
                    }
                });
            }
        }, delay);

        // Listeners are attached on every setup. setOnTouchListener replaces the previous
        // listener, so repeated setups do not stack handlers.
        setListeners();

    }

    /**
     * Fills the summary panel from the session's cart total and from the current values of the
     * form fields and the picker, then draws both parties. The shipping cost is the price of the
     * range that contains the cart total, or 0 when no range matches. For a total of 120.5 and a
     * cost of 10, the three lines show 120.5, 10 and 130.5 in Italian currency format. The send
     * button repeats the same lookup on its own.
     */
    public void populateSummary() {
        ShippingCostAdapter shippingCostAdapter = new ShippingCostAdapter(getContext());

        ShippingCost shippingCost = shippingCostAdapter.getInRange(SessionManager.getCartTotal(this.activity));
        float shippingCostPrice = 0;
        if (shippingCost != null) {
            shippingCostPrice = shippingCost.getPrice();
        }
        ((TextView) findViewById(R.id.summaryOrderTotal)).setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(SessionManager.getCartTotal(this.activity)));
        ((TextView) findViewById(R.id.summaryShippingTotal)).setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(shippingCostPrice));
        ((TextView) findViewById(R.id.summaryOrderShippingTotal)).setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(SessionManager.getCartTotal(this.activity) + shippingCostPrice));
        ((TextView) findViewById(R.id.summaryOtherEmails)).setText(((EditText) findViewById(R.id.shippingEmails)).getText().toString());
        // The picked date is turned into text and parsed back only to obtain its weekday. getMonth
        // is zero-based, hence the +1: day 5 of month index 2 becomes "5-3-" followed by the year.
        // The weekday name from the "E" pattern, in the default locale, goes to DateTimeHelper
        // together with the 1-based month. Days below 10 get a leading zero, so 5 shows as 05.
        SimpleDateFormat sdf;
        SimpleDateFormat sdfWeekDay;
        Date shippingDate;
        try {
            DatePicker datePicker = (DatePicker) findViewById(R.id.shippingDate);
            sdf = new SimpleDateFormat("dd-MM-yyyy");
            shippingDate = sdf.parse(datePicker.getDayOfMonth()+"-"+(datePicker.getMonth()+1)+"-"+datePicker.getYear());
            sdfWeekDay = new SimpleDateFormat("E");
            ((TextView) findViewById(R.id.summaryShippingDate)).setText(DateTimeHelper.getWeekDayNameFromEngName(sdfWeekDay.format(shippingDate))+" "+(datePicker.getDayOfMonth()<10?"0"+datePicker.getDayOfMonth():datePicker.getDayOfMonth())+" "+ DateTimeHelper.getMonthName(datePicker.getMonth()+1)+" "+datePicker.getYear());
        } catch (ParseException e) {
            // A parse failure only prints the trace and leaves the date line with its previous
            // text; the rest of the summary is still filled.
            e.printStackTrace();
        }



        ((TextView) findViewById(R.id.summaryShippingNotes)).setText(((EditText) findViewById(R.id.shippingNotes)).getText().toString());

        // Payment terms are shown for the billing party only. The delivery card is drawn by
        // populateShippingCustomer, which may itself fall back to this same customer.
        populateInvoiceCustomer(findViewById(R.id.summaryInvoiceCustomer), this.invoiceCustomer, true);
        populateShippingCustomer(findViewById(R.id.summaryShippingCustomer));
    }

    /**
     * Writes one party's name, address, codes and optional contact rows into a customer card view.
     * The name is the code, then " - " and the full name, skipping each null part: code C1 and
     * name Shop give "C1 - Shop", and a null code gives " - Shop". Contact and payment rows are
     * only ever made visible here, never hidden, so a caller that reuses a card has to hide stale
     * rows first.
     */
    private void populateInvoiceCustomer(View view, final Customer customer, boolean displayPayment) {
        TextView tmpTextView;

        tmpTextView = (TextView) view.findViewById(R.id.customerName);
        if (customer.getCode() == null && customer.getCompleteName() == null)
            tmpTextView.setText("");
        else {
            tmpTextView.setText((customer.getCode() != null ? customer.getCode() : "") + (customer.getCompleteName() != null ? " - " + customer.getCompleteName() : ""));
        }

        tmpTextView = (TextView) view.findViewById(R.id.customerAddress);
        if (customer.getCompleteAddress().length() > 0)
            tmpTextView.setText(customer.getCompleteAddress());
        else
            tmpTextView.setText("");

        tmpTextView = (TextView) view.findViewById(R.id.customerCodes);
        if (customer.getCompleteCodes().length() > 0)
            tmpTextView.setText(customer.getCompleteCodes());
        else
            tmpTextView.setText("");

        ((TextView) view.findViewById(R.id.customerPhoneIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        ((TextView) view.findViewById(R.id.customerFaxIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        ((TextView) view.findViewById(R.id.customerMailIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        ((TextView) view.findViewById(R.id.customerPaymentIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));

        // Each contact row, together with its icon, appears only for a non-null, non-empty value.
        // The icons use the Font Awesome typeface set just above.
        if (customer.getPhone() != null && !customer.getPhone().isEmpty()) {
            tmpTextView = (TextView) view.findViewById(R.id.customerPhone);
            tmpTextView.setText(customer.getPhone());
            view.findViewById(R.id.customerPhone).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerPhoneIcon).setVisibility(View.VISIBLE);
        }
        if (customer.getFax() != null && !customer.getFax().isEmpty()) {
            tmpTextView = (TextView) view.findViewById(R.id.customerFax);
            tmpTextView.setText(customer.getFax());
            view.findViewById(R.id.customerFax).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerFaxIcon).setVisibility(View.VISIBLE);
        }
        if (customer.getEmail() != null && !customer.getEmail().isEmpty()) {
            tmpTextView = (TextView) view.findViewById(R.id.customerMail);
            tmpTextView.setText(customer.getEmail());
            view.findViewById(R.id.customerMail).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerMailIcon).setVisibility(View.VISIBLE);
            // Touching the email asks for confirmation, then opens a mail app with a mailto: URI
            // for the customer's address. The resolveActivity check skips the launch on a device
            // with no app for that intent, where startActivity would throw. Returning false lets
            // the touch continue to the view's own handling.
            view.findViewById(R.id.customerMail).setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setMessage("Vuoi inviare una mail al cliente?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                                intent.setData(Uri.parse("mailto:" + customer.getEmail()));

                                if (intent.resolveActivity(activity.getPackageManager()) != null)
                                    activity.startActivity(intent);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        // Create the AlertDialog object and show it
                        alertDialogBuilder.create().show();
                    }
                    return false;
                }
            });
        }
        // displayPayment is false when the invoice customer stands in as the delivery party, so
        // the payment row appears only on the billing card.
        if (customer.getPayment() != null &&  displayPayment) {
            tmpTextView = (TextView) view.findViewById(R.id.customerPayment);
            tmpTextView.setText(customer.getPayment().getDescription());
            view.findViewById(R.id.customerPayment).setVisibility(View.VISIBLE);
            view.findViewById(R.id.customerPaymentIcon).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the delivery card from one of three sources: the new-address form while
     * newCustomerShipping is true, the invoice customer when the selected entry has id 0, or the
     * selected entry itself. In the new-address case the values are read from the form fields as
     * they are now, not from newCustomerShippingJson.
     */
    private void populateShippingCustomer(View view) {
        TextView tmpTextView;

        // The rows shown for an earlier address are hidden first; each source below shows its own.
        for (int id : new int[] {R.id.customerPhone, R.id.customerPhoneIcon, R.id.customerFax, R.id.customerFaxIcon, R.id.customerMail, R.id.customerMailIcon})
            view.findViewById(id).setVisibility(View.GONE);

        if (this.newCustomerShipping) {
            tmpTextView = (TextView) view.findViewById(R.id.customerName);
            tmpTextView.setText(((EditText) findViewById(R.id.newCustomerShippingBusinessName)).getText().toString());
            tmpTextView = (TextView) view.findViewById(R.id.customerAddress);
            // The street and house number are joined with one space, the same way as in the saved
            // JSON: "Via Roma" and "12" give "Via Roma 12".
            tmpTextView.setText(((EditText) findViewById(R.id.newCustomerShippingAddress)).getText().toString() + " " + ((EditText) findViewById(R.id.newCustomerShippingAddressNumber)).getText().toString());
            tmpTextView = (TextView) view.findViewById(R.id.customerCodes);
            // An empty referent field shows "n.d." after the label instead of a blank.
            tmpTextView.setText("Referente: " + (((EditText) findViewById(R.id.newCustomerShippingRefeerer)).getText().toString().length() > 0 ? ((EditText) findViewById(R.id.newCustomerShippingRefeerer)).getText().toString() : "n.d."));

            ((TextView) view.findViewById(R.id.customerPhoneIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            ((TextView) view.findViewById(R.id.customerFaxIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            ((TextView) view.findViewById(R.id.customerMailIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            ((TextView) view.findViewById(R.id.customerPaymentIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));

            // Only the phone and email rows are filled from the form. The fax row stays hidden
            // from the loop above, because no fax value is read here.
            if (((EditText) findViewById(R.id.newCustomerShippingPhone)).getText().toString().length() > 0) {
                tmpTextView = (TextView) view.findViewById(R.id.customerPhone);
                tmpTextView.setText(((EditText) findViewById(R.id.newCustomerShippingPhone)).getText().toString());
                view.findViewById(R.id.customerPhone).setVisibility(View.VISIBLE);
                view.findViewById(R.id.customerPhoneIcon).setVisibility(View.VISIBLE);
            }
            if (((EditText) findViewById(R.id.newCustomerShippingEmail)).getText().toString().length() > 0) {
                tmpTextView = (TextView) view.findViewById(R.id.customerMail);
                tmpTextView.setText(((EditText) findViewById(R.id.newCustomerShippingEmail)).getText().toString());
                view.findViewById(R.id.customerMail).setVisibility(View.VISIBLE);
                view.findViewById(R.id.customerMailIcon).setVisibility(View.VISIBLE);
                // The mailto address is read from the form field at the moment the dialog is
                // confirmed, so it reflects edits made after the summary was drawn.
                view.findViewById(R.id.customerMail).setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                            alertDialogBuilder.setMessage("Vuoi inviare una mail al cliente?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                                    intent.setData(Uri.parse("mailto:" + ((EditText) findViewById(R.id.newCustomerShippingEmail)).getText().toString()));

                                    if (intent.resolveActivity(activity.getPackageManager()) != null)
                                        activity.startActivity(intent);
                                }
                            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            // Create the AlertDialog object and show it
                            alertDialogBuilder.create().show();
                        }
                        return false;
                    }
                });
            }
        } else {
            // An entry with id 0 is drawn from the invoice customer, with payment hidden. It goes
            // through populateInvoiceCustomer, which receives the same summary card that this
            // method was given.
            if (this.selectedCustomerShipping.getId() == 0)
                populateInvoiceCustomer(findViewById(R.id.summaryShippingCustomer), this.invoiceCustomer, false);
            else {
                tmpTextView = (TextView) view.findViewById(R.id.customerName);
                if (this.selectedCustomerShipping.getCode() == null && this.selectedCustomerShipping.getCompleteName() == null)
                    tmpTextView.setText("");
                else {
                    // Same name rule as the billing card: the code, then " - " and the full name,
                    // each part skipped when null.
                    tmpTextView.setText((this.selectedCustomerShipping.getCode() != null ? this.selectedCustomerShipping.getCode() : "") + (this.selectedCustomerShipping.getCompleteName() != null ? " - " + this.selectedCustomerShipping.getCompleteName() : ""));
                }

                tmpTextView = (TextView) view.findViewById(R.id.customerAddress);
                if (this.selectedCustomerShipping.getCompleteAddress().length() > 0)
                    tmpTextView.setText(this.selectedCustomerShipping.getCompleteAddress());
                else
                    tmpTextView.setText("");

                tmpTextView = (TextView) view.findViewById(R.id.customerCodes);
                if (this.selectedCustomerShipping.getCompleteCodes().length() > 0)
                    tmpTextView.setText(this.selectedCustomerShipping.getCompleteCodes());
                else
                    tmpTextView.setText("");

                ((TextView) view.findViewById(R.id.customerPhoneIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
                ((TextView) view.findViewById(R.id.customerFaxIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
                ((TextView) view.findViewById(R.id.customerMailIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
                ((TextView) view.findViewById(R.id.customerPaymentIcon)).setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));

                if (this.selectedCustomerShipping.getPhone() != null && !this.selectedCustomerShipping.getPhone().isEmpty()) {
                    tmpTextView = (TextView) view.findViewById(R.id.customerPhone);
                    tmpTextView.setText(this.selectedCustomerShipping.getPhone());
                    view.findViewById(R.id.customerPhone).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.customerPhoneIcon).setVisibility(View.VISIBLE);
                }
                if (this.selectedCustomerShipping.getFax() != null && !this.selectedCustomerShipping.getFax().isEmpty()) {
                    tmpTextView = (TextView) view.findViewById(R.id.customerFax);
                    tmpTextView.setText(this.selectedCustomerShipping.getFax());
                    view.findViewById(R.id.customerFax).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.customerFaxIcon).setVisibility(View.VISIBLE);
                }
                if (this.selectedCustomerShipping.getEmail() != null && !this.selectedCustomerShipping.getEmail().isEmpty()) {
                    tmpTextView = (TextView) view.findViewById(R.id.customerMail);
                    tmpTextView.setText(this.selectedCustomerShipping.getEmail());
                    view.findViewById(R.id.customerMail).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.customerMailIcon).setVisibility(View.VISIBLE);
                    // Same confirm-then-mailto flow as the billing card, using the selected
                    // entry's email when the dialog is confirmed.
                    view.findViewById(R.id.customerMail).setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                                alertDialogBuilder.setMessage("Vuoi inviare una mail al cliente?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                                        intent.setData(Uri.parse("mailto:" + selectedCustomerShipping.getEmail()));

                                        if (intent.resolveActivity(activity.getPackageManager()) != null)
                                            activity.startActivity(intent);
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                // Create the AlertDialog object and show it
                                alertDialogBuilder.create().show();
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Fires the close button's click listener from code. That listener runs closePopup only once
     * the delayed setup has attached it; before then callOnClick finds no listener and does
     * nothing.
     */
    public void clickPopupClose (){
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Acts as a back step chosen by which panels are visible. Delivery detail with a saved new
     * address goes back to the new-address form. The summary goes back to delivery detail. The
     * selector alone ends the checkout. Any other state, meaning delivery detail for a listed
     * address or the new-address form itself, goes back to the selector and hides the back
     * control.
     */
    public void closePopup() {
        // This check has to come first. Delivery detail also matches the final branch, which would
        // otherwise send a new address back to the selector instead of to its form.
        if (findViewById(R.id.shippingDetail).getVisibility() == VISIBLE && this.newCustomerShipping) {
            findViewById(R.id.customerSelector).setVisibility(GONE);
            findViewById(R.id.shippingDetail).setVisibility(GONE);
            findViewById(R.id.summary).setVisibility(GONE);
            findViewById(R.id.newCustomerShipping).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Nuovo indirizzo destinazione merce");
        } else if (findViewById(R.id.shippingDetail).getVisibility() != VISIBLE && findViewById(R.id.newCustomerShipping).getVisibility() != VISIBLE) {
            // Reached only when neither delivery detail nor the new-address form is visible, so
            // either the summary or the selector is the one showing.
            if (findViewById(R.id.summary).getVisibility() == VISIBLE) {
                findViewById(R.id.customerSelector).setVisibility(GONE);
                findViewById(R.id.newCustomerShipping).setVisibility(GONE);
                findViewById(R.id.summary).setVisibility(GONE);
                findViewById(R.id.shippingDetail).setVisibility(VISIBLE);
                ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Dettaglio Consegna");
            } else {
                // Only the selector panel is left, so closing here ends the checkout: the activity
                // overlay is released and the open-popup state set at the start is reset.
                this.activity.hideOverlay();
                this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
                // Hides the whole checkout view; nothing in this class makes it visible again.
                findViewById(R.id.checkout).setVisibility(GONE);
            }
        } else {

            // Going back to the selector keeps newCustomerShipping and the form contents as they
            // are. Only picking a list entry or a new setup clears the flag.
            findViewById(R.id.newCustomerShipping).setVisibility(GONE);
            findViewById(R.id.shippingDetail).setVisibility(GONE);
            findViewById(R.id.summary).setVisibility(GONE);
            findViewById(R.id.customerSelector).setVisibility(VISIBLE);
            ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Seleziona indirizzo destinazione merce");
            findViewById(R.id.sceneBack).setVisibility(GONE);
        }
    }

    /**
     * Wires the touch handlers for navigation, the new-address form, the summary and sending; each
     * handler acts on ACTION_DOWN only. Handlers that return true consume the whole gesture, so a
     * click listener on the same view is not fired by a touch. The save button returns false
     * instead.
     */
    public void setListeners() {

        // Close and back both run closePopup, so each touch moves one step back through the
        // panels.
        findViewById(R.id.popupClose).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    closePopup();
                }
                return true;
            }
        });

        findViewById(R.id.sceneBack).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    closePopup();
                }
                return true;
            }
        });

        // Opens the new-address form. Nothing clears its fields, so whatever was typed last time
        // is still there.
        findViewById(R.id.buttonNewCustomerShipping).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {

                    showOverlay();
                    findViewById(R.id.customerSelector).setVisibility(GONE);
                    findViewById(R.id.shippingDetail).setVisibility(GONE);
                    findViewById(R.id.summary).setVisibility(GONE);
                    findViewById(R.id.newCustomerShipping).setVisibility(VISIBLE);
                    ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Nuovo Indirizzo di Spedizione");
                    findViewById(R.id.sceneBack).setVisibility(VISIBLE);

                }
                return true;
            }
        });
        // Validates the form and, only when every check passes, stores it as the new delivery
        // address and moves on to delivery detail. Every field is checked before deciding, so all
        // invalid fields get the error background at once. A field that was marked invalid earlier
        // is reset to the normal background once it passes.
        findViewById(R.id.buttonSaveForm).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    boolean hasErrors = false;
                    // The business name is checked without trimming, so a name made only of spaces
                    // passes. The address, postal code, city and province below must contain
                    // something after trimming.
                    if (TextUtils.isEmpty(((EditText) findViewById(R.id.newCustomerShippingBusinessName)).getText().toString())) {
                        findViewById(R.id.newCustomerShippingBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                        hasErrors = true;
                    } else
                        findViewById(R.id.newCustomerShippingBusinessName).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));


                    if (TextUtils.isEmpty(((EditText) findViewById(R.id.newCustomerShippingAddress)).getText().toString().trim())) {
                        findViewById(R.id.newCustomerShippingAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                        hasErrors = true;
                    } else
                        findViewById(R.id.newCustomerShippingAddress).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));

                    if (TextUtils.isEmpty(((EditText) findViewById(R.id.newCustomerShippingPostalCode)).getText().toString().trim())) {
                        findViewById(R.id.newCustomerShippingPostalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                        hasErrors = true;
                    } else
                        findViewById(R.id.newCustomerShippingPostalCode).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));

                    if (TextUtils.isEmpty(((EditText) findViewById(R.id.newCustomerShippingCity)).getText().toString().trim())) {
                        findViewById(R.id.newCustomerShippingCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                        hasErrors = true;
                    } else
                        findViewById(R.id.newCustomerShippingCity).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));

                    if (TextUtils.isEmpty(((EditText) findViewById(R.id.newCustomerShippingProvince)).getText().toString().trim())) {
                        findViewById(R.id.newCustomerShippingProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                        hasErrors = true;
                    } else
                        findViewById(R.id.newCustomerShippingProvince).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));

                    if (!TextUtils.isEmpty(((EditText) findViewById(R.id.newCustomerShippingEmail)).getText().toString().trim()) && !Patterns.EMAIL_ADDRESS.matcher(((EditText) findViewById(R.id.newCustomerShippingEmail)).getText().toString().trim()).matches()) {
                        findViewById(R.id.newCustomerShippingEmail).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item_error));
                        hasErrors = true;
                    } else
                        findViewById(R.id.newCustomerShippingEmail).setBackground(ContextCompat.getDrawable(getContext(), R.drawable.discount_item));


                    // On errors only a dialog is shown. The flag and any JSON saved earlier are
                    // left untouched.
                    if (hasErrors) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setMessage("Alcuni campi non sono stati compilati o sono stati inseriti valori non corretti").setPositiveButton("Correggi", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        // Create the AlertDialog object and show it
                        alertDialogBuilder.create().show();
                    } else {
                        try {
                            // The flag is set before the JSON is built. selected_type, type and
                            // is_new are fixed at 1. The referent text is sent both as last_name
                            // and as refeerer, and the address joins street and number with one
                            // space.
                            newCustomerShipping = true;

                            newCustomerShippingJson = new JSONObject();

                            newCustomerShippingJson.put("selected_type", 1);
                            newCustomerShippingJson.put("type", 1);
                            newCustomerShippingJson.put("first_name", ((EditText) findViewById(R.id.newCustomerShippingBusinessName)).getText().toString());
                            newCustomerShippingJson.put("last_name", ((EditText) findViewById(R.id.newCustomerShippingRefeerer)).getText().toString());
                            newCustomerShippingJson.put("address", ((EditText) findViewById(R.id.newCustomerShippingAddress)).getText().toString() + " " + ((EditText) findViewById(R.id.newCustomerShippingAddressNumber)).getText().toString());
                            newCustomerShippingJson.put("postal_code", ((EditText) findViewById(R.id.newCustomerShippingPostalCode)).getText().toString());
                            newCustomerShippingJson.put("city", ((EditText) findViewById(R.id.newCustomerShippingCity)).getText().toString());
                            newCustomerShippingJson.put("province", ((EditText) findViewById(R.id.newCustomerShippingProvince)).getText().toString());
                            newCustomerShippingJson.put("phone", ((EditText) findViewById(R.id.newCustomerShippingPhone)).getText().toString());
                            newCustomerShippingJson.put("email", ((EditText) findViewById(R.id.newCustomerShippingEmail)).getText().toString());
                            newCustomerShippingJson.put("refeerer", ((EditText) findViewById(R.id.newCustomerShippingRefeerer)).getText().toString());
                            newCustomerShippingJson.put("nota", ((EditText) findViewById(R.id.newCustomerShippingNote)).getText().toString());
                            newCustomerShippingJson.put("is_new", 1);

                            // On success the form gives way to delivery detail. Because
                            // newCustomerShipping is now true, closePopup from there returns to
                            // this form.
                            showOverlay();
                            findViewById(R.id.customerSelector).setVisibility(GONE);
                            findViewById(R.id.newCustomerShipping).setVisibility(GONE);
                            findViewById(R.id.summary).setVisibility(GONE);
                            findViewById(R.id.shippingDetail).setVisibility(VISIBLE);
                            ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Dettaglio Consegna");
                        } catch (Exception e) {
                            // Any failure while building the JSON shows only a generic retry
                            // message.
                            e.printStackTrace();
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                            alertDialogBuilder.setMessage("si è verificato un errore, riprovare").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // Create the AlertDialog object and show it
                            alertDialogBuilder.create().show();
                        }
                    }
                }
                return false;
            }
        });

        // The summary panel is made visible before populateSummary fills it. Because the current
        // form and picker values are read on each touch, going back, changing them and pressing
        // again shows the new values.
        findViewById(R.id.buttonSummary).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    showOverlay();
                    findViewById(R.id.customerSelector).setVisibility(GONE);
                    findViewById(R.id.newCustomerShipping).setVisibility(GONE);
                    findViewById(R.id.shippingDetail).setVisibility(GONE);
                    findViewById(R.id.summary).setVisibility(VISIBLE);
                    populateSummary();
                    ((TextView) findViewById(R.id.titlePopupCheckout)).setText("Riepilogo Ordine");
                }
                return true;
            }
        });


        // Builds the full order payload, with the keys rows, customers, header and price_lists,
        // and asks for confirmation before handing it to the activity. Any exception during the
        // build is only printed: no dialog appears and nothing is sent.
        findViewById(R.id.buttonSendOrder).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                   try {

                        // Rows come from the session cart, not from articles. Each cart code is
                        // looked up in articles for the catalogue data, while price, quantity,
                        // timestamp and total come from the cart row.
                        List<CartArticle> cartArticleBeansList = SessionManager.getCartArticles(getContext());
                        JSONObject postDataParams = new JSONObject();
                        JSONArray articlesJsonArray = new JSONArray();
                        String currencyCode = "";
                        for (CartArticle cartArticle : cartArticleBeansList) {
                            Article coreArticle = articles.get(cartArticle.getCode());
                            JSONObject temp = new JSONObject();
                            temp.put("code", coreArticle.getCode());
                            temp.put("height", coreArticle.getHeight());
                            temp.put("width", coreArticle.getWidth());
                            temp.put("depth", coreArticle.getDepth());
                            temp.put("volume", coreArticle.getVolume());
                            temp.put("price", cartArticle.getFinalPrice());
                            temp.put("insert_date", cartArticle.getModifiedTimestamp());
                            temp.put("quantity", cartArticle.getQuantity());
                            temp.put("description", coreArticle.getDescription());
                            temp.put("ean", coreArticle.getEan());
                            temp.put("letter", coreArticle.getLetter());
                            temp.put("page", coreArticle.getPage());
                            temp.put("inn", coreArticle.getInn());
                            temp.put("box", coreArticle.getBox());
                            temp.put("volume_unit", coreArticle.getVolumeUnit());
                            temp.put("dimension_unit", coreArticle.getDimensionUnit());
                            temp.put("selling_unit", coreArticle.getSellingUnit());
                            // Each row carries its own currency code, or an empty string.
                            // currencyCode keeps the code of the last row that has one and becomes
                            // the header currency; when no row has a currency it stays empty.
                            temp.put("currency_code", coreArticle.getCurrency() !=null ? coreArticle.getCurrency().getCode() : "");
                            if (coreArticle.getCurrency() != null)
                                currencyCode = coreArticle.getCurrency().getCode();
                            temp.put("original_price", coreArticle.getPrice());

                            // Each flag compares the row's price source with one constant.
                            // article_fixed_price and fixed_price are sent as 1 or 0, while
                            // price_manually_modified and price_last_year are sent as booleans.
                            temp.put("article_fixed_price", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_GLOBAL_FIXED ? 1 : 0);
                            temp.put("fixed_price", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_FIXED ? 1 : 0);
                            // A price-list code is sent only for the price-list source and is
                            // picked for the row's quantity. Every other row sends an empty string.
                            temp.put("price_list_code", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_PRICELIST ? coreArticle.getSelectedPriceListCode(cartArticle.getQuantity()) : "");
                            temp.put("price_manually_modified", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_EDITED);
                            temp.put("price_last_year", cartArticle.isLastYearPrice());

                            // The invoice customer's five discounts go on a row only when its
                            // price source is the discount. Every other row sends 0 for all five.
                            temp.put("discount_first", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT ? invoiceCustomer.getDiscountFirst() : 0);
                            temp.put("discount_second", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT ? invoiceCustomer.getDiscountSecond() : 0);
                            temp.put("discount_third", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT ? invoiceCustomer.getDiscountThird() : 0);
                            temp.put("discount_fourth", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT ? invoiceCustomer.getDiscountFourth() : 0);
                            temp.put("discount_fifth", cartArticle.getRightPriceSource() == Article.RIGHT_PRICE_SOURCE_DISCOUNT ? invoiceCustomer.getDiscountFifth() : 0);

                            // The row total is taken from the cart row as stored; it is not
                            // recomputed here from price and quantity.
                            temp.put("total", cartArticle.getTotal());
                            articlesJsonArray.put(temp);
                        }
                        postDataParams.put("rows", articlesJsonArray);


                        // customers holds two entries in this order: the invoice party with
                        // selected_type 2, then the delivery party with selected_type 1.
                        JSONArray customerJsonArray = new JSONArray();

                        // The invoice entry and the price-list loop below read this local copy of
                        // the field.
                        Customer invoiceCustomer = Checkout.this.invoiceCustomer;
                        JSONObject invoiceJsonObject = new JSONObject();
                        invoiceJsonObject.put("selected_type", 2);
                        invoiceJsonObject.put("invoice_customer", invoiceCustomer.getInvoiceCustomerId());
                        invoiceJsonObject.put("code", invoiceCustomer.getCode());
                        invoiceJsonObject.put("sdi", invoiceCustomer.getSdi());
                        invoiceJsonObject.put("type", invoiceCustomer.getType());
                        invoiceJsonObject.put("private_subject", invoiceCustomer.isPrivateSubject() ? 1 : 0);
                        invoiceJsonObject.put("physical_person", invoiceCustomer.isPhysicalPerson() ? 1 : 0);
                        invoiceJsonObject.put("fiscal_code", invoiceCustomer.getFiscalCode());
                        invoiceJsonObject.put("vat", invoiceCustomer.getVat());
                        invoiceJsonObject.put("first_name", invoiceCustomer.getFirstName());
                        invoiceJsonObject.put("last_name", invoiceCustomer.getLastName());
                        invoiceJsonObject.put("address", invoiceCustomer.getAddress());
                        invoiceJsonObject.put("postal_code", invoiceCustomer.getPostalCode());
                        invoiceJsonObject.put("city", invoiceCustomer.getCity());
                        invoiceJsonObject.put("province", invoiceCustomer.getProvince());
                        invoiceJsonObject.put("phone", invoiceCustomer.getPhone());
                        invoiceJsonObject.put("phone_alternative", invoiceCustomer.getPhoneAlternative());
                        invoiceJsonObject.put("mobile_phone", invoiceCustomer.getMobilePhone());
                        invoiceJsonObject.put("mobile_phone_alternative", invoiceCustomer.getMobilePhoneAlternative());
                        invoiceJsonObject.put("fax", invoiceCustomer.getFax());
                        invoiceJsonObject.put("fax_alternative", invoiceCustomer.getFaxAlternative());
                        invoiceJsonObject.put("email", invoiceCustomer.getEmail());
                        invoiceJsonObject.put("email_alternative", invoiceCustomer.getEmailAlternative());
                        invoiceJsonObject.put("email_pec", invoiceCustomer.getEmailPec());
                        invoiceJsonObject.put("website", invoiceCustomer.getWebsite());

                        invoiceJsonObject.put("discount_first", invoiceCustomer.getDiscountFirst());
                        invoiceJsonObject.put("discount_second", invoiceCustomer.getDiscountSecond());
                        invoiceJsonObject.put("discount_third", invoiceCustomer.getDiscountThird());
                        invoiceJsonObject.put("discount_fourth", invoiceCustomer.getDiscountFourth());
                        invoiceJsonObject.put("discount_fifth", invoiceCustomer.getDiscountFifth());

                        invoiceJsonObject.put("discount_editable", invoiceCustomer.isDiscountEditable() ? 1 : 0);

                        invoiceJsonObject.put("is_new", 0);
                        invoiceJsonObject.put("country_iso", invoiceCustomer.getCountry() != null ? invoiceCustomer.getCountry().getIso() : "");
                        invoiceJsonObject.put("tax_residence_iso", invoiceCustomer.getTaxResidence() != null ? invoiceCustomer.getTaxResidence().getIso() : "");

                        // payment_code and payment_description fall back to empty strings together
                        // when the customer has no payment.
                        invoiceJsonObject.put("payment_code", invoiceCustomer.getPayment() != null ? invoiceCustomer.getPayment().getCode() : "");
                        invoiceJsonObject.put("payment_description", invoiceCustomer.getPayment() != null ? invoiceCustomer.getPayment().getDescription() : "");

                        customerJsonArray.put(invoiceJsonObject);

                        // The delivery entry is the saved form JSON when a new address was saved,
                        // the invoice customer's own data when the selected entry has id 0, or
                        // otherwise the selected entry. The id-0 copy sends the customer's own
                        // type, while a listed entry always sends type 1. Neither of these two
                        // includes discounts, payment or sdi.
                        JSONObject shippingJsonObject = new JSONObject();
                        if (newCustomerShipping)
                            shippingJsonObject = newCustomerShippingJson;
                        else if (selectedCustomerShipping.getId() == 0) {
                            Customer shippingCustomer = Checkout.this.invoiceCustomer;

                            shippingJsonObject.put("selected_type", 1);
                            shippingJsonObject.put("code", shippingCustomer.getCode());
                            shippingJsonObject.put("type", shippingCustomer.getType());
                            shippingJsonObject.put("private_subject", shippingCustomer.isPrivateSubject() ? 1 : 0);
                            shippingJsonObject.put("physical_person", shippingCustomer.isPhysicalPerson() ? 1 : 0);
                            shippingJsonObject.put("fiscal_code", shippingCustomer.getFiscalCode());
                            shippingJsonObject.put("vat", shippingCustomer.getVat());
                            shippingJsonObject.put("first_name", shippingCustomer.getFirstName());
                            shippingJsonObject.put("last_name", shippingCustomer.getLastName());
                            shippingJsonObject.put("address", shippingCustomer.getAddress());
                            shippingJsonObject.put("postal_code", shippingCustomer.getPostalCode());
                            shippingJsonObject.put("city", shippingCustomer.getCity());
                            shippingJsonObject.put("province", shippingCustomer.getProvince());
                            shippingJsonObject.put("phone", shippingCustomer.getPhone());
                            shippingJsonObject.put("phone_alternative", shippingCustomer.getPhoneAlternative());
                            shippingJsonObject.put("mobile_phone", shippingCustomer.getMobilePhone());
                            shippingJsonObject.put("mobile_phone_alternative", shippingCustomer.getMobilePhoneAlternative());
                            shippingJsonObject.put("fax", shippingCustomer.getFax());
                            shippingJsonObject.put("fax_alternative", shippingCustomer.getFaxAlternative());
                            shippingJsonObject.put("email", shippingCustomer.getEmail());
                            shippingJsonObject.put("email_alternative", shippingCustomer.getEmailAlternative());
                            shippingJsonObject.put("email_pec", shippingCustomer.getEmailPec());
                            shippingJsonObject.put("website", shippingCustomer.getWebsite());
                            shippingJsonObject.put("is_new", 0);
                            shippingJsonObject.put("country_iso", shippingCustomer.getCountry() != null ? shippingCustomer.getCountry().getIso() : "");
                            shippingJsonObject.put("tax_residence_iso", shippingCustomer.getTaxResidence() != null ? shippingCustomer.getTaxResidence().getIso() : "");
                        } else {
                            shippingJsonObject.put("selected_type", 1);
                            shippingJsonObject.put("code", selectedCustomerShipping.getCode());
                            shippingJsonObject.put("type", 1);
                            shippingJsonObject.put("private_subject", selectedCustomerShipping.isPrivateSubject() ? 1 : 0);
                            shippingJsonObject.put("physical_person", selectedCustomerShipping.isPhysicalPerson() ? 1 : 0);
                            shippingJsonObject.put("fiscal_code", selectedCustomerShipping.getFiscalCode());
                            shippingJsonObject.put("vat", selectedCustomerShipping.getVat());
                            shippingJsonObject.put("first_name", selectedCustomerShipping.getFirstName());
                            shippingJsonObject.put("last_name", selectedCustomerShipping.getLastName());
                            shippingJsonObject.put("address", selectedCustomerShipping.getAddress());
                            shippingJsonObject.put("postal_code", selectedCustomerShipping.getPostalCode());
                            shippingJsonObject.put("city", selectedCustomerShipping.getCity());
                            shippingJsonObject.put("province", selectedCustomerShipping.getProvince());
                            shippingJsonObject.put("phone", selectedCustomerShipping.getPhone());
                            shippingJsonObject.put("phone_alternative", selectedCustomerShipping.getPhoneAlternative());
                            shippingJsonObject.put("mobile_phone", selectedCustomerShipping.getMobilePhone());
                            shippingJsonObject.put("mobile_phone_alternative", selectedCustomerShipping.getMobilePhoneAlternative());
                            shippingJsonObject.put("fax", selectedCustomerShipping.getFax());
                            shippingJsonObject.put("fax_alternative", selectedCustomerShipping.getFaxAlternative());
                            shippingJsonObject.put("email", selectedCustomerShipping.getEmail());
                            shippingJsonObject.put("email_alternative", selectedCustomerShipping.getEmailAlternative());
                            shippingJsonObject.put("email_pec", selectedCustomerShipping.getEmailPec());
                            shippingJsonObject.put("website", selectedCustomerShipping.getWebsite());
                            shippingJsonObject.put("is_new", 0);
                            // As for the invoice entry, a missing country or tax residence is
                            // sent as an empty string.
                            shippingJsonObject.put("country_iso", selectedCustomerShipping.getCountry() != null ? selectedCustomerShipping.getCountry().getIso() : "");
                            shippingJsonObject.put("tax_residence_iso", selectedCustomerShipping.getTaxResidence() != null ? selectedCustomerShipping.getTaxResidence().getIso() : "");
                        }

                        customerJsonArray.put(shippingJsonObject);

                        postDataParams.put("customers", customerJsonArray);


                        JSONObject orderHeader = new JSONObject();
                        // author_type is 0 when the user's role is 10 and 1 otherwise. Role 10
                        // sends the employee's username, email, name and code. Any other role
                        // sends the user entity's details plus the customer code selected in the
                        // session.
                        orderHeader.put("author_type", SessionManager.getUser(activity).getRole() == 10 ? 0 : 1);
                        if (SessionManager.getUser(activity).getRole() == 10) {
                            orderHeader.put("employee_username", SessionManager.getEmployee(activity).getUsername());
                            orderHeader.put("employee_email", SessionManager.getEmployee(activity).getEmail());
                            orderHeader.put("employee_name", SessionManager.getEmployee(activity).getName());
                            orderHeader.put("employee_code", SessionManager.getEmployee(activity).getCode());
                        } else {
                            orderHeader.put("customer_username", SessionManager.getUserEntity(activity).getUsername());
                            orderHeader.put("customer_email", SessionManager.getUserEntity(activity).getEmail());
                            orderHeader.put("customer_name", SessionManager.getUserEntity(activity).getName());
                            orderHeader.put("customer_code", SessionManager.getSelectedCustomerCode(activity));
                        }

                        // Same range lookup as populateSummary, so the shipping cost sent matches
                        // the one shown, with 0 when no range covers the cart total.
                        ShippingCostAdapter shippingCostAdapter = new ShippingCostAdapter(getContext());

                        ShippingCost shippingCost = shippingCostAdapter.getInRange(SessionManager.getCartTotal(activity));
                        float shippingCostPrice = 0;
                        if (shippingCost != null) {
                            shippingCostPrice = shippingCost.getPrice();
                        }

                        orderHeader.put("send_order_to_customer", ((Switch) findViewById(R.id.shippingSendMailToCustomer)).isChecked());

                        // insert_date is the current time in whole seconds since the epoch, cast
                        // to int.
                        orderHeader.put("insert_date", (int) (System.currentTimeMillis() / 1000L));
                        orderHeader.put("additional_emails", ((EditText) findViewById(R.id.shippingEmails)).getText().toString());
                        orderHeader.put("total", SessionManager.getCartTotal(activity));
                        orderHeader.put("shipping_cost", shippingCostPrice);
                        orderHeader.put("currency_code", currencyCode);
                        orderHeader.put("note", ((EditText) findViewById(R.id.shippingNotes)).getText().toString());

                        // delivery_date is midnight of the picked day in the default time zone, in
                        // whole seconds. GregorianCalendar takes the zero-based month just as the
                        // picker returns it, so no +1 is needed here, unlike in the summary text.
                        orderHeader.put("delivery_date", (int) (new GregorianCalendar(((DatePicker)findViewById(R.id.shippingDate)).getYear(), ((DatePicker)findViewById(R.id.shippingDate)).getMonth(), ((DatePicker)findViewById(R.id.shippingDate)).getDayOfMonth()).getTimeInMillis() / 1000L));

                        postDataParams.put("header", orderHeader);

                        JSONArray priceListsJsonArray = new JSONArray();

                        // Each of the invoice customer's price lists becomes an entry with its
                        // code and its currency code.
                        for (PriceList priceList : invoiceCustomer.getPriceLists()) {
                            JSONObject temp = new JSONObject();
                            temp.put("code", priceList.getCode());
                            temp.put("currency_code", priceList.getCurrency().getCode());
                            priceListsJsonArray.put(temp);
                        }
                        postDataParams.put("price_lists", priceListsJsonArray);

                        // The payload is held in a final variable so the dialog callback can send
                        // it. Cancelling discards it, and the next touch builds a new one from
                        // scratch.
                        final JSONObject jsToSend = postDataParams;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                        alertDialogBuilder.setMessage("Stai inviando l'ordine. Confermi?");
                        alertDialogBuilder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton("Conferma", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The send is posted on this thread's looper to run 100 ms later,
                                // after this click handler has returned, and then calls the
                                // activity's sendOrder with the payload.
                                int delay = 100; // 1000 milliseconds == 1 second
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        activity.sendOrder(jsToSend);
                                    }
                                }, delay);
                            }
                        });
                        // Create the AlertDialog object and show it
                        alertDialogBuilder.create().show();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return true;
            }
        });


    }

    public void hideOverlay() {

    }

    public void showOverlay() {

    }

}
