// Stand-in for the Mobile Control II SDK, a library for ESU's handheld that is not served here.
// It answers for a device named by Build.MODEL and keeps the LED states that the app sets.
package eu.esu.mobilecontrol2.sdk;

import android.os.Build;

public final class MobileControl2 {
    /** Build.MODEL of the handheld; a test switches the device on with ShadowBuild.setModel. */
    public static final String MODEL = "Mobile Control II";

    private static final boolean[] ledStates = new boolean[8];

    private MobileControl2() {
    }

    public static boolean isMobileControl2() {
        return MODEL.equals(Build.MODEL);
    }

    public static void setLedState(int led, boolean on) {
        ledStates[led] = on;
    }

    public static boolean getLedState(int led) {
        return ledStates[led];
    }
}
