/*
 * Image view that paints a version line and a larger bold italic title, both centred, over its
 * image near the bottom edge.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SplashImage extends AppCompatImageView {
	private String VersionName = "";
	
	public SplashImage(Context context) {
		super(context);
	}
	
	public SplashImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SplashImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Redraws at once; a null name shows as the word null, because it is joined by string
	 * concatenation.
	 */
	public void setVersionName(String VersionName) {
		this.VersionName = VersionName;
		this.invalidate();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int TextHeight;
		String VersionString = "Android Version " + this.VersionName;

		Paint textPaint = new Paint();

		textPaint.setColor(0xFFFFFFFF);
		
		// Text height is a twentieth of the shorter side, so 480 by 800 gives 24; the version
		// baseline then sits at 776 and the double-size title at 724.
		if (this.getWidth() < this.getHeight()) {
			TextHeight = this.getWidth() / 20;
		}
		else {
			TextHeight = this.getHeight() / 20;			
		}
		textPaint.setTextSize(TextHeight);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		
		canvas.drawText (VersionString, this.getWidth() / 2, this.getHeight()-TextHeight, textPaint );
		
		textPaint.setTextSize(TextHeight * 2);
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
		canvas.drawText ("Win-Digipet Mobile", this.getWidth() / 2, this.getHeight()-TextHeight - (TextHeight*2) - 4, textPaint );
	}
}
