/*
 * Runs a round timer: an optional countdown, then rounds that may alternate with rests, driven by
 * a java.util.Timer that fires once a second and posts each tick to the UI thread. Each tick
 * advances a phase state machine (countdown, round, rest) and writes the new time into
 * mainTimerView. A TextWatcher on that view turns every new text into a display command and a tone
 * request for the host activity, so the shown text drives all external output. Round length, round
 * count and rest are edited in picker dialogs and stored in the "MyRoundMode" preferences, which
 * the tick reads again at each boundary. Play, pause and replay enable one another through
 * setPlayMode, and a save dialog adds or replaces a named entry in a tab-separated list in
 * "MyPref".
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.Context;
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

/**
 * Needs a host activity that implements TimerCallback: onCreateView casts getActivity() to it, and
 * every timing, tone and display call goes through that host.
 */
public class RoundTimerFragment
        extends Fragment
{

    ImageButton settingButton;
    ImageButton volumeButton;
    ImageButton pauseButton;
    ImageButton playButton;
    ImageButton replayButton;

    ImageButton indexUpButton;
    ImageButton indexDownButton;

    ImageButton saveButton;

    TextView mainTimerView;
    TextView elapsedTimerView;
    TextView intervalCountView;
    TextView numOfIntervalsView;
    TextView intervalView;
    TextView restPerIntervalView;
    TextView timerModeView;

    /**
     * A new Timer is created by each startTimer call; stopTimer cancels it only while
     * host.isRunning() reports true.
     */
    Timer timer;
    /**
     * Length in seconds of the current round or rest, as returned by host.parseTotalSeconds; the tick
     * compares intervalElapsed against it for equality.
     */
    int intervalTarget = 0;
    /**
     * Length of the pre-start countdown, taken from host.getPreludeSeconds(); the countdown shows
     * countdownSeconds - countdownTicks.
     */
    int countdownSeconds = 0;
    /**
     * Seconds counted in the current round or rest; it is reset to 0 at each boundary, so it never
     * reaches past intervalTarget while that target is at least 1.
     */
    int intervalElapsed = 0;
    /**
     * Counts countdown ticks; startTimer sets it to -1 so the first tick
     * brings it to 0 and shows the full countdown value.
     */
    int countdownTicks = 0;
    /**
     * Total seconds over all rounds and rests since startTimer; countdown ticks do not add to it.
     */
    int elapsedSeconds = 0;
    /**
     * Zero-based count of finished rounds; the tick adds 1 when a round ends, and the display
     * shows intervalIndex + 1 while a round runs.
     */
    int intervalIndex = 0;
    /**
     * While true the Timer keeps firing, but each tick skips all work, so pausing freezes every
     * counter without cancelling the Timer.
     */
    boolean paused = false;
    /**
     * This flag and the next hold the state of the round-length dialog; OK is disabled only while
     * both are true, which blocks a 0:00 round.
     */
    boolean intervalMinutesZero = true;
    boolean intervalSecondsZero = true;

    TimerCallback host;

    RotateAnimation spinAnimation;

    /**
     * One of "play", "pause" or "replay"; the index modes passed to setPlayMode leave it
     * unchanged, and onSaveInstanceState writes it to the Bundle.
     */
    private String playMode = "replay";
    private int phase = 0; // 0=countdown, 1=interval, 2=rest

    /**
     * Reassigned at each use to either the "MyPref" file (saved sets, volume, index direction) or
     * the "MyRoundMode" file (round settings).
     */
    SharedPreferences prefs;

    // watch for changes in the timer text view
    private TextWatcher timerTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // Runs on every change to mainTimerView, after the tick or a button has set the new text.
        // The tick sets the text before it moves to the next phase or resets intervalElapsed, so
        // here phase, intervalElapsed and intervalIndex still describe the second that was just
        // shown.
        public void afterTextChanged(Editable s) {

            // Copied before any checks; the tick has not yet raised intervalIndex for a round that
            // just ended, so tempIndex + 1 is the number of the round on screen.
            int tempIndex = intervalIndex;

            // if we're scanning, send a message equivalent to the text in the timer display
            if (host.isRunning() && phase == 0) { // countdown
                // The "GO" text arrives while phase is still 0, because the countdown tick sets it
                // before switching to phase 1.
                if (s.toString().equals("GO")) {
                    if (host.isTimerDisplayMode())
                        host.sendCommand(host.isClockBeepOn() ? "EGOooooB" : "EGOooooC");
                } else {
                    // For the numbers 3, 2 and 1 the last letter is B when the clock beep is on,
                    // else C; e.g. text "3" with beep on gives "E03ooooB". Higher numbers always
                    // end in C.
                    if (Integer.valueOf(s.toString()) < 4) {
                        if (host.isTimerDisplayMode())
                            host.sendCommand("E" + String.format(Locale.US,(host.isClockBeepOn() && countdownSeconds != countdownTicks ? "%02dooooB" : "%02dooooC"), Integer.valueOf(s.toString())));
                    } else {
                        if (host.isTimerDisplayMode())
                            host.sendCommand("E" + String.format(Locale.US,"%02dooooC", Integer.valueOf(s.toString())));
                    }
                }

                // Passes the remaining count when it is 3 or less, otherwise -1. With
                // countdownSeconds 10 the tone argument is -1 for the texts 10 down to 4, then 3,
                // 2, 1, and 0 on the GO tick.
                host.sendTone((countdownSeconds - countdownTicks <= 3 ? countdownSeconds - countdownTicks : -1), host.getAudioType());

            } else if (host.isRunning() && phase == 1) { // interval
                // B marks the last second of a round, sent only when the clock beep is on.
                String action = (intervalElapsed == intervalTarget && host.isClockBeepOn() ? "B" : "C");

                // Builds an eight-character command: E, two-digit round, two-digit minutes,
                // two-digit seconds, action letter. Round 1 showing 1:29 gives "E010129C". The "%
                // 100" keeps the round at two digits, so round 100 is sent as 00.
                if (host.isTimerDisplayMode())
                    host.sendCommand("E" + String.format(Locale.US, "%02d%02d%02d", (tempIndex+1) % 100, host.parseMinutes(s.toString()), host.parseSeconds(s.toString())) + action);

                // True on the tick that shows the round's last second, because the tick resets
                // intervalElapsed only after the text has been set.
                if (intervalElapsed == intervalTarget) {
                    // when an interval ends, check how many intervals remain to sound the appropriate alarm
                    if (!numOfIntervalsView.getText().toString().equals("\u221E")) {
                        // intervalIndex has not yet been raised here, so intervalIndex + 1 equals
                        // the shown round count exactly when the final round ends; this reads the
                        // view's text, not the stored preference.
                        if (intervalIndex+1 == Integer.valueOf(numOfIntervalsView.getText().toString())) {
                            host.sendTone(5, host.getAudioType()); // no more intervals are next
                        } else if (host.parseMinutes(restPerIntervalView.getText().toString()) == 0 && host.parseSeconds(restPerIntervalView.getText().toString()) == 0) {
                            host.sendTone(0, host.getAudioType()); // start the next interval though no rest is between
                        } else {
                            host.sendTone(4, host.getAudioType()); // a rest comes before the next interval
                        }
                    } else {
                        if (host.parseMinutes(restPerIntervalView.getText().toString()) == 0 && host.parseSeconds(restPerIntervalView.getText().toString()) == 0) {
                            host.sendTone(0, host.getAudioType()); // start the next interval though no rest is between
                        } else {
                            host.sendTone(4, host.getAudioType()); // a rest comes before the next interval
                        }
                    }
                }

            } else if (host.isRunning() && phase == 2) { // rest
                // Same end-of-period test as in a round: the rest's last second gives B when the
                // beep is on.
                String action = (intervalElapsed == intervalTarget && host.isClockBeepOn() ? "B" : "C");

                if (intervalElapsed == intervalTarget) // end of rest
                            host.sendTone(0, host.getAudioType());

                // A rest carries "--" in place of a round number, e.g. 0:30 left gives "E--0030C".
                if (host.isTimerDisplayMode())
                    host.sendCommand("E--" + String.format(Locale.US, "%02d%02d", host.parseMinutes(s.toString()), host.parseSeconds(s.toString())) + action);


            }
        }
    };

    View.OnTouchListener spinTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Turns the settings icon from 30 to 90 degrees about its centre over 500 ms.
            spinAnimation = new RotateAnimation(30, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setDuration(500);
            settingButton.startAnimation(spinAnimation);
            // Returning false leaves the touch unconsumed, so the click listener on the same
            // button still fires.
            return false;
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showFragment(12);
        }
    };

    /**
     * Opens a dialog for a title and stores the current round settings under that title in the
     * "mySavedSet" preference.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // inflate the dialog that will popup
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View promptView = getActivity().getLayoutInflater().inflate(R.layout.save_input_dialog, null);

            // get the title field
            final EditText title = (EditText) promptView.findViewById(R.id.txtSaveTitle);
            // Titles go through titleFilter, which strips the separators used in the stored
            // entries.
            title.setFilters(new InputFilter[] {titleFilter});

            // get the buttons
            final Button btnOK = (Button) promptView.findViewById(R.id.btnSaveDialogOK);
            final Button btnCANCEL = (Button) promptView.findViewById(R.id.btnSaveDialogCANCEL);

            // set that puppy to the builder...
            builder.setView(promptView);

            // ...and show it
            final AlertDialog dialog = builder.create();
            dialog.show();

            // listener for the OK button in the dialog
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entries in "mySavedSet" are separated by tabs, and the fields inside an
                    // entry by semicolons.
                    prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    String mySavedSet = prefs.getString("mySavedSet", "");

                    List<String> list = new ArrayList<>(Arrays.asList(mySavedSet.split("\t")));
                    int i = 0;
                    boolean alreadyExists = false;

                    // check if a timer with this name already exists
                    for (String timer : list) {
                        // Empty entries are skipped but still counted, so i stays the list
                        // position of the matched entry.
                        if (timer.length() > 0) {
                            String[] parts = timer.split(";");

                            // Field 1 of an entry is its title; the first entry with an equal
                            // title is the one replaced.
                            if (parts[1].equals(title.getText().toString())) {
                                alreadyExists = true;
                                break;
                            }
                        }
                        i++;
                    }

                    // The infinity sign on the rounds view is stored as "0", the same value the
                    // rounds dialog uses for unlimited rounds.
                    String displayRounds = numOfIntervalsView.getText().toString();

                    // An edit keeps the entry at its old position; a new title goes to the end.
                    // E.g. "Legs" with 0:45 rounds, unlimited count and 0:15 rest is stored as
                    // "Round;Legs;0:45;0;0:15".
                    if (alreadyExists) { // it exists, so do an edit
                        list.remove(i);
                        list.add(i, "Round;" + title.getText().toString() + ";" + intervalView.getText().toString() + ";" + (displayRounds.equals("\u221E") ? "0" : displayRounds) + ";" + restPerIntervalView.getText().toString());
                    } else { // it doesn't exist, so do an add
                        list.add("Round;" + title.getText().toString() + ";" + intervalView.getText().toString() + ";" + (displayRounds.equals("\u221E") ? "0" : displayRounds) + ";" + restPerIntervalView.getText().toString());
                    }

                    String newSavedSet = TextUtils.join("\t", list);

                    // Save the new string
                    prefs.edit().putString("mySavedSet", newSavedSet).apply();

                    // The saved title is then shown as the timer mode label.
                    timerModeView.setText(title.getText().toString());

                    dialog.dismiss();
                }
            });

            // listener for the CANCEL button in the dialog
            btnCANCEL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    };

    InputFilter titleFilter = new InputFilter() {
        @Override public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Drops the banned characters from the inserted text, typed or pasted.
            String kept = ("" + source).replaceAll("[,;\t]", "");
            // Returning the shortened text replaces what was typed; returning null tells the
            // framework to keep the inserted text as it is.
            if (source != null && !kept.equals("" + source))
                return kept;

            return null;
        }
    };

    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

            // The new volume state is the opposite of what host.isVolumeOn() reports now,
            // and it is saved as "volumeUpPref".
            if (host.isVolumeOn()) { // toggle OFF
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();
            } else { // toggle ON
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();
            }
        }
    };

    /**
     * Only sets the flag; the Timer keeps running and each tick returns without work until play
     * clears it.
     */
    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("pause");

            paused = true;
        }
    };

    /**
     * Clears pause; when a timer is still running this just resumes it, otherwise it starts a
     * fresh run from the countdown.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("play");

            paused = false;

            // only start a new timer when none is running
            if (host.isRunning()) {
                return;
            }

            // phase must be set to 0 before startTimer, which does not reset it.
            countdownSeconds = host.getPreludeSeconds();
            phase = 0;

            startTimer();
        }
    };

    /**
     * Stops the run and puts every counter and view back to the start state without starting a new
     * timer.
     */
    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("replay");

            phase = 0;
            // Stopping first clears the running flag, so the setText calls below do not reach the
            // watcher's send path; the single reset command is sent at the end instead.
            stopTimer();

            paused = false;
            intervalElapsed = 0;
            countdownSeconds = host.getPreludeSeconds();
            countdownTicks = 0;
            intervalIndex = 0;
            // Reads the stored round length, so a caller that saves a new length before clicking
            // replay sees it shown here.
            intervalTarget = host.parseTotalSeconds(getIntervalSetting());

            // Shows the countdown start when there is one; with no countdown it shows the round at
            // zero, e.g. a 1:30 round shows "0:00" counting up or "1:30" counting down.
            mainTimerView.setText(phase == 0 && countdownSeconds != 0 ? String.valueOf(countdownSeconds - countdownTicks)
                                                                 : (host.isCountingUp() ? String.format(Locale.US, "%d:%02d", intervalElapsed/60, intervalElapsed%60)
                                                                                    : String.format(Locale.US, "%d:%02d", (intervalTarget-intervalElapsed)/60, (intervalTarget-intervalElapsed)%60)));

            elapsedSeconds = 0;

            elapsedTimerView.setText(R.string.timerZero);
            intervalCountView.setText(R.string.dash);

            if (host.isTimerDisplayMode())
                host.sendCommand("E000000C");

        }
    };

    /**
     * Stores the up direction and, outside the countdown, redraws the current second as elapsed
     * time; while running the redraw also passes through the watcher.
     */
    View.OnClickListener indexUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("indexUp");

            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("indexUpPref", true).apply();

            if (phase != 0)
                mainTimerView.setText(String.format(Locale.US, "%d:%02d", intervalElapsed/60, intervalElapsed%60));
        }
    };

    /**
     * Stores the down direction and, outside the countdown, redraws the current second as time
     * left, intervalTarget - intervalElapsed.
     */
    View.OnClickListener indexDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("indexDown");

            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("indexUpPref", false).apply();

            if (phase != 0)
                mainTimerView.setText(String.format(Locale.US, "%d:%02d", (intervalTarget-intervalElapsed)/60, (intervalTarget-intervalElapsed)%60));
        }
    };

    /**
     * Opens the round-length dialog on touch; returning false leaves the event unconsumed.
     */
    View.OnTouchListener intervalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Round duration:");

            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER);

            // Both pickers start from the length shown in intervalView, read as minutes (0 to 99)
            // and seconds (0 to 59).
            String displayInterval = intervalView.getText().toString();

            final NumberPicker minutesPicker = new NumberPicker(getActivity());
            minutesPicker.setMaxValue(99);
            minutesPicker.setMinValue(0);
            minutesPicker.setValue(host.parseMinutes(displayInterval));
            minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The zero flags are seeded from the shown value so the first picker change compares
            // against the other picker's starting value.
            intervalMinutesZero = (host.parseMinutes(displayInterval) == 0);

            TextView sep = new TextView(getActivity());
            sep.setText(":");
            sep.setPadding(16, 0, 16, 0);
            sep.setGravity(Gravity.CENTER);
            sep.setTextSize(18);

            final NumberPicker secondsPicker = new NumberPicker(getActivity());
            secondsPicker.setMaxValue(59);
            secondsPicker.setMinValue(0);
            secondsPicker.setValue(host.parseSeconds(displayInterval));
            secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            intervalSecondsZero = (host.parseSeconds(displayInterval) == 0);



            layout.addView(minutesPicker);
            layout.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(secondsPicker);
            builder.setView(layout);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    intervalView.setText(host.formatTime(minutesPicker.getValue(), secondsPicker.getValue()));
                    // The length is saved before replay is clicked, so replay's getIntervalSetting
                    // reads the new value.
                    prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
                    prefs.edit().putString("interval", intervalView.getText().toString()).apply();
                    replayButton.performClick();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog alert = builder.create();
            alert.show();

            // The change listeners need the created dialog to reach its OK button, so they are
            // attached after show().
            minutesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                    intervalMinutesZero = (newVal == 0);

                    // OK is enabled whenever at least one picker is non-zero.
                    if (intervalMinutesZero && intervalSecondsZero) {
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });

            secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                    intervalSecondsZero = (newVal == 0);

                    if (intervalMinutesZero && intervalSecondsZero) {
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });

            return false;
        }
    };

    /**
     * Opens the round-count dialog; 0 on the picker means unlimited rounds.
     */
    View.OnTouchListener roundsTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Number of rounds:");

            final NumberPicker roundsPicker = new NumberPicker(getActivity());
            roundsPicker.setMaxValue(99);
            roundsPicker.setMinValue(0);
            roundsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
            // The picker starts from the stored count rather than from the view's text.
            roundsPicker.setValue(prefs.getInt("numOfIntervals", 1));

            builder.setView(roundsPicker);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (roundsPicker.getValue() == 0) {
                        numOfIntervalsView.setText("\u221E"); //infinity symbol
                    } else {
                        numOfIntervalsView.setText(String.valueOf(roundsPicker.getValue()));
                    }

                    // With exactly one round no rest can follow, so the rest field is disabled and
                    // greyed; every other count, including unlimited, enables it.
                    if (roundsPicker.getValue() == 1) {
                        restPerIntervalView.setEnabled(false);
                        restPerIntervalView.setTextColor(Color.LTGRAY);
                    } else {
                        restPerIntervalView.setEnabled(true);
                        restPerIntervalView.setTextColor(Color.BLACK);
                    }

                    // Replay does not read the round count, so saving it afterwards is enough for
                    // the next startTimer, which reads it then.
                    replayButton.performClick();

                    prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
                    prefs.edit().putInt("numOfIntervals", roundsPicker.getValue()).apply();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();

            return false;
        }
    };

    /**
     * Opens the rest-length dialog; unlike the round dialog it leaves OK enabled at 0:00, which
     * the tick treats as no rest between rounds.
     */
    View.OnTouchListener restTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (host.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Rest between rounds:");

            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
                    (LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(params);
            layout.setGravity(Gravity.CENTER);

            // Both pickers start from the rest shown in restPerIntervalView.
            String displayInterval = restPerIntervalView.getText().toString();

            final NumberPicker minutesPicker = new NumberPicker(getActivity());
            minutesPicker.setMaxValue(99);
            minutesPicker.setMinValue(0);
            minutesPicker.setValue(host.parseMinutes(displayInterval));
            minutesPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            TextView sep = new TextView(getActivity());
            sep.setText(":");
            sep.setPadding(16, 0, 16, 0);
            sep.setGravity(Gravity.CENTER);
            sep.setTextSize(18);

            final NumberPicker secondsPicker = new NumberPicker(getActivity());
            secondsPicker.setMaxValue(59);
            secondsPicker.setMinValue(0);
            secondsPicker.setValue(host.parseSeconds(displayInterval));
            secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            layout.addView(minutesPicker);
            layout.addView(sep, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(secondsPicker);
            builder.setView(layout);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    restPerIntervalView.setText(host.formatTime(minutesPicker.getValue(), secondsPicker.getValue()));
                    // Replay does not read the rest, so saving it after the reset still reaches
                    // the tick, which reads it at each round end.
                    replayButton.performClick();
                    prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
                    prefs.edit().putString("restPerInterval", restPerIntervalView.getText().toString()).apply();
                }
            });

            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.create().show();

            return false;
        }
    };

    public void stopTimer() {
        // Cancel and purge only while host.isRunning() reports true; the running flag is cleared
        // in either case.
        if (host.isRunning()) {
            this.timer.cancel();
            // purge drops the cancelled task from the Timer's queue.
            this.timer.purge();
        }

        host.setRunning(false);
    }

    /**
     * Sets which control buttons are enabled and greyed; "play", "pause" and "replay" also set
     * playMode, while the two index modes only swap the up and down buttons. Any other string
     * changes nothing.
     */
    public void setPlayMode(String mode) {

        switch (mode) {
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
                indexUpButton.setEnabled(false);
                indexUpButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                indexDownButton.setEnabled(true);
                indexDownButton.clearColorFilter();
                break;
            case "indexDown":
                indexDownButton.setEnabled(false);
                indexDownButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                indexUpButton.setEnabled(true);
                indexUpButton.clearColorFilter();
                break;
        }
    }

    /**
     * Stored round length as minutes:seconds text, "0:10" when none is saved.
     */
    public String getIntervalSetting() {
        prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
        return prefs.getString("interval", "0:10");
    }

    /**
     * Stored round count; 0, also the default, means unlimited rounds.
     */
    public int getRoundCount() {
        prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
        return prefs.getInt("numOfIntervals", 0);
    }

    /**
     * Stored rest length, "0:10" when none is saved; a 0:00 rest means the next round starts at
     * once.
     */
    public String getRestSetting() {
        prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
        return prefs.getString("restPerInterval", "0:10");
    }

    /**
     * Starts a new run; the caller must set phase and countdownSeconds first, as the play button
     * does.
     */
    public void startTimer() {
        timer = new Timer();

        host.setRunning(true);

        intervalElapsed = 0;
        // The first tick fires at once (delay 0) and the rest follow every 1000 ms at a fixed
        // rate.
        countdownTicks = -1;

        intervalIndex = 0;
        elapsedSeconds = 0;

        prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
        // Read once per run; a later change to the count only takes effect at the next startTimer,
        // and changing it through the dialog resets the run anyway.
        final int numOfIntervals = prefs.getInt("numOfIntervals", 1);

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks are dropped while the fragment has no activity; the posted Runnable runs
                // all state changes on the UI thread, so the counters are not touched from the
                // Timer thread.
                if (getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            if (!paused) {
                                switch (phase) {
                                    case 0: // countdown before the first interval
                                        // With countdownSeconds 3 the texts are 3, 2, 1 on the
                                        // first three ticks and GO on the fourth; with
                                        // countdownSeconds 0 the first tick shows GO at once.
                                        countdownTicks++;
                                        intervalCountView.setText(R.string.dash);
                                        elapsedTimerView.setText(R.string.timerZero);

                                        if (countdownTicks == countdownSeconds) { // countdown finished, so show GO and start the timed interval
                                            mainTimerView.setText(R.string.go);
                                            // The round length is read only once the countdown
                                            // ends, so a change made during the countdown still
                                            // applies to the first round.
                                            intervalTarget = host.parseTotalSeconds(getIntervalSetting());
                                            phase = 1;
                                        } else {
                                            mainTimerView.setText(String.valueOf(countdownSeconds - countdownTicks));
                                        }
                                        break;
                                    case 1: // timed interval
                                        // The text is set before the boundary check below, so the
                                        // last second (e.g. 0:00 counting down) is shown and seen
                                        // by the watcher before the counters move on.
                                        elapsedSeconds++;
                                        intervalElapsed++;
                                        mainTimerView.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", intervalElapsed/60, intervalElapsed%60)
                                                                                        : String.format(Locale.US, "%d:%02d", (intervalTarget - intervalElapsed)/60, (intervalTarget - intervalElapsed)%60));
                                        elapsedTimerView.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60));
                                        intervalCountView.setText(String.valueOf(intervalIndex + 1));

                                        // E.g. a 10-second round ends on its tenth tick;
                                        // intervalIndex then counts that round as finished.
                                        if (intervalElapsed == intervalTarget) { // interval complete

                                            intervalIndex++;
                                            intervalElapsed = 0;

                                            intervalTarget = host.parseTotalSeconds(getRestSetting());

                                            // A zero rest skips phase 2 and reloads the round
                                            // length, so rounds follow one another directly.
                                            if (intervalTarget == 0) { // no rest between, start the next interval
                                                intervalTarget = host.parseTotalSeconds(getIntervalSetting());
                                                phase = 1;
                                            } else
                                                phase = 2;
                                        }
                                        // stop the timer if last interval completes
                                        if (numOfIntervals != 0 && intervalIndex == numOfIntervals) {
                                            // Runs after the boundary step above, so with 2 rounds
                                            // the run stops on the tick that ends round 2; pause
                                            // mode then leaves play enabled, which starts a new
                                            // run because the running flag is cleared.
                                            stopTimer();
                                            setPlayMode("pause");
                                        }
                                        break;
                                    case 2: // rest interval
                                        elapsedSeconds++;
                                        intervalElapsed++;
                                        mainTimerView.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", intervalElapsed/60, intervalElapsed%60)
                                                                                        : String.format(Locale.US, "%d:%02d", (intervalTarget - intervalElapsed)/60, (intervalTarget - intervalElapsed)%60));
                                        elapsedTimerView.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60));
                                        intervalCountView.setText(R.string.dash);

                                        // After a rest the next round always follows; the
                                        // last-round check happens only in phase 1, so a run never
                                        // ends on a rest.
                                        if (intervalElapsed == intervalTarget) { // interval complete

                                            intervalElapsed = 0;

                                            intervalTarget = host.parseTotalSeconds(getIntervalSetting());

                                            phase = 1;
                                        }

                                        break;
                                }
                            }
                        }
                    });
            }
        }, 0, 1000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        setPlayMode(new Bundle().getString("playMode", playMode));
    }

    /**
     * Inflates the layout, locks the screen to landscape, and wires every button and field to its
     * listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View appView = inflater.inflate(R.layout.round_fragment, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);


        // guard against a null view
        if (appView != null) {
            appView.setBackgroundColor(Color.WHITE);
            appView.setClickable(true);
        }

        // Throws ClassCastException if the activity does not implement TimerCallback.
        host = (TimerCallback) getActivity();

        settingButton = (ImageButton) appView.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) appView.findViewById(R.id.btnVolume);
        pauseButton = (ImageButton) appView.findViewById(R.id.btnPause);
        playButton  = (ImageButton) appView.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) appView.findViewById(R.id.btnReplay);

        saveButton = (ImageButton) appView.findViewById(R.id.btnSave);

        indexUpButton = (ImageButton) appView.findViewById(R.id.btnUp);
        indexDownButton = (ImageButton) appView.findViewById(R.id.btnDown);

        mainTimerView = (TextView) appView.findViewById(R.id.mainTimer);
        elapsedTimerView = (TextView) appView.findViewById(R.id.elapsedTimer);
        intervalCountView = (TextView) appView.findViewById(R.id.txtIntervalCount);
        numOfIntervalsView = (TextView) appView.findViewById(R.id.numOfIntervals);
        intervalView = (TextView) appView.findViewById(R.id.interval);
        restPerIntervalView = (TextView) appView.findViewById(R.id.restPerInterval);

        settingButton.setOnClickListener(resetClickListener);
        settingButton.setOnTouchListener(spinTouchListener);
        volumeButton.setOnClickListener(volumeClickListener);
        saveButton.setOnClickListener(saveClickListener);

        timerModeView = (TextView) appView.findViewById(R.id.txtTimerMode);

        indexUpButton.setOnClickListener(indexUpClickListener);
        indexDownButton.setOnClickListener(indexDownClickListener);

        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);

        intervalView.setOnTouchListener(intervalTouchListener);

        numOfIntervalsView.setOnTouchListener(roundsTouchListener);
        restPerIntervalView.setOnTouchListener(restTouchListener);

        // The watcher is attached last, so the listener wiring above causes no sends.
        mainTimerView.addTextChangedListener(timerTextWatcher);

        return appView;
    }

    /**
     * Cancels the Timer so no ticks are posted after the fragment is destroyed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        stopTimer();
    }

    /**
     * Rebuilds all views from the stored settings and the current counters, so a run keeps its
     * place when the fragment resumes.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        intervalView.setText(getIntervalSetting());
        elapsedTimerView.setText(String.format(Locale.US,"%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
        // The index buttons follow host.isCountingUp(), which the displays below also use to choose
        // count up or count down.
        setPlayMode(host.isCountingUp() ? "indexUp" : "indexDown");

        // Only an idle timer takes a new countdown length and blanks the external display; a
        // running one keeps its own.
        if (!host.isRunning()) {

            countdownSeconds = host.getPreludeSeconds();

            if (host.isTimerDisplayMode())
                host.sendCommand("E000000C");
        }

        // 0 shows the infinity sign, 1 disables the rest field, and any other count shows the
        // number with rest enabled, matching the rounds dialog.
        if (getRoundCount() == 0) {
            numOfIntervalsView.setText("\u221E");
            restPerIntervalView.setEnabled(true);
            restPerIntervalView.setTextColor(Color.BLACK);
        } else if (getRoundCount() == 1) {
            numOfIntervalsView.setText(String.valueOf(getRoundCount()));
            restPerIntervalView.setEnabled(false);
            restPerIntervalView.setTextColor(Color.LTGRAY);
        } else {
            numOfIntervalsView.setText(String.valueOf(getRoundCount()));
            restPerIntervalView.setEnabled(true);
            restPerIntervalView.setTextColor(Color.BLACK);
        }

        restPerIntervalView.setText(getRestSetting());

        // In phase 0 shows countdownSeconds - countdownTicks, e.g. 5 with no ticks yet; while
        // running, this text also passes through the watcher and is sent again.
        mainTimerView.setText(phase == 0 ? String.valueOf(countdownSeconds - countdownTicks)
                                         : (host.isCountingUp() ? String.format(Locale.US, "%d:%02d", intervalElapsed/60, intervalElapsed%60)
                                                                  : String.format(Locale.US, "%d:%02d", (intervalTarget-intervalElapsed)/60, (intervalTarget-intervalElapsed)%60)));

        // Shows the round number in phase 1 as the ticks do: the zero-based intervalIndex + 1.
        intervalCountView.setText(String.valueOf(phase == 1 ? intervalIndex + 1 : "--"));

        // The icon follows host.isVolumeOn(), the same state the volume button toggles from.
        volumeButton.setImageResource(host.isVolumeOn() ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playMode", playMode);
    }
}
