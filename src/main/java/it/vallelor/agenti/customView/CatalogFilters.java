/*
 * A left-drawer panel for choosing catalogue article filters: a list of filter rows (order,
 * letter, page, category, price, old year), a sliding list of values for one row, and for
 * categories a second sliding list of sub-values. Choices are edited in a "temp" copy of the
 * filters kept by SessionManager; Go copies temp into the committed filters and starts a search,
 * Reset wipes both copies, and closing copies the committed filters back over temp so unsaved
 * picks are lost. initializeCatalogFilterValues must run with data before the rows are refreshed,
 * because it builds the value maps. setListeners must run before any list is shown or hidden,
 * because it assigns both RecyclerViews.
 */
package it.vallelor.agenti.customView;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import it.vallelor.agenti.CatalogActivity;
import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.adapter.CatalogFiltersValue2Adapter;
import it.vallelor.agenti.bean.FilterValue;
import it.vallelor.agenti.database.entity.Category;
import it.vallelor.agenti.library.FontManager;
import it.vallelor.agenti.library.SessionManager;
import it.vallelor.agenti.library.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Inflates its own layout into itself, so the view tree searched by findViewById is the
 * custom_view_catalog_filters layout.
 */
public class CatalogFilters extends RelativeLayout {

    /**
     * Last list built by updateFilterList. Its items are the same FilterValue objects held in the
     * value maps, so their selected flags are changed in place.
     */
    public List<FilterValue> filterValues;
    /**
     * True while the category sub-value list is on screen. It is set in showSubFilterValues and
     * cleared in initializeCatalogFilterValues and hideFilterSubValues; Back and close read it to
     * decide how many levels to slide away.
     */
    public boolean isSecondLevel;
    private CatalogActivity activity;
    private TableLayout filterListView;
    /**
     * Assigned in setListeners, not in the constructors.
     */
    private RecyclerView filterValuesView;
    private RecyclerView filterSubValuesView;

    // Articles filters
    private Map<String, FilterValue> orderValues;
    /**
     * Each map is keyed by the filter key, and each value carries that same key plus the label
     * shown to the user.
     */
    private Map<String, FilterValue> letterValues;
    private Map<String, FilterValue> pageValues;
    private Map<String, FilterValue> allCategoryValues;
    /**
     * Keys and labels come from the "category" entry of the database map. This map fills the
     * category list, while allCategoryValues supplies the labels.
     */
    private Map<String, FilterValue> categoryValues;
    private Map<String, FilterValue> priceValues;
    private Map<String, FilterValue> oldyearValues;

    /**
     * Every constructor ends in init, which inflates the layout and applies styled attributes;
     * with a null attribute set, every attribute read falls back to its default.
     */
    public CatalogFilters(Context context) {
        super(context);
        init(null);
    }

    public CatalogFilters(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CatalogFilters(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CatalogFilters(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(attrs);
    }

    /**
     * Reads the IconButton styleable, so this view accepts the same icon and label attributes as
     * that widget.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.custom_view_catalog_filters, this );


        TypedArray a = this.getContext().obtainStyledAttributes( attrs, R.styleable.IconButton );


        // The icon is shown, with the font_awesome typeface, only when the icon text attribute is
        // non-empty; otherwise the icon view is removed from layout.
        String iconImageString = a.getString(R.styleable.IconButton_ib_iconText);
        if (iconImageString != null && iconImageString.length() > 0) {
            ((TextView) findViewById(R.id.iconButtonImage)).setTypeface(FontManager.getTypeface(getContext(), "fonts/font_awesome.ttf"));
            ((TextView) findViewById(R.id.iconButtonImage)).setText(a.getString(R.styleable.IconButton_ib_iconText));
            findViewById(R.id.iconButtonImage).setVisibility(VISIBLE);
        }
        else {
            findViewById(R.id.iconButtonImage).setVisibility(GONE);
        }


        // There is no else branch, so an empty label leaves the label view with whatever
        // visibility the layout gives it.
        String labelString = a.getString(R.styleable.IconButton_ib_labelText);
        if (labelString != null && labelString.length() > 0) {
            ((TextView) findViewById(R.id.iconButtonLabel)).setText(a.getString(R.styleable.IconButton_ib_labelText));
            findViewById(R.id.iconButtonLabel).setVisibility(VISIBLE);
        }


        // 0x000000 is both the default and the "not set" test. Since it equals 0, an attribute set
        // to fully transparent black is treated as unset and not applied, while opaque black
        // (0xFF000000) is non-zero and is applied.
        int iconColor = a.getColor(R.styleable.IconButton_ib_iconColor, 0x000000);
        if (iconColor != 0x000000) {
            ((TextView) findViewById(R.id.iconButtonImage)).setTextColor(iconColor);
        }


        int labelColor = a.getColor(R.styleable.IconButton_ib_labelColor, 0x000000);
        if (labelColor != 0x000000) {
            ((TextView) findViewById(R.id.iconButtonLabel)).setTextColor(labelColor);
        }

        // The old-year row is hidden when the user's role number is negative, and shown otherwise.
        if (SessionManager.getUser(getContext()).getRole() < 0) {
            findViewById(R.id.filter_voice_oldyear).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.filter_voice_oldyear).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every map in dbFiltersValues is read raw, and entries are turned into strings with toString.
     * The keys "page", "letter", "allCategories", "category" and "price" must all be present,
     * since a missing key makes get return null and the following call throw. With null data, only
     * the popup state, filterListView and isSecondLevel are set, and the close button gets no
     * listener.
     */
    public void initializeCatalogFilterValues(CatalogActivity activity, final Map<String, Map> dbFiltersValues) {
        this.activity = activity;
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_FILTERS);

        // Filter list
        filterListView = (TableLayout) findViewById(R.id.filter_list);

        // Every fresh opening starts at the first level.
        isSecondLevel = false;

        // Set filters values
        if (dbFiltersValues != null) {

            // Order
            orderValues = new ArrayMap<>();
            orderValues.put("1", new FilterValue(CatalogActivity.ARTICLE_FILTERS_ORDER, "1", "Codice crescente"));
            orderValues.put("2", new FilterValue(CatalogActivity.ARTICLE_FILTERS_ORDER, "2", "Codice decrescente"));
            orderValues.put("3", new FilterValue(CatalogActivity.ARTICLE_FILTERS_ORDER, "3", "Descrizione crescente"));
            orderValues.put("4", new FilterValue(CatalogActivity.ARTICLE_FILTERS_ORDER, "4", "Descrizione decrescente"));
            // The page sort options are only offered when there are pages. With an empty page map,
            // orderValues holds keys "1" to "4" only.
            if (!dbFiltersValues.get("page").isEmpty()) {
                orderValues.put("5", new FilterValue(CatalogActivity.ARTICLE_FILTERS_ORDER, "5", "Pagina crescente"));
                orderValues.put("6", new FilterValue(CatalogActivity.ARTICLE_FILTERS_ORDER, "6", "Pagina decrescente"));
            }

            // Letter
            letterValues = new ArrayMap<>();
            // Each entry's key becomes the filter key and its value becomes the label.
            for (Object o : dbFiltersValues.get("letter").entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                letterValues.put(entry.getKey().toString(), new FilterValue(CatalogActivity.ARTICLE_FILTERS_LETTER, entry.getKey().toString(), entry.getValue().toString()));
            }

            // Show/Hide letter filter
            if (letterValues.isEmpty()) {
                findViewById(R.id.filter_voice_letter).setVisibility(View.GONE);
            } else {
                findViewById(R.id.filter_voice_letter).setVisibility(View.VISIBLE);
            }

            // Page
            pageValues = new ArrayMap<>();
            for (Object o : dbFiltersValues.get("page").entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                pageValues.put(entry.getKey().toString(), new FilterValue(CatalogActivity.ARTICLE_FILTERS_PAGE, entry.getKey().toString(), entry.getValue().toString()));
            }

            // Show/Hide page filter
            if (pageValues.isEmpty()) {
                findViewById(R.id.filter_voice_page).setVisibility(View.GONE);
            } else {
                findViewById(R.id.filter_voice_page).setVisibility(View.VISIBLE);
            }

            // All categories
            allCategoryValues = new ArrayMap<>();
            // Every known category, used only to turn selected category keys into labels, so a key
            // still resolves even if its category is not in the current list.
            for (Object o : dbFiltersValues.get("allCategories").entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                allCategoryValues.put(entry.getKey().toString(), new FilterValue(CatalogActivity.ARTICLE_FILTERS_CATEGORY, entry.getKey().toString(), entry.getValue().toString()));
            }

            // Category
            categoryValues = new TreeMap<>();
            for (Object o : dbFiltersValues.get("category").entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Categories use the category type in both maps. Only allCategoryValues is used
                // for labels; only categoryValues is used for the list.
                categoryValues.put(entry.getKey().toString(), new FilterValue(CatalogActivity.ARTICLE_FILTERS_CATEGORY, entry.getKey().toString(), entry.getValue().toString()));
            }

            // Price
            priceValues = new ArrayMap<>();
            for (Object o : dbFiltersValues.get("price").entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                priceValues.put(entry.getKey().toString(), new FilterValue(CatalogActivity.ARTICLE_FILTERS_PRICE, entry.getKey().toString(), entry.getValue().toString()));
            }

            // Old Year
            oldyearValues = new ArrayMap<>();
            // Old year is a two-option filter keyed by the CatalogActivity yes and no constants.
            oldyearValues.put(CatalogActivity.ARTICLE_FILTERS_OLDYEAR_YES, new FilterValue(CatalogActivity.ARTICLE_FILTERS_OLDYEAR, CatalogActivity.ARTICLE_FILTERS_OLDYEAR_YES, "Attivo"));
            oldyearValues.put(CatalogActivity.ARTICLE_FILTERS_OLDYEAR_NO, new FilterValue(CatalogActivity.ARTICLE_FILTERS_OLDYEAR, CatalogActivity.ARTICLE_FILTERS_OLDYEAR_NO, "Disattivato"));

            // Reset filters temp session
            SessionManager.setArticleFilterOrder(getContext(), SessionManager.getArticleFilterOrder(getContext()), "temp");
            SessionManager.setArticleFilterLetters(getContext(), SessionManager.getArticleFilterLetters(getContext()), "temp");
            SessionManager.setArticleFilterPages(getContext(), SessionManager.getArticleFilterPages(getContext()), "temp");
            SessionManager.setArticleFilterCategories(getContext(), SessionManager.getArticleFilterCategories(getContext()), "temp");
            SessionManager.setArticleFilterPrice(getContext(), SessionManager.getArticleFilterPrice(getContext()), "temp");
            SessionManager.setArticleFilterOldyear(getContext(), SessionManager.getArticleFilterOldyear(getContext()), "temp");

            // Set filters voice values
            setFiltersVoiceValuesFromTempSession(this.activity.getApplicationContext());

            // The active close button and its listener exist only once the value maps are built.
            findViewById(R.id.popupCloseDisabled).setVisibility(View.GONE);
            findViewById(R.id.popupClose).setVisibility(View.VISIBLE);
            findViewById(R.id.popupClose).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup();
                }
            });
        }

    }

    /**
     * Closes through the same listener as the button; callOnClick does nothing when no listener
     * was attached.
     */
    public void clickPopupClose() {
        findViewById(R.id.popupClose).callOnClick();
    }

    /**
     * Throws away unsaved picks by copying the committed filters back into temp, redraws the rows
     * from that, then slides away whatever is open. At the second level, hideFilterSubValues(…,
     * true) chains into hideFilterValues, so both lists leave one after the other.
     */
    public void closePopup() {
        setFilterTempSessionFromSession(this.activity.getApplicationContext());
        setFiltersVoiceValuesFromTempSession(this.activity.getApplicationContext());
        if (isSecondLevel) this.hideFilterSubValues(this.activity, true);
        else this.hideFilterValues(this.activity);
        this.activity.drawerLayout.closeDrawer(Gravity.LEFT);
        // Clears the popup marker that initializeCatalogFilterValues set.
        this.activity.setPopupOpen(AbstractActivity.POPUP_OPEN_NOTHING);
    }


    /**
     * Copies each of the six committed filters into temp. The category label is not copied here;
     * setFiltersVoiceValuesFromTempSession writes the temp label when the temp category set is
     * non-empty.
     */
    public void setFilterTempSessionFromSession(Context context) {
        SessionManager.setArticleFilterOrder(context, SessionManager.getArticleFilterOrder(context), "temp");
        SessionManager.setArticleFilterLetters(context, SessionManager.getArticleFilterLetters(context), "temp");
        SessionManager.setArticleFilterPages(context, SessionManager.getArticleFilterPages(context), "temp");
        SessionManager.setArticleFilterCategories(context, SessionManager.getArticleFilterCategories(context), "temp");
        SessionManager.setArticleFilterPrice(context, SessionManager.getArticleFilterPrice(context), "temp");
        SessionManager.setArticleFilterOldyear(context, SessionManager.getArticleFilterOldyear(context), "temp");
    }

    /**
     * Commits all six temp filters. It also commits the temp category label that
     * setFiltersVoiceValuesFromTempSession built, so the label matches the committed categories.
     */
    public void setFilterSessionFromTempSession(Context context) {
        SessionManager.setArticleFilterOrder(context, SessionManager.getArticleFilterOrder(context, "temp"));
        SessionManager.setArticleFilterLetters(context, SessionManager.getArticleFilterLetters(context, "temp"));
        SessionManager.setArticleFilterPages(context, SessionManager.getArticleFilterPages(context, "temp"));
        SessionManager.setArticleFilterCategories(context, SessionManager.getArticleFilterCategories(context, "temp"));
        SessionManager.setArticleFilterPrice(context, SessionManager.getArticleFilterPrice(context, "temp"));
        SessionManager.setArticleFilterOldyear(context, SessionManager.getArticleFilterOldyear(context, "temp"));

        SessionManager.setArticleFilterCategoriesLabel(context, SessionManager.getArticleFilterCategoriesLabel(context, "temp"));
    }

    /**
     * Removes the filters from both the committed and the temp copy. The category label is set to
     * an empty string in each copy rather than removed.
     */
    public void clearFilterSessions(Context context) {
        SessionManager.removeArticleFilterOrder(context);
        SessionManager.removeArticleFilterLetters(context);
        SessionManager.removeArticleFilterPages(context);
        SessionManager.removeArticleFilterCategories(context);
        SessionManager.removeArticleFilterPrice(context);
        SessionManager.removeArticleFilterOldyear(context);
        SessionManager.setArticleFilterCategoriesLabel(context, "");

        SessionManager.removeArticleFilterOrder(context, "temp");
        SessionManager.removeArticleFilterLetters(context, "temp");
        SessionManager.removeArticleFilterPages(context, "temp");
        SessionManager.removeArticleFilterCategories(context, "temp");
        SessionManager.removeArticleFilterPrice(context, "temp");
        SessionManager.removeArticleFilterOldyear(context, "temp");
        SessionManager.setArticleFilterCategoriesLabel(context, "", "temp");
    }

    /**
     * Each row is first blanked and then filled from temp. Single-choice filters (order, price,
     * old year) show the label of their key when that key is in the map. Multi-choice filters
     * (letter, page, category) map each key to its label, skip unknown keys, sort the labels and
     * join them with ", ". The value maps must already be built, or the lookups throw.
     */
    public void setFiltersVoiceValuesFromTempSession(Context context) {
        // Order
        ((CatalogFiltersVoice) findViewById(R.id.filter_voice_order)).setValue("");
        if (orderValues.containsKey(SessionManager.getArticleFilterOrder(context, "temp"))) {
            ((CatalogFiltersVoice) findViewById(R.id.filter_voice_order)).setValue(orderValues.get(SessionManager.getArticleFilterOrder(context, "temp")).getValue());
        }

        // Letter
        ((CatalogFiltersVoice) findViewById(R.id.filter_voice_letter)).setValue("");
        // A set whose keys are all unknown still writes its text, which is then the empty string.
        if (SessionManager.getArticleFilterLetters(context, "temp").size() > 0) {
            Iterator iterator = SessionManager.getArticleFilterLetters(context, "temp").iterator();
            List<String> values = new ArrayList<>();
            while (iterator.hasNext()) {
                String item = iterator.next().toString();
                if (letterValues.containsKey(item)) values.add(letterValues.get(item).getValue());
            }
            // Letter labels are sorted as strings.
            Collections.sort(values);
            String text = StringHelper.implode(", ", values);
            ((CatalogFiltersVoice) findViewById(R.id.filter_voice_letter)).setValue(text);
        }

        // Page
        ((CatalogFiltersVoice) findViewById(R.id.filter_voice_page)).setValue("");
        if (SessionManager.getArticleFilterPages(context, "temp").size() > 0) {
            Iterator iterator = SessionManager.getArticleFilterPages(context, "temp").iterator();
            List<String> values = new ArrayList<>();
            while (iterator.hasNext()) {
                String item = iterator.next().toString();
                if (pageValues.containsKey(item)) values.add(pageValues.get(item).getValue());
            }
            // Page labels are sorted as numbers, so each label must parse as an int or a
            // NumberFormatException is thrown. For labels "10", "2" and "9", the result is "2, 9,
            // 10", whereas a string sort would give "10, 2, 9".
            Collections.sort(values, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    int a = Integer.parseInt(lhs);
                    int b = Integer.parseInt(rhs);
                    // An explicit three-way compare, which cannot overflow the way a - b can with
                    // large values.
                    return (a < b) ? -1 : (a == b) ? 0 : 1;
                }
            });
            String text = StringHelper.implode(", ", values);
            ((CatalogFiltersVoice) findViewById(R.id.filter_voice_page)).setValue(text);
        }

        // Category
        ((CatalogFiltersVoice) findViewById(R.id.filter_voice_category)).setValue("");
        if (SessionManager.getArticleFilterCategories(context, "temp").size() > 0) {
            Iterator iterator = SessionManager.getArticleFilterCategories(context, "temp").iterator();
            List<String> values = new ArrayList<>();
            while (iterator.hasNext()) {
                String item = iterator.next().toString();
                // Labels come from allCategoryValues, not from the list map.
                if (allCategoryValues.containsKey(item)) values.add(allCategoryValues.get(item).getValue());
            }
            Collections.sort(values);
            String text = StringHelper.implode(", ", values);
            ((CatalogFiltersVoice) findViewById(R.id.filter_voice_category)).setValue(text);

            // The temp label is only written when the selection is non-empty; an empty selection
            // leaves the previous temp label in place.
            SessionManager.setArticleFilterCategoriesLabel(context, text, "temp");
        }

        // Price
        ((CatalogFiltersVoice) findViewById(R.id.filter_voice_price)).setValue("");
        if (priceValues.containsKey(SessionManager.getArticleFilterPrice(context, "temp"))) {
            ((CatalogFiltersVoice) findViewById(R.id.filter_voice_price)).setValue(priceValues.get(SessionManager.getArticleFilterPrice(context, "temp")).getValue());
        }

        ((CatalogFiltersVoice) findViewById(R.id.filter_voice_oldyear)).setValue("");
        // The old-year row is refreshed even when init has hidden it for the user's role.
        if (oldyearValues.containsKey(SessionManager.getArticleFilterOldyear(context, "temp"))) {
            ((CatalogFiltersVoice) findViewById(R.id.filter_voice_oldyear)).setValue(oldyearValues.get(SessionManager.getArticleFilterOldyear(context, "temp")).getValue());
        }
    }

    /**
     * Assigns both RecyclerViews and attaches every button and row listener. It must run before
     * any show or hide method, since those use filterValuesView and filterSubValuesView.
     */
    public void setListeners(final CatalogActivity activity) {

        filterValuesView = (RecyclerView) findViewById(R.id.filter_values);
        filterSubValuesView = (RecyclerView) findViewById(R.id.filter_sub_values);

        // Each list gets its own pool, so item views are never handed from one level to the other.
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        filterValuesView.setRecycledViewPool(viewPool);
        filterSubValuesView.setRecycledViewPool(new RecyclerView.RecycledViewPool());

        filterValuesView.setLayoutManager(new LinearLayoutManager(getContext()));
        filterSubValuesView.setLayoutManager(new LinearLayoutManager(getContext()));


        // Go commits temp, then the activity recounts the active filters and searches with the
        // committed values. The panel is not slid back here.
        findViewById(R.id.popupGo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFilterSessionFromTempSession(activity.getApplicationContext());
                activity.drawerLayout.closeDrawer(Gravity.LEFT);
                activity.updateFiltersCount();
                activity.startNewSearch();
            }
        });

        // Reset empties both copies before the count and the search, so the search runs with no
        // filters.
        findViewById(R.id.popupReset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilterSessions(activity.getApplicationContext());
                activity.drawerLayout.closeDrawer(Gravity.LEFT);
                activity.updateFiltersCount();
                activity.startNewSearch();
            }
        });

        // Back keeps the temp picks but redraws the rows from them, then slides back one level
        // only. From the sub-value list it returns to the value list, because false stops the
        // chain into hideFilterValues.
        findViewById(R.id.popupBack).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFiltersVoiceValuesFromTempSession(getContext());
                if (isSecondLevel) {
                    hideFilterSubValues(activity, false);
                }
                else {
                    hideFilterValues(activity);
                }
            }
        });

        // Each row opens the value list for its own filter type.
        findViewById(R.id.filter_voice_order).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_ORDER);
            }
        });

        findViewById(R.id.filter_voice_letter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_LETTER);
            }
        });

        findViewById(R.id.filter_voice_page).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_PAGE);
            }
        });

        findViewById(R.id.filter_voice_category).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_CATEGORY);
            }
        });

        findViewById(R.id.filter_voice_price).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_PRICE);
            }
        });

        findViewById(R.id.filter_voice_oldyear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterValues(activity, CatalogActivity.ARTICLE_FILTERS_OLDYEAR);
            }
        });
    }


    /**
     * Builds a fresh list and a fresh adapter on every opening, so selection flags always reflect
     * the current temp values.
     */
    private void showFilterValues(CatalogActivity activity, int filterType) {

        updateFilterList(filterType);

        CatalogFiltersValue2Adapter adapter = new CatalogFiltersValue2Adapter(activity, this, R.layout.custom_view_catalog_filters_value, filterValues);
        filterValuesView.setAdapter(adapter);

        showFilterValues();
    }


    /**
     * Builds one FilterValue per category, keyed by trimmed name + "_" + id. For example, name "
     * Rings " with id 12 gives key "Rings_12" and label "Rings", marked selected when the temp
     * category set holds that key. An empty list gives an empty second level.
     */
    public void showSubFilterValues(CatalogActivity activity, int filterType, List<Category> values) {


        List<FilterValue> subValues = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            FilterValue value = new FilterValue(CatalogActivity.ARTICLE_FILTERS_CATEGORY, values.get(i).getName().trim() + "_" + values.get(i).getId(),values.get(i).getName().trim());
            value.setSelected(SessionManager.getArticleFilterCategories(getContext(), "temp").contains(value.getKey()));
            subValues.add(value);
        }


        // Load subvalues
        isSecondLevel = true;
        // Recomputes the first-level selection flags and replaces filterValues. Its return value
        // is ignored, and the first-level RecyclerView keeps its adapter.
        updateFilterList(filterType);
        CatalogFiltersValue2Adapter adapter = new CatalogFiltersValue2Adapter(activity, this, R.layout.custom_view_catalog_filters_value, subValues);
        filterSubValuesView.setAdapter(adapter);
        showFilterSubValues();
    }


    /**
     * filterType must be one of the CatalogActivity.ARTICLE_FILTERS_ kinds; any other value
     * leaves values null and the loop throws NullPointerException.
     */
    public List<FilterValue> updateFilterList(int filterType) {

        // Works in two passes: first it picks the map for the type, then it sets each entry's
        // selected flag from temp and collects the entries in the map's iteration order.
        Map<String, FilterValue> values = null;

        switch(filterType) {
            case CatalogActivity.ARTICLE_FILTERS_ORDER:
                values = orderValues;
                break;
            case CatalogActivity.ARTICLE_FILTERS_LETTER:
                values = letterValues;
                break;
            case CatalogActivity.ARTICLE_FILTERS_PAGE:
                values = pageValues;
                break;
            case CatalogActivity.ARTICLE_FILTERS_CATEGORY:
                values = this.categoryValues;
                break;
            case CatalogActivity.ARTICLE_FILTERS_PRICE:
                values = this.priceValues;
                break;
            case CatalogActivity.ARTICLE_FILTERS_OLDYEAR:
                values = this.oldyearValues;
                break;
        }

        filterValues = new ArrayList<>();
        for (Map.Entry<String, FilterValue> entry : values.entrySet()) {
            FilterValue filter = entry.getValue();
            switch(filterType) {
                case CatalogActivity.ARTICLE_FILTERS_ORDER:
                    // Single-choice types compare the one temp string with the key, ignoring case;
                    // with temp order "3", only key "3" ends up selected. Multi-choice types test
                    // membership in the temp set.
                    filter.setSelected(SessionManager.getArticleFilterOrder(getContext(), "temp").equalsIgnoreCase(filter.getKey() + ""));
                    break;
                case CatalogActivity.ARTICLE_FILTERS_LETTER:
                    filter.setSelected(SessionManager.getArticleFilterLetters(getContext(), "temp").contains(filter.getKey()));
                    break;
                case CatalogActivity.ARTICLE_FILTERS_PAGE:
                    filter.setSelected(SessionManager.getArticleFilterPages(getContext(), "temp").contains(filter.getKey()));
                    break;
                case CatalogActivity.ARTICLE_FILTERS_CATEGORY:
                    filter.setSelected(SessionManager.getArticleFilterCategories(getContext(), "temp").contains(filter.getKey()));
                    break;
                case CatalogActivity.ARTICLE_FILTERS_PRICE:
                    filter.setSelected(SessionManager.getArticleFilterPrice(getContext(), "temp").equalsIgnoreCase(filter.getKey() + ""));
                    break;
                case CatalogActivity.ARTICLE_FILTERS_OLDYEAR:
                    filter.setSelected(SessionManager.getArticleFilterOldyear(getContext(), "temp").equalsIgnoreCase(filter.getKey() + ""));
                    break;
            }
            // The added object is the map's own FilterValue, so flags set here stay on it for
            // later lists.
            filterValues.add(filter);
        }

        return filterValues;
    }


    /**
     * Slides the value list in from the right while the filter list slides out to the left, both
     * over the filter list's width. For a width of 600 px, the value list jumps to +600 at once,
     * then moves to 0 in 200 ms, while the filter list moves to −600.
     */
    public void showFilterValues() {

        filterValuesView.setVisibility(View.VISIBLE);

        // A 0 ms jump off-screen, whose end starts the real slide-in, so the list always enters
        // from the same spot.
        filterValuesView.animate().translationX(filterListView.getWidth()).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // A view's animator keeps its listener across animate() calls, so the listener is
                // cleared here; otherwise this animation's end would restart the same slide again.
                filterValuesView.animate().translationX(0).setDuration(200).setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        // Reset and Go are swapped for Back only once the filter list has left the screen.
        filterListView.animate().translationX(-filterListView.getWidth()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                findViewById(R.id.popupReset).setVisibility(View.GONE);
                findViewById(R.id.popupGo).setVisibility(View.GONE);
                findViewById(R.id.popupBack).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }



    /**
     * Repeats the slide one level deeper: the sub-value list enters from the right and the value
     * list leaves to the left, by the filter list's width. The filter list stays where
     * showFilterValues left it.
     */
    public void showFilterSubValues() {

        filterSubValuesView.setVisibility(View.VISIBLE);

        filterSubValuesView.animate().translationX(filterListView.getWidth()).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                filterSubValuesView.animate().translationX(0).setDuration(200).setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        filterValuesView.animate().translationX(-filterListView.getWidth()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                findViewById(R.id.popupReset).setVisibility(View.GONE);
                findViewById(R.id.popupGo).setVisibility(View.GONE);
                findViewById(R.id.popupBack).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }


    /**
     * Reverses showFilterValues: the filter list returns to 0 and the value list slides out to the
     * right, both in 200 ms. The value list is then made invisible, put back at 0 and removed from
     * layout, and Reset and Go replace Back. sourceActivity is not read here.
     */
    public void hideFilterValues(final CatalogActivity sourceActivity) {

        filterListView.animate().translationX(0).setDuration(200);
        filterValuesView.animate().translationX(filterListView.getWidth()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                filterValuesView.setVisibility(View.INVISIBLE);

                // Moves the list back to 0 while it is invisible, so the next showFilterValues
                // starts from a known position. The new listener replaces the outer one, which
                // would otherwise run again at the end of this animation.
                filterValuesView.animate().translationX(0).setDuration(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        filterValuesView.setVisibility(View.GONE);
                        findViewById(R.id.popupReset).setVisibility(View.VISIBLE);
                        findViewById(R.id.popupGo).setVisibility(View.VISIBLE);
                        findViewById(R.id.popupBack).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }


    /**
     * isSecondLevel is cleared at once rather than at the end of the animation, so a Back or close
     * pressed during the slide already treats the panel as first level.
     */
    public void hideFilterSubValues(final CatalogActivity sourceActivity, final boolean afterHideValues) {

        isSecondLevel = false;

        filterValuesView.animate().translationX(0).setDuration(200);
        // The sub-value list slides out to the right, becomes invisible, is reset to 0 in 0 ms and
        // is removed from layout. The buttons are left as they are, since the value list, and with
        // it Back, is still showing.
        filterSubValuesView.animate().translationX(filterListView.getWidth()).setDuration(200).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                filterSubValuesView.setVisibility(View.INVISIBLE);

                filterSubValuesView.animate().translationX(0).setDuration(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        filterSubValuesView.setVisibility(View.GONE);

                        // When closing, the first-level slide starts only after the second level
                        // is gone, so the two 200 ms slides run one after the other.
                        if (afterHideValues) hideFilterValues(sourceActivity);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

    }

}
