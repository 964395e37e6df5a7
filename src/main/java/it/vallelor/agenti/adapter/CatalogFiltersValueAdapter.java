package it.vallelor.agenti.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.bean.FilterValue;
import it.vallelor.agenti.cache.CatalogFilterValueViewCache;
import it.vallelor.agenti.customView.CatalogFilters;
import it.vallelor.agenti.customView.CatalogFiltersValue;
import it.vallelor.agenti.database.adapter.CategoryAdapter;
import it.vallelor.agenti.database.entity.Category;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;

import java.util.List;

/**
 * Lists the values of one catalog filter. Tapping a row toggles that value in the "temp" session
 * filters. Each filter kind maps to their own SessionManager setting.
 */
public class CatalogFiltersValueAdapter extends ArrayAdapter<FilterValue> {
    private LayoutInflater inflater;
    private int resource;
    private CatalogActivity activity;
    private CatalogFilters catalogFilters;

    public CatalogFiltersValueAdapter(CatalogActivity activity, CatalogFilters catalogFilters, int resource, List<FilterValue> details) {
        super(activity.getApplicationContext(), resource, details);

        this.activity = activity;
        this.catalogFilters = catalogFilters;
        this.resource = resource;

        this.inflater = LayoutInflater.from(activity.getApplicationContext());

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FilterValue item = getItem(position);

        CatalogFiltersValue catalogFiltersValue = new CatalogFiltersValue(activity.getApplicationContext());
        catalogFiltersValue.setLabel(item.getValue());


        // A new row is inflated on every call and convertView is never reused. So the tag, icon
        // and click listener below always belong to this position's item.
        convertView = inflater.inflate(resource, null);
        CatalogFilterValueViewCache viewCache = new CatalogFilterValueViewCache(convertView);
        convertView.setTag(viewCache);

        viewCache.getTextViewLabel().setText("  " + item.getValue());

        final TextView tvImage = viewCache.getImageViewLabel();
        // The check glyph is drawn with the Font Awesome typeface set below. The click handler
        // reads this text back to decide between adding and removing. That means the icon text,
        // not item.isSelected(), is the state a click acts on; the click sets both, so a row made
        // again after scrolling shows the state the click left.
        if (item.isSelected()) {
            tvImage.setText(activity.getApplicationContext().getResources().getString(R.string.fa_check));
        } else {
            tvImage.setText("");
        }
        tvImage.setTypeface(FontManager.getTypeface(activity.getApplicationContext(), "fonts/font_awesome.ttf"));

        View view = viewCache.getContainer();
        view.setTag(item);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Category keys carry a parent id after the first underscore, e.g. "c_12" parses
                // to 12. With no underscore, indexOf gives -1 and the whole key is parsed. A
                // non-numeric suffix throws NumberFormatException. If the category has children,
                // the click opens them instead of toggling this value.
                if (item.getFilter() == CatalogActivity.ARTICLE_FILTERS_CATEGORY) {
                    CategoryAdapter categoryAdapter = new CategoryAdapter(activity.getApplicationContext());
                    categoryAdapter.open();
                    List<Category> list = categoryAdapter.getByParent(Integer.parseInt(item.getKey().substring(item.getKey().indexOf("_") + 1)));
                    if (list.size() > 0) {
                        catalogFilters.showSubFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_CATEGORY, list);
                        return;
                    }
                }

                //Comportamento in base alla stringa contenuta nel view laterale: se contiene la spunta elimina il filtro
                String text = tvImage.getText().toString();
                // Checked row: the tap removes the value.
                if (text.equalsIgnoreCase(getContext().getResources().getString(R.string.fa_check))) {
                    tvImage.setText("");
                    item.setSelected(false);
                    switch (item.getFilter()) {
                        case CatalogActivity.ARTICLE_FILTERS_ORDER:
                            // The order filter holds a single value, so clearing it stores null. The
                            // panel's labels are then refreshed from the temp session and the
                            // value panel is closed.
                            SessionManager.setArticleFilterOrder(getContext(), null, "temp");
                            catalogFilters.setFiltersVoiceValuesFromTempSession(getContext());
                            catalogFilters.hideFilterValues(activity);
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_LETTER:
                            // Letters, pages and categories are multi-valued. Only this key is
                            // removed and the panel stays open.
                            SessionManager.removeArticleFilterLetter(getContext(), item.getKey(), "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_PAGE:
                            SessionManager.removeArticleFilterPage(getContext(), item.getKey(), "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_CATEGORY:
                            SessionManager.removeArticleFilterCategory(getContext(), item.getKey(), "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_PRICE:
                            SessionManager.setArticleFilterPrice(getContext(), null, "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_OLDYEAR:
                            SessionManager.setArticleFilterOldyear(getContext(), null, "temp");
                            catalogFilters.setFiltersVoiceValuesFromTempSession(getContext());
                            catalogFilters.hideFilterValues(activity);
                            break;
                    }
                } else {  //Comportamento in base alla stringa contenuta nel view laterale: se NON contiene la spunta applica il filtro
                    // Unchecked row: the tap applies the value. The icon is set before the session
                    // changes.
                    tvImage.setText(getContext().getResources().getString(R.string.fa_check));
                    item.setSelected(true);
                    switch (item.getFilter()) {
                        case CatalogActivity.ARTICLE_FILTERS_ORDER:
                            SessionManager.setArticleFilterOrder(getContext(), item.getKey(), "temp");
                            // Single-value filters save first and then rebuild and redraw the
                            // list. Each redrawn row takes its check from isSelected(), so the
                            // previous choice can lose its mark.
                            catalogFilters.updateFilterList(CatalogActivity.ARTICLE_FILTERS_ORDER);
                            notifyDataSetChanged();
                            catalogFilters.setFiltersVoiceValuesFromTempSession(getContext());
                            catalogFilters.hideFilterValues(activity);
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_LETTER:
                            // Multi-valued filters only add this key. Other rows keep their checks
                            // and the panel stays open.
                            SessionManager.addArticleFilterLetter(getContext(), item.getKey(), "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_PAGE:
                            SessionManager.addArticleFilterPage(getContext(), item.getKey(), "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_CATEGORY:
                            SessionManager.addArticleFilterCategory(getContext(), item.getKey(), "temp");
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_PRICE:
                            SessionManager.setArticleFilterPrice(getContext(), item.getKey(), "temp");
                            catalogFilters.updateFilterList(CatalogActivity.ARTICLE_FILTERS_PRICE);
                            notifyDataSetChanged();
                            break;
                        case CatalogActivity.ARTICLE_FILTERS_OLDYEAR:
                            // For the old-year filter the key "no" removes the stored value instead
                            // of saving it.
                            if (item.getKey().equalsIgnoreCase(CatalogActivity.ARTICLE_FILTERS_OLDYEAR_NO)) {
                                SessionManager.removeArticleFilterOldyear(getContext(), "temp");
                            } else {
                                SessionManager.setArticleFilterOldyear(getContext(), item.getKey(), "temp");
                            }
                            catalogFilters.updateFilterList(CatalogActivity.ARTICLE_FILTERS_OLDYEAR);
                            notifyDataSetChanged();
                            catalogFilters.setFiltersVoiceValuesFromTempSession(getContext());
                            // The order and old-year filters close the value panel after a choice;
                            // the others leave it open.
                            catalogFilters.hideFilterValues(activity);
                            break;
                    }
                }
            }
        });

        return convertView;
    }




}
