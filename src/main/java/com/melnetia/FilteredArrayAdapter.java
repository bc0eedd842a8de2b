package com.melnetia;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose search filter keeps the list it was given. ArrayAdapter's own filter puts
 * copies in place of that list, after which the activity's changes to it no longer show. Here the
 * matching items are found in the list again on every notifyDataSetChanged, so added, dropped and
 * sorted items show at once, filtered or not. An item matches as with ArrayAdapter: its text, or a
 * word of it, starts with the filter text, ignoring case.
 */
public class FilteredArrayAdapter<T> extends ArrayAdapter<T> {
	private String filterText = "";
	private final List<T> shown = new ArrayList<T>();
	private Filter filter = null;

	public FilteredArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	public int getCount() {
		return filterText.equals("") ? super.getCount() : shown.size();
	}

	@Override
	public T getItem(int position) {
		return filterText.equals("") ? super.getItem(position) : shown.get(position);
	}

	@Override
	public void notifyDataSetChanged() {
		shown.clear();
		// Without a filter the list itself is shown, so there is nothing to match.
		for (int i = 0; !filterText.equals("") && i < super.getCount(); i++) {
			T item = super.getItem(i);
			String text = item.toString().toLowerCase();
			if (text.startsWith(filterText) || text.contains(" " + filterText))
				shown.add(item);
		}
		super.notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					return new FilterResults();
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					filterText = constraint == null ? "" : constraint.toString().toLowerCase();
					notifyDataSetChanged();
				}
			};
		}
		return filter;
	}
}
