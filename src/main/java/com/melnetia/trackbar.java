/*
 * Horizontal slider view with a pointer. Until FirstRun runs, the slider image is the background.
 * FirstRun builds a buffer of the given width that keeps the image's end caps unscaled and
 * stretches only the middle, then clears the background. onDraw draws that buffer centred
 * vertically and places the pointer by SollG on a 0–1000 scale; setValue stores SollG and redraws.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class trackbar extends AppCompatImageView {
    Bitmap sliderBitmap;
    int SollG = 0;
    BitmapDrawable sliderDrawable;

    Bitmap pointerBitmap;
    Bitmap bufferBitmap;
    Canvas bufferCanvas;

    public trackbar(Context context) {
        super(context);
        initme();
    }

    public trackbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initme();
    }

    public trackbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initme();
    }

    private void initme() {
        setBackgroundResource(R.drawable.slider);
    }

    public void setValue(int newVal) {
        SollG = newVal;
        invalidate();
    }

    public void FirstRun(int Width) {
        pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.punkt2);
        sliderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
        bufferBitmap = Bitmap.createBitmap(Width, sliderBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(bufferBitmap);
        // The left 40 and right 41 pixel caps are copied at their own size so the ends are not
        // distorted; the middle strip is stretched between them.
        bufferCanvas.drawBitmap(sliderBitmap,
                new Rect(0,0,40,sliderBitmap.getHeight()),
                new Rect(0,0, 40, sliderBitmap.getHeight()),
                null);
        bufferCanvas.drawBitmap(sliderBitmap,
                new Rect(sliderBitmap.getWidth()-41,0,sliderBitmap.getWidth(),sliderBitmap.getHeight()),
                new Rect(bufferBitmap.getWidth()-41,0, bufferBitmap.getWidth(), sliderBitmap.getHeight()),
                null);
        bufferCanvas.drawBitmap(sliderBitmap,
                new Rect(40,0,sliderBitmap.getWidth()-41,sliderBitmap.getHeight()),
                new Rect(40,0, bufferBitmap.getWidth()-41, sliderBitmap.getHeight()),
                null);
        sliderDrawable = new BitmapDrawable(getResources(),bufferBitmap);
        setBackgroundResource(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing is drawn for the bar until FirstRun has built the buffer.
        if (bufferBitmap != null)
            canvas.drawBitmap(bufferBitmap, 0,getHeight()/2-bufferBitmap.getHeight()/2, null);

        if (pointerBitmap != null) {
            long density = pointerBitmap.getDensity();
            // The track starts at 12 * density / 160 and spans width - 42 * density / 160. With
            // density 160, width 442 and SollG 500, that gives 200 + 12 = 212.
            long offset = (SollG * (getWidth() - 42 * density / 160)) / 1000 + 12 * density / 160;
            canvas.drawBitmap(pointerBitmap, offset, getHeight()/2-pointerBitmap.getHeight() / 2, null);
        }
    }
}
