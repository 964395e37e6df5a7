/*
 * A filter entry showing a label, its current value and a right-arrow glyph in Font Awesome. The
 * label and value start from the cfv_label and cfv_value XML attributes. setLabel and setValue
 * replace them later, and getValue reads the displayed value back trimmed.
 */
package it.vallelor.agenti.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.vallelor.agenti.R;
import it.vallelor.agenti.library.FontManager;

public class CatalogFiltersVoice extends RelativeLayout {

    public CatalogFiltersVoice(Context context) {
        super(context);
        init(null);
    }

    public CatalogFiltersVoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CatalogFiltersVoice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public CatalogFiltersVoice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Reached with null attrs from the one-argument constructor.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_catalog_filters_voice, this);

        // Without attributes both texts stay empty.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CatalogFiltersVoice);

        ((TextView)findViewById(R.id.catalogFiltersVoiceRightArrow)).setTypeface(FontManager.getTypeface(getContext(), "fonts/font_awesome.ttf"));
        ((TextView)findViewById(R.id.catalogFiltersVoiceLabel)).setText(typedArray.getString(R.styleable.CatalogFiltersVoice_cfv_label));
        ((TextView)findViewById(R.id.catalogFiltersVoiceValue)).setText(typedArray.getString(R.styleable.CatalogFiltersVoice_cfv_value));
        // Recycled only after the last read, because a TypedArray must not be used once it is
        // returned to the pool.
        typedArray.recycle();
    }

    /**
     * Stores the text as given, untrimmed.
     */
    public void setLabel(String label) {
        ((TextView)findViewById(R.id.catalogFiltersVoiceLabel)).setText(label);
    }

    /**
     * Stores the value untrimmed; trimming happens only when it is read back.
     */
    public void setValue(String value) {
        ((TextView)findViewById(R.id.catalogFiltersVoiceValue)).setText(value);
    }

    /**
     * Trimmed on read, so " 10 " returns "10". A value never set, or made only of spaces, returns
     * an empty string.
     */
    public String getValue() {
        return ((TextView)findViewById(R.id.catalogFiltersVoiceValue)).getText().toString().trim();
    }
}
