/*
 * Robolectric tests on the loco screen against RailTest's server: sorting, pictures, function
 * buttons, speed controls, stop and go, and restoring the last loco chosen.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocoTest extends RailTest {
    /**
     * Names of the spinner's locos, in the adapter's current order.
     */
    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < main.LokAuswahl.getAdapter().getCount(); i++)
            names.add(((Lokomotive) main.LokAuswahl.getAdapter().getItem(i)).Name);
        return names;
    }

    @Test
    public void locosSortInTheirFourOrders() {
        connectAndLoad(false);
        waitUntil("the descriptions", () -> main.BeschreibungenLoaded);
        String[] orders = {"[ICE 3, V 200, BR 89]", "[V 200, BR 89, ICE 3]", "[BR 89, ICE 3, V 200]", "[BR 89, V 200, ICE 3]"};
        // Each LokSort value from 0 to 3 must give its own fixed order of the three test locos.
        for (int sort = 0; sort < 4; sort++) {
            main.LokSort = sort;
            main.SortLokList();
            assertEquals(orders[sort], names().toString());
        }
    }

    @Test
    public void picturesAreFetchedOneAtATimeKeptAndShown() {
        connectAndLoad(false);
        File dir = main.getFilesDir();
        waitUntil("three pictures", () -> new File(dir, "lok1.png").exists() && new File(dir, "lok2.png").exists()
                && new File(dir, "lok3.png").exists());
        List<String> seen = server.received();
        // Exactly three picture requests for three locos means no picture was asked for twice.
        assertEquals(3, seen.stream().filter(l -> l.startsWith("[Command LokPicture")).count());
        assertTrue(seen.contains("[Command LokPicture 1;100;40]"));
        // The drop-down row for position 1 must show the stored picture.
        View row = main.LokAuswahl.getAdapter().getDropDownView(1, null, new FrameLayout(main));
        assertNotNull(((ImageView) row.findViewById(R.id.lokImage)).getDrawable());
    }

    @Test
    public void lokInfoShowsTheLocosFunctionButtons() {
        connectAndLoad(false);
        chooseLoco(1);
        // F0..F3 in slots 0..3, FD1 and FD2 in the next free slots 4 and 5, FD0 in slot 33
        for (int slot = 0; slot <= 33; slot++) {
            // The visible slots are 0 to 5 and slot 33, as the comment above lists; every other
            // slot must be hidden.
            boolean shown = slot <= 5 || slot == 33;
            assertEquals("slot " + slot, shown ? View.VISIBLE : View.INVISIBLE, main.LokF[slot].getVisibility());
        }
        assertEquals(6, main.LokF[3].iconIndex);
        assertTrue(main.LokF[4].FD);
        assertEquals(1, main.LokF[4].funcIndex);
        assertEquals(7, main.LokF[4].iconIndex);
        chooseLoco(3);
        waitUntil("the BR 89's info", () -> main.LokF[0].getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, main.LokF[1].getVisibility());
        assertEquals(View.INVISIBLE, main.LokF[33].getVisibility());
    }

    @Test
    public void theLastLocoIsChosenAgainNextTime() {
        connectAndLoad(false);
        chooseLoco(2);
        // The activity is destroyed and started again, and the loco chosen last, ID 2, must come
        // back without being picked.
        controller.pause().stop().destroy();
        connectAndLoad(false);
        waitUntil("the loco", () -> main.CurrentLoco != null);
        assertEquals(2, main.CurrentLoco.ID);
    }

    @Test
    public void lokAddAddsALocoAndTheSearchKeyPicksTheFirstMatch() {
        connectAndLoad(false);
        // Adds loco 4, "Köf II", at run time; after that the search field selects the first loco
        // whose name matches the text typed.
        server.send("[Event LokAdd 4;Köf II;-;9;-;-;0]");
        waitUntil("the new loco", () -> names().contains("Köf II"));
        searchKey();
        assertEquals(View.VISIBLE, main.LokSearchValue.getVisibility());
        main.LokSearchValue.setText("V 2");
        assertEquals("V 200", ((Lokomotive) main.LokAuswahl.getSelectedItem()).Name);
        main.LokSearchValue.setText("Kö");
        assertEquals("Köf II", ((Lokomotive) main.LokAuswahl.getSelectedItem()).Name);
    }

    @Test
    public void speedometerSliderStopAndDirectionDriveTheLoco() {
        connectAndLoad(false);
        chooseLoco(2);
        int w = main.Tracker.getWidth();
        // The slider's track lies between 21-pixel margins, so the middle gives 500 and a quarter
        // gives 250 (at a width of 442: x 221 and 121). Only the release sends a speed, so 500 is
        // never sent.
        touch(main.Tracker, MotionEvent.ACTION_DOWN, 21 + (w - 42) / 2f, 5);
        assertEquals(500, main.CurrentLoco.SollG);
        touch(main.Tracker, MotionEvent.ACTION_UP, 21 + (w - 42) / 4f, 5);
        waitForCommand("[Command LokSpeed 2;250]");
        assertFalse(server.received().contains("[Command LokSpeed 2;500]"));

        // straight up on the dial is half the top of its scale
        touch(main.Tacho, MotionEvent.ACTION_DOWN, main.Tacho.getWidth() / 2f, 1);
        touch(main.Tacho, MotionEvent.ACTION_UP, main.Tacho.getWidth() / 2f, 1);
        // The expected command value is TachoMax / 2 converted by the loco's own SpeedtoG.
        int half = (int) main.CurrentLoco.SpeedtoG(main.Tacho.TachoMax / 2.0);
        waitForCommand("[Command LokSpeed 2;" + half + "]");

        touch(main.Halt, MotionEvent.ACTION_DOWN, 5, 5);
        waitForCommand("[Command LokStop 2]");
        touch(main.Richtung, MotionEvent.ACTION_DOWN, 5, 5);
        waitForCommand("[Command LokDirection 2;r]");
        waitUntil("the reverse arrow", () -> main.Richtung.Direction.equals("r"));
    }

    @Test
    public void volumeKeysChangeTheSpeedOnlyWhenSwitchedOn() {
        connectAndLoad(false);
        chooseLoco(2);
        // With volKeys off a volume key leaves SollG at 0. Once it is on, each press steps 25: two
        // presses give 50, and one down press gives 25, after waiting for the server to confirm
        // 50.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, main.CurrentLoco.SollG);
        main.volKeys = true;
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitForCommand("[Command LokSpeed 2;50]");
        waitUntil("the server's LokState for 50", () -> main.CurrentLoco.IstG == 50);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitForCommand("[Command LokSpeed 2;25]");
        assertFalse(server.received().contains("[Command LokSpeed 2;0]"));
    }

    @Test
    public void lokStateAndZugMaxSpeedMoveNeedlesBarsAndArrow() {
        connectAndLoad(false);
        chooseLoco(2);
        // The fields are loco 2, direction r, target 600 and actual 400, followed by the function
        // states.
        server.send("[Event LokState 2;r;600;400;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0;0]");
        waitUntil("the state", () -> main.HIndicatorIst.value == 400);
        assertEquals(600, main.HIndicatorSoll.value);
        assertEquals(600, main.Tracker.SollG);
        assertEquals("r", main.Richtung.Direction);
        assertEquals(600, main.Tacho.SollG);
        assertEquals(Math.round(main.CurrentLoco.GtoSpeed(400)), main.Tacho.IstV);
        server.send("[Event ZugMaxSpeed 2;80000;60000]");
        // ZugMaxSpeed's third field of 60000 must give a VMax of 60.0.
        waitUntil("the top speed", () -> main.Tacho.VMax == 60.0);
    }

    @Test
    public void functionButtonsToggleAndShowTheStates() {
        connectAndLoad(false);
        chooseLoco(1);
        touch(main.LokF[1], MotionEvent.ACTION_DOWN, 5, 5);
        // The command is loco;function;state, and the button's state follows the server's reply
        // rather than the touch.
        waitForCommand("[Command LokFunction 1;1;1]");
        waitUntil("F1 on", () -> "1".equals(main.CurrentLoco.LokFunktionen[1]));
        assertTrue(main.LokF[1].onOff);
        touch(main.LokF[1], MotionEvent.ACTION_DOWN, 5, 5);
        waitForCommand("[Command LokFunction 1;1;0]");
        touch(main.LokF[33], MotionEvent.ACTION_DOWN, 5, 5);
        waitForCommand("[Command FDFunction 1;0;1]");
        waitUntil("FD0 on", () -> "1".equals(main.CurrentLoco.FDFunktionen[0]));
        // Function n is field 5 + n, so the 1 in field 8 turns F3 on.
        server.send("[Event LokState 1;f;0;0;0;0;0;0;1;0;0;0;0;0;0;0;0;0;0;0;0;0]");
        waitUntil("F3 on", () -> main.LokF[3].onOff);
    }

    @Test
    public void theStopGoButtonTogglesAndFollowsTheEvents() {
        connectAndLoad(false);
        // The button starts in Go; each touch sends the opposite command and waits for the state
        // to follow it.
        waitUntil("Go", () -> main.StopGoState);
        touch(main.StopGo, MotionEvent.ACTION_DOWN, 5, 5);
        waitForCommand("[Command Stop]");
        waitUntil("Stop", () -> !main.StopGoState);
        touch(main.StopGo, MotionEvent.ACTION_DOWN, 5, 5);
        waitForCommand("[Command Go]");
        waitUntil("Go", () -> main.StopGoState);
    }
}
