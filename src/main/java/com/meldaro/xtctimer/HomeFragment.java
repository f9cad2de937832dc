/*
 * Shows the start menu: a list of timer modes under a bold header, plus a settings button and a
 * sound toggle. The host activity is cast to TimerCallback in onCreateView and receives every
 * navigation request through showFragment and every device message through sendCommand.
 * onCreateView wires the buttons, onActivityCreated fills the list, and onResume restores the
 * sound icon from the "MyPref" file and sends the current time with the chosen clock format. The
 * sound flag reaches other screens only through that preferences file.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Row order matters: the tapped list position is sent as-is to showFragment, so reordering
     * changes which screen each row opens.
     */
    public static String[] timerNames = new String[]{
            "Timer", "Round", "Interval", "Tabata", "EMOM", "Lap Timer", "Scoreboard", "Beep Test", "Shot Clock", "Saved"};
    /**
     * Parallel to timerNames. HomeListAdapter reads titles[position] and icons[position], so this
     * array needs at least as many entries as the names.
     */
    public static Integer[] timerIcons = new Integer[]{
            R.drawable.ic_timer, R.drawable.ic_timer, R.drawable.ic_timer, R.drawable.ic_timer, R.drawable.ic_timer,
            R.drawable.ic_timer, R.drawable.ic_timer, R.drawable.ic_timer, R.drawable.ic_timer, R.drawable.ic_timer};
    TimerCallback listener;
    ImageButton settingButton;
    ImageButton volumeButton;
    SharedPreferences prefs;
    RotateAnimation rotateAnimation;
    ListView listView;
    View.OnTouchListener settingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // onTouch fires for every motion event (down, each move, up), so each one starts a
            // fresh 500 ms turn from 30 to 90 degrees about the button centre.
            rotateAnimation = new RotateAnimation(30, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            settingButton.startAnimation(rotateAnimation);
            // Returning false leaves the event unconsumed, so the click listener below still runs.
            return false;
        }
    };
    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Screen number 12 is passed to the host, which decides what it opens.
            listener.showFragment(12);
        }
    };
    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // The flag defaults to true, so the first tap on a fresh install turns sound off and
            // shows the muted icon.
            if (prefs.getBoolean("volumeUpPref", true)) {
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();
            } else {
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();
            }
        }
    };

    public void sendClockFormat() {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String clockCommand = pref.getString("clockFormatKey", "24h"); // use 24h format by default
        // The time is always formatted as 24-hour HHmmss, and only the trailing letter carries the
        // format. At 14:05:09 a stored "12h" sends "T140509r". Any other value, including the
        // "24h" default, sends "T140509R".
        String time = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        if (clockCommand.equals("12h")) {
            listener.sendCommand("T" + time + "r");
        } else {
            listener.sendCommand("T" + time + "R");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView titleTextView = new TextView(getActivity());
        titleTextView.setText(R.string.choosetimer);
        titleTextView.setTextSize(18);
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setPadding(4, 32, 0, 32);
        HomeListAdapter adapter = new HomeListAdapter(getActivity(), timerNames, timerIcons);
        listView = (ListView) getActivity().findViewById(R.id.listView);
        // The header takes position 0, so "Timer" arrives in onItemClick as position 1, "Round" as
        // 2 and "Saved" as 10. On older Android versions the header has to be added before
        // setAdapter.
        listView.addHeaderView(titleTextView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_fragment, container, false);
        if (rootView != null) {
            // Prevent clicking objects behind home_fragment
            rootView.setBackgroundColor(Color.WHITE);
            rootView.setClickable(true);
        }

        // Allows sensor rotation here. WelcomeFragment locks portrait, so each screen sets its own
        // orientation when it opens.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // support changing orientation

        // Throws ClassCastException if the host activity does not implement TimerCallback.
        listener = (TimerCallback) getActivity();

        settingButton = (ImageButton) rootView.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) rootView.findViewById(R.id.btnVolume);
        settingButton.setOnTouchListener(settingTouchListener);
        settingButton.setOnClickListener(settingClickListener);
        volumeButton.setOnClickListener(volumeClickListener);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position includes the header offset, so tapping the header itself sends 0.
        listener.showFragment(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Brings the icon in step with the flag, which may have changed while this screen was
        // hidden. The default true shows the sound-on icon.
        if (prefs.getBoolean("volumeUpPref", true)) {
            volumeButton.setImageResource(R.drawable.ic_volume_up);
        } else {
            volumeButton.setImageResource(R.drawable.ic_volume_off);
        }

        // Runs on every return to this screen, so the clock command is resent each time the menu
        // is shown.
        sendClockFormat();
    }


}
