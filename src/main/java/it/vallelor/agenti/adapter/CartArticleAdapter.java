/*
 * Shows the cart's Article list in a RecyclerView, inflating item_cart_article into a
 * CartArticleViewHolder and binding each holder with the CartActivity, the Article and its
 * position. Unlike the two catalog adapters, it does not override onViewRecycled, so holders are
 * reused without a recycled flag or image cleanup.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.CartActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.holder.CartArticleViewHolder;

import java.util.List;

/**
 * Shows the cart's articles with item_cart_article. Each holder gets the activity and position on bind.
 */
public class CartArticleAdapter extends RecyclerView.Adapter {
    List<Article> list;
    CartActivity activity;

    public CartArticleAdapter(CartActivity activity, List<Article> list) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_article, parent, false);
        return new CartArticleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CartArticleViewHolder) holder).bind(activity, list.get(position), position);
    }

    @Override
    public int getItemCount() {
        // Read on each call, so list changes are counted once the adapter is notified.
        return list.size();
    }
}
