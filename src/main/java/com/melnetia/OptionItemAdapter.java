package com.melnetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows OptionItem rows, each with its text and an icon chosen by ID. Recycled rows are reused, a
 * row is inflated only when none is passed, and both views are null-checked before use.
 */
public class OptionItemAdapter extends ArrayAdapter<OptionItem> {

    public OptionItemAdapter(Context context, int resource,
                             List<OptionItem> objects) {
        super(context, resource, objects);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        LayoutInflater vi;

        if (rowView == null) {
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.optionitem, null);
        }
        // The item is used without a null check, so every position must hold an item.
        OptionItem o = getItem(position);
        TextView optiontext;
        ImageView optionimage;
        optiontext = (TextView) rowView.findViewById(R.id.optiontext);
        if (optiontext != null)
            optiontext.setText(o.Text);
        optionimage = (ImageView) rowView.findViewById(R.id.optionimage);
        if (optionimage != null) {
            // IDs 1 to 9 each select a fixed drawable; any other ID sets resource 0, which clears
            // the image so that a recycled row does not keep the previous row's icon.
            if (o.ID == 1)
                optionimage.setImageResource(R.drawable.selectstart);
            else if (o.ID == 2)
                optionimage.setImageResource(R.drawable.selectziel);
            else if (o.ID == 3)
                optionimage.setImageResource(R.drawable.deletesperr);
            else if (o.ID == 4)
                optionimage.setImageResource(R.drawable.setx);
            else if (o.ID == 5)
                optionimage.setImageResource(R.drawable.setz);
            else if (o.ID == 6)
                optionimage.setImageResource(R.drawable.delete);
            else if (o.ID == 7)
                optionimage.setImageResource(R.drawable.lok);
            else if (o.ID == 8)
                optionimage.setImageResource(R.drawable.chgorient);
            else if (o.ID == 9)
                optionimage.setImageResource(R.drawable.chgdir);
            else
                optionimage.setImageResource(0);
            optionimage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        return rowView;
    }
}
