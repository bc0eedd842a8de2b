/*
 * Robolectric tests of the switch list, keybListView, in the main activity after connectAndLoad.
 * They check the icon each article gets for its kind and state, the commands sent on press and
 * release of a switch, and the list order under both sort settings and the search filter. row,
 * article and position look entries up by article name through the list adapter.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwitchListTest extends RailTest {
    ImageButton row(int position) {
        // A null convertView makes the adapter build a fresh row, so the row shows the article's
        // current state. The FrameLayout only serves as parent.
        View row = main.keybListView.getAdapter().getView(position, null, new FrameLayout(main));
        return row.findViewById(R.id.cmdSwitch);
    }

    Magnetartikel article(String name) {
        for (int i = 0; i < main.keybListView.getAdapter().getCount(); i++) {
            Magnetartikel m = (Magnetartikel) main.keybListView.getAdapter().getItem(i);
            if (m.getName().equals(name))
                return m;
        }
        // Fails with the missing name as the message.
        throw new AssertionError(name);
    }

    int position(String name) {
        ListAdapter a = main.keybListView.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (((Magnetartikel) a.getItem(i)).getName().equals(name))
                return i;
        return -1;
    }

    @Test
    public void eachArticleShowsTheIconForItsKindAndState() {
        connectAndLoad(false);
        Bitmap sheet = BitmapFactory.decodeResource(main.getResources(), R.drawable.gsym);
        // W with symbol 2 in state 1: column 2, row 1; a signal (S) in state 1: column 1, row 4
        int[][] expected = {{position("W2"), 2, 1}, {position("S1"), 1, 4}, {position("W1"), 16, 1}};
        // a negative state shows the generic icon, column 16, row 1
        server.send("[Event MaCmd 8;2;-1]");
        // The MaCmd event arrives over the connection, so the test waits for W1 to take state -1
        // before reading icons.
        waitUntil("state -1", () -> article("W1").StAkt == -1);
        for (int[] e : expected) {
            Bitmap icon = ((BitmapDrawable) row(e[0]).getDrawable()).getBitmap();
            // Icons are 24-pixel cells, so each one's centre pixel is compared. For S1 in column
            // 1, row 4, the sheet pixel is (36, 108), and (12, 12) is the centre of the row's
            // icon.
            assertEquals(sheet.getPixel(24 * e[1] + 12, 24 * e[2] + 12), icon.getPixel(12, 12));
        }
    }

    @Test
    public void pressAndReleaseSwitchAndMaCmdSetsTheState() {
        connectAndLoad(false);
        ImageButton w1 = row(position("W1"));
        touch(w1, MotionEvent.ACTION_DOWN, 5, 5);
        // State 2 is set on touch down itself, before any reply comes back.
        assertEquals(2, article("W1").StAkt);
        waitForCommand("[Command MaDown 8;2]");
        touch(w1, MotionEvent.ACTION_UP, 5, 5);
        waitForCommand("[Command MaUp 8;2]");
        // The server's MaCmd event, not the release, sets the final state 1.
        server.send("[Event MaCmd 8;2;1]");
        waitUntil("state 1", () -> article("W1").StAkt == 1);
    }

    @Test
    public void bothSortOrdersAndTheSearchFilter() {
        connectAndLoad(false);
        // Under the first sort S1 comes first; under sort 1 it moves to the end, behind W1.
        assertEquals(0, position("S1"));
        StartScreenTest.press(main.flipKeyB);
        waitUntil("the switch list", () -> main.flipper.getDisplayedChild() == 1);
        searchKey();
        assertEquals(View.VISIBLE, main.keyBSearch.getVisibility());
        main.keyBSearchValue.setText("Weiche");
        // Two of the three articles match Weiche; the second searchKey lifts the filter and all
        // three return.
        waitUntil("the filter", () -> main.keybListView.getAdapter().getCount() == 2);
        searchKey();
        waitUntil("no filter", () -> main.keybListView.getAdapter().getCount() == 3);

        Dialog settings = openSettings();
        ((Spinner) settings.findViewById(R.id.cmbMaSort)).setSelection(1);
        settings.findViewById(R.id.buttonOKSettings).performClick();
        assertEquals(2, position("S1"));
        assertEquals(0, position("W1"));
    }
}
