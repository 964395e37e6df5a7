/*
 * Binds one customer row of a RecyclerView. The constructor looks up the row's child views once,
 * and bind fills them from a Customer and wires the row's listeners each time the holder is
 * reused. Contact, payment and last-year views are shown or hidden per customer, and the discount
 * editors are locked according to the session's employee privileges. Pressing Done or Enter in a
 * discount editor calls applyDiscountChange, which packs old and new discounts into a JSON payload
 * for the adapter's discount listener. Releasing a touch on the row reports the customer to the
 * click listener.
 */
package it.vallelor.agenti.holder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerViewHolder extends RecyclerView.ViewHolder {
    /**
     * Set by bind, not the constructor. applyDiscountChange reads it for the employee code, so
     * bind must have run before any discount editor fires.
     */
    AbstractActivity activity;
    View rootView;
    TextView customerName;
    TextView customerAddress;
    TextView customerCodes;
    TextView customerPhoneIcon;
    TextView customerPhone;
    TextView customerFaxIcon;
    TextView customerFax;
    TextView customerMailIcon;
    TextView customerMail;
    TextView customerPaymentIcon;
    TextView customerPayment;
    /**
     * The three discount editors hold integer text. applyDiscountChange parses all three together,
     * whichever editor triggered it.
     */
    EditText customerFirstDiscount;
    TextView customerFirstDiscountPlus;
    EditText customerSecondDiscount;
    TextView customerSecondDiscountPlus;
    EditText customerThirdDiscount;
    TextView customerChangePriceLists;
    TextView customerHasOrder;
    TextView customerLastYear;

    /**
     * Resolves the child views once so bind can reuse them on every recycle. An id missing from
     * the inflated layout yields null, and of these fields only customerLastYear is null-checked
     * in bind.
     */
    public CustomerViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        customerName = (TextView) rootView.findViewById(R.id.customerName);
        customerAddress = (TextView) this.rootView.findViewById(R.id.customerAddress);
        customerCodes = (TextView) this.rootView.findViewById(R.id.customerCodes);
        customerPhoneIcon = (TextView) this.rootView.findViewById(R.id.customerPhoneIcon);
        customerPhone = (TextView) this.rootView.findViewById(R.id.customerPhone);
        customerFaxIcon = (TextView) this.rootView.findViewById(R.id.customerFaxIcon);
        customerFax = (TextView) this.rootView.findViewById(R.id.customerFax);
        customerMailIcon = (TextView) this.rootView.findViewById(R.id.customerMailIcon);
        customerMail = (TextView) this.rootView.findViewById(R.id.customerMail);
        customerPaymentIcon = (TextView) this.rootView.findViewById(R.id.customerPaymentIcon);
        customerPayment = (TextView) this.rootView.findViewById(R.id.customerPayment);
        customerFirstDiscount = (EditText) this.rootView.findViewById(R.id.customerFirstDiscount);
        customerFirstDiscountPlus = (TextView) this.rootView.findViewById(R.id.customerFirstDiscountPlus);
        customerSecondDiscount = (EditText) this.rootView.findViewById(R.id.customerSecondDiscount);
        customerSecondDiscountPlus = (TextView) this.rootView.findViewById(R.id.customerSecondDiscountPlus);
        customerThirdDiscount = (EditText) this.rootView.findViewById(R.id.customerThirdDiscount);
        customerChangePriceLists = (TextView) this.rootView.findViewById(R.id.customerChangePriceLists);
        customerHasOrder = (TextView) this.rootView.findViewById(R.id.customerHasOrder);
        customerLastYear = (TextView) this.rootView.findViewById(R.id.customerLastYear);
    }

    /**
     * Sets each customer-dependent view in both branches of its checks, because a recycled holder
     * keeps whatever state the previous customer left. The set-listener calls replace the previous
     * row's listeners rather than adding to them.
     */
    public void bind(final AbstractActivity activity,
                     final Customer customer,
                     final CustomerAdapter.OnCustomerClickListener customerListener,
                     final CustomerAdapter.OnDiscountChangeListener discountListener) {
        this.activity = activity;
        // The name line is blank only when both code and name are null.
        if (customer.getCode() == null && customer.getCompleteName() == null) {
            this.customerName.setText("");
        } else {
            // Joins code and name as "code - name". With a null code the separator still leads, so
            // name "Rossi" gives " - Rossi", while a code with a null name gives just the code.
            this.customerName.setText(
                    (customer.getCode() != null ?
                            customer.getCode() :
                            "")
                            +
                            (customer.getCompleteName() != null ?
                                    " - " + customer.getCompleteName() :
                                    ""));
        }
        // getCompleteAddress and getCompleteCodes are dereferenced without a null check, so they
        // must return a string. An empty string clears text left by a previous row.
        if (customer.getCompleteAddress().length() > 0) {
            this.customerAddress.setText(customer.getCompleteAddress());
        } else {
            this.customerAddress.setText("");
        }
        if (customer.getCompleteCodes().length() > 0) {
            this.customerCodes.setText(customer.getCompleteCodes());
        } else {
            this.customerCodes.setText("");
        }
        // Each icon view gets the Font Awesome typeface so that its text is drawn with that icon
        // font; this includes the payment and has-order icons.
        this.customerPhoneIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        this.customerFaxIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        this.customerMailIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        this.customerPaymentIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        this.customerHasOrder.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
        // Each contact line is shown with its icon only when the value is non-null and non-empty.
        // Otherwise both are set to GONE, so they take no space, and the old text is left in place
        // but unseen.
        if (customer.getPhone() != null && customer.getPhone().length() > 0) {
            this.customerPhone.setText(customer.getPhone());
            this.customerPhone.setVisibility(View.VISIBLE);
            this.customerPhoneIcon.setVisibility(View.VISIBLE);
        } else {
            this.customerPhone.setVisibility(View.GONE);
            this.customerPhoneIcon.setVisibility(View.GONE);
        }
        if (customer.getFax() != null && customer.getFax().length() > 0) {
            this.customerFax.setText(customer.getFax());
            this.customerFax.setVisibility(View.VISIBLE);
            this.customerFaxIcon.setVisibility(View.VISIBLE);
        } else {
            this.customerFax.setVisibility(View.GONE);
            this.customerFaxIcon.setVisibility(View.GONE);
        }
        if (customer.getEmail() != null && customer.getEmail().length() > 0) {
            this.customerMail.setText(customer.getEmail());
            this.customerMail.setVisibility(View.VISIBLE);
            this.customerMailIcon.setVisibility(View.VISIBLE);
        } else {
            this.customerMail.setVisibility(View.GONE);
            this.customerMailIcon.setVisibility(View.GONE);
        }
        // Only a null payment hides this line; a payment with an empty description still shows its
        // icon.
        if (customer.getPayment() != null) {
            this.customerPayment.setText(customer.getPayment().getDescription());
            this.customerPayment.setVisibility(View.VISIBLE);
            this.customerPaymentIcon.setVisibility(View.VISIBLE);
        } else {
            this.customerPayment.setVisibility(View.GONE);
            this.customerPaymentIcon.setVisibility(View.GONE);
        }
        // The view is looked up by id and may be absent from the layout, hence the null check. It
        // is made visible when the user's role is nonzero and the customer has last-year articles,
        // and hidden otherwise.
        if (this.customerLastYear != null &&
                SessionManager.getUser(activity.getApplicationContext()).getRole() != 0 &&
                customer.getCustomerArticleLastYearCount() > 0) {
            this.customerLastYear
                    .setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerLastYear.setVisibility(View.VISIBLE);
        } else if (this.customerLastYear != null) {
            this.customerLastYear.setVisibility(View.GONE);
        }
        // Concatenating with "" turns each numeric discount into text, e.g. 5 becomes "5". The
        // editor listeners parse this text back with Integer.parseInt.
        this.customerFirstDiscount.setText(customer.getDiscountFirst() + "");
        this.customerSecondDiscount.setText(customer.getDiscountSecond() + "");
        this.customerThirdDiscount.setText(customer.getDiscountThird() + "");
        // Privilege 0 locks all three editors. Privilege 1 locks them only for customers whose
        // discounts are not editable, and any other value leaves them unchanged. Locking also
        // swaps in the disabled backgrounds, including the one for the price-list button.
        if (SessionManager.getEmployeePrivileges(this.activity) == 0 ||
                (SessionManager.getEmployeePrivileges(this.activity) == 1 && !customer.isDiscountEditable())) {
            this.customerFirstDiscount.setEnabled(false);
            this.customerFirstDiscount.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.discount_item_disabled));
            this.customerSecondDiscount.setEnabled(false);
            this.customerSecondDiscount.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.discount_item_disabled));
            this.customerThirdDiscount.setEnabled(false);
            this.customerThirdDiscount.setBackground(ContextCompat.getDrawable(this.activity, R.drawable.discount_item_disabled));
            this.customerChangePriceLists
                    .setBackground(ContextCompat.getDrawable(this.activity, R.drawable.button_disabled));
        }
        if (SessionManager.getRole(this.activity) == 0) {
            this.customerChangePriceLists.setVisibility(View.GONE);
        }
        // The order icon shows when the session holds a cart total for this customer's code.
        if (SessionManager.hasCartTotal(this.activity, customer.getCode())) {
            this.customerHasOrder.setVisibility(View.VISIBLE);
        } else {
            this.customerHasOrder.setVisibility(View.GONE);
        }
        // Copied to a final local so that the touch listener reports the id read at bind time.
        final int customerId = customer.getId();

        this.customerFirstDiscount.setVisibility(View.GONE);
        this.customerFirstDiscountPlus.setVisibility(View.GONE);
        // Fires on IME Done or the Enter key (other IME actions pass no event). An empty field
        // becomes "0" so Integer.parseInt does not fail on "". A change is sent only when the value
        // differs from the stored discount. Returning false lets the default editor-action handling
        // still run.
        this.customerFirstDiscount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (customerFirstDiscount.getText().toString().length() == 0) {
                        customerFirstDiscount.setText("0");
                    }
                    // Compares against the stored discount on the customer captured at bind. For
                    // example, with a stored 10, typing "10" sends nothing, while typing "12"
                    // calls applyDiscountChange.
                    if (customer.getDiscountFirst() !=
                            Integer.parseInt(customerFirstDiscount.getText().toString())) {
                        applyDiscountChange(customer, discountListener);
                    }
                }
                return false;
            }
        });

        this.customerSecondDiscount.setVisibility(View.GONE);
        this.customerSecondDiscountPlus.setVisibility(View.GONE);
        // Handled like the first editor, but compared against the stored second discount. A change
        // still sends the values of all three editors.
        this.customerSecondDiscount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (customerSecondDiscount.getText().toString().length() == 0) {
                        customerSecondDiscount.setText("0");
                    }
                    if (customer.getDiscountSecond() !=
                            Integer.parseInt(customerSecondDiscount.getText().toString())) {
                        applyDiscountChange(customer, discountListener);
                    }
                }
                return false;
            }
        });
        this.customerThirdDiscount.setVisibility(View.GONE);
        // Handled like the first editor, but compared against the stored third discount.
        this.customerThirdDiscount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (customerThirdDiscount.getText().toString().length() == 0) {
                        customerThirdDiscount.setText("0");
                    }
                    if (customer.getDiscountThird() !=
                            Integer.parseInt(customerThirdDiscount.getText().toString())) {
                        applyDiscountChange(customer, discountListener);
                    }
                }
                return false;
            }
        });

        // Tapping the e-mail opens a yes/no dialog. On yes, a SENDTO intent with a mailto: URI
        // starts only if resolveActivity finds a handler, so a device without a mail app does
        // nothing instead of throwing ActivityNotFoundException.
        this.customerMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("Vuoi inviare una mail al cliente?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                intent.setData(Uri.parse("mailto:" + customer.getEmail()));
                                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(intent);
                                }

                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // "No" only dismisses the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        this.customerChangePriceLists.setVisibility(View.GONE);

        // Captured at bind so the touch listener passes this customer's code, name and last-year
        // count. The discounts, by contrast, are read from the customer when the touch ends.
        final String customerCode = customer.getCode();
        final String customerName = customer.getCompleteName();
        final int lastYearArticlesCount = customer.getCustomerArticleLastYearCount();
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shades the row container while the finger is down or moving, and restores white
                // on up or cancel. Returning true on DOWN makes the view receive the later MOVE
                // and UP events.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        rootView.findViewById(R.id.customerContainer).setBackgroundResource(R.color.colorBlackWhite);
                        return true;
                    case MotionEvent.ACTION_UP:
                        rootView.findViewById(R.id.customerContainer).setBackgroundResource(R.color.colorWhite);
                        // The list order is first, second, third, matching the customer's three
                        // discount getters.
                        List<Integer> discounts = new ArrayList<>();
                        discounts.add(customer.getDiscountFirst());
                        discounts.add(customer.getDiscountSecond());
                        discounts.add(customer.getDiscountThird());
                        customerListener.onItemClick(
                                customerId,
                                customerCode,
                                customerName,
                                lastYearArticlesCount,
                                discounts);
                        return true;
                    // Cancel restores the background and falls through to return false, so no
                    // click is reported.
                    case MotionEvent.ACTION_CANCEL:
                        rootView.findViewById(R.id.customerContainer).setBackgroundResource(R.color.colorWhite);
                }
                return false;
            }
        });
    }

    /**
     * Builds the change record for the discount listener. Old values come from the customer and
     * new values are parsed from all three editors. It adds the customer id and code, the session
     * employee's code and the edit time in Unix seconds. Any exception while building, such as a
     * NumberFormatException from an editor, is caught, and the listener is then not called.
     */
    public void applyDiscountChange(Customer customer, CustomerAdapter.OnDiscountChangeListener listener) {
        try {
            JSONObject discountsOld = new JSONObject();
            discountsOld.put("first", customer.getDiscountFirst());
            discountsOld.put("second", customer.getDiscountSecond());
            discountsOld.put("third", customer.getDiscountThird());

            JSONObject discountsNew = new JSONObject();
            discountsNew.put("first", Integer.parseInt(this.customerFirstDiscount.getText().toString()));
            discountsNew.put("second", Integer.parseInt(this.customerSecondDiscount.getText().toString()));
            discountsNew.put("third", Integer.parseInt(this.customerThirdDiscount.getText().toString()));

            JSONObject payload = new JSONObject();
            payload.put("customerId", customer.getId());
            payload.put("customerCode", customer.getCode());
            payload.put("employeeCode", SessionManager.getEmployee(this.activity).getCode());
            // Integer division drops the milliseconds, e.g. 1500 ms gives 1 second.
            payload.put("editTimestamp", System.currentTimeMillis() / 1000L);
            payload.put("discountsNew", discountsNew);
            payload.put("discountsOld", discountsOld);

            // The customer object itself is not changed here; only the payload carries the new
            // values.
            listener.onTextChange(payload);
        } catch (Exception e) {
            //i dati immessi non sono validi
        }
    }
}
