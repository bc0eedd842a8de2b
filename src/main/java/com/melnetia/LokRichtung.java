/*
 * Shows a direction image chosen by a string code: empty selects the neutral image, "f" the
 * forward one and "r" the backward one, while any other code draws nothing. The three bitmaps are
 * only loaded by initme, so it must be called before anything appears. The image is stretched into
 * a centred 2:1 box fitted to the view.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LokRichtung extends AppCompatImageView {
	public LokRichtung(Context context) {
		super(context);
	}
	public LokRichtung(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LokRichtung(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	String Direction = "";
	int oldW = -1, oldH = -1;
	Bitmap source = null;
	Bitmap source2 = null;
	Bitmap source3 = null;

	/**
	 * Redraws only when the code changes. Richt must not be null, since equals is called on it.
	 */
	public void SetRichtung(String Richt) {
		String alt = Direction;
		Direction = Richt;
		if (!Direction.equals(alt))
			invalidate();

	}

	public void initme() {
		source = BitmapFactory.decodeResource(getResources(), R.drawable.richt);
		source2 = BitmapFactory.decodeResource(getResources(), R.drawable.vor);
		source3 = BitmapFactory.decodeResource(getResources(), R.drawable.rueck);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap b = null;

		Paint p = new Paint();
		p.setFilterBitmap(true);
		if (Direction.equals(""))
			b = source;
		else if (Direction.equals("f")) {
			b = source2;
		} else if (Direction.equals("r")) {
			b = source3;
		}
		if (b == null)
			return;

		double r1 = (double) getWidth() / b.getWidth();
		double r2 = (double) getHeight() / b.getHeight();
		int iwidth, iheight;
		// The box keeps a fixed 2:1 shape whatever the bitmap's shape. For example, a 300x100 view
		// and a 200x100 bitmap give r1 1.5 and r2 1.0, so the box is 200x100 starting at x 50.
		if (r1 < r2) {
			iwidth = getWidth();
			iheight = iwidth / 2;
		} else {
			iheight = getHeight();
			iwidth = iheight * 2;
		}
		int istartX = getWidth() / 2 - iwidth / 2;
		int istartY = getHeight() / 2 - iheight / 2;
		canvas.drawBitmap(b,
				new Rect(0, 0, b.getWidth() - 1,
						b.getHeight() - 1),
				new Rect(istartX + 1, istartY + 1,
						istartX + iwidth - 1,
						istartY + iheight - 1), p);
	}
}
