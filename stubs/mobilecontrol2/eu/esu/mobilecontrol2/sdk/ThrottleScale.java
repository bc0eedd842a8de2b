// Stand-in for the Mobile Control II SDK's throttle scale: turns a lever position 0..255 into a
// speed step and back. Positions inside the zero range give step 0; above it the steps rise evenly
// up to steps - 1 at position 255.
package eu.esu.mobilecontrol2.sdk;

public class ThrottleScale {
    private static final int MAX_POSITION = 255;
    private final int zeroRange;
    private final int steps;

    public ThrottleScale(int zeroRange, int steps) {
        this.zeroRange = zeroRange;
        this.steps = steps;
    }

    public int positionToStep(int position) {
        if (position <= zeroRange)
            return 0;
        return 1 + (position - zeroRange - 1) * (steps - 2) / (MAX_POSITION - zeroRange - 1);
    }

    /** The lowest position that gives this step. */
    public int stepToPosition(int step) {
        if (step <= 0)
            return 0;
        if (step >= steps - 1)
            return MAX_POSITION;
        int range = MAX_POSITION - zeroRange - 1;
        return zeroRange + 1 + ((step - 1) * range + steps - 3) / (steps - 2);
    }
}
