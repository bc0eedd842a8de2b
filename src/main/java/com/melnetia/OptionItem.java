package com.melnetia;

/**
 * Pairs a numeric ID, which OptionItemAdapter uses to pick an icon, with the display text that
 * toString returns.
 */
public class OptionItem {
    public int ID;
    public String Text;

    public OptionItem(int id, String text) {
        ID = id;
        Text = text;
    }
    @Override
    public String toString() {
        return Text;
    }
}
