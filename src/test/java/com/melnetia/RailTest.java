package com.melnetia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import railserver.RailServer;

/** Base of the tests that run the app against the stand-in server on 127.0.0.1. */
public abstract class RailTest {
    RailServer server;
    ActivityController<MelneTia> controller;
    MelneTia main;

    @Before
    public void startServer() throws Exception {
        server = new RailServer(Path.of("stubs/layout.txt"), 0);
    }

    @After
    public void stopServer() throws Exception {
        if (controller != null && !main.isDestroyed())
            controller.pause().stop().destroy();
        server.close();
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static void touch(android.view.View v, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void pressKey(int code) {
        long now = android.os.SystemClock.uptimeMillis();
        main.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(now, now, android.view.KeyEvent.ACTION_DOWN, code, 0));
        main.getWindow().getDecorView().dispatchKeyEvent(new android.view.KeyEvent(now, now + 10, android.view.KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    android.app.Dialog openMenu() {
        touch(main.SettingsB, android.view.MotionEvent.ACTION_DOWN, 5, 5);
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    android.app.Dialog openSettings() {
        openMenu().findViewById(R.id.getSettings).performClick();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The search key: the system hands it to the activity as onSearchRequested. */
    void searchKey() {
        main.onSearchRequested();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses the loco in the spinner and waits until its info and state are shown. */
    Lokomotive chooseLoco(int id) {
        main.SetID(id);
        waitUntil("loco " + id, () -> main.CurrentLoco != null && main.CurrentLoco.ID == id
                && main.CurrentLoco.MaxSpeed_Forward > 0 && main.CurrentLoco.LokFunktionen[0] != null);
        return main.CurrentLoco;
    }

    /** How often the server saw this line. */
    long count(String line) {
        return server.received().stream().filter(line::equals).count();
    }

    /** Waits until the server saw this line. */
    void waitForCommand(String line) {
        waitUntil(line, () -> server.received().contains(line));
    }

    /** Types 127.0.0.1 and the server's port on the start screen, after the licence, and connects. */
    Intent connectFromStartScreen(MelneTiaStart start, boolean plan) {
        ((EditText) start.findViewById(R.id.txtIP)).setText("127.0.0.1");
        ((EditText) start.findViewById(R.id.txtPort)).setText(String.valueOf(server.port()));
        ((CheckBox) start.findViewById(R.id.chkPlan)).setChecked(plan);
        StartScreenTest.press(start.findViewById(R.id.cmdVerbinden));
        return shadowOf(start).getNextStartedActivity();
    }

    /** Opens the main screen from the start screen and waits until the load sequence ended. */
    MelneTia connectAndLoad(boolean plan) {
        return connectAndLoad(StartScreenTest.startAndAccept().get(), plan);
    }

    MelneTia connectAndLoad(MelneTiaStart start, boolean plan) {
        controller = Robolectric.buildActivity(MelneTia.class, connectFromStartScreen(start, plan)).setup();
        main = controller.get();
        waitForCommand(plan ? "[Command PlanEnable]" : "[Command MaEnable]");
        waitUntil("the progress dialog to close", () -> main.myStartUp == null);
        assertTrue(main.running);
        return main;
    }
}
