/*
 * Pairs a speed value with the Unix time, in whole seconds, at which the command object was
 * created.
 */
package com.melnetia;

public class ESUSpeedCommand {

    private long Zeit;
    private int iSpeed;

    public ESUSpeedCommand(int speed) {
        iSpeed=speed;
        Zeit=System.currentTimeMillis()/1000;
    }

    public long getZeit() {
        return Zeit;
    }

    public int getSpeed() {
        return iSpeed;
    }
}
