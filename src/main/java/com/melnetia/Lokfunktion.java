/*
 * Draws one locomotive function key as a square centred in the view. With no icon, it shows a
 * green box with black text "f<n>" when on and a dark gray box with white text when off. With an
 * icon number, it draws the off or on tile from a caller-supplied icon table. The setters store
 * the function number, the icon number with its table, and the on/off state, each redrawing only
 * when its value changes. Nothing is drawn while the function number is negative.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class Lokfunktion extends AppCompatImageView {
    Paint p=new Paint();
    public Lokfunktion(Context context) {
        super(context);
        initme();
    }
    public Lokfunktion(Context context, AttributeSet attrs) {
        super(context, attrs);
        initme();
    }

    public Lokfunktion(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initme();
    }
    boolean onOff=false;
    /**
     * Both start at -1: a funcIndex below 0 draws nothing, and an iconIndex of 0 or less falls
     * back to the text label.
     */
    int funcIndex=-1,iconIndex=-1;
    Boolean FD=false;
    Bitmap source=null;
    Bitmap source2=null;
    Bitmap[][] FuncIconsArray=null;
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private void initme(){
        p.setTextSize(10);
        p.setTextAlign(Paint.Align.CENTER);
    }
    public void SetIndex(int index) {
        int old=funcIndex;
        funcIndex=index;
        // Numbers from 100 up set FD and drop the 100, e.g. 103 becomes function 3 with FD true;
        // the redraw check compares the reduced value.
        if(funcIndex<100) { FD=false; }
        else { FD=true; funcIndex=funcIndex-100; }
        if(funcIndex!=old) invalidate();
    }
    public void SetIconIndex(int index,Bitmap[][] icons){
        int old=iconIndex;
        iconIndex=index;
        FuncIconsArray=icons;
        if(iconIndex!=old) invalidate();
    }
    public void SetFunktion(String OnOff){
        boolean old=onOff;
        // Only the exact string "1" means on; any other string means off.
        if (OnOff.equals("1")) onOff = true; else onOff=false;
        if(onOff!=old) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int iwidth=0,iheight=0;
        if(getWidth()>getHeight()) iwidth=getHeight(); else iwidth=getWidth();
        iheight=iwidth;
        int istartX=(getWidth()-iwidth)/2;
        int istartY=(getHeight()-iheight)/2;

        // Text size is the side minus 14, clamped to 10..14: side 20 gives 10, side 26 gives 12
        // and side 40 gives 14.
        int textSize=iheight-14; if(textSize<10) textSize=10; if(textSize>14) textSize=14;
        p.setTextSize(textSize);
        p.setAntiAlias(true);
        if (funcIndex>=0) {
            if(iconIndex<=0) {
                if (onOff) {
                    p.setColor(Color.GREEN);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawRect(istartX + 1, istartY + 1, istartX + iwidth - 1, istartY + iheight - 1, p);
                    p.setColor(Color.BLACK);
                    // The baseline sits half a text size below the centre, so the label appears
                    // roughly centred vertically.
                    canvas.drawText("f"+String.valueOf(funcIndex), istartX + iwidth / 2, istartY + textSize / 2 + iheight / 2, p);
                } else {
                    p.setColor(Color.DKGRAY);
                    p.setStyle(Paint.Style.FILL);
                    canvas.drawRect(istartX + 1, istartY + 1, istartX + iwidth - 1, istartY + iheight - 1, p);
                    p.setColor(Color.WHITE);
                    canvas.drawText("f"+String.valueOf(funcIndex), istartX + iwidth / 2, istartY + textSize / 2 + iheight / 2, p);
                }
            }
            else {
                if(FuncIconsArray!=null) {
                    try {
                    // Icon numbers are 1-based rows of the table; column 0 holds the off tile and
                    // column 1 the on tile, each read as a 16x16 source.
                    if (iconIndex <= FuncIconsArray.length) {
                        if (onOff) {
                            if (1 < FuncIconsArray[iconIndex - 1].length)
                                canvas.drawBitmap(FuncIconsArray[iconIndex - 1][1], new Rect(0, 0, 16, 16), new Rect(istartX + 1, istartY + 1, istartX + iwidth - 1, istartY + iheight - 1), p);
                        }
                        else {
                            if (FuncIconsArray[iconIndex - 1].length > 0)
                                canvas.drawBitmap(FuncIconsArray[iconIndex - 1][0], new Rect(0, 0, 16, 16), new Rect(istartX + 1, istartY + 1, istartX + iwidth - 1, istartY + iheight - 1), p);
                        }
                    }
                    } catch(Exception ex){

                    }
                }
            }
        }
    }
    public void killIcon(){
    }
}
