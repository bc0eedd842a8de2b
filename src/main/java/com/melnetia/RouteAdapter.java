/*
 * Array adapter that draws each route in a drop-down row with its number and text, a check mark on
 * the selected entry, and an icon chosen by the sign of its ID.
 */
package com.melnetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.List;

public class RouteAdapter extends ArrayAdapter<Route>{
	
	MelneTia parent = null;
	public RouteAdapter(Context context, int textViewResourceId, List<Route> objects) {
		super(context, textViewResourceId, objects);
	}
	/**
	 * Must be called before any drop-down row is drawn, because getDropDownView reads
	 * parent.routes without a null check.
	 */
	public void setParent(MelneTia parent)
	{
		this.parent=parent;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		if (v == null) {
			
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.routeitem, null);
			
		}
		Route r = getItem(position);
		
		CheckedTextView text = (CheckedTextView) v.findViewById(R.id.routetext);
		if (text != null) {
			// The sign only picks the icon, so -4 and 4 both show 4; IDs above zero get fs, while
			// zero and below get zf.
			text.setText(Math.abs(r.ID)+": "+r.Text);
			text.setChecked(this.parent.routes.getSelectedItemPosition()==position);
		}
		
		ImageView image = (ImageView) v.findViewById(R.id.routeimage);
		if (image != null)
		{
			if (r.ID>0) image.setImageResource(R.drawable.fs);
			else image.setImageResource(R.drawable.zf);
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
			
		return v;
	}
}
