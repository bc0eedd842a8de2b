/*
 * Tests the track plan view: drawing from the symbol sheet; moving and zooming by drag, keys,
 * trackball, pinch and slider; and the dialogs a tap on a switch, counter or block cell opens.
 * Results are checked against the commands the server receives. Cells are addressed by grid
 * coordinates. point turns a cell into its on-screen centre using the current zoom and offsets,
 * and tapCell, pixel and pinch build on it, so a change of zoom or scroll moves where later taps
 * land. showPlan must come first, since point reads a laid-out main.myPlan.
 */
package com.melnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlanTest extends RailTest {
    /**
     * ARGB colour of an empty cell, compared against drawn pixels.
     */
    static final int BACKGROUND = 0xFF263238;

    GPlanView showPlan() {
        connectAndLoad(true);
        StartScreenTest.press(main.flipKeyB);
        // Child 2 of the flipper is the plan page, and a width above zero means the view was laid
        // out, which point and drawn need.
        waitUntil("the plan", () -> main.flipper.getDisplayedChild() == 2 && main.myPlan.getWidth() > 0);
        return main.myPlan;
    }

    float[] point(int x, int y) {
        GPlanView plan = main.myPlan;
        // A cell is 16 units wide and its centre lies 8 units in. That centre is scaled by the
        // zoom and shifted by the scroll offset. For example, cell (8, 2) at zoom 1 with offsets 0
        // lands at (136, 40).
        return new float[]{(x * 16 + 8) * plan.getZoom() - plan.getxOffset(), (y * 16 + 8) * plan.getZoom() - plan.getyOffset()};
    }

    Dialog tapCell(int x, int y) {
        float[] p = point(x, y);
        // Reset first, so a tap that opens no dialog returns null rather than an older dialog.
        ShadowDialog.reset();
        touch(main.myPlan, MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(main.myPlan, MotionEvent.ACTION_UP, p[0], p[1]);
        // Idling runs the work the tap posted, such as showing the dialog it opens.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Chooses the entry of the block menu with this text. */
    void choose(Dialog menu, int text) {
        // Entries are matched by their text against the string resource, and a missing entry fails
        // the test.
        ListView list = ((AlertDialog) menu).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(main.getString(text))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no entry " + main.getString(text));
    }

    /** Waits until a dialog shows, after the block menu closed. */
    static Dialog shownDialog() {
        // Both non-null and showing are checked, because the dialog opens from a server answer
        // that can take several looper rounds to arrive.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static android.view.View customView(AlertDialog dialog) {
        // The view given to the dialog sits as the first child of the appcompat custom frame.
        return ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    Bitmap picture() {
        return StartApp.drawn(main.myPlan);
    }

    int pixel(Bitmap b, int x, int y, int dx, int dy) {
        float[] p = point(x, y);
        // dx and dy are offsets in plan units from the cell centre, scaled by the zoom like the
        // centre itself.
        return b.getPixel((int) (p[0] + dx * main.myPlan.getZoom()), (int) (p[1] + dy * main.myPlan.getZoom()));
    }

    @Test
    public void thePlanIsDrawnFromTheSymbolSheetAndUpdatesRedrawIt() {
        showPlan();
        Bitmap b = picture();
        // Cell (0, 2) holds track, (0, 0) is empty, and (2, 2) is a block, drawn in a colour
        // different from the track.
        int track = pixel(b, 0, 2, 0, 0);
        assertEquals(BACKGROUND, pixel(b, 0, 0, 0, 0));
        assertNotEquals(BACKGROUND, track);
        int block = pixel(b, 2, 2, 0, 0);
        assertNotEquals(BACKGROUND, block);
        assertNotEquals(track, block);
        // Setting main type 2 on cell (0, 2) changes the colour drawn at its centre.
        server.send("[Event GPlanUpdate 0;2;T;2;0]");
        waitUntil("the update", () -> main.Plan[0][2].MainType == 2);
        assertNotEquals(track, pixel(picture(), 0, 2, 0, 0));
        server.send("[Event ZnUpdate 5;2;1]");
        waitUntil("the occupation", () -> main.Plan[5][2].Beleg == 1);
    }

    @Test
    public void dragArrowKeysTrackballPinchAndTheZoomSliderMoveThePlan() {
        GPlanView plan = showPlan();
        // Dragging from (200, 100) to (150, 80) raises the offsets by 50 and 20, the distance the
        // finger moved, in the opposite direction.
        touch(plan, MotionEvent.ACTION_DOWN, 200, 100);
        touch(plan, MotionEvent.ACTION_MOVE, 150, 80);
        touch(plan, MotionEvent.ACTION_UP, 150, 80);
        assertEquals(50, plan.getxOffset(), 0.01);
        assertEquals(20, plan.getyOffset(), 0.01);
        // Each arrow key or trackball step scrolls 64 units times the zoom.
        pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(50 + 64 * plan.getZoom(), plan.getxOffset(), 0.01);
        long now = SystemClock.uptimeMillis();
        // Cleared so the next check shows that the trackball step itself caused a redraw.
        shadowOf(plan).clearWasInvalidated();
        main.dispatchTrackballEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 1, 0));
        assertEquals(20 + 64 * plan.getZoom(), plan.getyOffset(), 0.01);
        assertTrue(shadowOf(plan).wasInvalidated());

        float zoom = plan.getZoom();
        // The second finger moves from 200 to 100 away from the first; the distance halves, so the
        // zoom halves.
        pinch(plan, 200, 100);
        assertEquals(zoom / 2, plan.getZoom(), 0.01);

        // The search key opens the zoom slider, where progress 0 is the minimum zoom.
        searchKey();
        AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = (SeekBar) customView(slider);
        bar.setProgress(0);
        assertEquals(plan.getMinZoom(), plan.getZoom(), 0.001);
        slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void pinch(GPlanView plan, float from, float to) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        float[][] steps = {{from}, {to}};
        // The second finger goes down as pointer index 1, encoded in the action bits; one move
        // then brings it to the new distance.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_MOVE};
        // The first finger goes down alone at (150, 150) before the two-pointer events.
        touch(plan, MotionEvent.ACTION_DOWN, 150, 150);
        for (int i = 0; i < 2; i++) {
            MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            c[0].x = 150;
            c[0].y = 150;
            c[1].x = 150 + steps[i][0];
            c[1].y = 150;
            plan.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 2, props, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void aTapOnASwitchSwitchesItUnlessTheCellsAreTooSmall() {
        GPlanView plan = showPlan();
        // A tap sends MaDown and MaUp for the switch, and the server's answer sets its new sub
        // type.
        tapCell(8, 2);
        waitForCommand("[Command MaDown 8;2]");
        waitForCommand("[Command MaUp 8;2]");
        waitUntil("the new state", () -> main.Plan[8][2].SubType == 2);

        plan.startZoom();
        // At the minimum zoom the cells are too small, so blockMa is set and a tap draws the noMa
        // picture in the lower-left corner instead of switching.
        plan.setZoom(plan.getMinZoom());
        assertTrue(plan.blockMa);
        int before = server.received().size();
        tapCell(8, 2);
        Bitmap b = picture();
        assertEquals(plan.noMa.getPixel(plan.noMa.getWidth() / 2, plan.noMa.getHeight() / 2),
                b.getPixel(plan.noMa.getWidth() / 2, b.getHeight() - 1 - plan.noMa.getHeight() / 2));
        shadowOf(Looper.getMainLooper()).idle();
        // No new line reached the server after the idle, so the tap sent nothing.
        assertEquals(before, server.received().size());
    }

    @Test
    public void theCounterDialogSendsCounterSet() {
        showPlan();
        // Cell (15, 5) is a counter; its dialog holds a NumberPicker starting at 7 with a maximum
        // of 9999.
        AlertDialog dialog = (AlertDialog) tapCell(15, 5);
        NumberPicker picker = (NumberPicker) customView(dialog);
        assertEquals(7, picker.getCurrent());
        assertEquals(9999, picker.getMaxValue());
        android.widget.EditText field = picker.findViewById(android.content.res.Resources.getSystem()
                .getIdentifier("numberpicker_input", "id", "android"));
        field.requestFocus();
        field.setText("88");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // OK sends CounterSet with the cell and the typed value.
        waitForCommand("[Command CounterSet 15;5;88]");
        waitUntil("the new value", () -> main.Plan[15][5].SubType == 88);
    }

    @Test
    public void theBlockMenuLocksDeletesAndChoosesTheLoco() {
        showPlan();
        // In block (5, 2), the X lock sets txtSperr to "X", and the direction change then adds
        // ">".
        choose(tapCell(5, 2), R.string.switchX);
        waitForCommand("[Command SetZNX 5;2]");
        waitUntil("the lock", () -> main.Plan[5][2].txtSperr.equals("X"));
        choose(tapCell(5, 2), R.string.chgZNBlockDir);
        waitForCommand("[Command ChgZNBlockDir 5;2]");
        waitUntil("the direction", () -> main.Plan[5][2].txtSperr.equals("X>"));
        choose(tapCell(5, 2), R.string.switchNOXZ);
        waitForCommand("[Command SetZNNoBlock 5;2]");
        choose(tapCell(5, 2), R.string.switchZ);
        waitForCommand("[Command SetZNZ 5;2]");

        // Choosing the block's loco returns to flipper child 0 and selects loco 1, which stands in
        // this block.
        choose(tapCell(5, 2), R.string.selectloc);
        assertEquals(0, main.flipper.getDisplayedChild());
        waitUntil("loco 1", () -> main.CurrentLoco != null && main.CurrentLoco.ID == 1);

        // Back to the plan page first, since the block menu opens from a tap on the plan.
        StartScreenTest.press(main.flipKeyB);
        choose(tapCell(5, 2), R.string.delZug);
        // DeleteZugNr carries the cell and loco id 1.
        waitForCommand("[Command DeleteZugNr 5;2;1]");
        waitUntil("the empty block", () -> main.Plan[5][2].LokCount() == 0);
    }

    @Test
    public void settingATrainThatStandsElsewhereAsksAndForces() {
        showPlan();
        // Loco 1 already stands in block (5, 2), so setting it in (2, 2) makes the server ask
        // first.
        main.SetID(1);
        waitUntil("loco 1", () -> main.CurrentLoco != null && main.CurrentLoco.ID == 1);
        choose(tapCell(2, 2), R.string.setZug);
        // The first request ends in PIC; confirming the question repeats it with force.
        waitForCommand("[Command SetZugNr 2;2;1;PIC]");
        shownDialog();
        assertEquals("Der Zug steht bereits in einem anderen Block. Trotzdem setzen?", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForCommand("[Command SetZugNr 2;2;1;force]");
        // After forcing, block (2, 2) holds loco 1 and block (5, 2) is empty.
        waitUntil("the train moved", () -> main.Plan[2][2].SubType == 1 && main.Plan[5][2].LokCount() == 0);
    }

    @Test
    public void turningATrainOpensTheDirectionDialog() {
        showPlan();
        // Turning a loco that already stands in block (5, 2) opens the direction dialog with the
        // note visible.
        choose(tapCell(5, 2), R.string.wendLokOnZNF);
        waitForCommand("[Command SetZugNr 5;2;1;PIC]");
        Dialog turn = shownDialog();
        TextView note = turn.findViewById(R.id.txtTrainExist);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Der Zug steht bereits in diesem Block.", note.getText().toString());
        android.view.View picture = turn.findViewById(R.id.picLokDir);
        // A touch at the left edge of the picture sends direction 8 and closes the dialog; a touch
        // at the right edge, further down, sends 2.
        touch(picture, MotionEvent.ACTION_DOWN, 1, 1);
        waitForCommand("[Command SetZugNr 5;2;1;FORCE;8]");
        assertFalse(turn.isShowing());

        choose(tapCell(5, 2), R.string.wendLokOnZNF);
        turn = shownDialog();
        picture = turn.findViewById(R.id.picLokDir);
        touch(picture, MotionEvent.ACTION_DOWN, picture.getWidth() - 1, 1);
        waitForCommand("[Command SetZugNr 5;2;1;FORCE;2]");

        choose(tapCell(5, 2), R.string.wendLokOnZNF);
        // The count taken before the turn button lets the wait below see exactly one new PIC
        // request.
        long asked = count("[Command SetZugNr 5;2;1;PIC]");
        shownDialog().findViewById(R.id.cmdTurnDirSel).performClick();
        // The turn button reverses loco 1 and then asks the server for the picture again.
        waitForCommand("[Command LokDirection 1]");
        waitUntil("a new picture", () -> count("[Command SetZugNr 5;2;1;PIC]") == asked + 1);
        // the server answers with the dialog again, which cancel closes
        turn = shownDialog();
        turn.findViewById(R.id.cmdCancelDirSel).performClick();
        assertFalse(turn.isShowing());
    }

    @Test
    public void startAndTargetOpenTheRouteDialogWhichSwitchesTheRoute() {
        showPlan();
        choose(tapCell(5, 2), R.string.selectstart);
        // Start (5, 2) and target (12, 1) make a RouteList request, and this route's dialog shows
        // the stop-mode spinner.
        choose(tapCell(12, 1), R.string.selectziel);
        waitForCommand("[Command RouteList 5;2;12;1]");
        Dialog routes = shownDialog();
        assertEquals(android.view.View.VISIBLE, routes.findViewById(R.id.cmbStop).getVisibility());
        // cmdWend2 reverses loco 1 before the route is switched.
        routes.findViewById(R.id.cmdWend2).performClick();
        waitForCommand("[Command LokDirection 1;r]");
        ((android.widget.Spinner) routes.findViewById(R.id.cmbAblauf)).setSelection(2);
        routes.findViewById(R.id.cmdSwitch).performClick();
        waitForCommand("[Command SwitchRoute 1;2;1]");

        // the route locks its switches
        tapCell(8, 2);
        waitForCommand("[Command MaDown 8;2]");
        shownDialog();
        // While the route holds the switch, a tap on it brings the server's refusal, shown as the
        // active-route message.
        assertEquals(main.getString(R.string.activeroute), message());
    }

    String message() {
        return ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aShuntingRouteHasNoStopModeAndNoRouteShowsItsDialog() {
        showPlan();
        choose(tapCell(5, 2), R.string.selectstart);
        // Start (5, 2) and target (2, 2) give a route without a stop-mode spinner, and switching
        // it sends SwitchRoute -2;0.
        choose(tapCell(2, 2), R.string.selectziel);
        Dialog routes = shownDialog();
        assertEquals(android.view.View.INVISIBLE, routes.findViewById(R.id.cmbStop).getVisibility());
        routes.findViewById(R.id.cmdSwitch).performClick();
        waitForCommand("[Command SwitchRoute -2;0]");

        choose(tapCell(5, 2), R.string.selectstart);
        // Using the same block as start and target gives no route, and the dialog says so.
        choose(tapCell(5, 2), R.string.selectziel);
        waitForCommand("[Command RouteList 5;2;5;2]");
        shownDialog();
        assertEquals(main.getString(R.string.noroute), message());
    }
}
