package com.melnetia;

/**
 * Describes one track plan cell by type, subtype, text and lock state. An optional extended
 * display keeps a list of PlanElementLoks, each with its own hit rectangle. Its queries look up
 * which locomotive sits at a point, how many are present, and what lock text applies. MainType
 * values 3000 to 3006 are treated as cells that can hold a locomotive, whose ID is the SubType
 * when there is no extended display.
 */
public class PlanElement {
    public int 		MainType;
    public int 		SubType;
    public int 		Beleg;
    public String 	Text;
    public int 		Off1;
    public int 		Off2;
    public boolean	extDisplay;
    public String	InfoText;
    public String	txtSperr;
    public int		ExpansionForX;
    public int		ExpansionForY;
    public int		DrawRunNr;
    public char		Kenn;
    public PlanElementLoks[] loks;

    /**
     * A new element starts as MainType 23 and SubType 15 with an empty locomotive list, so each
     * query answers the non-extended case.
     */
    public PlanElement() {
        ExpansionForX = -1;
        ExpansionForY = -1;

        MainType = 23;
        SubType = 15;
        Beleg = 0;
        Text = "";
        Off1 = 0;
        Off2 = 0;
        extDisplay = false;
        InfoText = "";
        txtSperr = "";
        loks = new PlanElementLoks[0];
        DrawRunNr = 0;
    }
    /**
     * Returns 0 for any MainType outside 3000 to 3006; otherwise it returns the first entry whose
     * rectangle contains the point.
     */
    public int LokIDatCoor(float x, float y) {
        int result;
        result = 0;
        if (MainType < 3000)
            return result;
        if (MainType > 3006)
            return result;

        if (extDisplay)
        {
            int i;
            for (i=0;i<loks.length;i++)
                if (loks[i].drawRect.contains(x, y))
                    return loks[i].LokID;
        }
        // no hit in the extended display falls back to SubType as well
        result =  SubType;

        return result;
    }
    /**
     * In the extended display, an empty list or an empty first Nr counts as 0, and otherwise every
     * entry counts. Without it, the count is 1 only for a locomotive type with a positive SubType.
     */
    public int LokCount()
    {
        int result = 0;
        if (extDisplay)
        {
            if (loks.length == 0)
                return 0;
            if (loks[0].Nr.equals(""))
                return 0;
            result = loks.length;
        } else {
            if ((MainType >= 3000) && (MainType <= 3006))
                if (SubType > 0)
                    result = 1;
        }
        return result;
    }
    /**
     * In the extended display, an explicit txtSperr wins; otherwise it returns the Nr of the first
     * entry with an ID below 1. Without it, only a SubType of 0 whose trimmed Text is one of the
     * six X/Z markers returns that text.
     */
    public String SperrState()
    {
        if (extDisplay)
        {
            if (txtSperr.equals(""))
            {
                int i;
                for (i=0;i<loks.length;i++)
                    if (loks[i].LokID < 1)
                        return loks[i].Nr.trim();
                return "";
            } else
                return txtSperr.trim();
        } else {
            if (SubType != 0)
                return "";
            if (Text.trim().equals("X") ||
                    Text.trim().equals("Z") ||
                    Text.trim().equals("X>") ||
                    Text.trim().equals("<X") ||
                    Text.trim().equals("<Z") ||
                    Text.trim().equals("Z>"))
                return Text.trim();
            else
                return "";
        }
    }

}
