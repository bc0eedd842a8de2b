package com.melnetia;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

/**
 * Locomotive list for a dropdown. setParent must be called before the list opens, because the
 * current locomotive and data directory are read from it.
 */
public class LokomotivAdapter	extends ArrayAdapter<Lokomotive>
{
	public LokomotivAdapter(Context context,int textViewResourceId,List<Lokomotive> objects)
	{
		super(context,textViewResourceId,objects);
	}
	MelneTia parent=null;
	public void setParent(MelneTia p){ parent=p; }
	@Override
	public View getDropDownView(int position,View convertView,ViewGroup parent) {
		// assign the view we are converting to a local variable
		View v=convertView;

		// first check to see if the view is null. if so, we have to inflate it.
		// to inflate it basically means to render, or show, the view.
		if(v==null)
		{
			LayoutInflater vi=(LayoutInflater)getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v=vi.inflate(R.layout.mylokitem,null);
		}

		Lokomotive p=getItem(position);

			CheckedTextView tt=(CheckedTextView)v.findViewById(R.id.loktext);

			if(tt!=null) {
				tt.setText(p.toString());
				// The check mark marks the currently selected locomotive.
				tt.setChecked(p.equals(this.parent.CurrentLoco));
			}
			ImageView im=(ImageView)v.findViewById(R.id.lokImage);
			if(im!=null){
				// A saved file "lok<ID>.png" in the data directory takes precedence over the
				// in-memory bytes. The bytes are used only once requested and present.
				if((p.PictureRequested && p.Picture!=null) || p.PictureFileExists) {
					// Clears the image a recycled row may still show for another locomotive.
					// Decode failures are ignored and leave it empty.
					im.setImageDrawable(null);
					System.gc();
					try {
						if (p.PictureFileExists){
							File file = new File(this.parent.DataDirectory(), "lok" + p.ID + ".png");
							if (file.exists()) {
								BitmapFactory.Options options = new BitmapFactory.Options();
								im.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
							}
						} else
							im.setImageBitmap(BitmapFactory.decodeByteArray(p.Picture, 0, p.Picture.length));
					}catch(Exception ex){
					}
				}else im.setImageDrawable(null);
			}

		return v;
	}
}
