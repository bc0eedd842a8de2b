/*
 * Speedometer view drawn over a dial image. SetText sets the four scale labels from a maximum.
 * SetTacho scales the actual speed, the target speed and VMax to 0–120 and passes them to fTacho,
 * which turns them into needle end points and the VMax arc angle and rectangle. onDraw then paints
 * the arc, the labels, the numeric target and two needle lines from these stored fields. setVMax
 * replays SetTacho with the stored speeds, and onLayout reports size changes to an optional
 * listener.
 */
package com.melnetia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class tachoview extends AppCompatImageView {
    public interface OnResizeListener {
        void onSizeChanged(int newWidth, int newHeight);
    }
    /**
     * Last size reported to the resize listener; -1 means none has been reported yet.
     */
    int oldW = -1, oldH = -1;

    long SollV = 0, IstV = 0;
    int SollG = 0;

    int VsollStartX = 0, VsollStartY = 0, VsollEndX = 0, VsollEndY = 0;
    int VistStartX = 0, VistStartY = 0, VistEndX = 0, VistEndY = 0;

    int TachoMax = 0;

    /**
     * The VMax arc is blended with multiply, so the dial image shows through the tint.
     */
    PorterDuffXfermode multiplyMode = new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY);

    int VMaxAngle = 0;
    int VArcX = 0, VArcY = 0, VArcRad = 0;
    public double VMax = 0;

    String Tacho_1_4 = "35", Tacho_2_4 = "70", Tacho_3_4 = "105", Tacho_4_4 = "140";

    Paint paint = new Paint();

    OnResizeListener onResizeListener = null;

    public double getVMax() {
        return VMax;
    }

    public void setVMax(double NewVMax) {
        VMax = NewVMax;
        // Re-runs SetTacho with the stored speeds so the arc follows the new VMax at once.
        SetTacho(IstV, SollV, SollG);
    }

    RectF arcRect;

    public tachoview(Context context) {
        super(context);
        initview();
    }

    public tachoview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initview();
    }

    public tachoview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initview();
    }

    private void initview() {
        setImageResource(R.drawable.tacho);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int w = right - left;
        int h = bottom - top;
        // call listener only if size changed
        if(w > 0 && h > 0 && (changed || oldW != w || oldH != h)) {
            oldW = w;
            oldH = h;
            if(onResizeListener != null) onResizeListener.onSizeChanged(w, h);
        }
    }

    public void setOnResizeListener(tachoview.OnResizeListener l) {
        onResizeListener = l;
    }

    private static final double PI = 3.141592654;
    private static final double GRAD_TO_RADIANS = 0.017453292522222223;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x,y;
        float CmpWidth = getWidth();
        float CmpHeight = getHeight();
        // Draws a square face of side min(width, height) centred in the view; coordinates below
        // are on a 105-unit design grid scaled by that side.
        if (CmpWidth > CmpHeight) {
            x = CmpWidth/2 - CmpHeight*53/105;
            y = 0;
            CmpWidth = CmpHeight;
        } else {
            x = 0;
            y = CmpHeight/2 - CmpWidth*53/105;
            CmpHeight = CmpWidth;
        }
        if (VArcRad > 0) {
            paint.setColor(Color.argb(255,179,0,0));
            paint.setAlpha(204);
            // Low-density, narrow screens get a thicker arc stroke.
            if (this.getResources().getDisplayMetrics().densityDpi < 180 && this.getResources().getDisplayMetrics().widthPixels < 321) {
                paint.setStrokeWidth(15 * CmpHeight / 105);
            } else {
                paint.setStrokeWidth(12 * CmpHeight / 105);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setXfermode(multiplyMode);
            // Both branches end the arc at 45 degrees, the end of the scale. Angles of 315 or more
            // wrapped in fTacho, so the sweep is VMaxAngle - 315: 330 gives start 30 and sweep 15.
            // Otherwise the sweep is VMaxAngle + 45: 90 gives start 270 (top) and sweep 135.
            if (VMaxAngle>=315) {
                canvas.drawArc(arcRect, 360-VMaxAngle, VMaxAngle-315,false, paint);
            } else {
                canvas.drawArc(arcRect, 360-VMaxAngle, VMaxAngle+45,false, paint);
            }
            paint.setXfermode(null);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setAlpha(191);
        paint.setTextSize(11 * CmpHeight / 105);
        paint.setStrokeWidth(2 * CmpHeight / 105);
        canvas.drawRect(x + 38 * CmpHeight / 105, y + 88 * CmpHeight / 105, x +  68 * CmpHeight / 105, y + 103 * CmpHeight / 105, paint);
        paint.setAlpha(255);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * CmpHeight / 105);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("0", x + 27 * CmpHeight / 105, y + 77 * CmpHeight / 105, paint);
        canvas.drawText(Tacho_1_4, x + 20 * CmpHeight / 105, y + 43 * CmpHeight / 105, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(Tacho_2_4, x + 53 * CmpHeight / 105, y + 25 * CmpHeight / 105, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(Tacho_3_4, x + 86 * CmpHeight / 105, y + 43 * CmpHeight / 105, paint);
        canvas.drawText(Tacho_4_4, x + 82 * CmpHeight / 105, y + 77 * CmpHeight / 105, paint);
        // Shows "1" when SollG is positive but the target speed is 0.
        String ISoll = SollG > 0 && SollV == 0 ? "1" : String.valueOf(SollV);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(ISoll, x +  53 * CmpHeight / 105, y + 101 * CmpHeight / 105, paint);
        // Needle ends come from fTacho and are not recomputed here, so after a resize SetTacho has
        // to run again.
        paint.setColor(Color.RED);
        canvas.drawLine(VsollStartX, VsollStartY, VsollEndX, VsollEndY, paint);
        paint.setColor(Color.YELLOW);
        canvas.drawLine(VistStartX, VistStartY, VistEndX, VistEndY, paint);
    }

    public void SetText(int newmax) {
        TachoMax = newmax;
        // Quarter labels use integer division: 140 gives 35/70/105/140, and 150 gives
        // 37/75/112/150.
        Tacho_4_4 = String.valueOf(newmax);
        Tacho_2_4 = String.valueOf(newmax / 2);
        Tacho_1_4 = String.valueOf(newmax / 4);
        Tacho_3_4 = String.valueOf(newmax / 2 + newmax / 4);
    }

    public void SetTacho(long iV, long sV, int sG) {
        // Tacho_4_4 is the scale maximum (140 until SetText runs); each speed becomes a position
        // from 0 to 120.
        fTacho(0, 120, 7.5, 52.5, 0.1,
                (iV / (double) Integer.parseInt(Tacho_4_4)) * 120,
                (sV / (double) Integer.parseInt(Tacho_4_4)) * 120,
                (getVMax()/ (double) Integer.parseInt(Tacho_4_4)) * 120);
        // Stored after fTacho so setVMax and onDraw can reuse them.
        SollV = sV;SollG = sG;IstV = iV;
        invalidate();
    }
    private void fTacho(double iMin, double iMax, double TichStart, double TichEnd, double TichSize, double AIst, double ASoll, double VMaxPos) {
        int CentX = getWidth() / 2, CentY = getHeight() / 2;
        double Radius0;
        if (CentX > CentY)
            Radius0 = CentY - 5;
        else
            Radius0 = CentX - 5;
        int Radius1 = (int) (Radius0 * TichSize);
        // Steigung is (52.5 - 7.5) / 120 = 0.375. A position maps to 7.5–52.5 ticks of 6 degrees,
        // which is 45–315 degrees. For the arc, a = 270 - ticks * 6: full VMax gives -45, which
        // wraps to 315.
        double Steigung = (TichEnd - TichStart) / (iMax - iMin), a =  180 - ((Steigung * VMaxPos + TichStart) * 6 - 90);
        while (a < 0) a += 360;
        VMaxAngle = (int) a;
        // The effective radius is 0.9 of Radius0, because Radius1 is 10% of it.
        VArcX = CentX;VArcY = CentY;VArcRad = (int) ((Radius0 - Radius1) * 0.95);
        arcRect = new RectF(VArcX - VArcRad, VArcY - VArcRad, VArcX + VArcRad, VArcY + VArcRad);
        // Angle 0 points down, since x uses sin and y uses cos. Position 0 gives -45 degrees
        // (lower left), and position 60 (70 of 140) gives -180 degrees (straight up).
        a =  0 - ((Steigung * ASoll + TichStart) * 6);
        double sin = Math.sin(a*GRAD_TO_RADIANS), cos = Math.cos(a*GRAD_TO_RADIANS);
        // The target mark is a short stroke across the rim, from 0.9 to 1.1 of the radius.
        VsollEndX = (int) (CentX + (Radius0 - Radius1) * 1.1 * sin);
        VsollEndY = (int) (CentY + (Radius0 - Radius1) * 1.1 * cos);
        VsollStartX = (int) (CentX + (Radius0 - Radius1) * 0.9 * sin);
        VsollStartY = (int) (CentY + (Radius0 - Radius1) * 0.9 * cos);

        a = 0 - ((Steigung * AIst + TichStart) * 6);
        sin = Math.sin(a*GRAD_TO_RADIANS);
        cos = Math.cos(a*GRAD_TO_RADIANS);
        // The actual-speed needle runs from 0.2 to 0.9 of the radius.
        VistEndX = (int) (CentX + (Radius0 - Radius1) * 0.9 * sin);
        VistEndY = (int) (CentY + (Radius0 - Radius1) * 0.9 * cos);
        VistStartX = (int) (CentX + (Radius0 - Radius1) * 0.2 * sin);
        VistStartY = (int) (CentY + (Radius0 - Radius1) * 0.2 * cos);
    }
}
