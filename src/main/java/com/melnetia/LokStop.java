/*
 * Draws the stop image stretched into the largest centred square of the view, with a one-pixel
 * inset. The bitmap is only loaded by initme, and until that call nothing is drawn.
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

public class LokStop extends AppCompatImageView {
    public LokStop(Context context) {
        super(context);
    }
    public LokStop(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LokStop(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    Bitmap source=null;
    public void initme(){
        source=BitmapFactory.decodeResource(getResources(), R.drawable.halt);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int iwidth=0,iheight=0;
        // The square's side is the smaller view dimension; e.g. 120x80 gives side 80 starting at x
        // 20, y 0.
        if(getWidth()>getHeight()) iwidth=getHeight(); else iwidth=getWidth();
        iheight=iwidth;
        int istartX=(getWidth()-iwidth)/2;
        int istartY=(getHeight()-iheight)/2;

        if(source!=null){
            Paint p=new Paint();
            p.setFilterBitmap(true);
            canvas.drawBitmap(source, new Rect(0,0,source.getWidth()-1,source.getHeight()-1), new Rect(istartX+1,istartY+1,istartX+iwidth-1,istartY+iheight-1), p);
        }
    }
}
