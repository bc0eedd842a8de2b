/*
 * Runs the main screen as the MobileControl II handheld by setting the build model, then checks
 * its throttle lever, stop key, LEDs and configurable side keys against the commands the server
 * receives. The handheld fragments are found by their tags and driven through their listeners.
 * startOnTheHandheld must come first in each handheld test, because the model has to be set before
 * the activity is built.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;

import eu.esu.mobilecontrol2.sdk.MobileControl2;
import eu.esu.mobilecontrol2.sdk.StopButtonFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleFragment;
import eu.esu.mobilecontrol2.sdk.ThrottleScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileControl2Test extends RailTest {
    /**
     * Rest of a LokState event line after its first speed fields, all zero.
     */
    static final String NO_SPEED = ";0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0]";

    MelneTia startOnTheHandheld() {
        // Set before connectAndLoad builds the activity, so the app adds the handheld fragments.
        ShadowBuild.setModel(MobileControl2.MODEL);
        connectAndLoad(false);
        chooseLoco(2);
        return main;
    }

    @Test
    public void theLeverSetsTheSpeedAndFollowsOnlyOtherSpeeds() {
        startOnTheHandheld();
        // stepToPosition converts a speed step into the lever position the fragment reports.
        ThrottleScale scale = new ThrottleScale(10, 201);
        ThrottleFragment throttle = (ThrottleFragment) main.getSupportFragmentManager().findFragmentByTag("mc2:throttle");
        throttle.getOnThrottleListener().onPositionChanged(scale.stepToPosition(100));
        // Lever step 100 is sent as speed 500.
        waitForCommand("[Command LokSpeed 2;500]");
        waitUntil("the echo", () -> main.HIndicatorIst.value == 500);
        // The lever stays at 0 after the echo of its own speed, so it only follows speeds that
        // come from elsewhere.
        assertEquals(0, throttle.getPosition());
        // A speed of 300 from the server moves the lever to step 60, the same factor of 5 as
        // above.
        server.send("[Event LokState 2;f;300;300;0" + NO_SPEED);
        waitUntil("the lever", () -> throttle.getPosition() == scale.stepToPosition(60));
    }

    @Test
    public void theStopKeyTogglesStopAndGoAndTheLedsFollow() {
        startOnTheHandheld();
        waitUntil("Go", () -> main.StopGoState);
        // LED 2 is lit while the state is Go, and LED 1 while it is Stop.
        assertTrue(MobileControl2.getLedState(2));
        StopButtonFragment stop = (StopButtonFragment) main.getSupportFragmentManager().findFragmentByTag("mc2:stopKey");
        stop.getOnStopButtonListener().onStopButtonDown();
        waitForCommand("[Command Stop]");
        waitUntil("Stop", () -> !main.StopGoState);
        assertTrue(MobileControl2.getLedState(1));
        assertFalse(MobileControl2.getLedState(2));
    }

    @Test
    public void theSideKeysRunTheActionsChosenInTheSavedKeySetup() {
        startOnTheHandheld();
        waitUntil("Go", () -> main.StopGoState);
        Dialog menu = openMenu();
        View keySetup = menu.findViewById(R.id.mc2Config);
        assertEquals(View.VISIBLE, keySetup.getVisibility());
        keySetup.performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        ((Spinner) setup.findViewById(R.id.cmbmc2_key0)).setSelection(11);
        ((Spinner) setup.findViewById(R.id.cmbmc2_key1)).setSelection(9);
        setup.findViewById(R.id.mc2OKSettings).performClick();
        // The chosen action index is saved in the WDPRemote preferences under MC2_Button0.
        assertEquals(11, main.getSharedPreferences("WDPRemote", Context.MODE_PRIVATE).getInt("MC2_Button0", -1));

        // Volume up runs key0's action, which sends Stop, and button 2 runs key1's action, which
        // reverses the loco.
        pressKey(KeyEvent.KEYCODE_VOLUME_UP);
        waitForCommand("[Command Stop]");
        pressKey(KeyEvent.KEYCODE_BUTTON_2);
        waitForCommand("[Command LokDirection 2;r]");
        // the fourth function button, which is F4 on the V 200 and none on the BR 89
        pressKey(KeyEvent.KEYCODE_BUTTON_3);
        waitForCommand("[Command LokFunction 2;4;1]");
        chooseLoco(3);
        pressKey(KeyEvent.KEYCODE_BUTTON_3);
        // The direction command is awaited after the function key, so the absence check below runs
        // only after both presses were handled.
        pressKey(KeyEvent.KEYCODE_BUTTON_2);
        waitForCommand("[Command LokDirection 3;r]");
        assertEquals(0, server.received().stream().filter(l -> l.startsWith("[Command LokFunction 3")).count());
    }

    @Test
    public void theKeySetupIsOfferedOnlyOnTheHandheld() {
        connectAndLoad(false);
        // Without the handheld model, the key setup entry is present but invisible.
        assertEquals(View.INVISIBLE, openMenu().findViewById(R.id.mc2Config).getVisibility());
    }
}
