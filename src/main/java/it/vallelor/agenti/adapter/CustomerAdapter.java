/*
 * Binds a list of Customer entities to rows built from the item_customer layout, with one
 * CustomerViewHolder for each row. The adapter keeps no selection state of its own. It hands each
 * holder the activity, its customer and the two callbacks given to the constructor, so the holder
 * reports taps and discount changes straight to those listeners.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.entity.Customer;
import it.vallelor.agenti.holder.CustomerViewHolder;

import java.util.List;

import org.json.JSONObject;

public class CustomerAdapter extends RecyclerView.Adapter {
    List<Customer> list;
    AbstractActivity activity;
    private final OnCustomerClickListener customerListener;
    private final OnDiscountChangeListener discountListener;

    public interface OnCustomerClickListener {
        /**
         * Receives the chosen customer's id, code, name, count of last-year articles and discounts.
         */
        void onItemClick(int customerId, String customerCode, String customerName, int lastYearArticlesCount, List<Integer> discounts);
    }



    public interface OnDiscountChangeListener {
        void onTextChange(JSONObject discounts);
    }


    /**
     * Both listeners are final and shared by every row; the list is kept by reference, not copied.
     */
    public CustomerAdapter(AbstractActivity activity, List<Customer> list, OnCustomerClickListener customerListener, OnDiscountChangeListener discountListener) {
        this.list = list;
        this.activity = activity;
        this.customerListener = customerListener;
        this.discountListener = discountListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer, parent, false);
        return new CustomerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CustomerViewHolder) holder).bind(activity, list.get(position), customerListener, discountListener);
    }

    @Override
    public int getItemCount() {
        // The size is read directly, so the list must not be null here, unlike the adapters that
        // treat null as empty.
        return list.size();
    }
}
