/*
 * Runs a tabata interval timer on screen and mirrors each second to the host activity as display
 * commands and tones. A java.util.Timer fires once per second, and each tick is posted to the UI
 * thread, where a phase state machine advances: 0 is the prelude countdown, 1 is work, 2 is rest
 * after each interval, and 3 is rest between rounds. Every tick writes mainTimer, and the
 * TextWatcher on mainTimer reacts to that text by calling the TimerCallback host. Durations and
 * counts are edited in picker dialogs, stored in the "MyTabataMode" preferences, and read back
 * through the getters each time a phase starts. Named sets are saved as one tab-separated string
 * in the "MyPref" preferences.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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
 * Fragment that runs a tabata interval timer: a countdown followed by
 * work, rest and rest-per-tabata phases.
 */
public class TabataFragment extends Fragment {
    /**
     * Rotate animation
     */
    RotateAnimation spinAnimation;

    /**
     * Fragment manager
     */
    FragmentManager fragmentManager;

    /**
     * Playback controls and text labels
     */
    ImageButton settingButton;
    ImageButton volumeButton;

    /**
     * Play buttons.
     */
    ImageButton pauseButton;
    ImageButton playButton;
    ImageButton replayButton;
    ImageButton saveButton;
    ImageButton upButton;
    ImageButton downButton;
    TextView mainTimer;
    TextView elapsedTimer;
    TextView intervalCountView;
    TextView roundCountView;
    TextView intervalView;
    TextView intervalsView;
    TextView restPerIntervalView;
    TextView roundsView;
    TextView restPerRoundView;
    TextView timerModeView;

    /**
     * Shared preferences
     */
    SharedPreferences prefs;

    /**
     * Timer tick variables
     */
    Timer timer;
    /**
     * Prelude length in seconds, copied from the host's getPreludeSeconds() on play, replay and
     * resume while stopped.
     */
    int countdownSeconds = 0;
    /**
     * Length in seconds of the current phase, parsed from the matching preference when that phase
     * begins.
     */
    int phaseLength = 0;
    /**
     * startTimer sets this to -1, so the first tick, which fires immediately, raises it to 0 and
     * still shows the full countdown.
     */
    int countdownElapsed = 0;
    /**
     * Seconds counted in the current phase, reset to 0 on each phase change; the count-up and
     * count-down displays are both derived from it and phaseLength.
     */
    int phaseElapsed = 0;
    /**
     * Seconds across work and rest phases; prelude seconds are not added.
     */
    int totalElapsed = 0;
    /**
     * 1-based index of the interval within the current round; it is reset to 1 when a new round
     * starts.
     */
    int currentInterval = 1;
    /**
     * 1-based round index, compared against the number shown in roundsView to detect the end of
     * the workout.
     */
    int currentRound = 1;
    /**
     * While paused is true the Timer keeps firing, but each tick does nothing, so resuming
     * continues from the same state. The two zero flags are shared by the work and rest dialogs to
     * keep a 0:00 duration from being confirmed.
     */
    boolean paused = false, workIsZero = false, restIsZero = false;
    /**
     * One of "play", "pause" or "replay", as last set by updateButtons; it is written to the saved
     * instance state.
     */
    private String playMode = "replay";
    /**
     * Current state of the tick state machine: 0 countdown, 1 work, 2 rest after an interval, 3
     * rest between rounds.
     */
    private int phase = 0;
    private int spareIndex = 0;
    private int spareCount = 0;

    /**
     * Callback for main-phase beeps
     */
    private TextWatcher timerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            int i;
            // Captured so the work-phase display command can include the interval number.
            i = currentInterval;
            // Countdown text is either a number of seconds left or the "GO" text shown when the
            // countdown ends.
            if (timerHost.isRunning() && phase == 0) {
                // The end of the countdown always sends tone 0. The display command is sent only
                // in display mode, and its form depends on the clock-beep setting.
                if (editable.toString().equals("GO")) {
                    if (timerHost.isTimerDisplayMode()) {
                        timerHost.sendCommand(timerHost.isClockBeepOn() ? "EGOooooB" : "EGOooooC");
                    }
                    timerHost.sendTone(0, timerHost.getAudioType());
                } else {
                    // Below 4 seconds a tone is sent whose index is the number of seconds left.
                    // For example, a prelude of 10 with countdownElapsed 8 shows "2" and sends
                    // tone 2. The "B" form is used only when clock beep is on and the countdown
                    // has not reached its end.
                    if (Integer.valueOf(editable.toString()) < 4) {
                        if (timerHost.isTimerDisplayMode()) {
                            timerHost.sendCommand("E" + String.format(Locale.US, timerHost.isClockBeepOn() && countdownSeconds != countdownElapsed ? "%02dooooB" : "%02dooooC", Integer.valueOf(editable.toString())));
                        }
                        timerHost.sendTone(countdownSeconds - countdownElapsed, timerHost.getAudioType());
                    } else {
                        // Countdown values of 4 and higher update the display only and send no
                        // tone.
                        if (timerHost.isTimerDisplayMode()) {
                            timerHost.sendCommand("E" + String.format(Locale.US, "%02dooooC", Integer.valueOf(editable.toString())));
                        }
                    }
                }
            } else if (timerHost.isRunning() && phase == 1) {
                // The trailing letter becomes "B" only on the final second of the phase with clock
                // beep on; every other second uses "C".
                String readiedMe = "C";
                if (phaseLength == phaseElapsed && timerHost.isClockBeepOn()) {
                    readiedMe = "B";
                }
                if (timerHost.isTimerDisplayMode()) {
                    // Packs the interval number modulo 100 and the minutes and seconds parsed from
                    // the shown text, each as two digits. For example, interval 3 with text "0:07"
                    // gives "E030007C". Because the text may be counting up or down, the digits
                    // follow whichever direction is on screen.
                    timerHost.sendCommand("E" + String.format(Locale.US, "%02d%02d%02d", i % 100, timerHost.parseMinutes(editable.toString()), timerHost.parseSeconds(editable.toString())) + readiedMe);
                }
                // The last second of work sends tone 4.
                if (phaseLength == phaseElapsed) {
                    timerHost.sendTone(4, timerHost.getAudioType());
                }
            } else if (timerHost.isRunning() && phase == 2) {
                String readiedMe = "C";
                if (phaseLength == phaseElapsed && timerHost.isClockBeepOn()) {
                    readiedMe = "B";
                }
                if (timerHost.isTimerDisplayMode()) {
                    // Rest phases replace the interval number with "--" and keep the same minute
                    // and second layout.
                    timerHost.sendCommand("E--" + String.format(Locale.US, "%02d%02d", timerHost.parseMinutes(editable.toString()), timerHost.parseSeconds(editable.toString())) + readiedMe);
                }
                if (phaseLength == phaseElapsed) {
                    // At the end of a rest, the tone depends on what follows. Finishing the last
                    // interval of the last round sends 5. Finishing the last interval of a round
                    // while the rest per round is not 0:00 sends 4. Anything else sends 0. The
                    // counts are read from the displayed views, not from preferences.
                    if (currentInterval == Integer.valueOf(intervalsView.getText().toString()) && currentRound == Integer.valueOf(roundsView.getText().toString())) {
                        timerHost.sendTone(5, timerHost.getAudioType());
                    } else if (currentInterval == Integer.valueOf(intervalsView.getText().toString()) && (timerHost.parseMinutes(restPerRoundView.getText().toString()) != 0 || timerHost.parseSeconds(restPerRoundView.getText().toString()) != 0)) {
                        timerHost.sendTone(4, timerHost.getAudioType());
                    } else {
                        timerHost.sendTone(0, timerHost.getAudioType());
                    }
                }
            } else if (timerHost.isRunning() && phase == 3) {
                String readiedMe = "C";
                if (phaseLength == phaseElapsed && timerHost.isClockBeepOn()) {
                    readiedMe = "B";
                }
                if (timerHost.isTimerDisplayMode()) {
                    timerHost.sendCommand("E--" + String.format(Locale.US, "%02d%02d", timerHost.parseMinutes(editable.toString()), timerHost.parseSeconds(editable.toString())) + readiedMe);
                }
                if (phaseLength == phaseElapsed) {
                    // The end of the rest between rounds sends tone 0, because work follows next.
                    timerHost.sendTone(0, timerHost.getAudioType());
                }
            }
        }
    };
    /**
     * The hosting activity is cast to this interface in onCreateView. Most listeners and the tick
     * depend on it, and the running flag lives in the host rather than in this fragment.
     */
    TimerCallback timerHost;
    /**
     * Settings touch callback listener
     */
    View.OnTouchListener settingTouchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Spins the gear icon from 30 to 90 degrees around its centre over 500 ms. Returning
            // false leaves the touch unconsumed, so the click listener still receives the tap.
            spinAnimation = new RotateAnimation(30, 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setDuration(500);
            settingButton.startAnimation(spinAnimation);
            return false;
        }
    };
    /**
     * Settings callback listener
     */
    View.OnClickListener settingClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            timerHost.showFragment(0x0C);
        }
    };
    /**
     * Save callback listener
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Builds a custom save dialog with its own OK and CANCEL buttons. Their listeners are
            // attached after show() and dismiss the dialog themselves.
            AlertDialog.Builder saveDialog = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialoglayout = inflater.inflate(R.layout.save_input_dialog, null);
            final EditText titleInput = (EditText) dialoglayout.findViewById(R.id.txtSaveTitle);
            // Applies titleFilter so the title cannot contain the separators used in the stored
            // string.
            titleInput.setFilters(new InputFilter[]{titleFilter});
            Button btnOK = (Button) dialoglayout.findViewById(R.id.btnSaveDialogOK);
            Button btnCANCEL = (Button) dialoglayout.findViewById(R.id.btnSaveDialogCANCEL);
            saveDialog.setView(dialoglayout);
            final AlertDialog dialog = saveDialog.create();
            dialog.show();
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int i = 0;
                    boolean alreadyExists = false;

                    prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);

                    // Saved sets are one string of records separated by tabs. Each record has the
                    // fields "Tabata;title;interval;intervals;rest;rounds;restPerRound" separated
                    // by semicolons. An empty preference splits into a single empty item, which
                    // the length check skips.
                    String prefsSet = prefs.getString("mySavedSet", "");
                    List<String> tabatasList = new ArrayList<String>(Arrays.asList(prefsSet.split("\t")));

                    // i ends at the index of the first record whose title equals the input. When
                    // no record matches, i is not used.
                    for (String item : tabatasList) {
                        if (item.length() > 0 && item.split(";")[1].equals(titleInput.getText().toString())) {
                            alreadyExists = true;
                            break;
                        }
                        i++;
                    }
                    // A record with the same title is replaced at the same position, so the list
                    // order is kept. A new title is appended at the end.
                    if (alreadyExists) {
                        tabatasList.remove(i);
                        // Values are taken from the settings views as displayed, in the same field
                        // order the record layout expects.
                        tabatasList.add(i, "Tabata;" + titleInput.getText().toString() + ";" + intervalView.getText().toString() + ";" + intervalsView.getText().toString() + ";" + restPerIntervalView.getText().toString() + ";" + roundsView.getText().toString() + ";" + restPerRoundView.getText().toString());
                    } else {
                        tabatasList.add("Tabata;" + titleInput.getText().toString() + ";" + intervalView.getText().toString() + ";" + intervalsView.getText().toString() + ";" + restPerIntervalView.getText().toString() + ";" + roundsView.getText().toString() + ";" + restPerRoundView.getText().toString());
                    }
                    // Rejoining with tabs and using apply() writes the whole list back
                    // asynchronously in a single key.
                    prefsSet = TextUtils.join("\t", tabatasList);
                    prefs.edit().putString("mySavedSet", prefsSet).apply();
                    // The mode label shows the saved title afterwards.
                    timerModeView.setText(titleInput.getText().toString());
                    dialog.dismiss();
                }
            });
            btnCANCEL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    };
    /**
     * Input filter for saveDialog title textbox
     */
    InputFilter titleFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null keeps the typed text unchanged. Returning kept replaces it with the
            // filtered text. For example, pasting "a;b\tc" inserts "abc".
            String blockCharacterSet = ",;\t";
            // Commas, semicolons and tabs are dropped from typed or pasted text because ';' and
            // '\t' act as separators in the saved-set string.
            String kept = ("" + source).replaceAll("[" + blockCharacterSet + "]", "");
            if (source != null && !kept.equals("" + source)) {
                return kept;
            }
            return null;
        }
    };
    /**
     * Volume callback listener
     */
    View.OnClickListener volumeClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            // The new state is chosen from the host's current isVolumeOn(). The opposite value is
            // written to "volumeUpPref", and the icon is changed here to match.
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            if (timerHost.isVolumeOn()) {
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();
            } else {
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();
            }
        }
    };

    /**
     * Pause callback listener
     */
    View.OnClickListener pauseClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            // Pausing only changes button states and the flag. The Timer is not cancelled, so the
            // play listener must not start a second one while the host still reports running.
            updateButtons("pause");
            paused = true;
        }
    };

    /**
     * Start callback listener
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            updateButtons("play");
            paused = false;
            // A fresh Timer starts only when none is running, and it always starts from the
            // countdown. After a pause the existing Timer simply resumes once paused is cleared.
            if (!timerHost.isRunning()) {
                countdownSeconds = timerHost.getPreludeSeconds();
                phase = 0;
                startTimer();
            }

        }
    };
    /**
     * Reset callback listener
     */
    View.OnClickListener replayClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            // Resets the whole workout to its starting state. stopTimer runs before mainTimer is
            // rewritten, so the TextWatcher sees the timer as stopped and sends nothing. The reset
            // display command is then sent explicitly.
            updateButtons("replay");
            countdownSeconds = timerHost.getPreludeSeconds();
            stopTimer();
            paused = false;
            phaseElapsed = 0;
            countdownElapsed = 0;
            currentInterval = 1;
            currentRound = 1;
            totalElapsed = 0;
            phase = 0;
            phaseLength = timerHost.parseTotalSeconds(getIntervalTime());
            // With a nonzero prelude this shows the full countdown number. Otherwise it shows the
            // first work phase in the current direction. For example, prelude 0, interval "0:20"
            // and counting down give "0:20", while counting up gives "0:00".
            mainTimer.setText(phase == 0 && countdownSeconds != 0 ? String.valueOf(countdownSeconds - countdownElapsed) : timerHost.isCountingUp() ? String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US, "%d:%02d", (phaseLength - phaseElapsed) / 60, (phaseLength - phaseElapsed) % 60));
            elapsedTimer.setText(R.string.timerZero);
            // Dashes replace the interval and round counters until the next run shows real values.
            intervalCountView.setText(R.string.dash);
            roundCountView.setText(R.string.dash);
            if (timerHost.isTimerDisplayMode()) {
                timerHost.sendCommand("E000000C");
            }
        }
    };

    /**
     * Interval index up callback listener
     */
    View.OnClickListener indexUpClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Switches the display to count up and stores the choice in "indexUpPref". Outside the
            // countdown the main time is redrawn at once as elapsed time, instead of waiting for
            // the next tick.
            updateButtons("indexUp");
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("indexUpPref", true).apply();
            if (phase != 0) {
                mainTimer.setText(String.format(Locale.US, "%d:%02d", phaseElapsed / 60, phaseElapsed % 60));
            }
        }
    };
    /**
     * Interval index down callback listener
     */
    View.OnClickListener indexDownClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Switches to count down and stores false in "indexUpPref". Outside the countdown the
            // remaining time, phaseLength minus phaseElapsed, is redrawn at once.
            updateButtons("indexDown");
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("indexUpPref", false).apply();
            if (phase != 0) {
                mainTimer.setText(String.format(Locale.US, "%d:%02d", (phaseLength - phaseElapsed) / 60, (phaseLength - phaseElapsed) % 60));
            }

        }
    };

    /**
     * Interval touch callback listener
     */
    View.OnTouchListener intervalTouchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Tapping the work duration opens a minutes:seconds dialog. The toast warns that
            // confirming a change will reset the timer while it runs.
            if (timerHost.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            AlertDialog.Builder workAlertDialog = new AlertDialog.Builder(getActivity());
            workAlertDialog.setTitle("Work duration:");
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(parms);
            layout.setGravity(Gravity.CENTER);
            String thisInterval = intervalView.getText().toString();

            final NumberPicker minutes = new NumberPicker(getActivity());
            // Minutes range from 0 to 99 and seconds from 0 to 59. Blocking descendant focus keeps
            // the pickers' text fields from taking focus and opening the keyboard.
            minutes.setMaxValue(99);
            minutes.setMinValue(0);
            minutes.setValue(timerHost.parseMinutes(thisInterval));
            minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Seeds the shared zero flags from the current value, so the change listeners judge
            // the pair of pickers and not just the one being turned.
            if (timerHost.parseMinutes(thisInterval) == 0) {
                workIsZero = true;
            } else {
                workIsZero = false;
            }
            final TextView colon = new TextView(getActivity());
            colon.setText(":");
            colon.setPadding(16, 0, 16, 0);
            colon.setGravity(Gravity.CENTER);
            colon.setTextSize(18);
            final NumberPicker seconds = new NumberPicker(getActivity());
            seconds.setMaxValue(59);
            seconds.setMinValue(0);
            seconds.setValue(timerHost.parseSeconds(thisInterval));
            seconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if (timerHost.parseSeconds(thisInterval) == 0) {
                restIsZero = true;
            } else {
                restIsZero = false;
            }
            layout.addView(minutes);
            layout.addView(colon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(seconds);
            workAlertDialog.setView(layout);

            workAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The replay listener resets the timer before the new value is stored. The
                    // next work phase then reads the new "interval" preference through
                    // getIntervalTime.
                    replayButton.performClick();
                    intervalView.setText(timerHost.formatTime(minutes.getValue(), seconds.getValue()));
                    prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
                    prefs.edit().putString("interval", intervalView.getText().toString()).apply();
                    dialog.dismiss();
                }
            });
            workAlertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog dialog = workAlertDialog.create();
            dialog.show();

            // Attached after show(), because the listeners enable or disable the dialog's positive
            // button, which is fetched from the shown dialog. OK is disabled whenever both pickers
            // read zero.
            minutes.setOnValueChangedListener(

                    new NumberPicker.OnValueChangeListener() {

                        public void onValueChange(NumberPicker picker,
                                                  int oldVal, int newVal) {
                            if (newVal == 0) {
                                workIsZero = true;
                            } else {
                                workIsZero = false;
                            }

                            if (workIsZero && restIsZero) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }

                        }

                    });
            seconds.setOnValueChangedListener(

                    new NumberPicker.OnValueChangeListener() {

                        public void onValueChange(NumberPicker picker,
                                                  int oldVal, int newVal) {
                            if (newVal == 0) {
                                restIsZero = true;
                            } else {
                                restIsZero = false;
                            }

                            if (workIsZero && restIsZero) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }

                        }

                    });

            return false;
        }
    };
    /**
     * RestPerInterval touch callback listener
     */
    View.OnTouchListener restTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Same dialog as the work duration, but it edits the rest that follows each interval.
            // The flags workIsZero and restIsZero are reused here for the minutes and seconds
            // pickers.
            if (timerHost.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            AlertDialog.Builder workAlertDialog = new AlertDialog.Builder(getActivity());
            workAlertDialog.setTitle("Rest duration:");
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(parms);
            layout.setGravity(Gravity.CENTER);
            String thisRest = restPerIntervalView.getText().toString();

            final NumberPicker minutes = new NumberPicker(getActivity());
            minutes.setMaxValue(99);
            minutes.setMinValue(0);
            minutes.setValue(timerHost.parseMinutes(thisRest));
            minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if (timerHost.parseMinutes(thisRest) == 0) {
                workIsZero = true;
            } else {
                workIsZero = false;
            }
            final TextView colon = new TextView(getActivity());
            colon.setText(":");
            colon.setPadding(16, 0, 16, 0);
            colon.setGravity(Gravity.CENTER);
            colon.setTextSize(18);
            final NumberPicker seconds = new NumberPicker(getActivity());
            seconds.setMaxValue(59);
            seconds.setMinValue(0);
            seconds.setValue(timerHost.parseSeconds(thisRest));
            seconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if (timerHost.parseSeconds(thisRest) == 0) {
                restIsZero = true;
            } else {
                restIsZero = false;
            }
            layout.addView(minutes);
            layout.addView(colon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(seconds);
            workAlertDialog.setView(layout);

            workAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Resets the timer, then stores the value under "restPerInterval", which phase
                    // 1 reads when it hands over to rest.
                    replayButton.performClick();
                    restPerIntervalView.setText(timerHost.formatTime(minutes.getValue(), seconds.getValue()));
                    prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
                    prefs.edit().putString("restPerInterval", restPerIntervalView.getText().toString()).apply();
                    dialog.dismiss();
                }
            });
            workAlertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = workAlertDialog.create();
            dialog.show();

            // As in the work dialog, OK is disabled only while both the minutes and the seconds
            // read zero.
            minutes.setOnValueChangedListener(

                    new NumberPicker.OnValueChangeListener() {

                        public void onValueChange(NumberPicker picker,
                                                  int oldVal, int newVal) {
                            if (newVal == 0) {
                                workIsZero = true;
                            } else {
                                workIsZero = false;
                            }

                            if (workIsZero && restIsZero) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }

                        }

                    });
            seconds.setOnValueChangedListener(

                    new NumberPicker.OnValueChangeListener() {

                        public void onValueChange(NumberPicker picker,
                                                  int oldVal, int newVal) {
                            if (newVal == 0) {
                                restIsZero = true;
                            } else {
                                restIsZero = false;
                            }

                            if (workIsZero && restIsZero) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                            } else {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }

                        }

                    });
            return false;
        }
    };

    /**
     * Intervals count touch callback listener
     */
    View.OnTouchListener intervalsTouchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Edits how many intervals make up one round, from 1 to 99. The initial value is
            // parsed from the displayed count.
            if (timerHost.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            AlertDialog.Builder intervals = new AlertDialog.Builder(getActivity());

            intervals.setTitle("Rounds per tabata:");

            final NumberPicker number = new NumberPicker(getActivity());
            number.setMaxValue(99);
            number.setMinValue(1);
            number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            number.setValue(Integer.valueOf(intervalsView.getText().toString()));
            intervals.setView(number);

            intervals.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Resets the timer, then stores the count as an int under "numOfIntervals".
                    // The tick compares against the displayed text, so both the view and the
                    // preference are updated.
                    replayButton.performClick();
                    intervalsView.setText(String.valueOf(number.getValue()));
                    prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
                    prefs.edit().putInt("numOfIntervals", number.getValue()).apply();
                    dialog.dismiss();
                }
            });
            intervals.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            intervals.show();
            return false;
        }
    };
    /**
     * Rounds count touch callback listener
     */
    View.OnTouchListener roundsTouchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Edits the number of rounds, from 1 to 99, using the same reset-then-store sequence
            // as the interval count.
            if (timerHost.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            AlertDialog.Builder rounds = new AlertDialog.Builder(getActivity());
            rounds.setTitle("Number of tabatas:");

            final NumberPicker number = new NumberPicker(getActivity());
            number.setMaxValue(99);
            number.setMinValue(1);
            number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            number.setValue(Integer.valueOf(roundsView.getText().toString()));
            rounds.setView(number);

            rounds.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    replayButton.performClick();
                    roundsView.setText(String.valueOf(number.getValue()));
                    prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
                    prefs.edit().putInt("numOfRounds", number.getValue()).apply();
                    // With only one round, the rest between rounds can never run, so its field is
                    // disabled and greyed. Any larger count enables it again.
                    if (number.getValue() == 1) {
                        restPerRoundView.setEnabled(false);
                        restPerRoundView.setTextColor(Color.LTGRAY);
                    } else {
                        restPerRoundView.setEnabled(true);
                        restPerRoundView.setTextColor(Color.BLACK);
                    }
                    dialog.dismiss();
                }
            });
            rounds.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            rounds.show();
            return false;
        }
    };
    /**
     * RestPerRound touch callback listener
     */
    View.OnTouchListener restPerRoundTouchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Edits the rest between rounds. Unlike the other duration dialogs, it has no zero
            // check, because 0:00 is a valid value that makes phase 2 go straight back to work.
            if (timerHost.isRunning()) {
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            AlertDialog.Builder workAlertDialog = new AlertDialog.Builder(getActivity());
            workAlertDialog.setTitle("Rest per tabata:");
            LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(parms);
            layout.setGravity(Gravity.CENTER);
            String thisRest = restPerRoundView.getText().toString();

            final NumberPicker minutes = new NumberPicker(getActivity());
            minutes.setMaxValue(99);
            minutes.setMinValue(0);
            minutes.setValue(timerHost.parseMinutes(thisRest));
            minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            final TextView colon = new TextView(getActivity());
            colon.setText(":");
            colon.setPadding(16, 0, 16, 0);
            colon.setGravity(Gravity.CENTER);
            colon.setTextSize(18);
            final NumberPicker seconds = new NumberPicker(getActivity());
            seconds.setMaxValue(59);
            seconds.setMinValue(0);
            seconds.setValue(timerHost.parseSeconds(thisRest));
            seconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            layout.addView(minutes);
            layout.addView(colon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(seconds);
            workAlertDialog.setView(layout);

            workAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Resets the timer, then stores the value under "restPerRound", which phase 2
                    // reads when a round finishes.
                    replayButton.performClick();
                    restPerRoundView.setText(timerHost.formatTime(minutes.getValue(), seconds.getValue()));
                    prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
                    prefs.edit().putString("restPerRound", restPerRoundView.getText().toString()).apply();
                    dialog.dismiss();
                }
            });
            workAlertDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = workAlertDialog.create();
            dialog.show();
            return false;
        }
    };

    /**
     * Cancels the running timer, if any, and marks the host as not running.
     */
    public void stopTimer() {
        // The running flag guards the cancel, so the Timer is only touched after startTimer has
        // created it. purge() drops cancelled tasks from the Timer's queue. The host is always
        // marked stopped afterwards.
        if (timerHost.isRunning()) {
            timer.cancel();
            timer.purge();
        }
        timerHost.setRunning(false);
    }

    /**
     * This method will update the main play buttons.
     *
     * @param state String
     */
    public void updateButtons(String state) {
        // The three play states set the enabled flag and grey tint of pause, play and replay
        // together. "indexUp" and "indexDown" toggle only the direction buttons and leave playMode
        // alone. Any other string changes nothing.
        switch (state) {
            case "play":
                playMode = "play";
                pauseButton.setEnabled(true);
                pauseButton.clearColorFilter();
                playButton.setEnabled(false);
                // SRC_IN with grey tints the whole icon grey to mark a disabled button.
                // clearColorFilter restores its normal colours.
                playButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                break;
            case "pause":
                playMode = "pause";
                pauseButton.setEnabled(false);
                pauseButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                playButton.setEnabled(true);
                playButton.clearColorFilter();
                replayButton.setEnabled(true);
                replayButton.clearColorFilter();
                break;
            case "replay":
                playMode = "replay";
                pauseButton.setEnabled(false);
                pauseButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                playButton.setEnabled(true);
                playButton.clearColorFilter();
                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                break;
            case "indexUp":
                upButton.setEnabled(false);
                upButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                downButton.setEnabled(true);
                downButton.clearColorFilter();
                break;
            case "indexDown":
                downButton.setEnabled(false);
                downButton.setColorFilter(Color.GRAY, Mode.SRC_IN);
                upButton.setEnabled(true);
                upButton.clearColorFilter();
                break;
        }
    }

    /**
     * This method gets the prefs value for interval duration
     *
     * @return String
     */
    public String getIntervalTime() {
        // Each getter reopens "MyTabataMode" and overwrites the shared prefs field. Work defaults
        // to "0:10" when nothing has been stored.
        prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
        String interval = prefs.getString("interval", "0:10");
        return interval;
    }

    /**
     * This method gets the prefs value for interval count
     *
     * @return int
     */
    public int getIntervalCount() {
        prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
        // Defaults to one interval per round.
        int intervals = prefs.getInt("numOfIntervals", 1);
        return intervals;
    }

    /**
     * This method gets the prefs value for rest per interval duration
     *
     * @return String
     */
    public String getRestPerIntervalTime() {
        prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
        // Rest after each interval defaults to "0:10".
        String restPerInterval = prefs.getString("restPerInterval", "0:10");
        return restPerInterval;
    }

    /**
     * This method gets the prefs value for round count
     *
     * @return int r
     */
    public int getRoundCount() {
        prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
        // Defaults to a single round.
        int r = prefs.getInt("numOfRounds", 1);
        return r;
    }

    /**
     * This method gets the prefs value for rest per round duration
     *
     * @return String
     */
    public String getRestPerRoundTime() {
        prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
        // Rest between rounds defaults to "0:00", which makes the state machine skip phase 3.
        String restPerRound = prefs.getString("restPerRound", "0:00");
        return restPerRound;
    }

    /**
     * This method starts the timerTask
     */
    public void startTimer() {
        // Each start creates a new Timer and resets the per-run counters, but not phase or
        // countdownSeconds. Callers set those first, as the play listener does.
        timer = new Timer();
        timerHost.setRunning(true);
        phaseElapsed = 0;
        countdownElapsed = -1;
        currentInterval = 1;
        currentRound = 1;
        totalElapsed = 0;
        // Fixed-rate scheduling with no initial delay, so the first tick runs at once and the
        // following ones run every 1000 ms.
        timer.scheduleAtFixedRate(new TimerTask() {


            @Override
            public void run() {
                // Ticks arrive on the Timer's own thread. Each one is posted to the UI thread, so
                // views and state are changed on the same thread as the click listeners. A tick is
                // skipped while the fragment has no activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {


                        @Override
                        public void run() {
                            if (!paused) {
                                switch (phase) {
                                    case 0:
                                        // With a prelude of 3 the ticks show 3, 2, 1 and then GO.
                                        // With a prelude of 0, the first tick already shows GO.
                                        // Work begins counting on the tick after GO, because
                                        // phaseElapsed is already 0.
                                        countdownElapsed++;
                                        elapsedTimer.setText(R.string.timerZero);
                                        intervalCountView.setText(R.string.dash);
                                        roundCountView.setText(R.string.dash);
                                        if (countdownElapsed == countdownSeconds) {
                                            mainTimer.setText(R.string.go);
                                            phaseLength = timerHost.parseTotalSeconds(getIntervalTime());
                                            phase = 1;
                                        } else {
                                            mainTimer.setText(String.valueOf(countdownSeconds - countdownElapsed));
                                        }
                                        break;
                                    case 1:
                                        // Work of length 20 takes 20 ticks: phaseElapsed runs from
                                        // 1 to 20. On the 20th tick the phase switches to rest,
                                        // after the final value has already been shown.
                                        totalElapsed++;
                                        phaseElapsed++;
                                        // isCountingUp() picks the display direction: counting up from
                                        // zero, or counting down to the end of the phase. For
                                        // example, phaseLength 70 and phaseElapsed 5 show 0:05 up
                                        // or 1:05 down.
                                        mainTimer.setText(timerHost.isCountingUp() ? String.format(Locale.US,"%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US,"%d:%02d", (phaseLength - phaseElapsed) / 60, (phaseLength - phaseElapsed) % 60));
                                        elapsedTimer.setText(String.format(Locale.US,"%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountView.setText(String.valueOf(currentInterval));
                                        roundCountView.setText(String.valueOf(currentRound));
                                        if (phaseElapsed == phaseLength) {
                                            // Rest starts with the current "restPerInterval"
                                            // preference, so edits made during a run affect later
                                            // phases.
                                            phaseLength = timerHost.parseTotalSeconds(getRestPerIntervalTime());
                                            phaseElapsed = 0;
                                            phase = 2;
                                        }
                                        break;
                                    case 2:
                                        totalElapsed++;
                                        phaseElapsed++;
                                        mainTimer.setText(timerHost.isCountingUp() ? String.format(Locale.US,"%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US,"%d:%02d", (phaseLength - phaseElapsed) / 60, (phaseLength - phaseElapsed) % 60));
                                        elapsedTimer.setText(String.format(Locale.US,"%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountView.setText(R.string.dash);
                                        roundCountView.setText(String.valueOf(currentRound));
                                        if (phaseElapsed == phaseLength) {
                                            // Decides what follows the rest. With 8 intervals and
                                            // 2 rounds, the 8th rest of round 1 moves to round 2,
                                            // and the 8th rest of round 2 ends the workout.
                                            // Earlier rests go back to work with the next
                                            // interval.
                                            if (currentInterval == Integer.valueOf(intervalsView.getText().toString())) {
                                                if (currentRound == Integer.valueOf(roundsView.getText().toString())) {
                                                    // At the end, the timer stops and the buttons are
                                                    // put in the paused state. A later play then starts
                                                    // a fresh run from the countdown, because the host
                                                    // no longer reports running.
                                                    stopTimer();
                                                    updateButtons("pause");
                                                } else {
                                                    currentRound++;
                                                    currentInterval = 1;
                                                    phaseLength = timerHost.parseTotalSeconds(getRestPerRoundTime());
                                                    // The rest between rounds is entered only when it is
                                                    // longer than zero. Otherwise work restarts
                                                    // immediately with currentInterval already back at
                                                    // 1.
                                                    if (phaseLength > 0) {
                                                        phaseElapsed = 0;
                                                        phase = 3;
                                                    } else {
                                                        phaseLength = timerHost.parseTotalSeconds(getIntervalTime());
                                                        phaseElapsed = 0;
                                                        phase = 1;
                                                    }
                                                }
                                            } else {
                                                currentInterval++;
                                                phaseLength = timerHost.parseTotalSeconds(getIntervalTime());
                                                phaseElapsed = 0;
                                                phase = 1;
                                            }
                                        }
                                        break;
                                    case 3:
                                        totalElapsed++;
                                        phaseElapsed++;
                                        mainTimer.setText(timerHost.isCountingUp() ? String.format(Locale.US,"%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US,"%d:%02d", (phaseLength - phaseElapsed) / 60, (phaseLength - phaseElapsed) % 60));
                                        elapsedTimer.setText(String.format(Locale.US,"%d:%02d", totalElapsed / 60, totalElapsed % 60));
                                        intervalCountView.setText(R.string.dash);
                                        roundCountView.setText(R.string.dash);
                                        if (phaseElapsed == phaseLength) {
                                            // After the rest between rounds, work resumes with the
                                            // interval length read fresh from preferences.
                                            phaseLength = timerHost.parseTotalSeconds(getIntervalTime());
                                            phaseElapsed = 0;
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
     * Called when the fragment's activity has been created; applies the
     * current play mode to the play buttons.
     *
     * @param savedInstanceState If the fragment is being re-created from
     *                           a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The newly created bundle is empty, so the getString call returns the current playMode
        // field, which is then applied to the buttons.
        Bundle bundle = new Bundle();
        updateButtons(bundle.getString("playMode", playMode));
    }

    /**
     * Inflates the fragment's view heirarchy, and caches view references
     *
     * @param inflater           Android's LayoutInflater
     * @param container          Android's ViewGroup container
     * @param savedInstanceState Android's Bundle saved instance state
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.tabata_fragment, container, false);

        // The screen is fixed to landscape, following the sensor between the two landscape
        // orientations.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        if (rootView != null) {
            // A white, clickable root consumes touches that land on it, instead of letting them
            // reach views beneath the fragment.
            rootView.setBackgroundColor(Color.WHITE);
            rootView.setClickable(true);
        }

        // The activity must implement TimerCallback, or this cast throws a ClassCastException.
        timerHost = (TimerCallback) getActivity();
        settingButton = (ImageButton) rootView.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) rootView.findViewById(R.id.btnVolume);

        pauseButton = (ImageButton) rootView.findViewById(R.id.btnPause);
        playButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) rootView.findViewById(R.id.btnReplay);
        saveButton = (ImageButton) rootView.findViewById(R.id.btnSave);
        upButton = (ImageButton) rootView.findViewById(R.id.btnUp);
        downButton = (ImageButton) rootView.findViewById(R.id.btnDown);

        mainTimer = (TextView) rootView.findViewById(R.id.mainTimer);
        elapsedTimer = (TextView) rootView.findViewById(R.id.elapsedTimer);
        intervalCountView = (TextView) rootView.findViewById(R.id.txtIntervalCount);
        roundCountView = (TextView) rootView.findViewById(R.id.txtRoundCount);
        intervalView = (TextView) rootView.findViewById(R.id.interval);
        intervalsView = (TextView) rootView.findViewById(R.id.numOfIntervals);
        restPerIntervalView = (TextView) rootView.findViewById(R.id.restPerInterval);
        roundsView = (TextView) rootView.findViewById(R.id.numOfRounds);
        restPerRoundView = (TextView) rootView.findViewById(R.id.restPerRound);
        settingButton.setOnClickListener(settingClickListener);
        settingButton.setOnTouchListener(settingTouchListener);
        volumeButton.setOnClickListener(volumeClickListener);
        saveButton.setOnClickListener(saveClickListener);

        timerModeView = (TextView) rootView.findViewById(R.id.txtTimerMode);


        upButton.setOnClickListener(indexUpClickListener);
        downButton.setOnClickListener(indexDownClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);
        fragmentManager = getFragmentManager();

        // The settings fields open their dialogs from touch listeners, not click listeners.
        intervalView.setOnTouchListener(intervalTouchListener);
        intervalsView.setOnTouchListener(intervalsTouchListener);
        restPerIntervalView.setOnTouchListener(restTouchListener);
        roundsView.setOnTouchListener(roundsTouchListener);
        restPerRoundView.setOnTouchListener(restPerRoundTouchListener);
        // The watcher is attached last, so only text set after the views are wired, in onResume
        // and in each tick, reaches the host.
        mainTimer.addTextChangedListener(timerTextWatcher);

        return rootView;
    }

    /**
     * Called when the fragment is being destroyed completely.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the Timer so no further ticks are scheduled after the fragment is destroyed.
        stopTimer();
    }

    /**
     * Called when the fragment is visible to the user and actively running.
     */
    @Override
    public void onResume() {
        super.onResume();
        // While stopped, the prelude length is refreshed from the host and the display receives
        // the reset command. A running timer keeps its own state.
        if (!timerHost.isRunning()) {
            countdownSeconds = timerHost.getPreludeSeconds();
            if (timerHost.isTimerDisplayMode()) {
                timerHost.sendCommand("E000000C");
            }
        }
        elapsedTimer.setText(String.format(Locale.US,"%d:%02d", totalElapsed / 60, totalElapsed % 60));
        // The interval counter shows only during work, and the round counter shows only during
        // work or interval rest. Other phases show "--".
        intervalCountView.setText(String.valueOf(phase == 1 ? currentInterval : "--"));
        roundCountView.setText(String.valueOf(phase == 1 || phase == 2 ? currentRound : "--"));
        // The settings views are reloaded from preferences, so values saved by other screens
        // appear on return.
        intervalView.setText(getIntervalTime());
        intervalsView.setText(String.valueOf(getIntervalCount()));
        restPerIntervalView.setText(getRestPerIntervalTime());
        roundsView.setText(String.valueOf(getRoundCount()));
        restPerRoundView.setText(getRestPerRoundTime());
        if (roundsView.getText().toString().equals("1")) {
            restPerRoundView.setEnabled(false);
            restPerRoundView.setTextColor(Color.LTGRAY);
        } else {
            restPerRoundView.setEnabled(true);
            restPerRoundView.setTextColor(Color.BLACK);
        }
        // Restores the direction buttons from the host's current counting direction.
        updateButtons(timerHost.isCountingUp() ? "indexUp" : "indexDown");
        // Written after the settings, so a running timer's TextWatcher call reads current counts.
        // For example, in phase 0 with a prelude of 5 and countdownElapsed 0, this shows "5".
        mainTimer.setText(phase == 0 ? String.valueOf(countdownSeconds - countdownElapsed) : timerHost.isCountingUp() ? String.format(Locale.US,"%d:%02d", phaseElapsed / 60, phaseElapsed % 60) : String.format(Locale.US,"%d:%02d", (phaseLength - phaseElapsed) / 60, (phaseLength - phaseElapsed) % 60));
        volumeButton.setImageResource(timerHost.isVolumeOn() ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
    }

    /**
     * Save the current state of this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current playMode in the saved state under "playMode".
        outState.putString("playMode", playMode);
    }
}
