/*
 * Starts the activity toward a local port with no listener and checks that the connection error is
 * shown and that its OK button finishes the activity.
 */
package com.melnetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {
    @Test
    public void aRefusedConnectionShowsTheErrorWhoseOkClosesTheScreen() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port, and closing the socket leaves that
        // port without a listener, so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Intent intent = new Intent().putExtra("com.melnetia.IP", "127.0.0.1")
                .putExtra("com.melnetia.Port", String.valueOf(port)).putExtra("com.melnetia.PlanEnabled", true);
        MelneTia main = Robolectric.buildActivity(MelneTia.class, intent).setup().get();
        // Runs the queued main-thread work so that the error dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Keine Verbindung zu 127.0.0.1 "));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
