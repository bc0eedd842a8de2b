/*
 * Holds one switchable accessory parsed from a string array of at least 10 fields, with x/y
 * position, name, label, digital system, address and sort number. It also provides the two display
 * lines and two sort keys that lists use, plus the public state fields that MagnetartikelAdapter
 * reads to choose an icon.
 */
package com.melnetia;

public class Magnetartikel {
    private int 	x;
    private int 	y;
    private String 	Name;
    private String	Bezeichnung;
    private String	Digitalsystem;
    private String 	Adresse;
    private long	MaSort;
    public  String	Kenn;
    public  int		Symbolnummer;
    public  int		StAkt;
    public  long	time;
    public	boolean down;

    /**
     * The field order is fixed: x, y, name, label, system, address, sort number, Kenn, symbol
     * number and state; a non-numeric number field throws.
     */
    public Magnetartikel(String [] SchaltMa)
    {
        x = Integer.parseInt(SchaltMa[0]);
        y = Integer.parseInt(SchaltMa[1]);
        Name = SchaltMa[2];
        Bezeichnung = SchaltMa[3];
        Digitalsystem = SchaltMa[4];
        Adresse = SchaltMa[5];
        MaSort = Long.parseLong(SchaltMa[6]);
        Kenn = SchaltMa[7];
        Symbolnummer = Integer.parseInt(SchaltMa[8]);
        StAkt = Integer.parseInt(SchaltMa[9]);
        time = 0;
    }
    public String toString() {
        return getZeile1() + " " + getZeile2();
    }
    public String getZeile1()
    {
        // An empty label falls back to the name.
        if (Bezeichnung.equals(""))
            return Name;
        else
            return Bezeichnung;
    }
    public String getZeile2()
    {
        return Adresse + " (" + Digitalsystem + ")";
    }
    /**
     * Builds the key by string concatenation, so it compares as text: MaSort 5, address "12" and
     * line "A" give "512A", and 10 sorts before 9.
     */
    public String getSort1()
    {
        return MaSort + Adresse + getZeile1();
    }
    public String getSort2()
    {
        return getZeile1() + MaSort + Adresse;
    }
    public String getName() {
        return Name;
    }
    public void setName(String name) {
        Name = name;
    }
    public String getAdresse() {
        return Adresse;
    }
    public void setAdresse(String adresse) {
        Adresse = adresse;
    }
    public int getX() {
        return x;
    }
    public void setX(int x) {
        this.x = x;
    }
    public int getY() {
        return y;
    }
    public void setY(int y) {
        this.y = y;
    }
}
