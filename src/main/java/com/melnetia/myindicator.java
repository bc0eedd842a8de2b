/*
 * Image view that draws a progress bar over its progress background. setValue stores a value on a
 * 0–1000 scale and requests a redraw. onDraw outlines the view and paints white over the part to
 * the right of the filled share, so the background stays visible on the left.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class myindicator extends AppCompatImageView {
    Paint borderPaint = new Paint(), fillPaint = new Paint();
    int value = 0;

    public myindicator(Context context) {
        super(context);
        initme();
    }

    public myindicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initme();
    }

    public myindicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initme();
    }

    private void initme() {
        setBackgroundResource(R.drawable.progress);
        borderPaint.setColor(Color.DKGRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setColor(Color.WHITE);
    }

    public void setValue(int newVal) {
        value = newVal;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(new RectF(0,0,getWidth()-1, getHeight() - 1), borderPaint);
        // Width 201 and value 500 give 100, so white covers x 101–200. A value of 1000 or more
        // reaches width - 1, and no white is drawn.
        int fillBorder = (value * (getWidth()-1)) / 1000;
        if (fillBorder < getWidth()-1) {
            canvas.drawRect(new RectF(fillBorder + 1, 1, getWidth() - 1, getHeight() - 1), fillPaint);
        }
    }
}
