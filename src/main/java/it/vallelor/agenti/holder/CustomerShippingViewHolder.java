/*
 * Fills one row of a customer address list with either the customer's own data or one of its
 * shipping destinations, and passes taps to a listener. bind picks the source by the entry's id:
 * id 0 reads the Customer attached to the CustomerShipping, and any other id reads the
 * CustomerShipping's own fields. Both branches write the same views in the same order. First name,
 * address and codes as text, then the Font Awesome typeface on the icon views, then phone, fax and
 * mail lines shown or hidden by their content. The click listener is replaced on every bind and
 * hands the bound CustomerShipping to the adapter's callback.
 */
package it.vallelor.agenti.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.CustomerShippingAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.database.entity.CustomerShipping;
import it.vallelor.agenti.library.FontManager;

public class CustomerShippingViewHolder extends RecyclerView.ViewHolder {

    /**
     * Activity from the latest bind, used as the context for loading the icon font.
     */
    AbstractActivity activity;
    /**
     * Root of the row layout. It also receives the click listener.
     */
    View rootView;

    TextView customerName;
    TextView customerAddress;
    TextView customerCodes;
    /**
     * The views named with Icon hold Font Awesome glyphs as text, and their typeface is set on
     * each bind.
     */
    TextView customerPhoneIcon;
    TextView customerPhone;
    TextView customerFaxIcon;
    TextView customerFax;
    TextView customerMailIcon;
    TextView customerMail;
    TextView customerPaymentIcon;
    TextView customerPayment;
    /**
     * Arrow glyph that both branches make visible on every bind.
     */
    TextView arrowRightIcon;


    public CustomerShippingViewHolder(View rootView)
    {
        super(rootView);
        this.rootView = rootView;
        this.customerName = (TextView) rootView.findViewById(R.id.customerName);
        this.customerAddress = (TextView) this.rootView.findViewById(R.id.customerAddress);
        this.customerCodes = (TextView) this.rootView.findViewById(R.id.customerCodes);
        this.customerPhoneIcon = (TextView) this.rootView.findViewById(R.id.customerPhoneIcon);
        this.customerPhone = (TextView) this.rootView.findViewById(R.id.customerPhone);
        this.customerFaxIcon = (TextView) this.rootView.findViewById(R.id.customerFaxIcon);
        this.customerFax = (TextView) this.rootView.findViewById(R.id.customerFax);
        this.customerMailIcon = (TextView) this.rootView.findViewById(R.id.customerMailIcon);
        this.customerMail = (TextView) this.rootView.findViewById(R.id.customerMail);
        this.customerPaymentIcon = (TextView) this.rootView.findViewById(R.id.customerPaymentIcon);
        this.customerPayment = (TextView) this.rootView.findViewById(R.id.customerPayment);
        this.arrowRightIcon = (TextView) this.rootView.findViewById(R.id.arrowRightIcon);
    }

    /**
     * Each call sets the text or visibility of every view that has shown content, because a
     * recycled row keeps whatever the previous entry left in it.
     */
    public void bind(final AbstractActivity activity, final CustomerShipping customerShipping, final CustomerShippingAdapter.OnCustomerShippingClickListener customerShippingListener){

        this.activity = activity;

        boolean isDefaultCustomer = false;

        // Id 0 stands for the customer's own address
        if(customerShipping.getId() == 0)
            isDefaultCustomer = true;

        if(isDefaultCustomer){

            // For id 0, getCustomer must return a Customer, since its fields are read with no null
            // check.
            Customer customer = customerShipping.getCustomer();

            // Code and name are joined with " - ". Code C01 and name Rossi give "C01 - Rossi", a
            // missing code gives " - Rossi", a missing name gives "C01", and both missing give an
            // empty label.
            if(customer.getCode() == null && customer.getCompleteName() == null)
                this.customerName.setText("");
            else
                this.customerName.setText(
                        (customer.getCode() != null ? customer.getCode() : "")
                                +
                                (customer.getCompleteName() != null ? " - " + customer.getCompleteName() : "")
                );

            // getCompleteAddress and getCompleteCodes must not return null, since length() is
            // called on their results.
            if(customer.getCompleteAddress().length() > 0)
                this.customerAddress.setText(customer.getCompleteAddress());
            else
                this.customerAddress.setText("");

            if(customer.getCompleteCodes().length() > 0)
                this.customerCodes.setText(customer.getCompleteCodes());
            else
                this.customerCodes.setText("");

            // The icon views show text glyphs that render as icons only with this Font Awesome
            // typeface.
            this.customerPhoneIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerFaxIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerMailIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerPaymentIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));

            this.arrowRightIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.arrowRightIcon.setVisibility(View.VISIBLE);


            // Phone, fax and mail, each with its icon, are made visible only when the value is
            // non-null and non-empty, and hidden otherwise, as the row may be a reused one.
            if(customer.getPhone() != null && !customer.getPhone().isEmpty()) {
                this.customerPhone.setText(customer.getPhone());
                this.customerPhone.setVisibility(View.VISIBLE);
                this.customerPhoneIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerPhone.setVisibility(View.GONE);
                this.customerPhoneIcon.setVisibility(View.GONE);
            }

            if(customer.getFax() != null && !customer.getFax().isEmpty()) {
                this.customerFax.setText(customer.getFax());
                this.customerFax.setVisibility(View.VISIBLE);
                this.customerFaxIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerFax.setVisibility(View.GONE);
                this.customerFaxIcon.setVisibility(View.GONE);
            }

            if(customer.getEmail() != null && !customer.getEmail().isEmpty()) {
                this.customerMail.setText(customer.getEmail());
                this.customerMail.setVisibility(View.VISIBLE);
                this.customerMailIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerMail.setVisibility(View.GONE);
                this.customerMailIcon.setVisibility(View.GONE);
            }

            // Payment is shown only for the customer's own entry. The shipping branch hides the
            // payment fields.
            if(customer.getPayment() != null){
                // getPayment may be null, but when it is present its description is read with no
                // further check.
                this.customerPayment.setText(customer.getPayment().getDescription());
                this.customerPayment.setVisibility(View.VISIBLE);
                this.customerPaymentIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerPayment.setVisibility(View.GONE);
                this.customerPaymentIcon.setVisibility(View.GONE);
            }

        } else {

            // Same name rule as the customer branch, read from the shipping entry, so code C02
            // with no name gives "C02".
            if(customerShipping.getCode() == null && customerShipping.getCompleteName() == null)
                this.customerName.setText("");
            else
                this.customerName.setText(
                        (customerShipping.getCode() != null ? customerShipping.getCode() : "")
                                +
                                (customerShipping.getCompleteName() != null ? " - " + customerShipping.getCompleteName() : "")
                );

            // The same non-null rule holds for getCompleteAddress and getCompleteCodes of the
            // shipping entry.
            if(customerShipping.getCompleteAddress().length() > 0)
                this.customerAddress.setText(customerShipping.getCompleteAddress());
            else
                this.customerAddress.setText("");

            if(customerShipping.getCompleteCodes().length() > 0)
                this.customerCodes.setText(customerShipping.getCompleteCodes());
            else
                this.customerCodes.setText("");

            // Icons and arrow are styled exactly as in the customer branch, so both kinds of row
            // look the same apart from their data.
            this.customerPhoneIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerFaxIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerMailIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.customerPaymentIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));

            this.arrowRightIcon.setTypeface(FontManager.getTypeface(this.activity, "fonts/font_awesome.ttf"));
            this.arrowRightIcon.setVisibility(View.VISIBLE);


            // Each contact line follows the same show-or-hide rule as in the customer branch, with
            // an empty string treated as missing.
            if(customerShipping.getPhone() != null && !customerShipping.getPhone().isEmpty()){
                this.customerPhone.setText(customerShipping.getPhone());
                this.customerPhone.setVisibility(View.VISIBLE);
                this.customerPhoneIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerPhone.setVisibility(View.GONE);
                this.customerPhoneIcon.setVisibility(View.GONE);
            }

            if(customerShipping.getFax() != null && !customerShipping.getFax().isEmpty()){
                this.customerFax.setText(customerShipping.getFax());
                this.customerFax.setVisibility(View.VISIBLE);
                this.customerFaxIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerFax.setVisibility(View.GONE);
                this.customerFaxIcon.setVisibility(View.GONE);
            }

            if(customerShipping.getEmail() != null && !customerShipping.getEmail().isEmpty()){
                this.customerMail.setText(customerShipping.getEmail());
                this.customerMail.setVisibility(View.VISIBLE);
                this.customerMailIcon.setVisibility(View.VISIBLE);
            } else {
                this.customerMail.setVisibility(View.GONE);
                this.customerMailIcon.setVisibility(View.GONE);
            }

            // Hidden explicitly because a recycled row may still show a payment from a customer
            // entry bound earlier.
            this.customerPayment.setVisibility(View.GONE);
            this.customerPaymentIcon.setVisibility(View.GONE);

        }

        // customerShipping is captured by the new listener, so a tap reports the entry from the
        // latest bind, whichever branch filled the row.
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // customerShippingListener is called with no null check, so the adapter must
                // always pass one.
                customerShippingListener.onItemClick(customerShipping);
            }
        });

    }

   }
