/*
 * Holds one locomotive's record: its ID, name and numbers, a 32-slot table of function icons and
 * button numbers (plus a second table with the FD prefix), and 29 measured speed points for each
 * direction. The constructor reads the basic fields from a semicolon-separated record, and setInfo
 * then fills the speed points and icons and numbers the buttons. SpeedtoG and GtoSpeed convert
 * between a speed and a 0 to 1000 step value by interpolating across the 29 points. LokRichtung
 * selects the forward or backward table in every conversion. A queue of sent step values is filled
 * by AddSollGSend and trimmed by SpeedDifference.
 */
package com.melnetia;

import java.util.ArrayList;

public class Lokomotive {
    public  int 				ID;
    public  String				Name;
    public  String				Beschreibung;
    public  int					DNr;
    public  int					FDDNr;
    /**
     * Step values in the order they were passed to AddSollGSend; only SpeedDifference and
     * ClearSollGSend remove entries.
     */
    private ArrayList <SollG> 	SollGSend;

    /**
     * Index i is function slot i (0 to 31); a ButtonIndex of -1 means the slot has no button.
     */
    public String[] 	LokFunktionen 	= new String[32];
    public int [] 		IconIndex 		= new int [32];
    public int [] 		ButtonIndex 	= new int [32];

    public String[] 	FDFunktionen 	= new String[32];
    public int [] 		FDIconIndex 	= new int [32];
    public int [] 		FDButtonIndex 	= new int [32];

    public boolean 		FDRichtung;

    public byte[] Picture = null;
    public boolean PictureRequested = false;
    public boolean PictureFileExists = false;

    public double 				MaxSpeed_Forward;
    public double 				MaxSpeed_Backward;
    /**
     * Measured speeds in ascending step order; index 28 is the top value, which setInfo also
     * copies into MaxSpeed_Forward and MaxSpeed_Backward.
     */
    public double 				MessPoints_Forward[] = new double[29];
    public double 				MessPoints_Backward[] = new double[29];

    /**
     * true selects the forward tables in VMax, SpeedtoG and GtoSpeed; false selects the backward
     * ones.
     */
    public boolean 				LokRichtung;

    int IstG = 0;
    int SollG = 0;
    double IstV = 0;
    double SollV = 0;

    /**
     * hashCode and equals use only ID, so two records with the same ID count as one entry in
     * hash-based collections.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ID;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Lokomotive other = (Lokomotive) obj;
        if (ID != other.ID)
            return false;
        return true;
    }
    /**
     * Reads fields 0, 1, 3 and 6 of the record and skips fields 2, 4 and 5; a record with fewer
     * than 7 fields or a non-numeric number field throws.
     */
    Lokomotive(String LokRec) {
        String[] LokInfo;

        LokInfo = LokRec.split(";");

        ID = Integer.parseInt(LokInfo[0]);
        Name = LokInfo[1];
        DNr = Integer.parseInt(LokInfo[3]);
        FDDNr = Integer.parseInt(LokInfo[6]);

        SollGSend = new ArrayList<Lokomotive.SollG>();
        Beschreibung = "";
        PictureRequested = false;

        // Every slot starts without a button; setInfo assigns numbers only to slots that have a
        // positive icon.
        for (int i=0;i<=31;i++) {
            ButtonIndex[i] = -1;
            FDButtonIndex[i] = -1;
        }
    }
    public void AddSollGSend(int SollG)
    {
        SollGSend.add(new SollG(SollG));
    }
    public void ClearSollGSend()
    {
        SollGSend.clear();
    }
    /**
     * Finds the first queued value equal to SollG, removes the entries before it, keeps the match
     * and returns false. If there is no match, it clears the queue and returns true, and an empty
     * queue also returns true. Example: with [100, 200, 300] and SollG 200, 100 is dropped, [200,
     * 300] remains and the result is false.
     */
    public boolean SpeedDifference(int SollG)
    {
        boolean result = true;
        int i;
        int c;

        for(i=0;i<SollGSend.size();i++)
            if (SollGSend.get(i).Speed == SollG)
            {
                for(c=0;c < i;c++)
                    SollGSend.remove(0);
                result = false;
                break;
            }
        if (result)
            SollGSend.clear();
        return result;
    }
    /**
     * Takes the larger top speed, truncates it and rounds up to the next multiple of 20; an exact
     * multiple still gains 20, e.g. 133 gives 140 and 120 gives 140.
     */
    public int GetTachoMax()
    {
        int result;

        if (MessPoints_Forward[28] > MessPoints_Backward[28])
            result = (int)MessPoints_Forward[28];
        else
            result = (int)MessPoints_Backward[28];
        return (result / 20 + 1)*20;
    }
    public double VMax() {
        if (LokRichtung)
            return MaxSpeed_Forward;
        else
            return MaxSpeed_Backward;
    }
    /**
     * Info[0] is not read; Info[1..58] alternate forward and backward points in thousandths, so
     * 12500 becomes 12.5. Icons for slots 0 to 16 come from Info[59..75], and FD icons come from
     * Info[76..92]. Slots 17 to 28 are read only when the array has at least 117 entries
     * (Info[93..116]), and slots 29 to 31 only when it has at least 123 entries (Info[117..122]);
     * otherwise those slots are set to 0.
     */
    public void setInfo(String [] Info) {
        int i;
        for (i=0;i<29;i++) {
            MessPoints_Forward[i] = Integer.parseInt(Info[1+i*2]) / 1000d;
            MessPoints_Backward[i] = Integer.parseInt(Info[2+i*2]) / 1000d;
        }
        MaxSpeed_Forward = MessPoints_Forward[28];
        MaxSpeed_Backward = MessPoints_Backward[28];

        for (i=0;i<17;i++) {
            IconIndex[i] = Integer.parseInt(Info[59+i]);
            FDIconIndex[i] = Integer.parseInt(Info[76 + i]);
        }

        if (Info.length >= 117)
            for (i=17;i<29;i++)
            {
                IconIndex[i] = Integer.parseInt(Info[76+i]);
                FDIconIndex[i] = Integer.parseInt(Info[88 + i]);
            }
        else
            for (i=17;i<29;i++)
            {
                IconIndex[i] = 0;
                FDIconIndex[i] = 0;
            }

        if (Info.length >= 123)
            for (i=29;i<32;i++) {
                IconIndex[i] = Integer.parseInt(Info[88+i]);
                FDIconIndex[i] = Integer.parseInt(Info[91 + i]);
            }
        else
            for (i=29;i<32;i++)
            {
                IconIndex[i] = 0;
                FDIconIndex[i] = 0;
            }
        // Numbers buttons from 1 upward, regular slots first and then FD slots, skipping slot 0
        // and stopping after 32. Example: icons in slots 1 and 3 and an FD icon in slot 2 give
        // ButtonIndex[1]=1, ButtonIndex[3]=2 and FDButtonIndex[2]=3.
        int AnzahlButtons = 1;

        for(i=1;i<32;i++) {
            if (IconIndex[i] > 0)
                if (AnzahlButtons <= 32){
                    ButtonIndex[i] = AnzahlButtons;
                    AnzahlButtons++;
                }
        }
        for(i=1;i<32;i++) {
            if (FDIconIndex[i] > 0)
                if (AnzahlButtons <= 32){
                    FDButtonIndex[i] = AnzahlButtons;
                    AnzahlButtons++;
                }
        }
        // Slot 0 gets the fixed numbers 0 and 33, outside the 1 to 32 range used above.
        if (IconIndex[0] > 0)
            ButtonIndex[0] = 0;
        if (FDIconIndex[0] > 0)
            FDButtonIndex[0] = 33;
    }
    @Override
    public String toString() {
        return Name + " (" + String.valueOf(DNr) + ")";
    }

    /**
     * Finds the segment t with points[t] < speed <= points[t+1] and returns (t + fraction) * 1000
     * / 28. Example: points[3]=10, points[4]=20 and speed 15 give t=3 and fraction 0.5, so the
     * result is 3.5*1000/28 = 125. Speeds at or below 0 return 0, and speeds at or above the top
     * point return 1000. If no segment matches, t stays 0 and the first segment is used.
     */
    public double SpeedtoG(double Geschwindigkeit)
    {
        if (Geschwindigkeit <= 0)
            return 0;

        double result = 0;
        double v1, v2, g1;
        int i, t = 0;

        if (LokRichtung)
        {
            if (Geschwindigkeit >= MessPoints_Forward[28])
                return 1000;

            for(i=1;i<29;i++)
                if ((MessPoints_Forward[i-1]  < Geschwindigkeit) & ( Geschwindigkeit <= MessPoints_Forward[i]))
                {
                    t=i-1;
                    break;
                }
            v1 = MessPoints_Forward[t+1];
            v2 = MessPoints_Forward[t];
            g1 = (Geschwindigkeit - v2)/(v1 - v2);
            result = (t + g1)*1000 / 28;
        }
        else {
            if (Geschwindigkeit >= MessPoints_Backward[28])
                return 1000;

            for(i=1;i<29;i++)
                if (MessPoints_Backward[i-1] < Geschwindigkeit & Geschwindigkeit <= MessPoints_Backward[i])
                {
                    t=i-1;
                    break;
                }
            v1 = MessPoints_Backward[t+1];
            v2 = MessPoints_Backward[t];
            g1 = (Geschwindigkeit - v2)/(v1 - v2);
            result = (t + g1)*1000 / 28;
        }
        return result;
    }
    /**
     * Inverse of SpeedtoG: g*28/1000 is split into the segment index and a fraction, which
     * interpolates between the two points. With the points above, g=125 gives 3.5 and so speed 15.
     * A negative g is clamped to 0, and g of 1000 or more returns the top point.
     */
    public double GtoSpeed(int g) {
        double iv;
        double i, iv1, iv2;
        iv = 1.0*g * 28 / 1000;
        if (iv < 0) iv = 0;
        i = (int)iv;
        if (i < 28) {
            if (LokRichtung)
            {
                iv1 = MessPoints_Forward[(int)i+1];
                iv2 = MessPoints_Forward[(int)i];
                return iv2 + (iv1-iv2)*(iv-i);
            }
            else {
                iv1 = MessPoints_Backward[(int)i+1];
                iv2 = MessPoints_Backward[(int)i];
                return iv2 + (iv1-iv2)*(iv-i);
            }
        }
        if (LokRichtung)
            return MessPoints_Forward[28];
        else
            return MessPoints_Backward[28];
    }
    /**
     * Wraps one queued step value for SollGSend.
     */
    class SollG
    {
        public int Speed;
        public SollG(int speed)
        {
            Speed = speed;
        }
    }
}
