/*
 * Follows the same flow as the catalog adapter, but for the articles of one group. Rows come from
 * item_article_group as ArticleGroupViewHolder instances, and each bind passes the
 * CatalogActivity, the Article at that position and the position. Recycling flags the holder and
 * drops its image. getItemCount mirrors the list size.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.holder.ArticleGroupViewHolder;

import java.util.List;

/**
 * Shows the articles of a group with item_article_group. Each holder gets the activity and position on bind.
 */
public class ArticleGroupAdapter extends RecyclerView.Adapter {
    List<Article> list;
    CatalogActivity activity;

    public ArticleGroupAdapter(CatalogActivity activity, List<Article> list) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout params of the item's root apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_group, parent, false);
        return new ArticleGroupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ArticleGroupViewHolder) holder).bind(activity, list.get(position), position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ((ArticleGroupViewHolder) holder).setRecycled();
        ((ArticleGroupViewHolder) holder).removeImage();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
