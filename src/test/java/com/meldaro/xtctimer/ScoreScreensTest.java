/*
 * Checks the scoreboard (openScreen(7)) and the beep test (8) through the AppTestBase helpers. The
 * scoreboard run sets a period, count and rest, presses Play again after each paused rest, and
 * reads the cue order from played(). Another test moves the scores and checks that they outlast a
 * trip to settings and reset on Replay. The beep test assigns players by clicking buttons whose
 * ids it looks up by name, and it checks that stamping the last assigned player stops the run.
 */
package com.meldaro.xtctimer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Scoreboard and Beep test. */
public class ScoreScreensTest extends AppTestBase {

    @Test
    public void scoreboardCountsThePreludeThenPeriodsAndRests() {
        prelude(1);
        openScreen(7);
        // With prelude(1) and nothing running yet, the main timer shows the prelude count 1.
        assertEquals("1", text(R.id.mainTimer));
        assertTrue(answer(touch(R.id.interval), BUTTON_POSITIVE, 0, 1));
        assertTrue(answer(touch(R.id.numOfIntervals), BUTTON_POSITIVE, 2));
        assertTrue(answer(touch(R.id.restPerInterval), BUTTON_POSITIVE, 0, 1));

        click(R.id.btnPlay);
        waitForText(R.id.mainTimer, "GO");
        waitForText(R.id.txtIntervalCount, "1");
        // The rest ends paused; Play starts the next period.
        waitFor("the rest's end", () -> view(R.id.btnPlay).isEnabled());
        click(R.id.btnPlay);
        waitForText(R.id.txtIntervalCount, "2");
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        // The prelude's beep_short comes before GO's beep_normal, and the run closes on beep_long.
        assertEquals(Arrays.asList(R.raw.beep_short, R.raw.beep_normal), played().subList(0, 2));
        assertEquals(R.raw.beep_long, (int) played().get(played().size() - 1));

        // Play without Replay runs the periods once more, from the first, to the same end cue.
        click(R.id.btnPlay);
        waitForText(R.id.txtIntervalCount, "1");
        waitFor("the second run's rest", () -> view(R.id.btnPlay).isEnabled());
        click(R.id.btnPlay);
        waitFor("the second run's end", () -> view(R.id.btnPlay).isEnabled());
        assertEquals(R.raw.beep_long, (int) played().get(played().size() - 1));
    }

    @Test
    public void scoresNeverGoBelowZeroAndSurviveSettings() {
        openScreen(7);
        // Home gets 3 twice, for 6. Away goes up 1 and then down twice, and is expected at 0
        // rather than -1.
        click(R.id.btnHomePlus3);
        click(R.id.btnHomePlus3);
        click(R.id.btnAwayPlus1);
        click(R.id.btnAwayMinus1);
        click(R.id.btnAwayMinus1);
        // Opening settings and coming back must keep both scores.
        click(R.id.btnSetting);
        activity.onBackPressed();
        idle();
        assertEquals("6", text(R.id.txtHomeScores));
        assertEquals("0", text(R.id.txtAwayScores));

        click(R.id.btnVolume);
        click(R.id.btnVolume);
        // Two presses bring the volume preference back to true and the icon back to ic_volume_up.
        assertTrue(prefs("MyPref").getBoolean("volumeUpPref", false));
        ImageButton volume = view(R.id.btnVolume);
        assertEquals(R.drawable.ic_volume_up, shadowOf(volume.getDrawable()).getCreatedFromResId());

        click(R.id.btnPlay);
        click(R.id.btnPause);
        // Replay after Play and Pause sets the home score back to 0.
        click(R.id.btnReplay);
        assertEquals("0", text(R.id.txtHomeScores));
    }

    @Test
    public void beepTestStampsPlayersAndStopsWithTheLast() {
        prelude(1);
        openScreen(8);
        click(R.id.btnPlay);
        // Play with no player assigned only shows this toast.
        assertEquals("Please assign player to start.", ShadowToast.getTextOfLatestToast());

        // The player buttons are found by resource name at run time rather than through R.id
        // fields.
        int player1 = activity.getResources().getIdentifier("btn1", "id", activity.getPackageName());
        int player2 = activity.getResources().getIdentifier("btn2", "id", activity.getPackageName());
        int player3 = activity.getResources().getIdentifier("btn3", "id", activity.getPackageName());
        // Two clicks on player 3 leave it unassigned, so only players 1 and 2 take part.
        click(player3);
        click(player3);
        assertFalse(activity.beepTestFragment.isAssigned(view(player3)));
        click(player1);
        click(player2);
        click(R.id.btnPlay);
        assertFalse("unassigned players are off", view(player3).isEnabled());
        waitForText(R.id.mainTimer, "GO");
        waitForText(R.id.txtIntervalCount, "01");

        click(player1);
        // A press during the run stamps the player's button with a result that starts with 1-R1/I1
        // and a Vo2 value.
        assertTrue(text(player1).startsWith("1-R1/I1\nVo2 "));
        click(player2);
        // Stamping player 2, the last one still running, stops the test. Replay is enabled, and no
        // beep_long follows the prelude's beep_short and GO's beep_normal.
        assertTrue("stopped", view(R.id.btnReplay).isEnabled());
        assertEquals(Arrays.asList(R.raw.beep_short, R.raw.beep_normal), played());

        click(R.id.btnReplay);
        // Replay clears player 1 back to its number and enables player 3 again.
        assertEquals("1", text(player1));
        assertTrue(view(player3).isEnabled());
    }
}
