/*
 * Drives the main screen through its menu, settings dialog, automatic toggle, back key and
 * activity lifecycle. It checks both the app's fields and the command lines the server recorded.
 * Each test begins with connectAndLoad, which fills main and controller. After recreate or a
 * second connectAndLoad, main must be fetched again before use. Repeated loads show up through
 * count as a line seen twice.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MenuAndScreenLifeTest extends RailTest {
    @Test
    public void theSettingsDialogAppliesAndSavesEachSettingAndReloads() {
        connectAndLoad(true);
        File picture = new File(main.getFilesDir(), "lok3.png");
        // The picture must exist before the settings change, so that a second LokPicture command
        // later means a real refetch and not the first load still running.
        waitUntil("the pictures", picture::exists);
        Dialog settings = openSettings();
        ((Spinner) settings.findViewById(R.id.cmbLokSort)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.cmbMaSort)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.cmbstanByMode)).setSelection(3);
        ((CheckBox) settings.findViewById(R.id.chkVibrate)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.chkVolKeys)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.chkReloadMa)).setChecked(true);
        // OK applies every choice at once and stores it. The reload box makes the app request
        // symbols and pictures again, which the wait at the end checks.
        settings.findViewById(R.id.buttonOKSettings).performClick();

        // With sort choice 2 the loco list starts with BR 89.
        assertEquals("BR 89", ((Lokomotive) main.LokAuswahl.getAdapter().getItem(0)).Name);
        // Standby choice 3 keeps a wake lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(main.volKeys);
        assertEquals(2, StartScreenTest.prefs().getInt("LokSort", -1));
        assertEquals(1, StartScreenTest.prefs().getInt("MaSort", -1));
        assertEquals(3, StartScreenTest.prefs().getInt("Standby", -1));
        assertTrue(StartScreenTest.prefs().getBoolean("Vibrate", false));
        assertTrue(StartScreenTest.prefs().getBoolean("VolKeys", false));
        // With vibrate on, a press on StopGo vibrates for 50 ms.
        touch(main.StopGo, MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(50, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        // Each line is counted twice, once from the first load and once from the reload.
        waitUntil("symbols and pictures again", () -> count("[Command GbSymbols 16]") == 2
                && count("[Command LokPicture 3;100;40]") == 2 && picture.exists());
        assertTrue(new File(main.getFilesDir(), "gbsymbol.png").exists());
    }

    @Test
    public void reloadingWithThePlanOffFetchesThePicturesWithoutSymbols() {
        connectAndLoad(false);
        File picture = new File(main.getFilesDir(), "lok3.png");
        waitUntil("the pictures", picture::exists);
        Dialog settings = openSettings();
        ((CheckBox) settings.findViewById(R.id.chkReloadMa)).setChecked(true);
        settings.findViewById(R.id.buttonOKSettings).performClick();
        waitUntil("pictures again", () -> count("[Command LokPicture 3;100;40]") == 2 && picture.exists());
        // With the plan off, the reload ends without a progress dialog and never asks for
        // GbSymbols.
        assertNull(main.myStartUp);
        assertEquals(0, count("[Command GbSymbols 16]"));
    }

    @Test
    public void theAutomaticButtonFollowsAutomatikState() {
        connectAndLoad(false);
        // In state 1 the button offers start, in state 2 it offers stop, and in state 0 it is
        // disabled, as the checks below show.
        waitUntil("state 1", () -> main.AutomatikState == 1);
        Button automatic = openMenu().findViewById(R.id.toggleAuto);
        assertEquals(main.getString(R.string.automaticStart), automatic.getText().toString());
        automatic.performClick();
        waitForCommand("[Command AutomatikStart]");
        waitUntil("state 2", () -> main.AutomatikState == 2);
        automatic = openMenu().findViewById(R.id.toggleAuto);
        assertEquals(main.getString(R.string.automaticStop), automatic.getText().toString());
        automatic.performClick();
        waitForCommand("[Command AutomatikStop]");
        // The server event, not the stop command, brings the state to 0.
        server.send("[Event AutomatikState 0]");
        waitUntil("state 0", () -> main.AutomatikState == 0);
        assertFalse(openMenu().findViewById(R.id.toggleAuto).isEnabled());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        connectAndLoad(false);
        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(main.isFinishing());
        // Idling 2100 ms lets the first back press expire, so the next press counts as a first
        // press again and only the third, within two seconds of it, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(main.isFinishing());
        pressKey(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void turningTheScreenKeepsTheLoadedData() {
        connectAndLoad(true);
        // After rotating, the second load sends PlanEnable again, but LokList, GPlan and FuncIcons
        // each stay at one, so the loaded data survives the recreate.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // recreate makes a new activity instance, so the old reference is stale.
        main = controller.get();
        waitUntil("the second load", () -> count("[Command PlanEnable]") == 2 && main.myStartUp == null);
        assertEquals(2, main.orientation);
        assertEquals(3, main.LokAuswahl.getAdapter().getCount());
        assertEquals(1, count("[Command LokList]"));
        assertEquals(1, count("[Command GPlan]"));
        assertEquals(1, count("[Command FuncIcons]"));
    }

    @Test
    public void leavingClosesTheConnectionAndComingBackReconnectsAndReloads() {
        connectAndLoad(true);
        // The plan page is shown before leaving, so the reconnect must also bring back live plan
        // updates.
        StartScreenTest.press(main.flipKeyB);
        controller.pause().stop();
        // Stopping the activity closes the connection and clears kkSocket.
        assertEquals(null, main.kkSocket);
        controller.restart().resume();
        // Resuming reconnects, so the Info OS line and PlanEnable each reach the server a second
        // time.
        waitUntil("the new connection", () -> count("[Info OS Android]") == 2 && count("[Command PlanEnable]") == 2);
        StartApp.drawn(main.myPlan);
        chooseLoco(2);
        server.send("[Event GPlanUpdate 8;2;W;3;2]");
        waitUntil("live updates", () -> main.Plan[8][2].SubType == 2);
    }

    @Test
    public void theViewLocoZoomAndSettingsAreSavedAndRestored() {
        connectAndLoad(true);
        chooseLoco(2);
        StartScreenTest.press(main.flipKeyB);
        waitUntil("the plan", () -> main.myPlan.getWidth() > 0);
        main.myPlan.startZoom();
        main.myPlan.setZoom(1.5f);
        Dialog settings = openSettings();
        ((CheckBox) settings.findViewById(R.id.chkVibrate)).setChecked(true);
        settings.findViewById(R.id.buttonOKSettings).performClick();
        // The page, loco, zoom and vibrate setting are stored by the time of destroy; a fresh
        // start restores them, showing flipRMK's page as displayed child 3.
        StartScreenTest.press(main.flipRMK);
        controller.pause().stop().destroy();

        // A second connectAndLoad builds a new start screen and a new main activity, and main and
        // controller now point to them.
        connectAndLoad(true);
        waitUntil("loco 2", () -> main.CurrentLoco != null && main.CurrentLoco.ID == 2);
        assertEquals(3, main.flipper.getDisplayedChild());
        assertEquals(1.5f, main.myPlan.getZoom(), 0.001);
        assertTrue(main.vibrate);
    }
}
