/*
 * Array adapter that fills each task row with its Zug and message and reports ticks of the row's
 * check box to one OnTaskCheckListener. Rows are recycled, and every row shares a single change
 * listener that finds its task through the check box tag.
 */
package com.melnetia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class TaskAdapter extends ArrayAdapter<Task> {
	private CompoundButton.OnCheckedChangeListener handler = null;
	/**
	 * Optional; when none is set, ticks are dropped silently.
	 */
	OnTaskCheckListener OnTaskCheckListener = null;
	
	public TaskAdapter(Context context, int textViewResourceId, ArrayList<Task> objects) {
		super(context, textViewResourceId, objects);
		
		// An untagged box reports nothing, and getView relies on this while it resets a recycled
		// box.
		handler = new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if (buttonView.getTag() != null) {
		    		Task t = (Task) buttonView.getTag();
		    		if (OnTaskCheckListener != null) OnTaskCheckListener.onChecked(t, isChecked);
		    	}
		    }
		};
	}

	public interface OnTaskCheckListener {
		public abstract void onChecked(Task t, boolean checked);
	}

	public void setOnTaskCheckListener(OnTaskCheckListener onCheckListener) {
		OnTaskCheckListener = onCheckListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = convertView;
		// Inflates taskitem only when no recycled row is offered; a reused row keeps its old
		// views, which are refilled below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.taskitem, null);
		}
		Task t = getItem(position);
		if (t != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptextTask);
			TextView bt = (TextView) v.findViewById(R.id.bottomtextTask);
			if (tt != null) tt.setText(t.getZug());					
			if (bt != null) bt.setText(t.getMessage());

			CheckBox checkBox = (CheckBox) v.findViewById(R.id.taskCheck);
			// A listed task is not done. The box is unticked while untagged, so a recycled row
			// neither keeps the tick of the task it showed before nor reports it.
			checkBox.setTag(null);
			checkBox.setChecked(false);
			checkBox.setOnCheckedChangeListener(handler);
			checkBox.setTag(t);
		}
		return v;
	}
}
