package com.melnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a list of Magnetartikel rows, each with two text lines and an ImageButton that shows a
 * 24x24 tile cut from an icon sheet. The constructor scales the sheet to density 160 and builds
 * one touch handler that every row shares. getView picks the tile column (sa) and row (st) from
 * Kenn, Symbolnummer and StAkt. It also stores the item in the button's tag, so the handler can
 * pass the touched item and its MotionEvent to the listener registered through
 * setOnMaSchaltListener.
 */
public class MagnetartikelAdapter extends FilteredArrayAdapter<Magnetartikel> {
    private View.OnTouchListener handler = null;
    OnMaSchaltListener onMaSchaltListener = null;
    Bitmap maIcons = null;

    /**
     * The scale factor is 160/density, so a 480-pixel-wide sheet at density 320 becomes 240 wide
     * and the 24-pixel tile grid lines up. The division is integer division.
     */
    public MagnetartikelAdapter(Context context, int resource,
                            ArrayList<Magnetartikel> objects, Bitmap icons) {
        super(context, resource, objects);
        if (icons.getDensity()!= 160)
            maIcons = Bitmap.createScaledBitmap(icons, icons.getWidth()*160/icons.getDensity(), icons.getHeight()*160/icons.getDensity(), true);
        else
            maIcons = icons;
        // Returns true for every touch, so each touch is consumed even when the view has no tag or
        // no listener is set.
        handler = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (v.getTag() != null) {
                    Magnetartikel m = (Magnetartikel) v.getTag();
                    if (onMaSchaltListener != null)
                        onMaSchaltListener.onAvailableChecked(m, me);
                }
                return true;
            }
        };

    }
    public interface OnMaSchaltListener {
        void onAvailableChecked(Magnetartikel m, MotionEvent me);
    }
    public void setOnMaSchaltListener(OnMaSchaltListener onMaSchaltListener)
    {
        this.onMaSchaltListener = onMaSchaltListener;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        LayoutInflater vi;

        // Reuses the recycled row when one is given and inflates a new row only when none is
        // passed.
        if (rowView == null) {
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.keybitem, null);
        }
        Magnetartikel o = getItem(position);
        if (o != null) {
            TextView toptext;
            TextView bottomtext;
            ImageButton cmdSwitch;
            toptext = (TextView) rowView.findViewById(R.id.toptext);
            bottomtext = (TextView) rowView.findViewById(R.id.bottomtext);
            if (toptext != null)
                toptext.setText(o.getZeile1());
            if (bottomtext != null)
                bottomtext.setText(o.getZeile2());
            cmdSwitch = (ImageButton) rowView.findViewById(R.id.cmdSwitch);
            // Unlike the two text views, cmdSwitch is used without a null check, so the row layout
            // must contain it.
            cmdSwitch.setOnTouchListener(handler);

            // st: icon row (state), sa: icon column (symbol) in the 24x24 icon sheet
            int st = 3;
            int sa = 4;

            // Symbol numbers up to 243 with a non-negative state are matched in order, and the
            // first branch that matches wins. Example: Kenn "W", symbol 3 and state 1 give column
            // 3 and row 1, which is the tile at (72, 24).
            if ((o.Symbolnummer <= 243) && (o.StAkt >= 0)) {
                if ((o.Symbolnummer >= 0) && (o.Symbolnummer <= 7) && (o.StAkt <= 2) && (o.Kenn.equals("W"))) {
                    sa = o.Symbolnummer;
                    st = o.StAkt;
                } else if ((o.Symbolnummer >= 24) && (o.Symbolnummer <= 27) && (o.StAkt <= 3)) {
                    sa = o.Symbolnummer - 16;
                    st = o.StAkt;
                } else if (o.Kenn.equals("K")) {
                    if ((o.Symbolnummer == 0) && (o.StAkt <= 4) && (o.Kenn.equals("K"))) {
                        sa = 12;
                        st = o.StAkt;
                    } else if ((o.Symbolnummer == 2) && (o.StAkt <= 4) && (o.Kenn.equals("K"))) {
                        sa = 13;
                        st = o.StAkt;
                    } else if ((o.Symbolnummer == 4) && (o.StAkt <= 4) && (o.Kenn.equals("K"))) {
                        sa = 14;
                        st = o.StAkt;
                    } else if ((o.Symbolnummer == 6) && (o.StAkt <= 4) && (o.Kenn.equals("K"))) {
                        sa = 15;
                        st = o.StAkt;
                    } else {
                        st = 1;
                        sa = 16;
                    }
                } else if (((o.Kenn.equals("S") || o.Kenn.equals("M") || o.Kenn.equals("L"))
                        && ((o.StAkt <= 4)))) {
                    sa = o.StAkt;
                    st = 4;
                } else if ((o.Kenn.equals("G")) && (o.StAkt <= 2)) {
                    sa = o.StAkt + 5;
                    st = 4;
                } else if (((o.Kenn.equals("V")) || (o.Kenn.equals("v"))) && (o.StAkt <= 4)) {
                    sa = o.StAkt + 8;
                    st = 4;
                } else if ((o.Kenn.equals("X")) || (o.Kenn.equals("Y"))){
                    switch (o.Symbolnummer) {
                        case 140:
                            sa = 0;
                            break;
                        case 142:
                            sa = 1;
                            break;
                        case 145:
                            sa = 2;
                            break;
                        case 148:
                            sa = 3;
                            break;
                        case 150:
                            break;
                        default:
                            sa = 5;
                    }
                } else if (o.Kenn.equals("E"))
                    sa = 6;
                else {
                    sa = 16;
                    st = 1;
                }
            } else if ((o.Symbolnummer >= 346) && (o.Symbolnummer <= 353) && (o.StAkt >= 0) && (o.StAkt <= 2)) {
                switch (o.Symbolnummer) {
                    case 346:
                        sa = 1;
                        break;
                    case 347:
                        sa = 2;
                        break;
                    case 348:
                        sa = 3;
                        break;
                    case 349:
                        sa = 0;
                        break;
                    case 350:
                        sa = 5;
                        break;
                    case 351:
                        sa = 7;
                        break;
                    case 352:
                        break;
                    case 353:
                        sa = 6;
                }
                st = o.StAkt;
            } else {
                // Outside both ranges the column is always 16. The row is 1 for X/E/Y/P, the state
                // when it is 0 to 4, 1 when the state is negative, and 4 when the state is above
                // 4.
                if ((o.Kenn.equals("X")) || (o.Kenn.equals("E")) || (o.Kenn.equals("Y")) || (o.Kenn.equals("P"))) {
                    sa = 16;
                    st = 1;
                } else if ((o.StAkt >= 0) && (o.StAkt <= 4)) {
                    sa = 16;
                    st = o.StAkt;
                } else if (o.StAkt < 5) {
                    sa = 16;
                    st = 1;
                } else {
                    sa = 16;
                    st = 4;
                }
            }
            // down selects the pressed background, so the row shows the button as held.
            if (o.down)
                cmdSwitch.setBackgroundResource(R.drawable.btn_default_pressed);
            else
                cmdSwitch.setBackgroundResource(android.R.drawable.btn_default);
            // The largest column is 16 and the largest row is 4, so the scaled sheet must be at
            // least 408x120 pixels; a smaller sheet makes createBitmap throw
            // IllegalArgumentException.
            Bitmap b = Bitmap.createBitmap(maIcons, 24 * sa, 24 * st, 24, 24);
            cmdSwitch.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cmdSwitch.setImageBitmap(b);
            // The handler reads this tag to find which item was touched.
            cmdSwitch.setTag(o);
        }
        return rowView;

    }
}
