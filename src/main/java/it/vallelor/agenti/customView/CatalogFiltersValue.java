/*
 * One selectable value row in the catalog filters, with a text label and an icon drawn in the Font
 * Awesome font. setLabel and setImage fill the row after inflation, and getImage reads the icon
 * text back. The constructor gives the row a touch listener that passes events on and a click
 * listener with an empty body.
 */
package it.vallelor.agenti.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.vallelor.agenti.R;
import it.vallelor.agenti.library.FontManager;

public class CatalogFiltersValue extends RelativeLayout {

    public CatalogFiltersValue(Context context) {
        super(context);
        init(null);
    }

    public CatalogFiltersValue(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CatalogFiltersValue(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public CatalogFiltersValue(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_catalog_filters_value, this);

        // Returning false lets touch events continue to the view's normal handling instead of
        // being consumed here.
        setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });

        // Setting any click listener, even an empty one, makes the view clickable, so taps are
        // consumed by this row.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * label must not be null. It is trimmed before display, so "  Red " shows as "Red".
     */
    public void setLabel(String label) {
        ((TextView)findViewById(R.id.catalogFiltersValueLabel)).setText(label.trim());
    }

    /**
     * The icon is glyph text that only looks right in font_awesome. The typeface is loaded with
     * the given context, not the view's own.
     */
    public void setImage(Context context, String image) {
        ((TextView)findViewById(R.id.catalogFiltersValueImage)).setText(image);
        ((TextView)findViewById(R.id.catalogFiltersValueImage)).setTypeface(FontManager.getTypeface(context, "fonts/font_awesome.ttf"));
    }

    /**
     * Returns the icon text as stored, without trimming, unlike the label.
     */
    public String getImage() {
        return ((TextView)findViewById(R.id.catalogFiltersValueImage)).getText().toString();
    }
}
