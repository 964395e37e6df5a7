/*
 * A button-like view built from an optional Font Awesome icon and an optional label, configured
 * from ib_* XML attributes. init reads each attribute once: icon text, margin, icon and label
 * sizes, label text, and both colours. A setting is applied only when its attribute is present, so
 * anything missing keeps the layout's defaults. setIcon, setIconColor and setLabel change the
 * parts at runtime, and setLabel is the only one that also switches visibility.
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

public class IconButton extends RelativeLayout {

    public IconButton(Context context) {
        super(context);
        init(null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_icon_button, this);

        TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.IconButton);

        // A missing or empty icon hides the icon view (GONE), so it takes no space. Otherwise the
        // typeface is switched to Font Awesome before the glyph text is set.
        String icon = arr.getString(R.styleable.IconButton_ib_iconText);
        if(icon != null && icon.length() > 0) {
            ((TextView)findViewById(R.id.iconButtonImage)).setTypeface(FontManager.getTypeface(getContext(), "fonts/font_awesome.ttf"));
            ((TextView)findViewById(R.id.iconButtonImage)).setText(icon);
            findViewById(R.id.iconButtonImage).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.iconButtonImage).setVisibility(GONE);
        }

        // Without ib_margin the margin is 5 px. getDimension returns pixels as a float, and the
        // cast truncates it, so 7.6 becomes 7. The same value goes on all four sides of the inner
        // iconButton view.
        int margin = (int)arr.getDimension(R.styleable.IconButton_ib_margin, 5);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        findViewById(R.id.iconButton).setLayoutParams(layoutParams);

        // Sizes are read as strings and parsed with Integer.parseInt, which accepts whole numbers
        // only, such as "18". setTextSize then treats the number as sp.
        String imageSize = arr.getString(R.styleable.IconButton_ib_iconSize);
        if(imageSize != null && imageSize.length() > 0)
            ((TextView)findViewById(R.id.iconButtonImage)).setTextSize(Integer.parseInt(imageSize));

        String labelSize = arr.getString(R.styleable.IconButton_ib_labelSize);
        if(labelSize != null && labelSize.length() > 0)
            ((TextView)findViewById(R.id.iconButtonLabel)).setTextSize(Integer.parseInt(labelSize));

        // Here the label is only ever made visible. Without ib_labelText its visibility stays as
        // the layout defines it.
        String label = arr.getString(R.styleable.IconButton_ib_labelText);
        if(label != null && label.length() > 0) {
            ((TextView)findViewById(R.id.iconButtonLabel)).setText(label);
            findViewById(R.id.iconButtonLabel).setVisibility(VISIBLE);
        }

        // 0 is the "not set" default, so a colour that resolves to 0 (fully transparent) is also
        // skipped.
        int color = arr.getColor(R.styleable.IconButton_ib_iconColor, 0);
        if(color != 0)
            ((TextView)findViewById(R.id.iconButtonImage)).setTextColor(color);

        color = arr.getColor(R.styleable.IconButton_ib_labelColor, 0);
        if(color != 0)
            ((TextView)findViewById(R.id.iconButtonLabel)).setTextColor(color);
        // Recycled after the last attribute read; arr must not be touched after this.
        arr.recycle();
    }

    /**
     * Changes only the text. If no ib_iconText was given at inflation, the icon view stays GONE
     * and keeps its default typeface.
     */
    public void setIcon(String icon) {
        ((TextView)findViewById(R.id.iconButtonImage)).setText(icon);
    }

    public void setIconColor(int color) {
        ((TextView)findViewById(R.id.iconButtonImage)).setTextColor(color);
    }

    /**
     * Unlike init, this also hides the label when given null or empty text.
     */
    public void setLabel(String label) {
        ((TextView)findViewById(R.id.iconButtonLabel)).setText(label);

        if(label != null && label.length() > 0) {
            findViewById(R.id.iconButtonLabel).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.iconButtonLabel).setVisibility(GONE);
        }
    }
}
