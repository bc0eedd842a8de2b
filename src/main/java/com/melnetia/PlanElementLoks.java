package com.melnetia;

import android.graphics.RectF;

/**
 * One locomotive entry in a PlanElement's extended display, with its hit rectangle, number text,
 * ID and colors. setDrawRect copies the four coordinates into the RectF this object owns rather
 * than keeping the caller's object.
 */
public class PlanElementLoks {
    public RectF drawRect;
    public String Nr;
    public int LokID;
    public int AktRichtung;
    public boolean LeftSide;
    public int bgColor;
    public int TColor;

    public void setDrawRect(RectF r) {
        drawRect.left = r.left;
        drawRect.right = r.right;
        drawRect.top = r.top;
        drawRect.bottom = r.bottom;
    }
    public PlanElementLoks()
    {
        drawRect = new RectF();
        Nr = "";
        LokID = 0;
        AktRichtung = 0;
        LeftSide = false;
        bgColor = 0;
        TColor = 0;
    }
}
