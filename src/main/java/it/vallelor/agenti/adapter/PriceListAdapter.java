/*
 * Binds PriceList entities to rows from the item_price_list layout, one PriceListViewHolder for
 * each row. Only the activity and the entry are passed to bind, and the adapter has no listeners
 * or layout choice of its own.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.holder.PriceListViewHolder;

import java.util.List;

public class PriceListAdapter extends RecyclerView.Adapter {
    List<PriceList> list;
    AbstractActivity activity;

    /**
     * The list is stored by reference, so changes to it appear once the caller notifies the
     * adapter.
     */
    public PriceListAdapter(AbstractActivity activity, List<PriceList> list) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_price_list, parent, false);
        return new PriceListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PriceListViewHolder) holder).bind(activity, list.get(position));
    }

    @Override
    public int getItemCount() {
        // A non-null list is assumed here, since its size is read unchecked.
        return list.size();
    }
}
