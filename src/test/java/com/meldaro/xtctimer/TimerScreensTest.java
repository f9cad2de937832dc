/*
 * Each test sets a screen's values through its dialogs, presses Play and waits for Play to be
 * enabled again. It then checks the main timer, the interval counter, the stored preferences and
 * the cue order from played(). Two tests write fragment fields directly
 * (roundFragment.intervalIndex, emomFragment.elapsedSeconds) to move a run forward without waiting
 * out real rounds or minutes.
 */
package com.meldaro.xtctimer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

import java.util.Arrays;

/** Timer, Round, EMOM and Shot clock: set values, play through the prelude to GO and a phase change. */
public class TimerScreensTest extends AppTestBase {

    @Test
    public void timerCountsThePreludeThenUpToItsInterval() {
        prelude(1);
        openScreen(1);
        assertEquals("1", text(R.id.mainTimer));
        // The same dialog is answered twice: 0:00 is refused, and 0:02 is accepted and stored as
        // 0:02 in MyTimerMode.
        Dialog dialog = touch(R.id.interval);
        assertFalse("OK at 0:00", answer(dialog, BUTTON_POSITIVE, 0, 0));
        assertTrue(answer(dialog, BUTTON_POSITIVE, 0, 2));
        assertEquals("0:02", prefs("MyTimerMode").getString("interval", null));

        click(R.id.btnPlay);
        waitForText(R.id.mainTimer, "GO");
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        // The timer counts up and stops showing its interval, 0:02.
        assertEquals("0:02", text(R.id.mainTimer));
        // The cues are the prelude's beep_short, GO's beep_normal and the end's beep_long.
        assertEquals(Arrays.asList(R.raw.beep_short, R.raw.beep_normal, R.raw.beep_long), played());
    }

    @Test
    public void roundRunsRoundsWithARestBetween() {
        // prelude(0) drops the beep_short, so the cues match those of the interval screen's run.
        prelude(0);
        openScreen(2);
        assertTrue(answer(touch(R.id.interval), BUTTON_POSITIVE, 0, 1));
        assertTrue(answer(touch(R.id.numOfIntervals), BUTTON_POSITIVE, 2));
        assertTrue(answer(touch(R.id.restPerInterval), BUTTON_POSITIVE, 0, 1));

        click(R.id.btnPlay);
        waitForText(R.id.txtIntervalCount, "2");
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        // GO, rest next, rest over, done.
        assertEquals(Arrays.asList(R.raw.beep_normal, R.raw.beep_short, R.raw.beep_normal, R.raw.beep_long), played());
    }

    @Test
    public void roundDurationShowsAtOnceAndTheRoundNumberSurvivesSettings() {
        prelude(0);
        // indexUpPref is set before the screen opens, so the screen reads it on opening.
        prefs("MyPref").edit().putBoolean("indexUpPref", false).apply();
        openScreen(2);
        assertTrue(answer(touch(R.id.interval), BUTTON_POSITIVE, 0, 30));
        // The chosen 0:30 shows on the main timer before Play.
        assertEquals("0:30", text(R.id.mainTimer));

        // The index is written before Play and again once the counter reads 1, since the run
        // showed 1 despite the first write. After settings and back, the counter reads 3, one
        // above the stored 2.
        activity.roundFragment.intervalIndex = 2;
        click(R.id.btnPlay);
        waitForText(R.id.txtIntervalCount, "1");
        activity.roundFragment.intervalIndex = 2;
        click(R.id.btnPause);
        click(R.id.btnSetting);
        activity.onBackPressed();
        idle();
        assertEquals("3", text(R.id.txtIntervalCount));
    }

    @Test
    public void emomStepsEachMinuteAndStartsAgainFromTheFirst() {
        prelude(0);
        openScreen(5);
        assertTrue(answer(touch(R.id.numOfIntervals), BUTTON_POSITIVE, 2));
        assertEquals(2, prefs("MyEmomMode").getInt("numOfIntervals", 0));

        click(R.id.btnPlay);
        waitForText(R.id.txtIntervalCount, "1");
        // Setting elapsedSeconds to 59, one second before the minute, brings minute 2 without a
        // real wait, and 119 does the same for the end of the second minute.
        activity.emomFragment.elapsedSeconds = 59;
        waitForText(R.id.txtIntervalCount, "2");
        activity.emomFragment.elapsedSeconds = 119;
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());

        // Playing again starts at GO and shows -- until the first minute begins, then counts from
        // 1.
        click(R.id.btnPlay);
        waitForText(R.id.mainTimer, "GO");
        waitFor("the first minute", () -> !"--".equals(text(R.id.txtIntervalCount)));
        assertEquals("1", text(R.id.txtIntervalCount));
    }

    @Test
    public void shotClockRunsItsIntervalWithStartAndEndCues() {
        // There is no prelude call here, and the default shot clock interval reads 0:35.
        openScreen(9);
        assertEquals("0:35", text(R.id.interval));
        assertTrue(answer(touch(R.id.interval), BUTTON_POSITIVE, 0, 2));

        click(R.id.btnPlay);
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        assertEquals("0:02", text(R.id.mainTimer));
        // Only the start and end cues are heard, with no beep_short.
        assertEquals(Arrays.asList(R.raw.beep_normal, R.raw.beep_long), played());
    }
}
