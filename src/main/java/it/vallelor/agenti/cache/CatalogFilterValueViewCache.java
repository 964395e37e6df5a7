/*
 * Wraps one filter value row and looks up its two label views lazily, caching each one after its
 * first findViewById.
 */
package it.vallelor.agenti.cache;

import android.view.View;
import android.widget.TextView;

import it.vallelor.agenti.R;

/**
 * View lookups of one catalog filter value row, kept as the row's tag.
 */
public class CatalogFilterValueViewCache {

    private View baseView;
    private TextView textViewLabel;
    private TextView imageViewLabel;

    public CatalogFilterValueViewCache(View baseView) {
        this.baseView = baseView;
    }

    public View getContainer() {
        return baseView;
    }

    public TextView getTextViewLabel() {
        if (textViewLabel == null) {
            // Runs only while the field is null, so a lookup that returns null is retried on the
            // next call.
            textViewLabel = (TextView) baseView.findViewById(R.id.catalogFiltersValueLabel);
        }
        return textViewLabel;
    }

    public TextView getImageViewLabel() {
        if (imageViewLabel == null) {
            // Cast to TextView, so the view with this id must be a TextView or the cast throws
            // ClassCastException.
            imageViewLabel = (TextView) baseView.findViewById(R.id.catalogFiltersValueImage);
        }
        return imageViewLabel;
    }
}
