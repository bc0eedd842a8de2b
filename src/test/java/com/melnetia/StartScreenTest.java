/*
 * Robolectric tests of the MelneTiaStart screen. They cover the licence dialog on a first start,
 * how refusing it finishes the screen, and how the connection settings are restored from and saved
 * to the WDPRemote preferences and handed as extras to MelneTia. The preferences are the state
 * shared between starts: an acceptance written by one start decides whether the next one shows the
 * dialog. press is also used by SwitchListTest.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * The preferences the assertions read back: eula.accepted, IP, Port and PlanEnabled are all
     * checked here after the screen has run.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("WDPRemote", Context.MODE_PRIVATE);
    }

    /** Starts the start screen and accepts the licence through its dialog when it shows. */
    static ActivityController<MelneTiaStart> startAndAccept() {
        // Clears the dialogs recorded so far, so getLatestDialog below can only return one shown
        // by this start and not one left from an earlier start.
        ShadowDialog.reset();
        ActivityController<MelneTiaStart> start = Robolectric.buildActivity(MelneTiaStart.class).setup();
        // A dialog appears only while the licence is unaccepted; on a later start nothing is
        // recorded and the click is skipped.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the work the click posted to the main thread before the caller looks at the
            // dialog or the activity.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return start;
    }

    /**
     * A tap as two touch events, down and then up, both at (1, 1) inside the view.
     */
    static void press(android.view.View v) {
        RailTest.touch(v, MotionEvent.ACTION_DOWN, 1, 1);
        RailTest.touch(v, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void theLicenceIsShownUntilAcceptedAndThenNoMore() {
        ActivityController<MelneTiaStart> first = startAndAccept();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(first.get().isFinishing());
        // Ends the first screen fully before a second one is built from the same saved
        // preferences.
        first.pause().stop().destroy();
        ShadowDialog.reset();
        Robolectric.buildActivity(MelneTiaStart.class).setup();
        // No dialog is recorded at all, so the acceptance from the first start survived into the
        // second.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusingTheLicenceClosesTheStartScreen() {
        // Built without startAndAccept, so the licence dialog is still open for the refusal.
        MelneTiaStart start = Robolectric.setupActivity(MelneTiaStart.class);
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
        assertFalse(prefs().getBoolean("eula.accepted", false));
    }

    @Test
    public void showsTheAddressesRestoresAndSavesTheSettingsAndConnects() {
        // commit writes the values at once, so they are already in place when setup creates the
        // screen.
        prefs().edit().putString("IP", "10.1.2.3").putString("Port", "4711").putBoolean("PlanEnabled", false).commit();
        ActivityController<MelneTiaStart> controller = startAndAccept();
        MelneTiaStart start = controller.get();
        String addresses = ((TextView) start.findViewById(R.id.infoIP)).getText().toString();
        // The address text begins with the ipdev string; the assertion message shows the whole
        // text when it fails.
        assertTrue(addresses, addresses.startsWith(start.getString(R.string.ipdev)));
        EditText ip = start.findViewById(R.id.txtIP);
        EditText port = start.findViewById(R.id.txtPort);
        CheckBox plan = start.findViewById(R.id.chkPlan);
        assertEquals("10.1.2.3", ip.getText().toString());
        assertEquals("4711", port.getText().toString());
        assertFalse(plan.isChecked());

        ip.setText("127.0.0.1");
        port.setText("15210");
        plan.setChecked(true);
        press(start.findViewById(R.id.cmdVerbinden));
        // The intent that the press on cmdVerbinden started.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MelneTia.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1", next.getStringExtra("com.melnetia.IP"));
        assertEquals("15210", next.getStringExtra("com.melnetia.Port"));
        assertTrue(next.getBooleanExtra("com.melnetia.PlanEnabled", false));

        // Only pause and stop are called, so the settings must be saved by the time the screen
        // stops.
        controller.pause().stop();
        assertEquals("127.0.0.1", prefs().getString("IP", null));
        assertEquals("15210", prefs().getString("Port", null));
        assertTrue(prefs().getBoolean("PlanEnabled", false));
    }
}
