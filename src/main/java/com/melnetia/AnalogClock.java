/*
 * Draws an analog clock face with hour, minute and optional second hands plus a weekday label,
 * driven by a count of seconds within one week rather than by the system clock. SetZeit sets that
 * count, a per-second step and the second-hand switch. A Timer thread then adds the step every
 * second, wraps the count at 604800 and posts a redraw. Both sides lock on the view itself.
 * onSizeChanged derives all radii and stroke widths from the view size, and onDraw relies on those
 * values being set.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.text.DateFormatSymbols;
import java.util.Timer;
import java.util.TimerTask;

public class AnalogClock extends AppCompatImageView {
    /**
     * Zeit is seconds since the start of the week, wrapped by the timer at 604800. Zeitfaktor is
     * the number of clock seconds added per real second, so 60 advances the clock one minute per
     * second.
     */
    int Zeit=0,Zeitfaktor=0;
    int SekZ=0;
    /**
     * Synchronized on this view, the same lock the timer task takes, so a tick never mixes an old
     * time with a new factor.
     */
    public synchronized void SetZeit(int Time, int Faktor, int SekundenZeiger) {
        Zeit=Time;
        Zeitfaktor=Faktor;
        SekZ=SekundenZeiger;
        invalidate();
    }
    Paint backPaint, MinutePaint, Minute5Paint, ZeigerH,ZeigerM,ZeigerS, ZeitPaint;
    float radius=0,x1=0,y1=0,x2=0,y2=0,ro=0,rm=0,ri=0,rZH,rZM,rZS,xm=0,ym=0,angle=0;
    int index=0;
    Paint p=new Paint();
    Timer timer;
    public AnalogClock(Context context) {
        super(context);
        initme();
    }
    /**
     * Short weekday names of the default locale, indexed 1 to 7 starting from Sunday, which the
     * index formula in onDraw relies on.
     */
    String[] weekdays = new DateFormatSymbols().getShortWeekdays();
    public AnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        initme();
    }
    Bitmap WDPLogo;
    public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initme();
    }
    public void initme(){
        WDPLogo= BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setFilterBitmap(true);

        backPaint=new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(Color.WHITE);
        backPaint.setDither(true);
        backPaint.setAntiAlias(true);

        MinutePaint=new Paint();
        MinutePaint.setStyle(Paint.Style.FILL);
        MinutePaint.setColor(Color.BLACK);
        MinutePaint.setDither(true);
        MinutePaint.setAntiAlias(true);

        Minute5Paint=new Paint();
        Minute5Paint.setStyle(Paint.Style.FILL);
        Minute5Paint.setColor(Color.BLACK);
        Minute5Paint.setDither(true);
        Minute5Paint.setAntiAlias(true);

        ZeigerH=new Paint();
        ZeigerH.setStyle(Paint.Style.FILL);
        ZeigerH.setColor(Color.BLACK);
        ZeigerH.setDither(true);
        ZeigerH.setAntiAlias(true);

        ZeigerM=new Paint();
        ZeigerM.setStyle(Paint.Style.FILL);
        ZeigerM.setColor(Color.BLACK);
        ZeigerM.setDither(true);
        ZeigerM.setAntiAlias(true);

        ZeigerS=new Paint();
        ZeigerS.setStyle(Paint.Style.FILL);
        ZeigerS.setColor(Color.RED);
        ZeigerS.setDither(true);
        ZeigerS.setAntiAlias(true);

        ZeitPaint=new Paint();
        ZeitPaint.setStyle(Paint.Style.FILL);
        ZeitPaint.setColor(Color.BLACK);
        ZeitPaint.setDither(true);
        ZeitPaint.setAntiAlias(true);
        ZeitPaint.setTextAlign(Paint.Align.CENTER);

        ZeigerH.setStrokeCap(Paint.Cap.ROUND);
        ZeigerS.setStrokeCap(Paint.Cap.ROUND);
        ZeigerM.setStrokeCap(Paint.Cap.ROUND);

        timer = new Timer();
        final View clock=this;
        // jede Sekunde die Zeit um den Zeitfaktor weiterstellen, begrenzt auf eine Woche
        TimerTask ti=new TimerTask() {
            @Override
            public void run() {
                synchronized (clock) {
                    Zeit+=Zeitfaktor;
                    Zeit=Zeit % (604800);
                }
                // postInvalidate is used rather than invalidate because this runs on the Timer
                // thread, not the UI thread.
                clock.postInvalidate();
            }
        };
        timer.schedule(ti, 0, 1000);
    }
    // The timer is stopped when the view leaves its window, so a closed screen frees the clock.
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        timer.cancel();
    }
    public void Refresh(){
        invalidate();
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w,h,oldw,oldh);

        // Stroke widths and text size scale with 90 percent of the smaller side, taken before it
        // is halved into the radius; e.g. 400x300 gives 270, a 5-minute stroke of about 10.3 and a
        // radius of 135.
        radius=w;
        if(h<radius) radius=h;
        radius=(float)(radius * 0.9);
        Minute5Paint.setStrokeWidth((float)(radius *0.038));
        MinutePaint.setStrokeWidth((float)(radius *0.019));
        ZeigerH.setStrokeWidth((float)(radius *0.025));
        ZeigerM.setStrokeWidth((float)(radius *0.017));
        ZeigerS.setStrokeWidth((float)(radius *0.017));
        ZeitPaint.setTextSize((float)(radius *0.1));
        radius=(float)(radius * 0.5);
        ro=(float)(radius * 0.934);  // Außenkante der Striche
        ri=(float)(radius * 0.68);  // Innenkante der 5-Minuten-Striche
        rm=(float)(radius * 0.855);  // Innenkante der Minutenstriche

        rZH=(float)(radius * 0.457);
        rZM=(float)(radius * 0.64);
        rZS=(float)(radius * 0.64);
        xm=w/2;
        ym=h/2;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(xm, ym, radius, backPaint);
        canvas.drawBitmap(WDPLogo, xm-(WDPLogo.getWidth()/2),ym-(WDPLogo.getHeight()/2),p);
        // Maps the day of the week to a weekday index so that day 0 is Monday: Zeit 0 gives
        // (0+1)%7+1 = 2, while day 6 gives 7%7+1 = 1, Sunday.
        index = ((Zeit / 86400)+1) % 7 +1 ;
        canvas.drawText(weekdays[index],xm,ym+radius*4f/7f,ZeitPaint);
        for (index=0; index < 60; index++) {
            // With y growing downwards, sin for x and cos for y put 0 degrees at the bottom; the
            // tick marks are symmetric, so this has no visible effect.
            x1 = (float)(Math.sin(Math.toRadians(index * 6)) * rm) + xm;
            y1 = (float)(Math.cos(Math.toRadians(index * 6)) * rm) + ym;
            x2 = (float)(Math.sin(Math.toRadians(index * 6)) * ro) + xm;
            y2 = (float)(Math.cos(Math.toRadians(index * 6)) * ro) + ym;
            //zeichne jeden Strich
            canvas.drawLine(x1, y1, x2, y2, MinutePaint);
        }
        for (index=0; index < 12; index++) {
            x1 = (float)(Math.sin(Math.toRadians(index * 30)) * ri) + xm;
            y1 = (float)(Math.cos(Math.toRadians(index * 30)) * ri) + ym;
            x2 = (float)(Math.sin(Math.toRadians(index * 30)) * ro) + xm;
            y2 = (float)(Math.cos(Math.toRadians(index * 30)) * ro) + ym;
            //zeichne jeden Strich
            canvas.drawLine(x1, y1, x2, y2, Minute5Paint);
        }
        // Using 180 minus the hand angle flips cos, so 0 degrees points up and angles grow
        // clockwise. The hour hand turns 30 degrees per hour in whole degrees; e.g. 03:30 = 12600
        // s gives 12600*30/3600 = 105.
        angle = 180 + ((float)((Zeit% 86400)*30/3600)*-1f);
        x2 = (float)(Math.sin(Math.toRadians(angle)) * rZH) + xm;
        y2 = (float)(Math.cos(Math.toRadians(angle)) * rZH) + ym;
        //zeichne den Zeiger
        canvas.drawLine(xm, ym, x2, y2, ZeigerH);

        // Integer division moves the minute hand in whole degrees, one step every 10 seconds; e.g.
        // 1234 s gives 1234*6/60 = 123 degrees.
        angle = 180 + ((float)((Zeit% 3600)*6/60)*-1f);
        x2 = (float)(Math.sin(Math.toRadians(angle)) * rZM) + xm;
        y2 = (float)(Math.cos(Math.toRadians(angle)) * rZM) + ym;
        //zeichne den Zeiger
        canvas.drawLine(xm, ym, x2, y2, ZeigerM);

        angle = 180 + ((float)((Zeit% 60)*6)*-1f);
        x2 = (float)(Math.sin(Math.toRadians(angle)) * rZS) + xm;
        y2 = (float)(Math.cos(Math.toRadians(angle)) * rZS) + ym;
        //zeichne den Zeiger
        if(SekZ!=0) canvas.drawLine(xm, ym, x2, y2, ZeigerS);
    }
}
