/*
 * One menu entry of the user panel, made of a Font Awesome icon and a label taken from the
 * muv_icon and muv_label XML attributes. When muv_disabled is true, the entry is greyed out by
 * recolouring both texts. disable() changes only colours; clickability and listeners are
 * untouched, and no method restores the original colours.
 */
package it.vallelor.agenti.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.vallelor.agenti.R;
import it.vallelor.agenti.library.FontManager;

public class ManageUserVoice extends RelativeLayout {

    public ManageUserVoice(Context context) {
        super(context);
        init(null);
    }

    public ManageUserVoice(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ManageUserVoice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ManageUserVoice(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_view_manage_user_voice, this);

        // Reached with null attrs from the one-argument constructor, in which case the icon and
        // label start empty.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ManageUserVoice);

        ((TextView)findViewById(R.id.manageUserVoiceImage)).setTypeface(FontManager.getTypeface(getContext(), "fonts/font_awesome.ttf"));
        ((TextView)findViewById(R.id.manageUserVoiceImage)).setText(typedArray.getString(R.styleable.ManageUserVoice_muv_icon));
        ((TextView)findViewById(R.id.manageUserVoiceLabel)).setText(typedArray.getString(R.styleable.ManageUserVoice_muv_label));

        // Read before recycle(), because the TypedArray must not be used after it. disable() needs
        // only view lookups.
        boolean disabled = typedArray.getBoolean(R.styleable.ManageUserVoice_muv_disabled, false);
        typedArray.recycle();
        if(disabled) {
            // The flag defaults to false, so entries without the attribute keep the layout's
            // colours.
            disable();
        }
    }

    /**
     * Expects Font Awesome glyph text, because init has already set that typeface.
     */
    public void setIcon(String icon) {
        ((TextView)findViewById(R.id.manageUserVoiceImage)).setText(icon);
    }

    public void setLabel(String label) {
        ((TextView)findViewById(R.id.manageUserVoiceLabel)).setText(label);
    }

    /**
     * Sets both texts to colorBackgroundLight; the view stays clickable.
     */
    public void disable() {
        ((TextView) findViewById(R.id.manageUserVoiceImage)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorBackgroundLight));
        ((TextView) findViewById(R.id.manageUserVoiceLabel)).setTextColor(ContextCompat.getColor(getContext(), R.color.colorBackgroundLight));
    }
}
