/*
 * Binds Order beans to RecyclerView rows inflated from a caller-given layout, each one handled by
 * an OrderViewHolder. The ManageOrdersActivity and the row position are passed to every bind along
 * with the order.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.ManageOrdersActivity;
import it.vallelor.agenti.bean.Order;
import it.vallelor.agenti.holder.OrderViewHolder;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter {
    List<Order> list;
    ManageOrdersActivity context;
    int resource;


    public OrderAdapter(ManageOrdersActivity context, List<Order> list, int resource) {
        this.list = list;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false since RecyclerView adds the row; the parent only gives layout
        // parameters.
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new OrderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((OrderViewHolder) holder).bind(context, list.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return list != null ? list.size() : 0;
    }
}
