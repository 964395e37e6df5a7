/*
 * Binds one value of a catalog filter to a list row and turns taps on it into changes of the
 * filter selection saved under the "temp" session key. The constructor finds the label and icon
 * views. bind fills them from a FilterValue and installs a click listener that either opens a
 * category's subcategories through CatalogFilters.showSubFilterValues or toggles the value. A
 * toggle updates the row's check icon, the FilterValue's selected flag and the SessionManager
 * entry for that filter type. For some types it also asks the shared CatalogFilters panel to
 * refresh its list and close the values view.
 */
package it.vallelor.agenti.holder;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.bean.FilterValue;
import it.vallelor.agenti.customView.CatalogFilters;
import it.vallelor.agenti.customView.CatalogFiltersValue;
import it.vallelor.agenti.database.adapter.CategoryAdapter;
import it.vallelor.agenti.database.entity.Category;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;

import java.util.List;

public class CatalogFiltersValueHolder extends RecyclerView.ViewHolder {

    View rootView;

    TextView tvImage;
    TextView tvName;

    int position;

    /**
     * Value shown by this row, replaced on every bind. The click listener keeps its selected flag
     * in step with the check icon.
     */
    FilterValue item;

    /**
     * Activity from the latest bind. The click listener reads this field, not the captured
     * parameter, for string resources and as the SessionManager context.
     */
    CatalogActivity context;

    /**
     * Panel that owns this row's list, given once at construction. The click listener calls it to
     * show subcategory values, refresh filter entries and hide the values view.
     */
    CatalogFilters catalogFilters;


    public CatalogFiltersValueHolder(View rootView, CatalogFilters catalogFilters)
    {
        super(rootView);
        this.catalogFilters = catalogFilters;
        this.rootView = rootView;
        this.tvName = (TextView) this.rootView.findViewById(R.id.catalogFiltersValueLabel);
        // tvImage shows a Font Awesome glyph as text, not a picture, so bind must give it the icon
        // typeface.
        this.tvImage = (TextView) this.rootView.findViewById(R.id.catalogFiltersValueImage);
    }

    /**
     * Fills the row from item and installs a new click listener in place of the one from any
     * earlier bind of this reused row, so a tap always acts on the latest item.
     */
    public void bind(final CatalogActivity activity, final FilterValue item, int position){

        this.position = position;
        this.context = activity;
        this.item = item;

        CatalogFiltersValue catalogFiltersValue = new CatalogFiltersValue(activity.getApplicationContext());
        catalogFiltersValue.setLabel(item.getValue());

        // Two leading spaces pad the label, so a value "Rossi" shows as "  Rossi".
        this.tvName.setText("  "+item.getValue());

        // Clicking compares the icon text, not item.isSelected(), and sets both, so a rebind after
        // scrolling shows the state the click left.
        if(item.isSelected())
            this.tvImage.setText(activity.getApplicationContext().getResources().getString(R.string.fa_check));
        else
            this.tvImage.setText("");

        // Load the fontawesome icon
        Typeface fontAwesome = FontManager.getTypeface(activity.getApplicationContext(), "fonts/font_awesome.ttf");
        this.tvImage.setTypeface(fontAwesome);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A category with subcategories opens them instead of being toggled
                if(item.getFilter() == CatalogActivity.ARTICLE_FILTERS_CATEGORY){
                    CategoryAdapter adapter = new CategoryAdapter(activity.getApplicationContext());
                    adapter.open();

                    // The parent id is the part of the key after its first underscore, so a key
                    // "cat_12" queries parent 12. A key with no underscore gives indexOf -1,
                    // substring(0) keeps the whole key, and a non-numeric remainder throws
                    // NumberFormatException.
                    List<Category> categories = adapter.getByParent(Integer.parseInt(item.getKey().substring(item.getKey().indexOf("_") + 1)));

                    // The listener returns only when the database finds children. A leaf category
                    // falls through and is toggled like any other value.
                    if(categories.size() > 0) {
                        catalogFilters.showSubFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_CATEGORY, categories);
                        return;
                    }
                }

                // The compare is against the same resource string that bind and the set branch
                // write, so the icon text and R.string.fa_check must stay identical or every tap
                // would count as a set.
                if(tvImage.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.fa_check))
                        ) {
                    // unset
                    tvImage.setText("");
                    item.setSelected(false);
                    // Letter, page and category filters hold several keys, so only this key is
                    // removed. Order and old-year filters hold a single value, so after clearing
                    // they refresh the filter list from the temp session and close the values panel.
                    switch (item.getFilter())
                    {
                        case CatalogActivity.ARTICLE_FILTERS_ORDER:
                        {
                            SessionManager.setArticleFilterOrder(context, null, "temp");
                            catalogFilters.setFiltersVoiceValuesFromTempSession(context);
                            catalogFilters.hideFilterValues(activity);
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_LETTER:
                        {
                            SessionManager.removeArticleFilterLetter(context, item.getKey(), "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_PAGE:
                        {
                            SessionManager.removeArticleFilterPage(context, item.getKey(), "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_CATEGORY:
                        {
                            SessionManager.removeArticleFilterCategory(context, item.getKey(), "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_PRICE:
                        {
                            // Price is cleared to null like order, but here the panel stays open
                            // and the filter list is not reloaded from the session.
                            SessionManager.setArticleFilterPrice(context, null, "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_OLDYEAR:
                        {
                            SessionManager.setArticleFilterOldyear(context, null, "temp");
                            catalogFilters.setFiltersVoiceValuesFromTempSession(context);
                            catalogFilters.hideFilterValues(activity);
                            break;
                        }
                    }
                }
                else
                {
                    // set
                    tvImage.setText(context.getResources().getString(R.string.fa_check));
                    item.setSelected(true);
                    // Each type's key goes into the temp session before any refresh, so the
                    // refresh sees the new value. The single-value order, price and old-year filters
                    // also call updateFilterList with their type.
                    switch (item.getFilter())
                    {
                        case CatalogActivity.ARTICLE_FILTERS_ORDER:
                        {
                            SessionManager.setArticleFilterOrder(context, item.getKey(), "temp");
                            catalogFilters.updateFilterList(CatalogActivity.ARTICLE_FILTERS_ORDER);
                            catalogFilters.setFiltersVoiceValuesFromTempSession(context);
                            catalogFilters.hideFilterValues(activity);
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_LETTER:
                        {
                            // Letter, page and category add to their sets and leave the panel
                            // open, so several values can be ticked one after another.
                            SessionManager.addArticleFilterLetter(context, item.getKey(), "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_PAGE:
                        {
                            SessionManager.addArticleFilterPage(context, item.getKey(), "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_CATEGORY:
                        {
                            SessionManager.addArticleFilterCategory(context, item.getKey(), "temp");
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_PRICE:
                        {
                            // Price calls updateFilterList, but unlike order and old-year it
                            // neither reloads values from the temp session nor hides the panel.
                            SessionManager.setArticleFilterPrice(context, item.getKey(), "temp");
                            catalogFilters.updateFilterList(CatalogActivity.ARTICLE_FILTERS_PRICE);
                            break;
                        }
                        case CatalogActivity.ARTICLE_FILTERS_OLDYEAR:
                        {
                            // Picking the value with the "no" key removes the old-year filter instead
                            // of storing it.
                            if(item.getKey().equalsIgnoreCase(CatalogActivity.ARTICLE_FILTERS_OLDYEAR_NO))
                                SessionManager.removeArticleFilterOldyear(context, "temp");
                            else
                                SessionManager.setArticleFilterOldyear(context, item.getKey(), "temp");
                            catalogFilters.updateFilterList(CatalogActivity.ARTICLE_FILTERS_OLDYEAR);
                            catalogFilters.setFiltersVoiceValuesFromTempSession(context);
                            catalogFilters.hideFilterValues(activity);
                            break;
                        }
                    }
                }

            }
        });
    }
   }
