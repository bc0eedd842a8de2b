/*
 * Plain holder with no methods for lists of LogPart, Task, Magnetartikel and Lokomotive objects, a
 * PlanElement grid, two int fields and icon bitmaps.
 */
package com.melnetia;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class myDataStore {

    int PlanZeilen, PlanSpalten;

    public ArrayList<LogPart> LogList;
    public ArrayList<Task> TaskList;
    public ArrayList<Magnetartikel> KeyBList;
    public List<Lokomotive> LokList;
    public PlanElement [][] Plan;
    Bitmap [][] FuncIconsArray = null;
    Bitmap LogIcons;

}
