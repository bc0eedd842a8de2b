/*
 * Robolectric tests on the log view and the server's message dialogs, run against RailTest's
 * server with the plan off.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogAndMessagesTest extends RailTest {
    int entries() {
        return main.logListView.getAdapter().getCount();
    }

    LogPart entry(int i) {
        return (LogPart) main.logListView.getAdapter().getItem(i);
    }

    void showLog() {
        StartScreenTest.press(main.flipLog);
        // Child 6 of the flipper is the log view.
        waitUntil("the log", () -> main.flipper.getDisplayedChild() == 6);
    }

    @Test
    public void theLogFetchesIconsOnceAndOnlyNewerEntries() {
        connectAndLoad(false);
        showLog();
        // The first request carries 0 and the one after coming back carries 3, once three entries
        // are held, so only newer entries are asked for; LogIcons is sent only once in all.
        waitForCommand("[Command LogSelect 500;0]");
        waitUntil("three entries", () -> entries() == 3 && main.LoadedLogIcons);
        // The list scrolls to its last entry, position 2.
        waitUntil("the end", () -> main.logListView.getLastVisiblePosition() == 2);
        StartScreenTest.press(main.flipLok);
        showLog();
        waitForCommand("[Command LogSelect 500;3]");
        assertEquals(1, count("[Command LogIcons]"));

        server.send("[Event Log 4;1765958600;1;0;Weiche 2 gestellt]");
        waitUntil("the new entry", () -> entries() == 4);
        assertEquals("Weiche 2 gestellt", entry(3).getMessage());
        main.LogSearchValue.setText("Weiche");
        // Two of the four entries contain "Weiche", and a matching entry that arrives later joins
        // the filtered list at once.
        waitUntil("the filter", () -> entries() == 2);
        server.send("[Event Log 5;1765958600;1;0;Weiche 5 gestellt]");
        waitUntil("the new entry in the filter", () -> entries() == 3);
        main.LogSearchValue.setText("");
        waitUntil("all entries", () -> entries() == 5);
    }

    @Test
    public void atMost500EntriesAreKept() {
        connectAndLoad(false);
        showLog();
        waitUntil("three entries", () -> entries() == 3);
        StringBuilder events = new StringBuilder();
        // 502 events with IDs 4 to 505 plus the 3 held entries make 505; the oldest 5 are dropped,
        // so 500 remain and the first is ID 6.
        for (int id = 4; id <= 505; id++)
            events.append("[Event Log ").append(id).append(";1765958600;1;0;Eintrag ").append(id).append(']');
        server.send(events.toString());
        waitUntil("the last entry", () -> entry(entries() - 1).getID() == 505);
        assertEquals(500, entries());
        assertEquals(6, entry(0).getID());
        waitUntil("the end", () -> main.logListView.getLastVisiblePosition() == 499);
    }

    AlertDialog message(int kind) {
        // Resetting first makes sure the latest dialog is the one this message opens.
        ShadowDialog.reset();
        server.send("[Event Message 7;Weiterfahren?;" + kind + "]");
        waitUntil("the message", () -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Kind 1 answers 1 and kind 2 answers 2; for kind 3, yes answers 1, no answers 2 and
     * cancelling answers 3, which is sent only once.
     */
    @Test
    public void messagesAnswerMessageDoneWithTheChoice() {
        connectAndLoad(false);
        message(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCommand("[Command MessageDone 7;1]");
        message(2).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForCommand("[Command MessageDone 7;2]");
        AlertDialog yesNoCancel = message(3);
        yesNoCancel.cancel();
        waitForCommand("[Command MessageDone 7;3]");
        assertFalse(yesNoCancel.isShowing());
        message(3).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("yes", () -> count("[Command MessageDone 7;1]") == 2);
        message(3).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("no", () -> count("[Command MessageDone 7;2]") == 2);
        assertEquals(1, count("[Command MessageDone 7;3]"));
    }
}
