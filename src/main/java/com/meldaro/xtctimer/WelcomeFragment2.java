/*
 * Writes a default value for every settings key that is missing, so a first launch finds all
 * preferences filled while values already stored are kept. General settings go to the app's
 * default SharedPreferences, volume, index and device entries go to "MyPref", and each timer mode
 * has its own file holding interval and rest lengths as m:ss strings plus integer counts.
 * seedDefaultPreferences runs from onCreateView each time the welcome layout is built, after
 * onCreate has cast the hosting activity to TimerCallback.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomeFragment2 extends Fragment {

    TimerCallback host;
    SharedPreferences prefs;

    public WelcomeFragment2() {

    }

    /**
     * Each key is checked with contains before writing, so repeated calls change nothing once a
     * value exists. Each write is a separate apply, which queues it without blocking the UI
     * thread.
     */
    public void seedDefaultPreferences() {
        // The prelude length is stored as the string "5", not as an int, alongside the other
        // general settings.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (!prefs.contains("prefPreludeKey")) {
            prefs.edit().putString("prefPreludeKey", "5").apply();
        }
        if (!prefs.contains("displayModeKey")) {
            prefs.edit().putString("displayModeKey", "Timer").apply();
        }
        if (!prefs.contains("clockFormatKey")) {
            prefs.edit().putString("clockFormatKey", "24h").apply();
        }
        if (!prefs.contains("fadeBackMusicKey")) {
            prefs.edit().putBoolean("fadeBackMusicKey", true).apply();
        }
        if (!prefs.contains("audio_type_key")) {
            prefs.edit().putString("audio_type_key", "Beep").apply();
        }
        if (!prefs.contains("voice_type_key")) {
            prefs.edit().putString("voice_type_key", "Female").apply();
        }
        if (!prefs.contains("clockBeepKey")) {
            prefs.edit().putBoolean("clockBeepKey", true).apply();
        }

        // "MyPref" also holds "volumeUpPref", which the timer's volume button toggles; it starts
        // as true.
        prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

        if (!prefs.contains("volumeUpPref")) {
            prefs.edit().putBoolean("volumeUpPref", true).apply();
        }
        if (!prefs.contains("indexUpPref")) {
            prefs.edit().putBoolean("indexUpPref", true).apply();
        }
        if (!prefs.contains("deviceName")) {
            prefs.edit().putString("deviceName", "empty").apply();
        }
        if (!prefs.contains("deviceAddress")) {
            prefs.edit().putString("deviceAddress", "empty").apply();
        }

        // The mode files reuse the same key names with their own values: "interval" and the rest
        // keys are m:ss text, while "numOfIntervals" and "numOfRounds" are ints.
        prefs = getActivity().getSharedPreferences("MyTimerMode", Context.MODE_PRIVATE);
        if (!prefs.contains("interval")) {
            prefs.edit().putString("interval", "0:10").apply();
        }

        prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
        if (!prefs.contains("interval")) {
            prefs.edit().putString("interval", "0:10").apply();
        }
        if (!prefs.contains("numOfIntervals")) {
            prefs.edit().putInt("numOfIntervals", 0).apply();
        }
        if (!prefs.contains("restPerInterval")) {
            prefs.edit().putString("restPerInterval", "0:00").apply();
        }

        prefs = getActivity().getSharedPreferences("MyEmomMode", Context.MODE_PRIVATE);
        if (!prefs.contains("interval")) {
            prefs.edit().putString("interval", "1:00").apply();
        }
        if (!prefs.contains("numOfIntervals")) {
            prefs.edit().putInt("numOfIntervals", 1).apply();
        }

        prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
        if (!prefs.contains("interval")) {
            prefs.edit().putString("interval", "0:10").apply();
        }
        if (!prefs.contains("numOfIntervals")) {
            prefs.edit().putInt("numOfIntervals", 1).apply();
        }
        if (!prefs.contains("restPerInterval")) {
            prefs.edit().putString("restPerInterval", "0:10").apply();
        }
        if (!prefs.contains("numOfRounds")) {
            prefs.edit().putInt("numOfRounds", 1).apply();
        }
        if (!prefs.contains("restPerRound")) {
            prefs.edit().putString("restPerRound", "0:00").apply();
        }

        prefs = getActivity().getSharedPreferences("MyIntervalMode", Context.MODE_PRIVATE);
        if (!prefs.contains("intervalList")) {
            prefs.edit().putString("intervalList", "0:10").apply();
        }
        if (!prefs.contains("restPerInterval")) {
            prefs.edit().putString("restPerInterval", "0:00").apply();
        }
        if (!prefs.contains("numOfRounds")) {
            prefs.edit().putInt("numOfRounds", 1).apply();
        }
        if (!prefs.contains("restPerRound")) {
            prefs.edit().putString("restPerRound", "0:00").apply();
        }

        // Scoreboard mode defaults to four intervals of 15:00, with 5:00 of rest per interval.
        prefs = getActivity().getSharedPreferences("MyScoreBoardMode", Context.MODE_PRIVATE);
        if (!prefs.contains("interval")) {
            prefs.edit().putString("interval", "15:00").apply();
        }
        if (!prefs.contains("numOfIntervals")) {
            prefs.edit().putInt("numOfIntervals", 4).apply();
        }
        if (!prefs.contains("restPerInterval")) {
            prefs.edit().putString("restPerInterval", "5:00").apply();
        }

        prefs = getActivity().getSharedPreferences("MyShotClockMode", Context.MODE_PRIVATE);
        if (!prefs.contains("interval")) {
            prefs.edit().putString("interval", "0:35").apply();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity must implement TimerCallback, or this cast throws ClassCastException.
        host = (TimerCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.welcome_fragment, container, false);
        layout.setBackgroundColor(Color.WHITE);
        layout.setClickable(true);
        // Forces portrait here, while the lap timer screen forces sensor landscape.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        // Seeding runs on every view creation, which leaves stored values alone because existing
        // keys are skipped.
        seedDefaultPreferences();

        return layout;
    }
}
