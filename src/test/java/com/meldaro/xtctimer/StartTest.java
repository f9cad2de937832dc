/*
 * Starts MainActivity under Robolectric without AppTestBase and checks the welcome step. Default
 * preferences are written on the first start, and after the main looper is idled for one second
 * the post-welcome fragment with its two buttons is added. The second test leaves one activity
 * stopped with saved state and destroys another within that second. It then idles the looper so
 * that what was posted runs for both.
 */
package com.meldaro.xtctimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsWelcomeThenChoiceScreen() {
        // setupActivity carries the activity through create, start and resume, so the welcome
        // fragment is already added.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.welcomeFragment.isAdded());
        // The first start stores a prelude of 5 in the default preferences and 0:35 for the shot
        // clock.
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(activity).getString("prefPreludeKey", null));
        assertEquals("0:35", activity.getSharedPreferences("MyShotClockMode", Context.MODE_PRIVATE).getString("interval", null));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.postWelcomeFragment.isAdded());
        assertTrue(activity.findViewById(R.id.btnConnTimer).isShown());
        assertTrue(activity.findViewById(R.id.btnUseApp).isShown());
    }

    @Test
    public void leavingOrClosingWithinTheFirstSecondKeepsTheAppWhole() {
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        left.pause().saveInstanceState(new Bundle()).stop();
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The stopped activity, restarted after the second has passed, is expected on the
        // post-welcome fragment.
        left.restart();
        assertTrue(left.get().postWelcomeFragment.isAdded());
    }
}
