package com.melnetia;

import android.content.Context;

/**
 * The plan's counter picker: an android.widget.NumberPicker under the names the plan calls.
 */
public class NumberPicker extends android.widget.NumberPicker {
	public NumberPicker(Context context) {
		super(context);
	}

	public void setRange(int min, int max) {
		setMinValue(min);
		setMaxValue(max);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	/** The value the field shows: taking the focus from the field takes a number typed there. */
	public int getCurrent() {
		clearFocus();
		return getValue();
	}
}
