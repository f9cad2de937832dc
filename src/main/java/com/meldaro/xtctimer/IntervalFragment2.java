/*
 * Runs an interval workout timer: a prelude countdown, then a list of timed intervals repeated for
 * a chosen number of rounds, with optional rests between intervals and between rounds.
 * onCreateView binds the views and the host activity, onResume loads the settings from the
 * "MyIntervalMode" preferences, and startTimer schedules a one-second tick that moves a phase
 * state machine forward through shared counter fields. Each change to mainTimer's text fires
 * timerTextWatcher, which passes formatted commands and tone requests to the host, so outputs
 * follow the display. Buttons pause, resume, reset, flip the count direction, toggle volume and
 * save the setup, and touching a setting opens an editor that first resets the run through the
 * replay button.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.content.Context.MODE_PRIVATE;

/**
 * The host activity must implement TimerCallback, because onCreateView casts it directly. All
 * timer state lives in this fragment's fields, and both the tick task and the click listeners
 * change it on the UI thread.
 */
public class IntervalFragment2 extends Fragment {

    /**
     * Taken from the activity in onCreateView. It supplies running state, count direction, display
     * and beep settings, and receives commands and tones.
     */
    TimerCallback host;
    ImageButton settingButton,volumeButton,pauseButton,playButton,replayButton,saveButton,upButton,downButton;
    TextView elapsedTimer,intervalCountText,roundCountText,mainTimer,roundsText,intervalsText,restText,timerModeText;
    /**
     * Replaced on every startTimer, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    Timer timer;
    RotateAnimation rotateAnim;

    IntervalFragment addFragment;
    FragmentManager fragmentManager;
    FragmentTransaction transaction;

    SharedPreferences prefs;

    List<String> intervalList;

    /**
     * phaseSeconds is the length of the current phase and phaseElapsed counts its seconds.
     * startCount is the prelude length and countdownElapsed counts its ticks. totalElapsed counts
     * seconds from the first interval onward, including rests but not the prelude.
     */
    int phaseSeconds = 0, startCount = 0, phaseElapsed = 0, countdownElapsed = 0, totalElapsed = 0;
    /**
     * listSize is the number of entries in intervalList. intervalIndex and roundIndex are 1-based,
     * so intervalList.get(intervalIndex - 1) is the current interval.
     */
    int listSize = 0,intervalIndex = 1,roundIndex = 1;
    /**
     * intervalSpec is the comma-separated list of m:ss lengths read from preferences.
     * restPerInterval is the rest inserted after every interval except the last of a round.
     */
    String intervalSpec = "0:10", restPerInterval = "0:00";

    /**
     * One of "play", "pause" or "replay", set only by setControlState and written out in
     * onSaveInstanceState.
     */
    private String playMode = "replay";
    /**
     * 0 is the prelude countdown, 1 an interval, 2 the rest between intervals, and 3 the rest
     * between rounds. The tick switch and the text watcher both branch on this value.
     */
    private int phase = 0;
    private int spareCounter = 0,spareIndex = 0;
    /**
     * While true, ticks keep arriving but do nothing, so the run resumes from the same second when
     * the flag is cleared.
     */
    boolean paused = false;

    /**
     * Returns the part before the colon, or 0 for any string that fails isValidTime. For example,
     * "12:07" gives 12 and "5:60" gives 0.
     */
    public int parseMinutes(String timeString) {
        if (isValidTime(timeString)) {
            return Integer.valueOf(timeString.split(":")[0]);
        }
        else return 0;
    }

    /**
     * Accepts one or two minute digits, a colon, and exactly two second digits from 00 to 59.
     * "0:10" and "99:59" match, while "100:00" and "1:5" do not, so the parse methods return 0 for
     * them.
     */
    private boolean isValidTime(String intervalStr) {
        Pattern timePattern = Pattern.compile("(([0-9][0-9])|([0-9])):([0-5][0-9])");
        Matcher m = timePattern.matcher(intervalStr);
        return m.matches();
    }

    /**
     * Pads seconds to two digits but not minutes. For example, (1, 5) gives "1:05" and (12, 30)
     * gives "12:30", and both pass isValidTime when minutes are at most 99.
     */
    public String formatTime(int minute, int second) {
        return String.format(Locale.US, "%d:%02d", minute, second);
    }

    /**
     * Returns the part after the colon, or 0 for invalid input. For example, "12:07" gives 7.
     */
    public int parseSeconds(String timeString) {
        if (isValidTime(timeString)) {
            return Integer.valueOf(timeString.split(":")[1]);
        }
        else return 0;
    }


    /**
     * Cancels only while the host reports a running timer, then always clears the host's running
     * flag. purge drops the cancelled task from the timer's queue.
     */
    public void stopTimer() {
        if (host.isRunning()) {
            timer.cancel();
            timer.purge();
        }
        host.setRunning(false);
    }

    /**
     * Resets the counters but not phase, so callers set phase to 0 first, as playClickListener
     * does. countdownElapsed starts at -1 because the first tick increments it before display.
     * With startCount 3, the ticks show 3, 2, 1 and then GO.
     */
    public void startTimer() {
        timer = new Timer();
        host.setRunning(true);
        phaseElapsed = 0;
        countdownElapsed = -1;
        intervalIndex = 1;
        roundIndex = 1;
        totalElapsed = 0;
        // With delay 0 and a period of 1000 ms, the first tick runs at once. Fixed rate keeps the
        // ticks on a one-second grid even if one runs late.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The tick runs on the Timer thread. It skips itself when the fragment is
                // detached, and otherwise moves all view and state work onto the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                switch (phase) {
                                    case 0: {  //initial countdown
                                        countdownElapsed++;
                                        elapsedTimer.setText(R.string.timerZero);
                                        intervalCountText.setText(R.string.dash);
                                        roundCountText.setText(R.string.dash);
                                        // When the countdown reaches startCount, the display shows
                                        // GO and the first interval's length is loaded. With
                                        // startCount 0, the first tick goes straight to GO.
                                        if (countdownElapsed == startCount) {
                                            mainTimer.setText(R.string.go);
                                            int minutes = parseMinutes(intervalList.get(intervalIndex - 1));
                                            int seconds = parseSeconds(intervalList.get(intervalIndex - 1));
                                            phaseSeconds = seconds + minutes * 60;
                                            phase = 1;
                                        } else {
                                            mainTimer.setText(String.valueOf(startCount - countdownElapsed));
                                        }
                                        break;
                                    }
                                    case 1: {  //interval
                                        totalElapsed++;
                                        phaseElapsed++;
                                        // Counting up shows phaseElapsed, and counting down shows
                                        // the remainder. For a 1:30 interval, the first tick shows
                                        // 0:01 or 1:29, and the last tick shows 1:30 or 0:00
                                        // before the phase changes.
                                        mainTimer.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US, "%d:%02d", (phaseSeconds - phaseElapsed) / 60, (phaseSeconds - phaseElapsed) % 60));
                                        elapsedTimer.setText(String.format(Locale.US, "%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountText.setText(String.valueOf(intervalIndex));
                                        roundCountText.setText(String.valueOf(roundIndex));
                                        // The display is updated before the transition. The text
                                        // watcher therefore still sees phaseElapsed equal to
                                        // phaseSeconds and the old indexes on the final second.
                                        if (phaseElapsed == phaseSeconds) {
                                            if (intervalIndex == listSize) {
                                                // The round count is re-read from the view on every
                                                // boundary. After the last interval of the last
                                                // round, the timer stops and the controls show the
                                                // paused layout, with play and replay enabled.
                                                if (roundIndex == Integer.valueOf(roundsText.getText().toString()))
                                                {
                                                    stopTimer();
                                                    setControlState("pause");
                                                }
                                                else {
                                                    roundIndex++;
                                                    intervalIndex = 1;
                                                    // Rest between rounds comes from restText, while
                                                    // rest between intervals comes from the
                                                    // restPerInterval field. A zero rest skips the rest
                                                    // phase and loads the next interval directly.
                                                    int minutesR = parseMinutes(restText.getText().toString());
                                                    int secondsR = parseSeconds(restText.getText().toString());
                                                    if (minutesR <= 0 && secondsR <= 0) {
                                                        int minutes = parseMinutes(intervalList.get(intervalIndex - 1));
                                                        int seconds = parseSeconds(intervalList.get(intervalIndex - 1));
                                                        phaseSeconds = seconds + minutes * 60;
                                                        phaseElapsed = 0;
                                                        phase = 1;
                                                    } else {
                                                        phaseSeconds = minutesR * 60 + secondsR;
                                                        phaseElapsed = 0;
                                                        phase = 3;
                                                    }
                                                }
                                            } else {
                                                // Example with intervals "0:30,0:20", rest per
                                                // interval "0:10", 2 rounds and rest per round
                                                // "1:00": the run goes 30s, rest 10s, 20s, rest 60s,
                                                // 30s, rest 10s, 20s, stop. totalElapsed ends at
                                                // 200.
                                                intervalIndex++;
                                                int minutesR = parseMinutes(restPerInterval);
                                                int secondsR = parseSeconds(restPerInterval);
                                                if (minutesR <= 0 && secondsR <= 0) {
                                                    int minutes = parseMinutes(intervalList.get(intervalIndex - 1));
                                                    int seconds = parseSeconds(intervalList.get(intervalIndex - 1));
                                                    phaseSeconds = seconds + minutes * 60;
                                                    phaseElapsed = 0;
                                                    phase = 1;
                                                } else {
                                                    phaseSeconds = minutesR * 60 + secondsR;
                                                    phaseElapsed = 0;
                                                    phase = 2;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    // intervalIndex has already moved to the next interval, so the
                                    // end of the rest loads that interval's length.
                                    case 2: { //rest between intervals
                                        totalElapsed++;
                                        phaseElapsed++;
                                        mainTimer.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US, "%d:%02d", (phaseSeconds - phaseElapsed) / 60, (phaseSeconds - phaseElapsed) % 60));
                                        elapsedTimer.setText(String.format(Locale.US, "%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountText.setText(R.string.dash);
                                        roundCountText.setText(String.valueOf(roundIndex));
                                        // On the rest's final second, the next interval loads at
                                        // once, so that second shows the rest at zero and the
                                        // following tick shows the interval's first second.
                                        if (phaseElapsed == phaseSeconds) {
                                            int minutes = parseMinutes(intervalList.get(intervalIndex - 1));
                                            int seconds = parseSeconds(intervalList.get(intervalIndex - 1));
                                            phaseSeconds = seconds + minutes * 60;
                                            phaseElapsed = 0;
                                            phase = 1;
                                        }
                                        break;
                                    }
                                    // The round boundary has already reset intervalIndex to 1, so
                                    // this rest ends by loading the first interval of the new
                                    // round.
                                    case 3: {  //rest between rounds
                                        totalElapsed++;
                                        phaseElapsed++;
                                        mainTimer.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US, "%d:%02d", (phaseSeconds - phaseElapsed) / 60, (phaseSeconds - phaseElapsed) % 60));
                                        elapsedTimer.setText(String.format(Locale.US, "%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountText.setText(R.string.dash); roundCountText.setText(R.string.dash);
                                        if (phaseElapsed == phaseSeconds) {
                                            int minutes = parseMinutes(intervalList.get(intervalIndex - 1));
                                            int seconds = parseSeconds(intervalList.get(intervalIndex - 1));
                                            phaseSeconds = seconds + minutes * 60;
                                            phaseElapsed = 0;
                                            phase = 1;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * The "play", "pause" and "replay" modes record playMode and enable or grey out the transport
     * buttons with a SRC_IN gray filter. "indexUp" and "indexDown" change only the direction
     * buttons, and any other string changes nothing.
     */
    public void setControlState(String mode) {
        switch (mode) {
            case "play": {
                playMode = "play";
                pauseButton.setEnabled(true); pauseButton.clearColorFilter();
                playButton.setEnabled(false); playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                replayButton.setEnabled(false); replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
            }
            case "pause": {
                playMode = "pause";
                pauseButton.setEnabled(false); pauseButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(true); playButton.clearColorFilter();
                replayButton.setEnabled(true); replayButton.clearColorFilter();
                break;
            }
            case "replay": {
                playMode = "replay";
                pauseButton.setEnabled(false); pauseButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(true); playButton.clearColorFilter();
                replayButton.setEnabled(false); replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
            }
            case "indexUp": {
                upButton.setEnabled(false); upButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                downButton.setEnabled(true); downButton.clearColorFilter();
                break;
            }
            case "indexDown": {
                downButton.setEnabled(false); downButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                upButton.setEnabled(true); upButton.clearColorFilter();
                break;
            }
        }
    }

    /**
     * Saves only playMode. Counters and phase are not written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playMode",playMode);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle read here is freshly created, so getString returns its default, and the
        // current playMode is what gets applied.
        setControlState(new Bundle().getString("playMode",playMode));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.interval_fragment, container, false);

        // Fixes the activity to landscape, following the sensor between the two landscape sides.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);// Lock landscape orientation

        // A white, clickable root consumes touches, so they do not reach views drawn behind this
        // fragment.
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
            v.setClickable(true);
        }

        // Throws ClassCastException if the activity does not implement TimerCallback. Every later
        // host call depends on this assignment.
        host = (TimerCallback) getActivity();

        settingButton = (ImageButton) v.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) v.findViewById(R.id.btnVolume);
        pauseButton = (ImageButton) v.findViewById(R.id.btnPause);
        playButton = (ImageButton) v.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) v.findViewById(R.id.btnReplay);
        saveButton = (ImageButton) v.findViewById(R.id.btnSave);
        upButton = (ImageButton) v.findViewById(R.id.btnUp);
        downButton = (ImageButton) v.findViewById(R.id.btnDown);

        mainTimer = (TextView) v.findViewById(R.id.mainTimer);
        elapsedTimer = (TextView) v.findViewById(R.id.elapsedTimer);
        intervalCountText = (TextView) v.findViewById(R.id.txtIntervalCount);
        roundCountText = (TextView) v.findViewById(R.id.txtRoundCount);
        roundsText = (TextView) v.findViewById(R.id.numOfRounds);
        intervalsText = (TextView) v.findViewById(R.id.intervals);
        restText = (TextView) v.findViewById(R.id.restPerRound);

        settingButton.setOnClickListener(settingClickListener);
        settingButton.setOnTouchListener(settingRotateListener);
        volumeButton.setOnClickListener(volumeClickListener);
        saveButton.setOnClickListener(saveClickListener);
        timerModeText = (TextView) v.findViewById(R.id.txtTimerMode);
        upButton.setOnClickListener(upClickListener);
        downButton.setOnClickListener(downClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);

        // Kept for the transactions that swap in IntervalFragment when the interval list is
        // touched.
        fragmentManager = getFragmentManager();

        // These are touch listeners, not click listeners, so they fire for each touch event the
        // view receives. Each returns false and does not consume the touch.
        intervalsText.setOnTouchListener(intervalsTouchListener);
        roundsText.setOnTouchListener(roundsTouchListener);
        restText.setOnTouchListener(restTouchListener);
        // From here on, every setText on mainTimer, whether from a tick, onResume, a direction
        // button or replay, runs timerTextWatcher.
        mainTimer.addTextChangedListener(timerTextWatcher);

        return v;
    }

    /**
     * Turns each new main display text into host output. The tick code sets the text before it
     * changes phase or indexes, so the watcher sees the state of the second just shown.
     */
    private TextWatcher timerTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
                // Copies the indexes at the moment the text changes, before the tick code goes on
                // to change them.
                int mIndex = intervalIndex;
                int rIndex = roundIndex;
                // In the countdown, numbers below 4 produce a tone with the remaining count. Every
                // number, and GO, produces an "E" command when the host is in timer display mode,
                // with the number padded to two digits.
                if (host.isRunning() && phase == 0) { //initial countdown
                    if (!s.toString().equals("GO")) {
                        if (Integer.valueOf(s.toString()) < 4)
                        {
                            // The number is formatted with %02d, so 3 becomes "03" ahead of the
                            // fixed letters. The final letter is "B" only when clock beep is on.
                            if (host.isTimerDisplayMode()) host.sendCommand("E" + String.format(Locale.US, "%02d"+(host.isClockBeepOn() && startCount != countdownElapsed ?"oooo"+"B":"oooo"+"C"), Integer.valueOf(s.toString())));
                            host.sendTone(startCount - countdownElapsed, host.getAudioType());
                        }
                        else if (host.isTimerDisplayMode()) host.sendCommand("E" + String.format(Locale.US, "%02d"+"oooo"+"C", Integer.valueOf(s.toString())));
                    } else {
                        if (host.isTimerDisplayMode()) host.sendCommand(host.isClockBeepOn() ? "EGOooooB" : "EGOooooC");
                        host.sendTone(0, host.getAudioType());
                    }
                } else if (host.isRunning() && phase == 1) {  //intervals
                    // The final letter is "B" only on the last second of the phase with clock beep
                    // on, and "C" otherwise.
                    String mode = phaseSeconds == phaseElapsed && host.isClockBeepOn() ? "B" : "C";
                    // The command is "E", the interval index modulo 100, then minutes and seconds,
                    // each two digits, parsed back from the displayed m:ss text, then the final
                    // letter. For index 3 showing "1:05", the middle part is "030105".
                    if (host.isTimerDisplayMode()) host.sendCommand("E" + String.format(Locale.US, "%02d" + "%02d" + "%02d", mIndex % 100, parseMinutes(s.toString()), parseSeconds(s.toString())) + mode);
                    // At the end of an interval, the tone depends on what follows. The last
                    // interval of the last round sends 5. A following interval or round with zero
                    // rest sends 0. Any other end, where a rest follows, sends 4.
                    if (phaseSeconds == phaseElapsed) {
                        if (mIndex == listSize && rIndex == Integer.valueOf(roundsText.getText().toString())) host.sendTone(5, host.getAudioType());
                        else if (mIndex < listSize && parseMinutes(restPerInterval) == 0 && parseSeconds(restPerInterval) == 0) host.sendTone(0, host.getAudioType());
                        else if (mIndex == listSize && parseMinutes(restText.getText().toString()) == 0 && parseSeconds(restText.getText().toString()) == 0) host.sendTone(0, host.getAudioType());
                        else host.sendTone(4, host.getAudioType());
                    }
                } else if (host.isRunning() && phase == 2) {  //rest between intervals
                    // Rest phases show "--" in place of an index. At the last second of the rest,
                    // tone 0 is sent before the command.
                    String mode = phaseSeconds == phaseElapsed && host.isClockBeepOn() ? "B" : "C";
                    if (phaseSeconds == phaseElapsed) host.sendTone(0, host.getAudioType());
                    if (host.isTimerDisplayMode()) host.sendCommand("E--" + String.format(Locale.US, "%02d" + "%02d", parseMinutes(s.toString()), parseSeconds(s.toString())) + mode);
                } else if (host.isRunning() && phase == 3) {  //rest between rounds
                    String mode = phaseSeconds == phaseElapsed && host.isClockBeepOn() ? "B" : "C";
                    if (phaseSeconds == phaseElapsed) host.sendTone(0, host.getAudioType());
                    if (host.isTimerDisplayMode()) host.sendCommand("E--" + String.format(Locale.US, "%02d" + "%02d", parseMinutes(s.toString()), parseSeconds(s.toString())) + mode);
                }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Runs before each display of the fragment. While no run is in progress, it sends the reset
     * command and re-reads the prelude length, so edits made elsewhere apply to the next start.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!host.isRunning()) {
            if (host.isTimerDisplayMode()) host.sendCommand("E000000C");// send reset command
            startCount = host.getPreludeSeconds();
        }

        // Settings are re-read on every resume, so values saved by IntervalFragment or the pickers
        // show up here. The default "0:10" gives one interval of ten seconds.
        prefs = getActivity().getSharedPreferences("MyIntervalMode", MODE_PRIVATE);
        intervalSpec = prefs.getString("intervalList","0:10");
        // Split on commas, so "0:30,0:20" gives two intervals. The copy into an ArrayList makes
        // the list independent of the array's fixed size.
        intervalList = new ArrayList<>(Arrays.asList(intervalSpec.split(",")));
        listSize = intervalList.size();
        intervalsText.setText(listSize + " x VARIOUS");
        restPerInterval = prefs.getString("restPerInterval","0:00");
        roundsText.setText(String.valueOf(prefs.getInt("numOfRounds",1)));
        // With a single round there is no rest between rounds, so its control is disabled and
        // greyed.
        if (roundsText.getText().toString().equals("1")) { restText.setEnabled(false); restText.setTextColor(Color.LTGRAY); }
        else { restText.setEnabled(true); restText.setTextColor(Color.BLACK); }
        restText.setText(prefs.getString("restPerRound","0:00"));

        setControlState(host.isCountingUp() ? "indexUp" : "indexDown");

        // Restores the display from the fields after returning to the fragment. In the countdown
        // phase it shows startCount minus the ticks already counted.
        mainTimer.setText(phase == 0 ? String.valueOf(startCount - countdownElapsed) : (host.isCountingUp() ? String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US, "%d:%02d", (phaseSeconds - phaseElapsed) / 60, (phaseSeconds - phaseElapsed) % 60)));
        // The ternary mixes an int and a String, so String.valueOf receives an Object. Outside
        // phase 1 it shows "--".
        intervalCountText.setText(String.valueOf(phase == 1 ? intervalIndex : "--"));
        roundCountText.setText(String.valueOf(phase == 1 ? roundIndex : "--"));
        elapsedTimer.setText(String.format(Locale.US, "%d:%02d", totalElapsed / 60, totalElapsed % 60));
        volumeButton.setImageResource(host.isVolumeOn() ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
    }

    /**
     * Stops the tick when the fragment is destroyed, so the task does not keep posting work for
     * views that no longer exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes 12 to the host. What it shows is decided by the activity.
            host.showFragment(12);
        }
    };

    View.OnTouchListener settingRotateListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {// Rotate view to 90 degrees
            // Created anew on every touch event, so each event restarts the turn from 30 degrees.
            // The pivot is the centre of the button.
            rotateAnim = new RotateAnimation(30.0f, 90f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnim.setDuration(500);
            settingButton.startAnimation(rotateAnim);
            // Returning false lets the click listener still receive the tap.
            return false;
        }
    };

    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Volume is kept in "MyPref", a separate file from the interval settings in
            // "MyIntervalMode". This reassigns the shared prefs field until the next onResume.
            prefs = getActivity().getSharedPreferences("MyPref", MODE_PRIVATE);
            // Writes the opposite of the host's current volume state and swaps the icon to match.
            if (host.isVolumeOn()) {
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref",false).apply();
            }
            else {
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref",true).apply();
            }
        }
    };
    /**
     * Builds a dialog from a custom layout whose own OK and Cancel buttons dismiss it, and filters
     * the name field with nameFilter.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.save_input_dialog, null);
            final EditText txtSave = (EditText)view.findViewById(R.id.txtSaveTitle);
            txtSave.setFilters(new InputFilter[] {
                    nameFilter
            });
            Button buttonOK = (Button)view.findViewById(R.id.btnSaveDialogOK);
            Button buttonCancel = (Button)view.findViewById(R.id.btnSaveDialogCANCEL);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.show();

            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isExisting = false;
                    int pos = 0;
                    // Saved sets live in "MyPref" under "mySavedSet" as tab-separated entries.
                    // Each entry holds semicolon-separated fields: "Interval", name, intervalSpec,
                    // restPerInterval, round count and rest per round.
                    prefs = getActivity().getSharedPreferences("MyPref", MODE_PRIVATE);
                    String mySavedSet = prefs.getString("mySavedSet","");
                    // An empty store splits into one empty string. The length check skips it here
                    // and on later reads.
                    List<String> myList = new ArrayList<>(Arrays.asList(mySavedSet.split("\t")));
                    for(String s : myList)
                    {
                        // Entries are matched on their second field, the name. pos stops at the
                        // first entry with the same name.
                        if ((s.length()>0) && (s.split(";")[1].equals(txtSave.getText().toString())))
                        {
                            isExisting = true;
                            break;
                        }
                        pos++;
                    }
                    // A save under an existing name replaces that entry at the same position. A
                    // new name is appended to the end.
                    if (isExisting)
                    {
                        myList.remove(pos);
                        // For example, the name "Legs" with intervals "0:30,0:20", rest "0:10", 3
                        // rounds and round rest "1:00" is stored as
                        // "Interval;Legs;0:30,0:20;0:10;3;1:00". The commas inside the interval
                        // list survive, because fields are split on semicolons.
                        myList.add(pos,"Interval"+";"+txtSave.getText().toString()+";"+intervalSpec+";"+restPerInterval+";"+roundsText.getText().toString()+";"+restText.getText().toString());
                    }
                    else myList.add("Interval"+";"+txtSave.getText().toString()+";"+intervalSpec+";"+restPerInterval+";"+roundsText.getText().toString()+";"+restText.getText().toString());
                    String saveStr = TextUtils.join("\t",myList);
                    prefs.edit().putString("mySavedSet",saveStr).apply();
                    // Shows the saved name in the mode label right away.
                    timerModeText.setText(txtSave.getText().toString());
                    dialog.dismiss();
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    };

    /**
     * Drops each typed or pasted comma, semicolon or tab, so a name cannot break the saved-set
     * separators.
     * Returning null keeps the input unchanged.
     */
    InputFilter nameFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // The whole typed or pasted text is cleaned, not only the range from start to end. For
            // example, pasting "Leg;Day" gives "LegDay".
            String kept = ("" + source).replaceAll("[,;\t]", "");
            if (source != null && !kept.equals("" + source)) {
                return kept;
            }
            return null;
        }
    };



    /**
     * Persists the count direction in "MyPref" and redraws the display at once outside the
     * countdown, instead of waiting for the next tick.
     */
    View.OnClickListener downClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlState("indexDown");
            prefs = getActivity().getSharedPreferences("MyPref", MODE_PRIVATE);
            prefs.edit().putBoolean("indexUpPref",false).apply();
            if (phase != 0) {
                // Shows the time remaining in the current phase. This text change also runs the
                // watcher.
                mainTimer.setText(String.format(Locale.US, "%d:%02d", (phaseSeconds - phaseElapsed) / 60, (phaseSeconds - phaseElapsed) % 60));
            }
        }};

    View.OnClickListener upClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlState("indexUp");
            prefs = getActivity().getSharedPreferences("MyPref", MODE_PRIVATE);
            prefs.edit().putBoolean("indexUpPref",true).apply();
            if (phase != 0) {
                // Shows the time spent in the current phase.
                mainTimer.setText(String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60));
            }
        }};

    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only sets the flag. The Timer keeps ticking, and each tick is skipped until play
            // clears it.
            setControlState("pause");
            paused = true;
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setControlState("play");
            // Starts a fresh run from the countdown only when nothing is running. Otherwise the
            // click just clears paused and resumes.
            if (!host.isRunning()) {
                startCount = host.getPreludeSeconds();
                phase = 0;
                startTimer();
            }
            paused = false;
        }
    };

    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops and resets all counters to the start of the countdown without starting a new
            // run. The setting editors call performClick on this button to reset before applying a
            // change.
            setControlState("replay");
            startCount = host.getPreludeSeconds();
            paused = false;
            stopTimer();
            phaseElapsed = 0;
            // Set to 0 for the display below. startTimer sets it to -1 again on the next play.
            countdownElapsed = 0;
            intervalIndex = 1;
            roundIndex = 1;
            totalElapsed = 0;
            phase = 0;
            // Loaded so that, with no prelude, the display shows the first interval's full length,
            // or 0:00 when counting up.
            phaseSeconds = host.parseTotalSeconds(intervalList.get(0));
            // With startCount 5, this shows "5". With startCount 0, it shows the first interval,
            // for example "0:30" when counting down.
            mainTimer.setText(phase == 0 && startCount != 0 ? String.valueOf(startCount - countdownElapsed) : (host.isCountingUp() ? String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US, "%d:%02d", (phaseSeconds - phaseElapsed) / 60, (phaseSeconds - phaseElapsed) % 60)));
            elapsedTimer.setText(R.string.timerZero);
            intervalCountText.setText(R.string.dash);
            roundCountText.setText(R.string.dash);
            if (host.isTimerDisplayMode()) host.sendCommand("E000000C");// send reset command
        }
    };


    View.OnTouchListener intervalsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While a run is in progress, a confirmation comes first, and Yes resets through
            // replay before the swap.
            if (host.isRunning()) {
                AlertDialog.Builder warning = new AlertDialog.Builder(getActivity());
                warning.setMessage("Making changes to this setting will reset the timer.");
                warning.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        replayButton.performClick();
                        addFragment = new IntervalFragment();
                        transaction = fragmentManager.beginTransaction();
                        transaction.addToBackStack("replaceAddIntv");
                        // Replaces this fragment in MainGroup and adds the change to the back
                        // stack, so Back returns here and onResume reloads the edited list.
                        transaction.replace(R.id.MainGroup,addFragment,"addIntvFrag").commit();
                    }
                });
                warning.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                warning.create().show();
            }
            else
            {
                addFragment = new IntervalFragment();
                transaction = fragmentManager.beginTransaction();
                transaction.addToBackStack("replaceAddIntv");
                transaction.replace(R.id.MainGroup,addFragment,"addIntvFrag").commit();
            }
            return false;
        }
    };

    View.OnTouchListener roundsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The toast only warns, and the picker opens either way. The reset happens only if OK
            // is pressed.
            if (host.isRunning())
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Number of rounds:");
            // The range is 1 to 99 rounds. FOCUS_BLOCK_DESCENDANTS keeps the soft keyboard from
            // opening on the picker's text field.
            final NumberPicker roundPicker = new NumberPicker(getActivity());
            roundPicker.setMaxValue(99);
            roundPicker.setMinValue(1);
            roundPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            roundPicker.setValue(Integer.valueOf(roundsText.getText().toString()));
            builder.setView(roundPicker);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Resets the run first, then stores the count under "numOfRounds", the key
                    // onResume reads.
                    replayButton.performClick();
                    roundsText.setText(String.valueOf(roundPicker.getValue()));
                    prefs = getActivity().getSharedPreferences("MyIntervalMode", MODE_PRIVATE);
                    prefs.edit().putInt("numOfRounds", roundPicker.getValue()).apply();
                    // Same rule as in onResume: a single round disables the rest between rounds.
                    if (roundPicker.getValue() == 1) { restText.setEnabled(false); restText.setTextColor(Color.LTGRAY); }
                    else { restText.setEnabled(true); restText.setTextColor(Color.BLACK); }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            final AlertDialog dialogX = builder.create();
            dialogX.show();
            return false;
        }
    };

    View.OnTouchListener restTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning())
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();

            AlertDialog.Builder dialogRR = new AlertDialog.Builder(getActivity());
            dialogRR.setTitle("Rest between rounds:");
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER);
            String time = restText.getText().toString();

            // The minutes picker runs from 0 to 99 and the seconds picker from 0 to 59, matching
            // the ranges isValidTime accepts. Both start from the current rest value, and an
            // invalid value starts them at 0.
            final NumberPicker minutesPickerRR = new NumberPicker(getActivity());
            minutesPickerRR.setMaxValue(99);
            minutesPickerRR.setMinValue(0);
            minutesPickerRR.setValue(parseMinutes(time));
            minutesPickerRR.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            TextView labelTextView = new TextView(getActivity());
            labelTextView.setText(":"); labelTextView.setPadding(16, 0, 16, 0);
            labelTextView.setGravity(Gravity.CENTER);
            labelTextView.setTextSize(18);

            final NumberPicker secondsPickerRR = new NumberPicker(getActivity());
            secondsPickerRR.setMaxValue(59); secondsPickerRR.setMinValue(0);
            secondsPickerRR.setValue(parseSeconds(time));
            secondsPickerRR.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            layout.addView(minutesPickerRR);layout.addView(labelTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(secondsPickerRR);
            dialogRR.setView(layout);
            dialogRR.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    replayButton.performClick();
                    // formatTime turns the picked values into m:ss, for example 1 and 5 into
                    // "1:05". The result is stored under "restPerRound", which both onResume and
                    // the tick code read back.
                    restText.setText(formatTime(minutesPickerRR.getValue(),secondsPickerRR.getValue()));
                    prefs = getActivity().getSharedPreferences("MyIntervalMode", MODE_PRIVATE);
                    prefs.edit().putString("restPerRound",restText.getText().toString()).apply();
                    dialog.dismiss();
                }
            });
            dialogRR.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            final AlertDialog showDialogRR = dialogRR.create();
            showDialogRR.show();
            return false;
        }
    };

}
