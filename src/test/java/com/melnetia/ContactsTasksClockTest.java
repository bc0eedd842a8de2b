/*
 * Robolectric tests on the contacts view, the task list and the clock, each run against RailTest's
 * server with the plan off.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsTasksClockTest extends RailTest {
    RMKView showContacts() {
        connectAndLoad(false);
        StartScreenTest.press(main.flipRMK);
        // Waiting for a non-zero width makes sure the view is laid out, because the touch and
        // pixel positions below are computed from its size.
        waitUntil("the contacts", () -> main.flipper.getDisplayedChild() == 3 && main.RMKs.getWidth() > 0);
        return main.RMKs;
    }

    @Test
    public void theWindowMovesByButtonsDragAndSearchAndShowsBothStates() {
        RMKView rmk = showContacts();
        assertEquals(8, rmk.getModulzahl());
        // The first window starts at module 1 with 8 modules; the forward button moves it to 9,
        // and the back button returns it to 1.
        waitForCommand("[Command RMKSelect 1;8]");
        touch(main.findViewById(R.id.RMKVor), MotionEvent.ACTION_DOWN, 1, 1);
        waitForCommand("[Command RMKSelect 9;8]");
        touch(main.findViewById(R.id.RMKRueck), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(1, rmk.getStartModul());
        // Dragging from the right edge to about the middle of the view moves the window forward
        // from module 1 to module 9.
        touch(rmk, MotionEvent.ACTION_DOWN, rmk.getWidth() - 1, 10);
        touch(rmk, MotionEvent.ACTION_MOVE, rmk.getWidth() / 2f - 2, 10);
        touch(rmk, MotionEvent.ACTION_UP, rmk.getWidth() / 2f - 2, 10);
        assertEquals(9, rmk.getStartModul());
        searchKey();
        main.RMKSearchValue.setText("17");
        waitForCommand("[Command RMKSelect 3;8]");

        touch(main.findViewById(R.id.RMKRueck), MotionEvent.ACTION_DOWN, 1, 1);
        searchKey();
        touch(main.findViewById(R.id.RMKRueck), MotionEvent.ACTION_DOWN, 1, 1);
        waitUntil("module 1", () -> rmk.getStartModul() == 1);
        // module 1: contact 1 is set (A5) but not in the server (A4); contact 3 is set in both
        waitForCommand("[Command RMKSelect 1;8]");
        waitUntil("the states", () -> {
            Bitmap b = StartApp.drawn(rmk);
            // 2 pixels of border, then 9 columns, each split in half. At a width of 454: column 50
            // and half 25, so the samples fall at x 39, 62 and 164, at a sixteenth of the height;
            // 0xFFFF0000 is opaque red and 0xFFFFFFFF opaque white.
            int column = (rmk.getWidth() - 4) / 9, half = column / 2, y = rmk.getHeight() / 16;
            return b.getPixel(2 + half + half / 2, y) == 0xFFFF0000 && b.getPixel(2 + 2 * half - 2 + half / 2, y) == 0xFFFFFFFF
                    && b.getPixel(2 + half + 2 * column + half + half / 2, y) == 0xFFFF0000;
        });
    }

    @Test
    public void landscapeShowsFourModules() {
        // The landscape qualifier is set before the activity starts, so the landscape layout is
        // used and shows 4 modules instead of 8.
        RuntimeEnvironment.setQualifiers("+land");
        connectAndLoad(false);
        assertEquals(4, main.RMKs.getModulzahl());
    }

    @Test
    public void newTasksAreListedTickedAndRemoved() {
        connectAndLoad(false);
        waitUntil("two tasks", () -> main.taskListView.getAdapter().getCount() == 2);
        // The task icon shows taskactive while tasks are listed and goes back to task once the
        // list is empty.
        assertEquals(R.drawable.taskactive, shadowOf(main.flipTask.getDrawable()).getCreatedFromResId());
        View row = main.taskListView.getAdapter().getView(0, null, new FrameLayout(main));
        ((CheckBox) row.findViewById(R.id.taskCheck)).setChecked(true);
        waitForCommand("[Command SetTaskDone 1]");
        waitUntil("one task", () -> main.taskListView.getAdapter().getCount() == 1);
        // Reusing the ticked row for the remaining task must reset its checkbox, so a recycled row
        // does not keep the old tick.
        main.taskListView.getAdapter().getView(0, row, new FrameLayout(main));
        assertFalse(((CheckBox) row.findViewById(R.id.taskCheck)).isChecked());
        server.send("[Event RemoveAllTasks]");
        waitUntil("no task", () -> main.taskListView.getAdapter().getCount() == 0);
        assertEquals(R.drawable.task, shadowOf(main.flipTask.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void clockEventsSetTheClockWhichRunsOn() throws InterruptedException {
        connectAndLoad(false);
        AnalogClock clock = main.Clock;
        waitUntil("the layout clock", () -> clock.Zeitfaktor == 4 && clock.Zeit >= 30000);
        // The event sets the time to 100, the factor to 2 and SekZ to 0; the time is allowed up to
        // 110 because the clock may already have moved on.
        server.send("[Event Clock 100;2;0]");
        waitUntil("the new time", () -> clock.Zeitfaktor == 2 && clock.SekZ == 0);
        int time = clock.Zeit;
        assertTrue(time >= 100 && time < 110);
        waitUntil("the clock to run", () -> clock.Zeit >= time + 2);
        // After the activity is destroyed, the clock must not advance during a wait of a little
        // over 2 seconds.
        controller.pause().stop().destroy();
        int stopped = clock.Zeit;
        Thread.sleep(2100);
        assertEquals(stopped, clock.Zeit);
    }
}
