/*
 * Binds a list of catalog Article objects to a RecyclerView. onCreateViewHolder inflates
 * item_article into an ArticleViewHolder, and onBindViewHolder hands that holder the
 * CatalogActivity, the Article at the position and the position. onViewRecycled flags the holder
 * as recycled and clears its image before the holder is reused. The row count follows the list's
 * size.
 */
package it.vallelor.agenti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.database.entity.Article;
import it.vallelor.agenti.holder.ArticleViewHolder;

import java.util.List;

/**
 * Shows catalog articles with item_article. Each holder gets the activity and position on bind.
 */
public class ArticleAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference, so the adapter sees later edits to this list only after it is notified of
     * them.
     */
    List<Article> list;
    CatalogActivity activity;

    public ArticleAdapter(CatalogActivity activity, List<Article> list) {
        this.list = list;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
        return new ArticleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ArticleViewHolder) holder).bind(activity, list.get(position), position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ((ArticleViewHolder) holder).setRecycled();
        ((ArticleViewHolder) holder).removeImage();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
