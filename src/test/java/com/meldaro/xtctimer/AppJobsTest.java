/*
 * Drives MainActivity as a user would through the base class's helpers, with Bluetooth LE left
 * unsupported because withBle stays false. The tests open each home row, toggle the volume, and
 * save presets under typed or pasted titles. Others load and delete saved presets, check the
 * settings summaries and the audio cues, and answer the confirmation that Back asks for while a
 * timer runs. Each test begins on the choice screen that the base class's setup leaves.
 */
package com.meldaro.xtctimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Home, saved presets, settings, audio cues and Back, through MainActivity. */
public class AppJobsTest extends AppTestBase {

    @Test
    public void homeRowsOpenTheirScreensAndItsButtonsWork() {
        click(R.id.btnUseApp);
        ListView list = view(R.id.listView);
        // The list has one header, so row n opens screens[n - 1].
        assertEquals(1, list.getHeaderViewsCount());
        Fragment[] screens = {activity.timerFragment, activity.roundFragment, activity.intervalFragment,
                activity.tabataFragment, activity.emomFragment, activity.totalTimeFragment, activity.scoreBoardFragment,
                activity.beepTestFragment, activity.shotClockFragment, activity.savedFragment};
        for (int position = 1; position <= screens.length; position++) {
            openRow(position);
            // The timer's name serves as the failure message, so a failing row is named.
            assertTrue(HomeFragment.timerNames[position - 1], screens[position - 1].isVisible());
            back();
        }

        click(R.id.btnVolume);
        // The fallback of true means a missing key fails too, so this proves the tap wrote false;
        // the check after the second tap uses a fallback of false for the same reason.
        assertFalse(prefs("MyPref").getBoolean("volumeUpPref", true));
        ImageButton volume = view(R.id.btnVolume);
        // The button's drawable is identified by the resource it was created from.
        assertEquals(R.drawable.ic_volume_off, shadowOf(volume.getDrawable()).getCreatedFromResId());
        click(R.id.btnVolume);
        assertTrue(prefs("MyPref").getBoolean("volumeUpPref", false));

        // On the home screen Back starts the launcher's home intent instead of popping a fragment.
        activity.onBackPressed();
        Intent launcher = shadowOf(activity).getNextStartedActivity();
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        click(R.id.btnSetting);
        assertTrue(activity.settingsFragment.isVisible());
    }

    /** Saves the shown values under a title put in piece by piece: a key each, or one paste. */
    void save(String... pieces) {
        // Appending one piece at a time stands for typing key by key; a single piece stands for
        // one paste.
        click(R.id.btnSave);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText title = (EditText) dialog.findViewById(R.id.txtSaveTitle);
        for (String piece : pieces)
            title.append(piece);
        dialog.findViewById(R.id.btnSaveDialogOK).performClick();
        idle();
    }

    @Test
    public void savedPresetsListLoadAndDelete() {
        openScreen(1);
        // Turns the pickers to 0 and 45 and presses OK; answer returns false when OK is disabled.
        assertTrue(answer(touch(R.id.interval), DialogInterface.BUTTON_POSITIVE, 0, 45));
        // split("") feeds R, u, n, ;, 1 one key at a time; the ";" never reaches the title, which
        // shows "Run1".
        save("Run;1".split(""));
        assertEquals("Run1", text(R.id.txtTimerMode));
        assertTrue(answer(touch(R.id.interval), DialogInterface.BUTTON_POSITIVE, 0, 50));
        save("Run1".split(""));
        // A single entry with the newer 0:50 shows that saving under an existing title replaced
        // the entry. The stored set begins with a tab, and each entry is screen;title;value.
        assertEquals("\tTimer;Run1;0:50", prefs("MyPref").getString("mySavedSet", null));

        // The screen's own stored interval is changed, so the 0:50 seen after loading can only
        // come from the preset.
        prefs("MyTimerMode").edit().putString("interval", "0:10").apply();
        back();
        // Row 10 is the last entry of screens above, the saved presets screen.
        openRow(10);
        ListView list = view(R.id.savedList);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.txtCustomTitle);
        assertEquals("Run1", title.getText().toString());
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(activity.timerFragment.isVisible());
        assertEquals("0:50", text(R.id.interval));

        back();
        list = view(R.id.savedList);
        // A long press opens a dialog: Cancel keeps the single entry, while Delete empties the
        // list and leaves the stored set as "".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
        assertEquals(0, ((ListView) view(R.id.savedList)).getAdapter().getCount());
        assertEquals("", prefs("MyPref").getString("mySavedSet", null));
    }

    @Test
    public void pastedTitlesLoseTheSeparatorsOnEveryScreen() {
        click(R.id.btnUseApp);
        // Each of these rows gets its own preset; row 10 is not included.
        int[] screens = {1, 2, 3, 4, 5, 7, 9};
        for (int position : screens) {
            openRow(position);
            // One paste such as "Set;1\t,B" must be saved as "Set1B", without the semicolon, tab
            // or comma.
            save("Set;" + position + "\t,B");
            back();
        }
        // The leading tab gives an empty first element, so seven saves split into eight parts and
        // the entries start at index 1; for example, "\tTimer;Set1B;..." splits into "" and
        // "Timer;Set1B;...".
        String[] saved = prefs("MyPref").getString("mySavedSet", null).split("\t");
        assertEquals(screens.length + 1, saved.length);
        for (int i = 0; i < screens.length; i++)
            assertEquals("Set" + screens[i] + "B", saved[i + 1].split(";")[1]);
    }

    @Test
    public void connectWithoutBluetoothLeShowsNotSupported() {
        // Without the BLE feature, the connect button only shows a toast, and the post-welcome
        // screen stays added.
        click(R.id.btnConnTimer);
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.postWelcomeFragment.isAdded());
    }

    @Test
    public void settingsShowValuesAndFollowTheAudioType() {
        click(R.id.btnUseApp);
        click(R.id.btnSetting);
        SettingsFragment settings = activity.settingsFragment;
        assertEquals("Timer", settings.findPreference("displayModeKey").getSummary());
        assertEquals("5s", settings.findPreference("prefPreludeKey").getSummary());
        assertFalse("voice with Beep", settings.findPreference("voice_type_key").isEnabled());
        assertNull("no device category without BLE", settings.findPreference("myDeviceCategoryKey"));
        assertNull(settings.findPreference("clockBeepKey"));

        ((EditTextPreference) settings.findPreference("prefPreludeKey")).setText("");
        idle();
        assertEquals("0", settings().getString("prefPreludeKey", null));
        assertEquals("0s", settings.findPreference("prefPreludeKey").getSummary());
        ((ListPreference) settings.findPreference("audio_type_key")).setValue("Voice");
        assertTrue(settings.findPreference("voice_type_key").isEnabled());
        assertEquals("Voice", settings.findPreference("audio_type_key").getSummary());

        // Back from settings goes through the activity's own handler, not back(), and lands on
        // home.
        activity.onBackPressed();
        idle();
        assertTrue(activity.homeFragment.isVisible());
    }

    @Test
    public void cuesPlayByTheAudioSettings() {
        // With the default settings, cue 0 plays beep_normal, cues 1 to 4 play beep_short and cue
        // 5 plays beep_long: the first six entries expected below.
        for (int cue = 0; cue <= 5; cue++)
            activity.sendTone(cue, activity.getAudioType());
        assertNotNull("audio focus taken", shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        settings().edit().putString("audio_type_key", "Voice").putString("voice_type_key", "Male").apply();
        // With Voice and Male set, cue 3 plays male_3; with Female, cue 4 plays female_break. With
        // the volume off, cue 5 adds nothing, so the list ends at eight entries.
        activity.sendTone(3, activity.getAudioType());
        settings().edit().putString("voice_type_key", "Female").apply();
        activity.sendTone(4, activity.getAudioType());
        prefs("MyPref").edit().putBoolean("volumeUpPref", false).apply();
        activity.sendTone(5, activity.getAudioType());
        assertEquals(Arrays.asList(R.raw.beep_normal, R.raw.beep_short, R.raw.beep_short, R.raw.beep_short, R.raw.beep_short,
                R.raw.beep_long, R.raw.male_3, R.raw.female_break), played());
    }

    @Test
    public void backWhileATimerRunsAsksFirst() {
        openScreen(1);
        click(R.id.btnPlay);
        // Back while a timer runs asks first: No keeps the timer screen, and Yes stops the timer
        // and returns home.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit the current program?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.timerFragment.isVisible());

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isRunning());
        assertTrue(activity.homeFragment.isVisible());
    }
}
