/*
 * Binds one price-list row that toggles a selection mark when tapped. bind shows the list's code
 * and a Font Awesome check when the PriceList is selected, and the click handler flips both the
 * mark and the PriceList's selected flag.
 */
package it.vallelor.agenti.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import it.vallelor.agenti.R;
import it.vallelor.agenti.abstracts.AbstractActivity;
import it.vallelor.agenti.database.entity.PriceList;
import it.vallelor.agenti.library.FontManager;

public class PriceListViewHolder extends RecyclerView.ViewHolder {
    AbstractActivity activity;
    View rootView;
    TextView name;
    TextView check;

    public PriceListViewHolder(View rootView) {
        super(rootView);
        this.rootView = rootView;
        this.name = (TextView) rootView.findViewById(R.id.priceListName);
        this.check = (TextView) this.rootView.findViewById(R.id.priceListCheck);
    }

    public void bind(final AbstractActivity activity, final PriceList priceList) {
        this.activity = activity;
        this.name.setText(priceList.getCode());
        this.check.setTypeface(FontManager.getTypeface(this.activity.getApplicationContext(), "fonts/font_awesome.ttf"));
        if (priceList.isSelected()) {
            this.check.setText(this.activity.getApplicationContext().getResources().getString(R.string.fa_check));
        } else {
            this.check.setText("");
        }
        this.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mark is chosen from the state before the flip, so the view and the flag stay
                // in step; an unselected list gets the check, then becomes selected.
                if (!priceList.isSelected()) {
                    check.setText(activity.getApplicationContext().getResources().getString(R.string.fa_check));
                } else {
                    check.setText("");
                }
                priceList.setSelected(!priceList.isSelected());
            }
        });
    }
}
