/*
 * Drives the interval screen (openScreen(3)), its list editor, the Tabata screen (4) and the lap
 * timer (6) through the AppTestBase helpers and the shared activity. Each run test sets the
 * prelude, opens a screen, answers the edit dialogs, presses Play and then waits until Play is
 * enabled again, which it takes as the end of the run. It then compares the ordered list from
 * played() with the expected cues. It also reads stored values back from SharedPreferences files
 * such as MyIntervalMode.
 */
package com.meldaro.xtctimer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Interval with its interval list editor, Tabata and the Lap timer. */
public class IntervalScreensTest extends AppTestBase {

    /**
     * Looked up again on each call rather than kept in a field, so it always returns the list the
     * activity currently holds.
     */
    ListView intervalList() {
        return view(R.id.listInterval);
    }

    /**
     * Clicks the row at position with no row view and the position as its id. It idles before
     * asking for the latest dialog, so the editor that the click opens is the one returned to the
     * caller.
     */
    Dialog editRow(int position) {
        intervalList().performItemClick(null, position, position);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void intervalRunsTheEditedListWithRests() {
        // With prelude(0) the run opens straight on GO, so the expected cues start with
        // beep_normal rather than the beep_short heard in tests that use prelude(1).
        prelude(0);
        openScreen(3);
        assertEquals("1 x VARIOUS", text(R.id.intervals));

        touch(R.id.intervals);
        assertTrue(activity.findViewById(R.id.listInterval).isShown());
        click(R.id.btnIntvADD);
        // ADD appends a row at index 1 named INTERVAL_2 with a default of 0:10.
        assertEquals("INTERVAL_2", row(intervalList(), 1, R.id.interName));
        assertEquals("0:10", row(intervalList(), 1, R.id.interTime));
        assertTrue(answer(editRow(0), BUTTON_POSITIVE, 0, 1));
        assertTrue(answer(editRow(1), BUTTON_POSITIVE, 0, 1));
        // A third dialog, opened from this view, is also answered with 0 and 1.
        view(R.id.intv_sample_res_id).performClick();
        assertTrue(answer(ShadowDialog.getLatestDialog(), BUTTON_POSITIVE, 0, 1));
        click(R.id.btnIntvOK);
        assertEquals("2 x VARIOUS", text(R.id.intervals));
        // The list is stored as the rows' m:ss times joined by commas, here two rows of 0:01.
        assertEquals("0:01,0:01", prefs("MyIntervalMode").getString("intervalList", null));

        click(R.id.btnPlay);
        // The counter reaching 2 shows that the second interval has started, and Play turning
        // enabled again marks the end of the run.
        waitForText(R.id.txtIntervalCount, "2");
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        // GO, rest next, rest over, done.
        assertEquals(Arrays.asList(R.raw.beep_normal, R.raw.beep_short, R.raw.beep_normal, R.raw.beep_long), played());
    }

    @Test
    public void intervalEditorKeepsOneIntervalAndCancelDropsChanges() {
        openScreen(3);
        touch(R.id.intervals);
        Dialog only = editRow(0);
        // With one row only, the editor's DELETE button is disabled and 0:00 is refused, so here
        // the last row can be neither removed nor set to zero.
        assertFalse("DELETE of the last interval", ((AlertDialog) only).getButton(BUTTON_NEGATIVE).isEnabled());
        assertFalse("OK at 0:00", answer(only, BUTTON_POSITIVE, 0, 0));
        // Closed by hand so the next editRow does not start from this dialog.
        only.dismiss();

        click(R.id.btnIntvADD);
        // Once there are two rows, the negative button deletes one, bringing the adapter back to a
        // single row.
        assertTrue(answer(editRow(0), BUTTON_NEGATIVE));
        assertEquals(1, intervalList().getAdapter().getCount());
        click(R.id.btnIntvADD);
        // Cancel after an ADD keeps the previous one-row list both on screen and in
        // MyIntervalMode.
        click(R.id.btnIntvCancel);
        assertEquals("1 x VARIOUS", text(R.id.intervals));
        assertEquals("0:10", prefs("MyIntervalMode").getString("intervalList", null));
    }

    @Test
    @Config(qualifiers = "ar")
    public void timesAreStoredInAsciiDigitsWhereTheLocaleHasOthers() {
        openScreen(3);
        touch(R.id.intervals);
        assertTrue(answer(editRow(0), BUTTON_POSITIVE, 0, 5));
        click(R.id.btnIntvOK);
        assertEquals("0:05", prefs("MyIntervalMode").getString("intervalList", null));
        back();
        // openRow(1) leads to the screen whose interval is kept under MyTimerMode, so a second
        // stored time is checked the same way.
        openRow(1);
        assertTrue(answer(touch(R.id.interval), BUTTON_POSITIVE, 0, 7));
        assertEquals("0:07", prefs("MyTimerMode").getString("interval", null));
    }

    @Test
    public void tabataAlternatesWorkAndRest() {
        prelude(0);
        openScreen(4);
        // Rest per tabata stays disabled while only one tabata is set.
        assertFalse("rest per tabata at 1 tabata", view(R.id.restPerRound).isEnabled());
        assertTrue(answer(touch(R.id.interval), BUTTON_POSITIVE, 0, 1));
        assertTrue(answer(touch(R.id.restPerInterval), BUTTON_POSITIVE, 0, 1));
        // The count dialog takes one value, unlike the time dialogs, which take minutes and
        // seconds, so 0 and 1 give 0:01.
        assertTrue(answer(touch(R.id.numOfIntervals), BUTTON_POSITIVE, 2));

        click(R.id.btnPlay);
        waitForText(R.id.txtIntervalCount, "2");
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        // GO, work over, rest over, work over, done.
        assertEquals(Arrays.asList(R.raw.beep_normal, R.raw.beep_short, R.raw.beep_normal, R.raw.beep_short, R.raw.beep_long), played());
    }

    @Test
    public void lapTimerTakesLapsNewestFirstAndMarksDnf() {
        prelude(1);
        openScreen(6);
        click(R.id.btnPlay);
        waitForText(R.id.mainTimer, "0:01");
        // Racers 1 and 2 take two laps each and racer 3 takes one. With the newest row first, row
        // 0 of racer 1's list is Lap 2.
        click(R.id.btnRacer1);
        click(R.id.btnRacer1);
        click(R.id.btnRacer2);
        click(R.id.btnRacer2);
        click(R.id.btnRacer3);
        ListView racer1 = view(R.id.lvRacer1);
        assertEquals("Lap 2", row(racer1, 0, R.id.lapName));

        // After Stop, racer 1's button shows an h:mm:ss time, while racer 3, pressed only once,
        // reads DNF.
        click(R.id.btnStop);
        assertTrue(text(R.id.btnRacer1).matches("\\d+:\\d\\d:\\d\\d"));
        assertEquals("DNF", text(R.id.btnRacer3));
        // Replay restores the racer label, while racer 1's list still holds one row afterwards.
        click(R.id.btnReplay);
        assertEquals(activity.getString(R.string.RACER1), text(R.id.btnRacer1));
        assertEquals(1, racer1.getAdapter().getCount());

        // A racer without a lap did not finish, though the others took one lap each.
        click(R.id.btnPlay);
        waitForText(R.id.mainTimer, "0:01");
        click(R.id.btnRacer1);
        click(R.id.btnRacer2);
        click(R.id.btnStop);
        assertEquals("DNF", text(R.id.btnRacer3));
    }

    @Test
    public void lapTimerVolumeTurnsBackOn() {
        openScreen(6);
        click(R.id.btnVolume);
        // Each read uses the opposite default, so the assertion fails if the key was never
        // written.
        assertFalse(prefs("MyPref").getBoolean("volumeUpPref", true));
        click(R.id.btnVolume);
        assertTrue(prefs("MyPref").getBoolean("volumeUpPref", false));
        ImageButton volume = view(R.id.btnVolume);
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.ic_volume_up, shadowOf(volume.getDrawable()).getCreatedFromResId());
    }
}
