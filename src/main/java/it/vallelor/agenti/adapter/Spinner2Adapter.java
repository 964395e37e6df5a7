/*
 * Fills a spinner from a list of CharSequence labels. Each shown item is drawn with the platform's
 * simple_spinner_item layout rather than the resource given to the constructor, while the dropdown
 * rows keep ArrayAdapter's own handling of that resource.
 */
package it.vallelor.agenti.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class Spinner2Adapter extends ArrayAdapter<CharSequence> {
    public Spinner2Adapter(Context context, int textViewResourceId, ArrayList<CharSequence> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is; only its text is reset for the new position.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position));

        // Setting any listener makes the view clickable, so taps on it are taken here and do
        // nothing.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return convertView;
    }
}
