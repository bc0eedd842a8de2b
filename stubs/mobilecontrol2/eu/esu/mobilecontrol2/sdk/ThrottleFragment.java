// Stand-in for the Mobile Control II SDK's throttle fragment: a headless fragment that keeps its
// listener and the lever position that moveThrottle set. On the device the lever calls the listener.
package eu.esu.mobilecontrol2.sdk;

import androidx.fragment.app.Fragment;

public class ThrottleFragment extends Fragment {
    public interface OnThrottleListener {
        void onButtonDown();

        void onButtonUp();

        void onPositionChanged(int position);
    }

    private OnThrottleListener listener;
    private int position;

    public static ThrottleFragment newInstance(int throttleId) {
        return new ThrottleFragment();
    }

    public void setOnThrottleListener(OnThrottleListener listener) {
        this.listener = listener;
    }

    public OnThrottleListener getOnThrottleListener() {
        return listener;
    }

    public void moveThrottle(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
