/*
 * Binds one order row of the order-management screen. The constructor resolves the row's views,
 * and bind shows the customer, date, total and status, then wires the copy, open, continue and
 * delete buttons to the activity. Each button is optional and gets a listener only when it exists
 * in the inflated layout, so the same class can serve layouts with different button sets. Copy,
 * continue and delete first ask for confirmation in an AlertDialog. Their handlers read the order
 * through OrderViewHolder.this, so they act on the order from the latest bind.
 */
package it.vallelor.agenti.holder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import it.vallelor.agenti.ManageOrdersActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.backgroundworker.CustomerBackgroundWorker;
import it.vallelor.agenti.bean.Order;
import it.vallelor.agenti.customView.IconButton;
import it.vallelor.agenti.database.adapter.CustomerAdapter;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.library.SessionManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OrderViewHolder extends RecyclerView.ViewHolder {
    ManageOrdersActivity context;
    /**
     * Replaced on every bind. The click handlers read this field when clicked instead of holding a
     * captured copy.
     */
    Order order;
    int position;
    View rootView;

    IconButton orderCopy;
    IconButton orderOpen;
    IconButton orderContinue;
    IconButton orderDelete;
    TextView orderCustomer;
    TextView orderStatus;
    TextView orderDate;
    TextView orderTotal;

    /**
     * Ids missing from the layout yield null; bind checks the status view and all four buttons for
     * this.
     */
    public OrderViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        orderCopy = (IconButton) rootView.findViewById(R.id.mohCopy);
        orderOpen = (IconButton) this.rootView.findViewById(R.id.mohOpen);
        orderContinue = (IconButton) this.rootView.findViewById(R.id.mosContinue);
        orderDelete = (IconButton) this.rootView.findViewById(R.id.mosDelete);
        orderCustomer = (TextView) this.rootView.findViewById(R.id.moCustomer);
        orderStatus = (TextView) this.rootView.findViewById(R.id.moStatus);
        orderDate = (TextView) this.rootView.findViewById(R.id.moDate);
        orderTotal = (TextView) this.rootView.findViewById(R.id.moTotal);
    }

    public void bind(final ManageOrdersActivity activity,
                     Order order, int position) {
        this.position = position;
        this.context = activity;
        this.order = order;
        this.orderCustomer.setText(order.getCustomerName());
        if (this.order.getDate() != null) {
            // The pattern gives day/month/year with 24-hour time. A missing date shows the Italian
            // text for "not available".
            this.orderDate.setText(DateFormat.format("dd/MM/yyyy HH:mm", this.order.getDate()).toString());
        } else {
            this.orderDate.setText("non disponibile");
        }
        // Formats the total as currency with Italian conventions, so 1234.5 is shown with a comma
        // before the 50.
        this.orderTotal.setText(NumberFormat.getCurrencyInstance(Locale.ITALY).format(this.order.getTotal()));
        if (this.orderStatus != null) {
            this.orderStatus.setText(this.order.getStatus());
        }
        if (this.orderCopy != null) {
            this.orderCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Vuoi duplicare questo ordine?")
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Role 10 lets the user choose the target customer for the
                                    // copy. Any other role clones the order for its own customer,
                                    // looked up by code in the local database, and passes that
                                    // customer's three discounts in first, second, third order.
                                    if (SessionManager.getUser(activity).getRole() == 10) {
                                        activity.showCustomerSelector(OrderViewHolder.this.order.getId());
                                    } else {
                                        Customer customer =
                                                new CustomerAdapter(activity).findByCode(OrderViewHolder.this.order.getCustomerCode());
                                        List<Integer> discounts = new ArrayList<>();
                                        discounts.add(customer.getDiscountFirst());
                                        discounts.add(customer.getDiscountSecond());
                                        discounts.add(customer.getDiscountThird());
                                        activity.cloneOrder(OrderViewHolder.this.order.getId(),
                                                customer.getId(),
                                                customer.getCode(),
                                                customer.getCompleteName(),
                                                customer.getCustomerArticleLastYearCount(),
                                                discounts);
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        if (this.orderOpen != null) {
            this.orderOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { activity.showPdf(OrderViewHolder.this.order.getId()); }
            });
        }
        if (this.orderContinue != null) {
            this.orderContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage("Riprendere ordine sospeso del cliente: " + OrderViewHolder.this.order.getCustomerName() + "?")
                            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Removes the customer's code from the suspended set before
                                    // starting the background worker with the order id.
                                    SessionManager.removeSuspendedCustomerCode(activity, OrderViewHolder.this.order.getCustomerCode());
                                    new CustomerBackgroundWorker(activity).execute(OrderViewHolder.this.order.getId());
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        if (this.orderDelete != null) {
            this.orderDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // Fills the resource's format placeholder with the customer name.
                    builder.setMessage(
                            String.format(
                                    activity.getApplicationContext().getString(R.string.procedendo_eliminerai_ordine_sospeso_del_cliente),
                                    OrderViewHolder.this.order.getCustomerName()
                            )
                    )
                            .setTitle(activity.getApplicationContext().getString(R.string.elimina_ordine_sospeso))
                            .setPositiveButton("Procedi", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clears the suspended code, both the normal and the "temp"
                                    // cart article sets, and sets the cart total to zero. Only
                                    // then does it have the activity reinitialize its suspended
                                    // orders, so that the reload sees the cleared state.
                                    SessionManager.removeSuspendedCustomerCode(activity, OrderViewHolder.this.order.getCustomerCode());
                                    SessionManager.removeCustomerCartArticles(activity, OrderViewHolder.this.order.getCustomerCode());
                                    SessionManager.removeCustomerCartArticles(activity, OrderViewHolder.this.order.getCustomerCode(), "temp");
                                    SessionManager.setCustomerCartTotal(activity, OrderViewHolder.this.order.getCustomerCode(), 0.0F);
                                    activity.initializeSuspendedOrders();
                                }
                            })
                            .setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }
}
