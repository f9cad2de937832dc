/*
 * Runs a timed scoreboard: a pre-start countdown, then a set number of timed periods with optional
 * rests between them, alongside home and away scores. A java.util.Timer fires every second and
 * posts each tick to the UI thread. There a three-phase state machine (0 countdown, 1 period, 2
 * rest) advances counters held in shared fields and rewrites mainTimerText. A TextWatcher on that
 * text turns each change into scorebox commands and tones through the host activity, so the
 * display update drives all output. Period length, period count and rest length live in
 * "MyScoreBoardMode" preferences and are edited in picker dialogs that reset an active run through
 * the replay button.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

/**
 * Lifecycle order matters: onCreateView creates savedState, resolves host and finds every view,
 * and onActivityCreated and onResume both use them, so they rely on it having run first.
 */
public class ScoreboardFragment extends Fragment {
    TextView mainTimerText;
    TextView elapsedText;
    TextView versusText;
    TextView homeScoreText;
    TextView awayScoreText;
    TextView intervalCountText;
    TextView intervalText;
    TextView numOfIntervalsText;
    TextView restText;
    TextView timerModeText;
    ImageButton settingButton;
    ImageButton volumeButton;
    ImageButton pauseButton;
    ImageButton playButton;
    ImageButton replayButton;
    ImageButton saveButton;
    ImageButton upButton;
    ImageButton downButton;

    ImageButton homeMinusButton;
    Button homePlus1Button;
    Button homePlus2Button;
    Button homePlus3Button;
    ImageButton awayMinusButton;
    Button awayPlus1Button;
    Button awayPlus2Button;
    Button awayPlus3Button;

    int intervalSeconds = 0; // length of the current period or rest, in seconds.
    /**
     * Length of the pre-start countdown in seconds, refreshed from host.getPreludeSeconds() in
     * onResume when no run is active, on play when no timer runs, and on replay; with 0 the first
     * tick shows GO at once.
     */
    int countdownStart = 0;
    int periodElapsed = 0; // time elapsed within a period, in seconds.
    /**
     * Phase 0 tick counter; startTimer sets it to -1 so the immediate first tick raises it to 0
     * and displays the whole countdownStart. With countdownStart 3 the display reads 3, 2, 1 and
     * then GO on the fourth tick, when countdownTicks equals countdownStart.
     */
    int countdownTicks = 0;
    int totalElapsed = 0; // total time elapsed over all periods and rests, in seconds.
    /**
     * periodIndex counts periods finished since the last replay and is not reset when a run ends.
     * periodOffset records periodIndex at the end of the last completed run, so periodIndex + 1 -
     * periodOffset is the 1-based period number within the current run. With 4 periods a finished
     * run leaves both at 4, and the next run's first period shows 4 + 1 - 4 = 1.
     */
    int periodIndex = 0;
    int periodOffset = 0;
    /**
     * Scores have no upper bound in memory or on screen; only the strings sent to the scorebox
     * clamp them to 99, and the minus listeners keep them at 0 or more.
     */
    int homeScore = 0;
    int awayScore = 0;

    /**
     * While true the Timer keeps firing each second but every tick skips all work, so time stands
     * still without cancelling the Timer.
     */
    boolean paused = false;
    /**
     * Shared by both time dialogs: intervalZero tracks whether the minutes picker reads 0 and
     * restZero whether the seconds picker does, and OK is disabled while both are true. Each
     * dialog seeds them from its own text when it opens.
     */
    boolean intervalZero = true;
    boolean restZero = true;
    /**
     * One of "play", "pause" or "replay", set together with the matching button state and saved
     * under "playMode" in onSaveInstanceState.
     */
    private String playMode = "replay";
    private int phase = 0; // 0 = Clock countdown, 1 = Interval timer, 2 = Rest interval timer

    private int spareCounterA = 0; // Spare counters.
    private int spareCounterB = 0;

    /**
     * A new Timer is made on each startTimer call and stopTimer cancels it; a cancelled
     * java.util.Timer rejects new tasks, so each start needs a fresh one.
     */
    Timer ticker;
    /**
     * The hosting activity cast to TimerCallback in onCreateView. Every query about the running
     * flag, count direction, beep, volume and time text, and every scorebox command and tone, goes
     * through it.
     */
    TimerCallback host;
    /**
     * A fresh empty Bundle made in onCreateView; onActivityCreated reads "playMode" from it,
     * falling back to the current field.
     */
    Bundle savedState;
    /**
     * Reassigned before each use: "MyScoreBoardMode" holds period length, period count and rest
     * length, while "MyPref" holds saved sets, the volume flag and the count direction flag.
     */
    SharedPreferences prefs;

    RotateAnimation rotateAnimation;

    /**
     * Every score listener follows the same steps: change one score, show it, and in timer-display
     * mode send both scores as two-digit fields. For example, home 105 and away 7 produce the
     * command "E99oo07C".
     */
    View.OnClickListener homePlus1Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            homeScore++;
            homeScoreText.setText(String.valueOf(homeScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    /**
     * Same as the +1 listener but adds 2; a score of 98 becomes 100 on screen and 99 in the
     * command.
     */
    View.OnClickListener homePlus2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            homeScore += 2;
            homeScoreText.setText(String.valueOf(homeScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    /**
     * Adds 3; like the others it leaves the away score untouched but resends it.
     */
    View.OnClickListener homePlus3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            homeScore += 3;
            homeScoreText.setText(String.valueOf(homeScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    View.OnClickListener homeMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Decrements only when above 0, yet still redisplays and resends, so a press at 0
            // repeats the current scores.
            if (homeScore > 0)
                homeScore--;
            homeScoreText.setText(String.valueOf(homeScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    /**
     * The away listeners mirror the home ones, changing awayScore and awayScoreText instead.
     */
    View.OnClickListener awayPlus1Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            awayScore++;
            awayScoreText.setText(String.valueOf(awayScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    View.OnClickListener awayPlus2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            awayScore += 2;
            awayScoreText.setText(String.valueOf(awayScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    View.OnClickListener awayPlus3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            awayScore += 3;
            awayScoreText.setText(String.valueOf(awayScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };
    /**
     * As with home, the away score stops at 0.
     */
    View.OnClickListener awayMinusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (awayScore > 0)
                awayScore--;
            awayScoreText.setText(String.valueOf(awayScore));
            // scores are clamped to 99 for the 2-digit scorebox
            if (host.isTimerDisplayMode()) {
                host.sendCommand(String.format(Locale.US, "E%02doo%02dC", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore));
            }
        }
    };

    /**
     * Runs after every change of mainTimerText, which the tick updates each second, so scorebox
     * commands and tones follow the display. It acts only while host.isRunning() and branches on
     * phase. Each tick sets the text before moving to the next phase or index. So the watcher
     * still sees the ending phase, periodElapsed equal to intervalSeconds and the old periodIndex.
     */
    private TextWatcher mainTimerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int tempIndex = periodIndex;
            if (host.isRunning() && phase == 0) {
                // In phase 0 the text is either GO, set on the tick that ends the countdown, or
                // the count remaining; GO sends zeroed scores, with the B suffix when the clock
                // beep is on.
                if (s.toString().equals("GO")) {
                    if (host.isTimerDisplayMode())
                        host.sendCommand(host.isClockBeepOn() ? "E00oo00B" : "E00oo00C");
                } else {
                    // Remaining values 3, 2 and 1 may carry the B suffix; larger values are sent
                    // with C.
                    if ((Integer.valueOf(s.toString()) < 4)) {
                        if (host.isTimerDisplayMode())
                            host.sendCommand("E" + String.format(Locale.US, (host.isClockBeepOn() && (countdownStart != countdownTicks)) ? "%02dooooB" : "%02dooooC", Integer.valueOf(s.toString())));
                    } else if (host.isTimerDisplayMode())
                        host.sendCommand("E" + String.format(Locale.US, "%02dooooC", Integer.valueOf(s.toString())));
                }
                // The tone index is the seconds left when three or fewer remain, else -1. With
                // countdownStart 10, the tick at countdownTicks 7 sends 3 and the GO tick sends 0;
                // the ticks before send -1.
                host.sendTone(((countdownStart - countdownTicks) <= 3) ? (countdownStart - countdownTicks) : -1, host.getAudioType());
            } else {
                // During a period both scores are sent on every tick, so the scorebox is refreshed
                // each second.
                if (host.isRunning() && phase == 1) {
                    // send scores to scorebox. create the command string, depending on whether output is to be a beep.
                    String beepChar = ((periodElapsed == intervalSeconds) && host.isClockBeepOn()) ? "B" : "C";
                    if (host.isTimerDisplayMode())
                        host.sendCommand(String.format(Locale.US, "E%02doo%02d", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore) + beepChar);
                    // send tones at the end of the period.
                    if (periodElapsed == intervalSeconds) {
                        // check for end of last interval
                        if (periodIndex + 1 - periodOffset == Integer.valueOf(numOfIntervalsText.getText().toString())) {
                            // periodIndex is not yet incremented when this runs, so the test above
                            // compares the number of the period just ended with the count shown.
                            // With 4 periods and periodOffset 0, the end of period 4 gives 3 + 1 -
                            // 0 = 4, a match, and the end-of-workout tone plays.
                            host.sendTone(5, host.getAudioType()); // end-of-workout
                            // check for a zero-length rest
                        } else if ((host.parseMinutes(restText.getText().toString()) == 0) && (host.parseSeconds(restText.getText().toString()) == 0)) {
                            // Reached when the rest text parses to zero minutes and zero seconds;
                            // the tick then moves straight into the next period, so the new-period
                            // tone plays now.
                            host.sendTone(0, host.getAudioType()); // new interval start, no rest
                        } else {
                            // Tone 4 marks a period end followed by a rest; the rest end later
                            // sends tone 0 in the phase 2 branch.
                            host.sendTone(4, host.getAudioType()); // new interval start, rest interval to follow
                        }
                    }
                } else if (host.isRunning() && phase == 2) {
                    // at the end of a rest interval, play the tone here as well.
                    String beepChar = ((periodElapsed == intervalSeconds) && host.isClockBeepOn()) ? "B" : "C";
                    // The rest ends on the tick where periodElapsed reaches the rest length; that
                    // same tick also pauses the run before the next period.
                    if (periodElapsed == intervalSeconds) {
                        host.sendTone(0, host.getAudioType());
                    }
                    if (host.isTimerDisplayMode())
                        host.sendCommand(String.format(Locale.US, "E%02doo%02d", homeScore > 99 ? 99 : homeScore, awayScore > 99 ? 99 : awayScore) + beepChar);
                }
            }
        }
    };


    /**
     * Cancels and purges the Timer only when the host reports a run. The running flag is cleared
     * in either case, which makes the watcher ignore later text changes.
     */
    public void stopTimer() {
        if (host.isRunning()) {
            ticker.cancel();
            ticker.purge();
        }
        host.setRunning(false);
    }

    /**
     * Maps an action to button enablement: disabled buttons are tinted gray with SRC_IN and
     * enabled ones lose the tint. "play" leaves only pause usable, "pause" enables play and
     * replay, and "replay" enables only play; these three also store playMode. "indexUp" and
     * "indexDown" disable the button for the current count direction and enable the other, leaving
     * playMode alone. Other strings do nothing.
     */
    public void updateButtonStates(String action) {
        switch (action) {
            case "play":
                playMode = "play";
                pauseButton.setEnabled(true);
                pauseButton.clearColorFilter();
                playButton.setEnabled(false);
                playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
            case "pause":
                playMode = "pause";
                pauseButton.setEnabled(false);
                pauseButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(true);
                playButton.clearColorFilter();
                replayButton.setEnabled(true);
                replayButton.clearColorFilter();
                break;
            case "replay":
                playMode = "replay";
                pauseButton.setEnabled(false);
                pauseButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(true);
                playButton.clearColorFilter();
                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
            case "indexUp":
                upButton.setEnabled(false);
                upButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN); // disable if countdown up
                downButton.setEnabled(true);
                downButton.clearColorFilter();
                break;
            case "indexDown":
                downButton.setEnabled(false);
                downButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN); // disable if countdown down
                upButton.setEnabled(true);
                upButton.clearColorFilter();
                break;
            default:
                break;
        }
    }

    /**
     * The three getters read "MyScoreBoardMode" in private mode (0), defaulting to "15:00", 4
     * periods and "5:00", and leave prefs pointing at that file.
     */
    public String getInterval() {
        prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
        return prefs.getString("interval", "15:00");
    }

    public int getNumOfIntervals() {
        prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
        return prefs.getInt("numOfIntervals", 4);
    }

    public String getRestPerInterval() {
        prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
        return prefs.getString("restPerInterval", "5:00");
    }

    /**
     * Starts a fresh ticking run from phase-0 state. The running flag is set before the first
     * tick, periodElapsed is reset, and countdownTicks starts at -1 so the first tick shows the
     * whole countdown. totalElapsed, periodIndex, periodOffset and the scores carry over; only
     * replay zeroes them.
     */
    public void startTimer() {
        ticker = new Timer();
        host.setRunning(true);
        // Start the timer at 0.
        periodElapsed = 0;
        countdownTicks = -1;
        prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
        // The period count is captured once per start. The dialogs that change it reset a running
        // timer through replay, so a new value takes effect on the next start.
        final int numIntervals = prefs.getInt("numOfIntervals", 4);
        // Delay 0 and period 1000 ms: the first tick fires at once, then about every second. Ticks
        // run on the Timer's own thread, so each one posts its work to the UI thread, where all
        // fields and views are touched.
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // runOnUiThread needs an activity, so a tick that finds none does nothing.
                if (getActivity() != null) { // the fragment may be detached from its activity
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!paused) {
                                switch (phase) {
                                    case 0:
                                        countdownTicks++;
                                        // During the countdown the elapsed clock reads zero and
                                        // the period counter a dash.
                                        elapsedText.setText(R.string.timerZero);
                                        intervalCountText.setText(R.string.dash);
                                        // GO is displayed before phase changes, so the watcher
                                        // still handles it as phase 0 and sends the GO command and
                                        // tone 0.
                                        if (countdownTicks == countdownStart) {
                                            mainTimerText.setText(R.string.go);
                                            // set timer and move to interval
                                            int intervalMins = host.parseMinutes(intervalText.getText().toString());
                                            int intervalSecs = host.parseSeconds(intervalText.getText().toString());
                                            // Period length in seconds, read from the period text
                                            // when the countdown ends; 15 minutes and 0 seconds
                                            // give 900.
                                            intervalSeconds = intervalMins * 60 + intervalSecs;
                                            phase = 1;
                                        } else {
                                            mainTimerText.setText(String.valueOf(countdownStart - countdownTicks));
                                            if (host.isTimerDisplayMode())
                                                host.sendCommand("E" + String.format(Locale.US, "%02dooooC", countdownStart - countdownTicks));
                                        }
                                        break;
                                    case 1:
                                        // totalElapsed and periodElapsed each grow by one per
                                        // running tick; paused ticks add nothing.
                                        totalElapsed++;
                                        periodElapsed++;
                                        // isCountingUp selects count-up display (time elapsed) or
                                        // count-down display (time left). For example, with
                                        // intervalSeconds 900 and periodElapsed 61, the count-down
                                        // display shows "13:59" and the count-up display shows
                                        // "1:01".
                                        mainTimerText.setText((host.isCountingUp() ? String.format(Locale.US, "%d:%02d",
                                                periodElapsed / 60, periodElapsed % 60) : String.format(Locale.US, "%d:%02d",
                                                (intervalSeconds - periodElapsed) / 60, (intervalSeconds - periodElapsed) % 60)));
                                        // The total clock runs across periods and rests alike.
                                        elapsedText.setText(String.format(Locale.US, "%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountText.setText(String.valueOf(periodIndex + 1 - periodOffset));
                                        // The period ends on the tick where periodElapsed reaches
                                        // intervalSeconds, after that tick has shown the final
                                        // time, 0:00 when counting down. The watcher has already
                                        // reacted to the text set above, so the index and counter
                                        // changes below come after its tones.
                                        if (periodElapsed == intervalSeconds) {
                                            periodIndex++;
                                            periodElapsed = 0; //reset iterator
                                            // Run end: when the index reaches the count plus the
                                            // offset, the timer stops and periodOffset moves up so
                                            // numbering restarts at 1. The buttons switch to the
                                            // pause state and phase returns to the countdown,
                                            // while totalElapsed and the scores stay. The break
                                            // leaves the switch before the rest lookup, so a
                                            // one-period run has no rest.
                                            if (periodIndex == numIntervals + periodOffset) {
                                                stopTimer();
                                                periodElapsed = 0;
                                                countdownTicks = 0;
                                                periodOffset = periodIndex;
                                                playMode = "pause";
                                                updateButtonStates(playMode);
                                                phase = 0;
                                                break;
                                            }
                                            // Rest length in seconds; a zero rest keeps the run in
                                            // phase 1 and starts the next period at once with the
                                            // period length reloaded.
                                            int intervalMins = host.parseMinutes(restText.getText().toString());
                                            int intervalSecs = host.parseSeconds(restText.getText().toString());
                                            intervalSeconds = intervalMins * 60 + intervalSecs;
                                            if (intervalSeconds == 0) {
                                                intervalMins = host.parseMinutes(intervalText.getText().toString());
                                                intervalSecs = host.parseSeconds(intervalText.getText().toString());
                                                intervalSeconds = intervalMins * 60 + intervalSecs;
                                                phase = 1;
                                                break;
                                            }
                                            // A nonzero rest begins on the next tick, with
                                            // intervalSeconds now holding the rest length and
                                            // periodElapsed at 0.
                                            phase = 2;
                                        }
                                        break;
                                    case 2:
                                        // Rest ticks count toward totalElapsed but not toward any
                                        // period, and the period counter shows a dash.
                                        totalElapsed++;
                                        periodElapsed++;
                                        mainTimerText.setText((host.isCountingUp() ? String.format(Locale.US, "%d:%02d",
                                                periodElapsed / 60, periodElapsed % 60) : String.format(Locale.US, "%d:%02d",
                                                (intervalSeconds - periodElapsed) / 60, (intervalSeconds - periodElapsed) % 60)));
                                        elapsedText.setText(String.format(Locale.US, "%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountText.setText(R.string.dash); // rest phase: "-" instead of period.
                                        // At rest end the period length is reloaded, and paused
                                        // plus the pause button state hold the next period until
                                        // play is pressed. The Timer keeps running, so play only
                                        // has to clear paused.
                                        if (periodElapsed == intervalSeconds) {
                                            periodElapsed = 0; //reset iterator
                                            int intervalMins = host.parseMinutes(intervalText.getText().toString());
                                            int intervalSecs = host.parseSeconds(intervalText.getText().toString());
                                            intervalSeconds = intervalMins * 60 + intervalSecs;
                                            paused = true;
                                            updateButtonStates("pause");
                                            phase = 1;
                                        }
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    /**
     * Restores button states from savedState, the bundle made in onCreateView, not from
     * savedInstanceState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateButtonStates(savedState.getString("playMode", playMode));
    }

    /**
     * Inflates the layout, fixes the screen to sensor-driven landscape, resolves the host and
     * wires every button, settings text and the main timer watcher. The watcher is attached last
     * and no text is set before it, so building the view sends nothing to the scorebox.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.scoreboard_fragment_layout, container, false);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        savedState = new Bundle();
        if (v != null) {
            v.setBackgroundColor(Color.WHITE);
        }
        // Throws ClassCastException if the activity does not implement TimerCallback.
        host = (TimerCallback) getActivity();

        settingButton = (ImageButton) v.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) v.findViewById(R.id.btnVolume);
        pauseButton = (ImageButton) v.findViewById(R.id.btnPause);
        playButton = (ImageButton) v.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) v.findViewById(R.id.btnReplay);
        saveButton = (ImageButton) v.findViewById(R.id.btnSave);
        upButton = (ImageButton) v.findViewById(R.id.btnUp); // "+" iconic imagebutton
        downButton = (ImageButton) v.findViewById(R.id.btnDown); // "-" iconic imagebutton

        versusText = (TextView) v.findViewById(R.id.txtVS);
        mainTimerText = v.findViewById(R.id.mainTimer);
        elapsedText = v.findViewById(R.id.elapsedTimer);
        intervalCountText = (TextView) v.findViewById(R.id.txtIntervalCount);
        numOfIntervalsText = v.findViewById(R.id.numOfIntervals);
        intervalText = v.findViewById(R.id.interval);
        restText = v.findViewById(R.id.restPerInterval);


        settingButton.setOnClickListener(settingClickListener);
        // Both a touch and a click listener are set; the touch listener plays the rotation and
        // returns false, so the click still reaches settingClickListener.
        settingButton.setOnTouchListener(settingTouchListener);
        volumeButton.setOnClickListener(volumeClickListener);

        saveButton.setOnClickListener(saveClickListener);
        timerModeText = (TextView) v.findViewById(R.id.txtTimerMode);
        upButton.setOnClickListener(indexUpListener);
        downButton.setOnClickListener(indexDownListener);
        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);
        // The three settings texts open their dialogs from touch listeners rather than click
        // listeners.
        intervalText.setOnTouchListener(intervalTouchListener);
        numOfIntervalsText.setOnTouchListener(numOfIntervalsTouchListener);
        restText.setOnTouchListener(restTouchListener);

        //scoreboard 'nub' buttons...
        homeScoreText = v.findViewById(R.id.txtHomeScores);
        awayScoreText = v.findViewById(R.id.txtAwayScores);
        homePlus1Button = v.findViewById(R.id.btnHomePlus1);
        homePlus2Button = v.findViewById(R.id.btnHomePlus2);
        homePlus3Button = v.findViewById(R.id.btnHomePlus3);
        homeMinusButton = v.findViewById(R.id.btnHomeMinus1);
        awayPlus1Button = v.findViewById(R.id.btnAwayPlus1);
        awayPlus2Button = v.findViewById(R.id.btnAwayPlus2);
        awayPlus3Button = v.findViewById(R.id.btnAwayPlus3);
        awayMinusButton = v.findViewById(R.id.btnAwayMinus1);

        homePlus1Button.setOnClickListener(homePlus1Listener);
        homePlus2Button.setOnClickListener(homePlus2Listener);
        homePlus3Button.setOnClickListener(homePlus3Listener);
        homeMinusButton.setOnClickListener(homeMinusListener);
        awayPlus1Button.setOnClickListener(awayPlus1Listener);
        awayPlus2Button.setOnClickListener(awayPlus2Listener);
        awayPlus3Button.setOnClickListener(awayPlus3Listener);
        awayMinusButton.setOnClickListener(awayMinusListener);

        mainTimerText.addTextChangedListener(mainTimerWatcher);
        return v; // return the inflated view.
    }

    /**
     * Stops the Timer so no further ticks are posted once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }


    /**
     * Reloads the three settings from preferences each time the fragment resumes. When no run is
     * active it also refreshes the countdown length, shows the replay button state and resets the
     * scorebox.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Load the saved preference values.
        intervalText.setText(getInterval());
        if (!host.isRunning()) {
            countdownStart = host.getPreludeSeconds();
            updateButtonStates("replay");
            if (host.isTimerDisplayMode()){
                host.sendCommand("E00oo00C"); // reset the scoreboard
            }
        }
        numOfIntervalsText.setText(String.valueOf(getNumOfIntervals()));
        // With one period the run ends before any rest, so the rest setting is disabled and
        // grayed.
        if (getNumOfIntervals() == 1) {
            restText.setEnabled(false);
            restText.setTextColor(Color.LTGRAY);
        } else {
            restText.setEnabled(true);
            restText.setTextColor(Color.BLACK);
        }
        restText.setText(getRestPerInterval());
        homeScoreText.setText(String.valueOf(homeScore));
        awayScoreText.setText(String.valueOf(awayScore));
        // Sets the up and down buttons from the host's count direction, separately from the play
        // buttons set above.
        updateButtonStates(host.isCountingUp() ? "indexUp" : "indexDown");
        // Redraws the main display from current state: the count remaining in phase 0, otherwise
        // the period or rest time in the current direction. For example, countdownStart 5 with
        // countdownTicks 2 shows 3.
        mainTimerText.setText(phase==0 ? String.valueOf(countdownStart-countdownTicks) : (host.isCountingUp() ? String.format(Locale.US, "%d:%02d",
                periodElapsed / 60, periodElapsed % 60) : String.format(Locale.US, "%d:%02d",
                (intervalSeconds - periodElapsed) / 60, (intervalSeconds - periodElapsed) % 60)));
        volumeButton.setImageResource((host.isVolumeOn()) ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
    }

    /**
     * Stores playMode under the key onActivityCreated reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playMode", playMode);
    }

    /**
     * Each touch event builds a new 30 to 90 degree rotation about the icon's center lasting 500
     * ms.
     */
    View.OnTouchListener settingTouchListener = new View.OnTouchListener() {
        // rotate the settings icon on touch
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rotateAnimation = new RotateAnimation(30, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500L);
            settingButton.startAnimation(rotateAnimation);
            return false;
        }
    };

    /**
     * Opening settings is delegated to the host's showFragment.
     */
    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showFragment(12);
        }
    };

    /**
     * Opens a custom dialog asking for a title and saves the current settings as a record
     * "Scoreboard;title;period;count;rest" in the tab-separated "mySavedSet" string of "MyPref".
     * OK and Cancel are buttons inside the inflated layout, not dialog buttons, so each dismisses
     * the dialog itself.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            android.support.v7.app.AlertDialog.Builder saveBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            LayoutInflater saveInflater = ScoreboardFragment.this.getActivity().getLayoutInflater();
            View view = saveInflater.inflate(R.layout.save_input_dialog, null);

            final EditText titleInput = (EditText) view.findViewById(R.id.txtSaveTitle);
            // The filter keeps ';' and tab out of the title so the record's fields and the list's
            // separators stay distinct.
            titleInput.setFilters(new InputFilter[]{titleFilter});


            Button btnOK = (Button) view.findViewById(R.id.btnSaveDialogOK);
            Button btnCancel = (Button) view.findViewById(R.id.btnSaveDialogCANCEL);

            saveBuilder.setView(view);

            final android.support.v7.app.AlertDialog dialog = saveBuilder.create();
            dialog.show();

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // First, check the dupes
                    boolean dup = false;
                    int cnt = 0;
                    // Finds a record whose second field equals the title. cnt counts every item,
                    // empty ones included, so on a match it is that record's index in splitSet.
                    // With nothing saved, split yields one empty item, which the length check
                    // skips.
                    prefs = getActivity().getSharedPreferences("MyPref", 0);
                    String savedSet = prefs.getString("mySavedSet", "");
                    List<String> splitSet = new ArrayList<String>(Arrays.asList(savedSet.split("\t")));
                    for (String item : splitSet) {
                        if (item.length() > 0) {
                            if (item.split(";")[1].equals(titleInput.getText().toString())) {
                                dup = true;
                                break;
                            }
                        }
                        cnt++;
                    }
                    String item = numOfIntervalsText.getText().toString();
                    //If would overwrite a saved setting, pull from array first.
                    if (dup) {
                        // A duplicate title replaces the old record in place, keeping its
                        // position; otherwise the record is appended.
                        splitSet.remove(cnt);
                        splitSet.add(cnt, "Scoreboard;" + titleInput.getText().toString() + ";" + intervalText.getText().toString() + ";" + numOfIntervalsText.getText().toString() + ";" + restText.getText().toString());
                        //if not overwriting, append to the array.
                    } else {
                        splitSet.add("Scoreboard;" + titleInput.getText().toString() + ";" + intervalText.getText().toString() + ";" + numOfIntervalsText.getText().toString() + ";" + restText.getText().toString());
                    }
                    // finally, rejoin the array.
                    String newSavedSet = TextUtils.join("\t", splitSet);
                    // The joined string replaces the whole saved list; with record A already
                    // stored, saving B stores A's record, a tab, then B's record.
                    prefs.edit().putString("mySavedSet", newSavedSet).apply();
                    // The title label shows the name just saved.
                    timerModeText.setText(titleInput.getText().toString());

                    dialog.dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    };

    /**
     * Drops each comma, semicolon and tab from an inserted piece of text, because ';' and tab
     * separate the saved-set fields. Returning null accepts the input unchanged.
     */
    InputFilter titleFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence cs, int start,
                                   int end, Spanned spanned, int dStart, int dEnd) {
            // Typing or pasting "a;b,c" inserts "abc"; text without these characters is left as
            // typed.
            String kept = ("" + cs).replaceAll("[,;\t]", "");
            if (cs != null && !kept.equals("" + cs)) {
                return kept;
            }
            return null;
        }
    };

    /**
     * Toggles from the host's current volume state: the icon and the "volumeUpPref" flag in
     * "MyPref" flip to the opposite.
     */
    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            if (!host.isVolumeOn()) {
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();
            } else {
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();
            }
        }
    };

    /**
     * Pausing only sets the flag; the Timer keeps firing and each tick returns at once.
     */
    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateButtonStates("pause");
            paused = true;
        }
    };

    /**
     * Starts a new Timer only when none is running, refreshing the countdown length first. When a
     * run is active, for example after a rest ended and paused it, clearing paused resumes it on
     * the next tick.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateButtonStates("play");
            if (!host.isRunning()) {
                countdownStart = host.getPreludeSeconds();
                startTimer();
            }
            paused = false;
        }
    };

    /**
     * Resets a run completely. The Timer is stopped before any text is set, so the watcher, which
     * acts only while running, sends nothing for these updates; the explicit command resets the
     * scorebox instead. Scores, counters, index, offset and phase return to zero and the period
     * length is reloaded. The three settings dialogs call this through performClick while a run is
     * active.
     */
    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            playMode = "replay";
            updateButtonStates(playMode);
            paused = false;
            stopTimer();
            homeScore = 0;
            awayScore = 0;
            if (host.isTimerDisplayMode())
                host.sendCommand("E00oo00C");
            homeScoreText.setText(String.valueOf(homeScore));
            awayScoreText.setText(String.valueOf(awayScore));
            periodElapsed = 0; // reset the timer to 0
            countdownTicks = 0;
            countdownStart = host.getPreludeSeconds();
            periodIndex = 0;
            periodOffset = 0;
            totalElapsed = 0;
            phase = 0;
            int intervalMins = host.parseMinutes(intervalText.getText().toString());
            int intervalSecs = host.parseSeconds(intervalText.getText().toString());
            intervalSeconds = (intervalMins * 60) + intervalSecs;
            // Shows the countdown when one is set; with countdownStart 0 it shows the period time
            // instead, 0:00 counting up or 15:00 counting down for a 15:00 period.
            mainTimerText.setText(phase==0 && (countdownStart!=0) ? String.valueOf(countdownStart-countdownTicks) : (host.isCountingUp() ? String.format(Locale.US,
                    "%d:%02d", periodElapsed / 60, periodElapsed % 60) : String.format(Locale.US, "%d:%02d",
                    (intervalSeconds - periodElapsed) / 60, (intervalSeconds - periodElapsed) % 60)));
            elapsedText.setText(R.string.timerZero);
            intervalCountText.setText(R.string.dash);
        }
    };

    /**
     * Records count-up in "indexUpPref" and, outside the countdown, redraws the elapsed time at
     * once rather than on the next tick. During phase 0 the display keeps the countdown number.
     */
    View.OnClickListener indexUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateButtonStates("indexUp");
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            prefs.edit().putBoolean("indexUpPref", true).apply();
            if (phase != 0) {
                mainTimerText.setText(String.format(Locale.US, "%d:%02d", periodElapsed / 60, periodElapsed % 60));
            }
        }
    };

    /**
     * Mirror of the up listener: stores false and redraws the time left, so intervalSeconds 300
     * and periodElapsed 45 show 4:15.
     */
    View.OnClickListener indexDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateButtonStates("indexDown");
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            prefs.edit().putBoolean("indexUpPref", false).apply();
            if (phase != 0) {
                mainTimerText.setText(String.format(Locale.US, "%d:%02d", (intervalSeconds - periodElapsed) / 60, (intervalSeconds - periodElapsed) % 60));
            }
        }
    };

    /**
     * Opens a minutes:seconds picker for the period length, seeded from the current text, with
     * minutes 0 to 99 and seconds 0 to 59. FOCUS_BLOCK_DESCENDANTS keeps the pickers from taking
     * keyboard input. Returning false lets the touch continue to the view.
     */
    View.OnTouchListener intervalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning()) {
                // The toast only warns; the reset happens if OK is pressed.
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            final android.support.v7.app.AlertDialog.Builder intervalDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            intervalDialog.setTitle("Period duration:");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout parentLayout = new LinearLayout(getActivity());
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.setLayoutParams(params);
            parentLayout.setGravity(Gravity.CENTER);

            String intervalValue = intervalText.getText().toString();
            final NumberPicker intervalMin = new NumberPicker(getActivity());
            intervalMin.setMaxValue(99);
            intervalMin.setMinValue(0);
            intervalMin.setValue(host.parseMinutes(intervalValue));
            intervalMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Seeds the shared zero flags from the current value for the OK-button check below.
            intervalZero = (host.parseMinutes(intervalValue) == 0);

            TextView separator = new TextView(getActivity());
            separator.setText(":");
            separator.setPadding(16, 0, 16, 0);
            separator.setGravity(Gravity.CENTER);
            separator.setTextSize(18);

            final NumberPicker intervalSec = new NumberPicker(getActivity());
            intervalSec.setMaxValue(59);
            intervalSec.setMinValue(0);
            intervalSec.setValue(host.parseSeconds(intervalValue));
            intervalSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            restZero = (host.parseSeconds(intervalValue) == 0);


            parentLayout.addView(intervalMin);
            parentLayout.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentLayout.addView(intervalSec);
            intervalDialog.setView(parentLayout);
            intervalDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An active run is reset through replay; otherwise the buttons go to the pause
                    // state, which enables both play and replay.
                    if (host.isRunning()) {
                        replayButton.performClick();
                    } else {
                        playMode = "pause";
                        updateButtonStates(playMode);
                    }
                    // The tick and replay reparse this text, so the new length applies from the
                    // next countdown end or replay.
                    intervalText.setText(host.formatTime(intervalMin.getValue(), intervalSec.getValue()));
                    prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
                    // The text as formatted by formatTime is what gets persisted, and getInterval
                    // reads it back on resume.
                    prefs.edit().putString("interval", intervalText.getText().toString()).apply();
                    dialog.dismiss();
                }
            });
            intervalDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //changes not applied
                    dialog.cancel();
                }
            });
            // An AlertDialog's getButton returns its OK button only after show(), so the value
            // listeners that use it are set afterwards.
            final android.support.v7.app.AlertDialog dialog = intervalDialog.create();
            dialog.show();

            // disable OK while both minutes and seconds are zero
            intervalMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                {
                    // OK stays disabled while both pickers read 0, re-checked on every change of
                    // either picker.
                    intervalZero = (newVal == 0);
                    if (intervalZero && restZero) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }

                }
            });
            intervalSec.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                {
                    restZero = (newVal == 0);
                    if (intervalZero && restZero) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }

                }
            });
            return false;
        }
    };

    /**
     * Picker for the period count, 1 to 99, seeded by parsing the current text as an integer.
     */
    View.OnTouchListener numOfIntervalsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Number of periods:");
            final NumberPicker np = new NumberPicker(getActivity());
            np.setMaxValue(99);
            np.setMinValue(1);
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            np.setValue(Integer.valueOf(numOfIntervalsText.getText().toString()));
            builder.setView(np);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (host.isRunning()) {
                        replayButton.performClick();
                    } else {
                        updateButtonStates("pause");
                        playMode = "pause";
                    }
                    final String item = String.valueOf(np.getValue());
                    numOfIntervalsText.setText(item);
                    // Same rule as onResume: a single period disables and grays the rest setting.
                    if (np.getValue() == 1) {
                        restText.setEnabled(false);
                        restText.setTextColor(Color.LTGRAY);
                    } else {
                        restText.setEnabled(true);
                        restText.setTextColor(Color.BLACK);
                    }
                    prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
                    // Stored as an int under "numOfIntervals"; startTimer reads this key, while
                    // the watcher's last-period check reads the text.
                    prefs.edit().putInt("numOfIntervals", np.getValue()).apply();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //changes not applied
                    dialog.cancel();
                }
            });
            builder.create().show();
            return false;
        }
    };

    /**
     * Rest-length dialog built like the period one, with the same 0 to 99 minute and 0 to 59
     * second ranges. It reuses the shared intervalZero and restZero flags for its minutes and
     * seconds pickers, so opening it reseeds them from the rest text.
     */
    View.OnTouchListener restTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            final android.support.v7.app.AlertDialog.Builder restDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
            restDialog.setTitle("Rest between periods:");
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final LinearLayout parentLayout = new LinearLayout(getActivity());
            parentLayout.setOrientation(LinearLayout.HORIZONTAL);
            parentLayout.setLayoutParams(params);
            parentLayout.setGravity(Gravity.CENTER);

            String restValue = restText.getText().toString();
            final NumberPicker restMin = new NumberPicker(getActivity());
            restMin.setMaxValue(99);
            restMin.setMinValue(0);
            restMin.setValue(host.parseMinutes(restValue));
            restMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            intervalZero = (host.parseMinutes(restValue) == 0);

            TextView separator = new TextView(getActivity());
            separator.setText(":");
            separator.setPadding(16, 0, 16, 0);
            separator.setGravity(Gravity.CENTER);
            separator.setTextSize(18);

            final NumberPicker restSec = new NumberPicker(getActivity());
            restSec.setMaxValue(59);
            restSec.setMinValue(0);
            restSec.setValue(host.parseSeconds(restValue));
            restSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            restZero = (host.parseSeconds(restValue) == 0);


            parentLayout.addView(restMin);
            parentLayout.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentLayout.addView(restSec);
            restDialog.setView(parentLayout);

            restDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (host.isRunning()) {
                        // Same reset-or-pause choice as the other dialogs, made before the new
                        // rest text is written.
                        replayButton.performClick();
                    } else {
                        updateButtonStates("pause");
                        playMode = "pause";
                    }
                    restText.setText(host.formatTime(restMin.getValue(), restSec.getValue()));
                    prefs = getActivity().getSharedPreferences("MyScoreBoardMode", 0);
                    // Stored under "restPerInterval"; the tick rereads restText at each period
                    // end, so a new rest applies from the next period end.
                    prefs.edit().putString("restPerInterval", restText.getText().toString()).apply();
                    dialog.dismiss();
                }
            });
            restDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //changes not applied
                    dialog.cancel();
                }
            });
            final android.support.v7.app.AlertDialog dialog = restDialog.create();
            dialog.show();

            // disable OK while both minutes and seconds are zero
            restMin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                {
                    // As in the period dialog, OK is disabled while both rest pickers read 0.
                    intervalZero = (newVal == 0);
                    if (intervalZero && restZero) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
            restSec.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
            {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal)
                {
                    restZero = (newVal == 0);
                    if (intervalZero && restZero) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
            return false;

        }
    };
}
