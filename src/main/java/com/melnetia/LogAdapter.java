/*
 * Fills list rows for LogPart entries, reusing recycled row views. The top text shows the entry's
 * Unix time in the default locale pattern and the bottom text shows its message. Up to two icons
 * are cut as 16x16 tiles from a vertical strip bitmap supplied through setLogIcons. Without that
 * strip, the icon views are left unchanged.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LogAdapter extends FilteredArrayAdapter<LogPart> {
    private CompoundButton.OnCheckedChangeListener handler=null;
	public LogAdapter(Context context, int textViewResourceId,
			ArrayList<LogPart> objects) {
		super(context, textViewResourceId, objects);
	}
	Bitmap logIcons=null;
	public void setLogIcons(Bitmap bmp){
		logIcons=bmp;
	}
	/**
	 * Callback interface taking the log entry and its check state; setOnLogCheckListener stores
	 * one instance.
	 */
	public interface OnLogCheckListener {
		void onChecked(LogPart part, boolean currentCheckState);
	}

	OnLogCheckListener OnLogCheckListener=null;

	public void setOnLogCheckListener(LogAdapter.OnLogCheckListener OnLogCheckListener) {
		this.OnLogCheckListener = OnLogCheckListener;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v = convertView;

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.logitem, null);
		}

		LogPart p = getItem(position);

		if (p != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptextLog);
			TextView bt = (TextView) v.findViewById(R.id.bottomtextLog);

			if (tt != null) {
				// Seconds are scaled to milliseconds in long arithmetic because of the 1000l
				// literal.
				Date d=new Date(p.getUnixtime()*1000l);
				java.text.SimpleDateFormat df=new java.text.SimpleDateFormat();
				tt.setText(df.format(d));
			}
			if (bt != null) {
				bt.setText(p.getMessage());
			}
			// Any failure while cutting icons, such as an index past the end of the strip, is
			// swallowed and can leave the row's icons partly updated.
			try {
				if (logIcons != null) {
					ImageView ti = (ImageView) v.findViewById(R.id.topImageLog);
					ImageView bi = (ImageView) v.findViewById(R.id.bottomImageLog);
					FrameLayout tiFrame = (FrameLayout) v.findViewById(R.id.topFrameLog);
					FrameLayout biFrame = (FrameLayout) v.findViewById(R.id.bottomFrameLog);
					if (ti != null && tiFrame != null) {
						// The old image is dropped first because a recycled row may still show
						// another entry's icon.
						ti.setImageDrawable(null);
						System.gc();
						// Icon numbers are 1-based, with 0 meaning none: icon 3 is the tile at y
						// 32 to 47, and 0 or less hides the frame.
						int iconIndex = p.getIcon1() - 1;
						if (iconIndex >= 0) {
							Bitmap bm = Bitmap.createBitmap(logIcons, 0, iconIndex * 16, 16, 16);
							ti.setImageBitmap(bm);
							tiFrame.setVisibility(View.VISIBLE);
						} else {
							tiFrame.setVisibility(View.GONE);
						}
					}
					if (bi != null && biFrame != null) {
						bi.setImageDrawable(null);
						System.gc();
						int iconIndex = p.getIcon2() - 1;
						if (iconIndex >= 0) {
							Bitmap bm = Bitmap.createBitmap(logIcons, 0, iconIndex * 16, 16, 16);
							bi.setImageBitmap(bm);
							biFrame.setVisibility(View.VISIBLE);
						} else {
							biFrame.setVisibility(View.GONE);
						}
					}
				}
			}catch(Exception ex){

			}
		}

		return v;
	}
}
