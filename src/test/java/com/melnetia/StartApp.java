/*
 * Walks the splash, licence, start and main screens in order, drawing each into a bitmap and
 * writing it as a PNG. drawn also serves other tests that read pixels of the plan.
 */
package com.melnetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user does, against the stand-in server, and saves a PNG of each screen it
 * passes into target/screens. Not part of the test run; the README tells how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends RailTest {
    static Bitmap drawn(View root) {
        // Idling first lets pending layout and posted work finish, so the bitmap shows the current
        // state; the view needs a non-zero size, or createBitmap throws.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void save(View root, String name) throws Exception {
        Bitmap bitmap = drawn(root);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screens/" + name + ".png");
    }

    static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    @Test
    public void startTheApp() throws Exception {
        Splash splash = Robolectric.setupActivity(Splash.class);
        save(splash, "1-splash");
        // Releasing a touch on the splash image starts the start screen without waiting for the
        // timer.
        touch(splash.findViewById(R.id.splashscreen), MotionEvent.ACTION_UP, 5, 5);

        // The start activity is built from the intent the splash started, just as the app would
        // launch it.
        MelneTiaStart start = Robolectric.buildActivity(MelneTiaStart.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        save(licence.getWindow().getDecorView(), "2-licence");
        licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        save(start, "3-start");

        connectAndLoad(start, true);
        save(main, "4-main-loco");
        // The plan view is flipper child 2, which the wait checks before saving.
        StartScreenTest.press(main.findViewById(R.id.flipKeyb));
        waitUntil("the plan view", () -> main.flipper.getDisplayedChild() == 2);
        save(main, "5-main-plan");
    }
}
