/*
 * Image button whose background resource is cleared to 0 in every constructor, so it draws no
 * button background around its image.
 */
package com.melnetia;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class Spacer  extends AppCompatImageButton {

	public Spacer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setBackgroundResource(0);
	}

	public Spacer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setBackgroundResource(0);
	}

	public Spacer(Context context) {
		super(context);
		this.setBackgroundResource(0);
	}

}
