/*
 * Robolectric tests that start the activity against the server supplied by RailTest, once with the
 * plan on and once with it off. They check the locos, the plan or switch list that is loaded, and
 * the commands the app sends.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectAndLoadTest extends RailTest {
    /**
     * The three Info lines must come first and in this order, with the device id as a 36-character
     * hex-and-dash UUID string; the subscriptions may come in any order after them.
     */
    void assertInfoAndSubscriptions() {
        List<String> seen = server.received();
        assertEquals("[Info OS Android]", seen.get(0));
        assertEquals("[Info Version 1.0]", seen.get(1));
        assertTrue(seen.get(2).matches("\\[Info DeviceID [0-9a-f-]{36}\\]"));
        assertTrue(seen.contains("[Command SysStatus]"));
        assertTrue(seen.contains("[Command ClockIntervall 60]"));
        assertTrue(seen.contains("[Command AutomatikState]"));
        assertTrue(seen.contains("[Command TaskEnable]"));
    }

    @Test
    public void loadsLocosPlanAndSymbolsWithThePlanOn() {
        MelneTia main = connectAndLoad(true);
        assertEquals(3, main.LokAuswahl.getAdapter().getCount());
        assertNotNull(main.myPlan.Plan);
        assertEquals(59, main.myPlan.PlanSpalten);
        assertEquals(3001, main.Plan[5][2].MainType);
        assertTrue(main.myPlan.isSymboleLoaded());
        assertTrue(main.myPlan.loadedSymbole);
        assertInfoAndSubscriptions();
        assertTrue(server.received().contains("[Command PlanEnable]"));

        // A Disconnect event must open a dialog, and its positive button finishes the activity;
        // idling the main looper runs the click's posted work before isFinishing is checked.
        server.send("[Event Disconnect]");
        waitUntil("the disconnect dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void loadsLocosAndTheSwitchListWithThePlanOff() {
        MelneTia main = connectAndLoad(false);
        assertEquals(3, main.LokAuswahl.getAdapter().getCount());
        assertEquals(3, main.keybListView.getAdapter().getCount());
        assertTrue(server.received().contains("[Command MaEnable]"));
        // With the plan off the app must not request the track plan.
        assertTrue(!server.received().contains("[Command GPlan]"));
        assertInfoAndSubscriptions();
    }
}
