/*
 * Binds CustomerShipping entities to rows from the item_customer_shipping layout, with one
 * CustomerShippingViewHolder for each row. Each bind passes the activity, the entry at that
 * position and the single listener from the constructor, so the holder can report a row through
 * onItemClick with its whole entity.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.entity.CustomerShipping;
import it.vallelor.agenti.holder.CustomerShippingViewHolder;

import java.util.List;

public class CustomerShippingAdapter extends RecyclerView.Adapter {
    List<CustomerShipping> list;
    AbstractActivity activity;
    private final OnCustomerShippingClickListener customerShippingListener;

    public interface OnCustomerShippingClickListener {
        void onItemClick(CustomerShipping customerShipping);
    }

    public CustomerShippingAdapter(AbstractActivity activity, List<CustomerShipping> list, OnCustomerShippingClickListener listener) {
        this.list = list;
        this.activity = activity;
        this.customerShippingListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches each row itself; the parent only
        // supplies layout parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_customer_shipping, parent, false);
        return new CustomerShippingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CustomerShippingViewHolder) holder).bind(activity, list.get(position), customerShippingListener);
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read without a check.
        return list.size();
    }
}
