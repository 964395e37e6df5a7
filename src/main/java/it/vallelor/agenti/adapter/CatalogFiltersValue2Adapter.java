/*
 * Shows a list of filter values in a RecyclerView, inflating a caller-chosen row layout for each
 * one and leaving all row behaviour to CatalogFiltersValueHolder. Every holder gets the same
 * CatalogFilters instance when it is created. Each bind passes the activity, the value at that
 * position and the position itself.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.bean.FilterValue;
import it.vallelor.agenti.customView.CatalogFilters;
import it.vallelor.agenti.holder.CatalogFiltersValueHolder;

import java.util.List;

public class CatalogFiltersValue2Adapter extends RecyclerView.Adapter {
    List<FilterValue> list;
    CatalogActivity context;
    int resource;
    private CatalogFilters catalogFilters;

    public CatalogFiltersValue2Adapter(CatalogActivity context, CatalogFilters catalogFilters, int resource, List<FilterValue> list) {
        this.list = list;
        this.catalogFilters = catalogFilters;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters; attachToRoot is false because
        // RecyclerView adds the row view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new CatalogFiltersValueHolder(v, catalogFilters);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CatalogFiltersValueHolder) holder).bind(context, list.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows instead of failing.
        return list != null ? list.size() : 0;

    }

}
