// Stand-in for the Mobile Control II SDK's stop key fragment: a headless fragment that keeps its
// listener. On the device the stop key calls the listener.
package eu.esu.mobilecontrol2.sdk;

import androidx.fragment.app.Fragment;

public class StopButtonFragment extends Fragment {
    public interface OnStopButtonListener {
        void onStopButtonDown();

        void onStopButtonUp();
    }

    private OnStopButtonListener listener;

    public static StopButtonFragment newInstance() {
        return new StopButtonFragment();
    }

    public void setOnStopButtonListener(OnStopButtonListener listener) {
        this.listener = listener;
    }

    public OnStopButtonListener getOnStopButtonListener() {
        return listener;
    }
}
