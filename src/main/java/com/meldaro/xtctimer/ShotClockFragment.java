/*
 * Runs a shot clock screen with a main count over a chosen interval and a separate elapsed-time
 * count. Each count is driven by its own one-second java.util.Timer whose ticks are posted to the
 * UI thread. Button listeners move the screen between play, pause and replay through setPlayMode.
 * The hosting activity, reached through the TimerCallback it must implement, holds the shared
 * running flag and the count direction, and plays tones and receives display commands. Every
 * change to the main time text is forwarded to the host while display mode is on. The interval
 * lives in the "MyShotClockMode" preferences and named sets in "MyPref", and onResume reads them
 * back to rebuild the display.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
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
import android.util.Log;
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

public class ShotClockFragment extends Fragment {

    /**
     * Set from the activity in onCreateView; every listener and timer tick calls into it, so it
     * must be assigned before any of them can fire.
     */
    TimerCallback host;
    ImageButton settingButton, volumeButton, pauseButton, playButton, replayButton, saveButton, upButton, downButton, resetButton;
    TextView modeText, intervalText, mainTimerText, elapsedText;
    RotateAnimation rotateAnim;
    SharedPreferences prefs;

    Timer mainTimer, elapsedTimer;
    /**
     * intervalSeconds is the interval length in seconds. mainElapsedSeconds counts ticks of the
     * main timer and elapsedSeconds counts ticks of the elapsed timer; both start at -1, so the
     * first tick, which fires at once, shows zero.
     */
    int intervalSeconds = 0, mainElapsedSeconds = 0, elapsedSeconds = 0;
    /**
     * paused makes each tick skip its increment while the timers keep running. minutesZero and
     * secondsZero track the interval pickers so the OK button can be disabled while both read
     * zero.
     */
    boolean paused = false, minutesZero = true, secondsZero = true;
    /**
     * Last play state passed to setPlayMode, one of "pause", "play" or "replay"; it is written out
     * in onSaveInstanceState.
     */
    private String playMode = "replay";
    private int startState = 1;
    private int initialValue = 0;
    private int defaultValue = 0;

    public ShotClockFragment() {
    }

    /**
     * Stops both timers and clears the host running flag. Cancelling is guarded by that flag
     * because the timer fields are assigned only in the start methods, which set it. purge drops
     * the cancelled tasks from each timer's queue.
     */
    public void resetTimers() {
        if (host.isRunning()) {
            elapsedTimer.cancel();
            elapsedTimer.purge();
            mainTimer.cancel();
            mainTimer.purge();
        }
        host.setRunning(false);
    }

    View.OnTouchListener rotateTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Spins the settings icon from 30 to 90 degrees about its own centre for each touch
            // event it receives.
            rotateAnim = new RotateAnimation(30, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            //sets the animation duration to a half of a second
            rotateAnim.setDuration(500);
            settingButton.startAnimation(rotateAnim);
            // Returning false leaves the touch unconsumed, so the click listener on the same
            // button still runs and opens the settings screen.
            return false;
        }
    };

    private TextWatcher mainTimerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Sends the host a command for each new main time while a run is active and display
            // mode is on. The command is "E" and "oo", then two-digit minutes and seconds, then a
            // final letter. The letter is B when the clock beep is on and the count sits at 0 or
            // at the interval, and C otherwise. With 1:05 shown mid-run, away from both ends, it
            // sends "Eoo0105C".
            if (host.isRunning()) {
                if (host.isTimerDisplayMode()) {
                    host.sendCommand("E" + String.format(Locale.US, host.isClockBeepOn() && ((mainElapsedSeconds == 0) || (mainElapsedSeconds == intervalSeconds)) ? "oo%02d%02dB" : "oo%02d%02dC",
                            host.parseMinutes(mainTimerText.getText().toString()),
                            host.parseSeconds(mainTimerText.getText().toString())));
                }
            }
        }
    };

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            host.showFragment(12);
        }
    };

    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens a dialog that asks for a title and stores the current interval under it as a
            // named set.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View saveInputView = inflater.inflate(R.layout.save_input_dialog, null);
            final EditText txtSaveTitle;
            txtSaveTitle = (EditText) saveInputView.findViewById(R.id.txtSaveTitle);//text that will be stored in next line
            // Keeps the separators used by the saved set string out of the title field.
            txtSaveTitle.setFilters(new InputFilter[]{titleFilter});
            Button save = (Button) saveInputView.findViewById(R.id.btnSaveDialogOK);//button view without listener in this line
            Button cancel = (Button) saveInputView.findViewById(R.id.btnSaveDialogCANCEL);//button view without listener in this line
            //Set the layout for the dialog
            dialogBuilder.setView(saveInputView);
            final AlertDialog dialog = dialogBuilder.create();
            dialog.show();
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prefs = getActivity().getSharedPreferences("MyPref", 0);
                    String mySavedSets = prefs.getString("mySavedSet", "");
                    boolean editing = false;
                    int editIndex = 0;
                    //Treat saved sets like an array.
                    List<String> setList = new ArrayList<String>(Arrays.asList(mySavedSets.split("\t")));
                    //Check if the entry already exists (Editing this entry). This will determine if the saved set is added or replaced.
                    for (String set : setList) {
                        // Empty entries are skipped. Field 1 of each entry is its title and is
                        // compared with the typed title. editIndex counts the entries already
                        // passed, so on a match it is the position of the matching entry.
                        if (set.length() > 0) {
                            String[] parseSet = set.split(";");
                            if (parseSet[1].equals(txtSaveTitle.getText().toString().toString())) {
                                editing = true;
                                break;
                            }
                        }
                        editIndex++;
                    }
                    // A title that is already present has its entry replaced in place, so the
                    // order of sets is kept; a new title is appended. Saving "Drill" with a 0:30
                    // interval stores "ShotClock;Drill;0:30".
                    if (editing) {
                        setList.remove(editIndex);
                        setList.add(editIndex, "ShotClock;" + txtSaveTitle.getText().toString() + ";" + intervalText.getText().toString());
                    } else {
                        setList.add("ShotClock;" + txtSaveTitle.getText().toString() + ";" + intervalText.getText().toString());
                    }
                    // The list is joined with tabs again and written back asynchronously with
                    // apply. The label then shows the saved title.
                    String newSetListString = TextUtils.join("\t", setList);
                    prefs.edit().putString("mySavedSet", newSetListString).apply();
                    modeText.setText(txtSaveTitle.getText().toString());
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
    };

    /**
     * Tab, semicolon and comma are dropped from titles so a title cannot break the tab and
     * semicolon layout of the saved set string, whether typed or pasted. Returning null keeps the
     * input as typed.
     */
    InputFilter titleFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Strips each comma, semicolon and tab from the inserted text, so a paste of "a;b,c"
            // goes in as "abc".
            String kept = ("" + source).replaceAll("[,;\t]", "");
            if (source != null && !kept.equals("" + source)) {
                return kept;
            }
            return null;
        }
    };

    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            // The new preference value is the opposite of what the host reports now, and the icon
            // is switched to show that new state.
            boolean enabled = host.isVolumeOn();
            if (enabled) {
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();
            } else {
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();
            }
        }
    };

    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Pause does not cancel the timers. They keep ticking but skip their increments while
            // paused is set, so play can carry on from the same counts. Reset stays disabled while
            // paused.
            setPlayMode("pause");
            host.disableButton(resetButton);
            paused = true;
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setPlayMode("play");
            paused = false;
            // If a run is already active, as after a pause, clearing paused is enough for the
            // ticks to continue. Otherwise both timers are created fresh, and each count restarts
            // from zero.
            boolean hold = host.isRunning();
            if (!hold) {
                startElapsedTimer();
                startMainTimer();
            }
        }
    };

    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Replay stops both timers and puts both counts and displays back at zero. Afterwards
            // play is the only enabled transport button.
            setPlayMode("replay");
            host.disableButton(resetButton);
            startState = 1;
            resetTimers();
            paused = false;
            mainElapsedSeconds = 0;
            // The index mode decides the direction. When host.isCountingUp() is true the display
            // counts up from 0:00, otherwise it counts down from the interval. With a 70 s
            // interval the count-down view shows 1:10 at the start.
            mainTimerText.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", mainElapsedSeconds / 60, mainElapsedSeconds % 60) :
                    String.format(Locale.US, "%d:%02d", (intervalSeconds - mainElapsedSeconds) / 60, (intervalSeconds - mainElapsedSeconds) % 60));
            elapsedSeconds = 0;
            elapsedText.setText(R.string.timerZero);
            if (host.isTimerDisplayMode()) {
                // In display mode the host is also sent the zeroed time command.
                host.sendCommand("E000000C");
            }
        }
    };

    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Restarts only the main count: the old main timer is cancelled and a new one starts
            // from -1, while the elapsed timer keeps running. When nothing is running the click
            // does nothing.
            if (host.isRunning()) {
                mainTimer.cancel();
                startMainTimer();
            }
        }
    };

    View.OnClickListener upClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stores the count-up choice and redraws the main time from the current count without
            // touching the timers.
            setPlayMode("indexUp");
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            prefs.edit().putBoolean("indexUpPref", true).apply();
            mainTimerText.setText(String.format(Locale.US, "%d:%02d", mainElapsedSeconds / 60, mainElapsedSeconds % 60));
        }
    };

    View.OnClickListener downClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setPlayMode("indexDown");
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            prefs.edit().putBoolean("indexUpPref", false).apply();
            // Count-down shows the interval minus the count, so a 70 s interval with a count of 25
            // shows 0:45.
            mainTimerText.setText(String.format(Locale.US, "%d:%02d", (intervalSeconds - mainElapsedSeconds) / 60, (intervalSeconds - mainElapsedSeconds) % 60));
        }
    };

    /**
     * Sets the running flag and schedules a tick every 1000 ms with no initial delay. Ticks run on
     * the timer's thread, so the text update is posted with runOnUiThread. A tick is dropped when
     * getActivity returns null because the fragment is no longer attached.
     */
    public void startElapsedTimer() {
        host.setRunning(true);
        elapsedTimer = new Timer();
        elapsedSeconds = -1;
        TimerTask elapsedTimerTask = new TimerTask() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (!paused) {
                                elapsedSeconds++;
                                elapsedText.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
                            }
                        }
                    });
                }
            }
        };
        elapsedTimer.scheduleAtFixedRate(elapsedTimerTask, 0, 1000);
    }

    /**
     * Runs the main count the same way as the elapsed timer, and also plays the start and end
     * tones and stops the run at the interval.
     */
    public void startMainTimer() {
        host.setRunning(true);
        mainTimer = new Timer();
        mainElapsedSeconds = -1;
        TimerTask mainTimerTask = new TimerTask() {
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (!paused) {
                                // Turns reset back on at the first unpaused tick after pause,
                                // replay or a fresh start disabled it.
                                if (!resetButton.isEnabled()) {
                                    host.enableButton(resetButton);
                                }
                                mainElapsedSeconds++;
                                // The count is 0 only on the first tick after a start, so the
                                // start tone plays once per run or reset.
                                if (mainElapsedSeconds == 0) {
                                    host.sendTone(0, host.getAudioType());
                                }
                                mainTimerText.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", mainElapsedSeconds / 60, mainElapsedSeconds % 60) :
                                        String.format(Locale.US, "%d:%02d", (intervalSeconds - mainElapsedSeconds) / 60, (intervalSeconds - mainElapsedSeconds) % 60));
                                // Reaching the interval plays the end tone, stops both timers and
                                // enters the pause state. With a 10 s interval the ticks show
                                // counts 0 through 10, and the tick at 10 ends the run about ten
                                // seconds after the start.
                                if (mainElapsedSeconds == intervalSeconds) {
                                    host.sendTone(5, host.getAudioType());
                                    host.disableButton(resetButton);
                                    resetTimers();
                                    setPlayMode("pause");
                                }
                            }
                        }
                    });
                }
            }
        };
        mainTimer.scheduleAtFixedRate(mainTimerTask, 0, 1000);
    }

    /**
     * pause enables play and replay; play enables only pause; replay enables only play. Each
     * disabled button is also greyed with an SRC_IN filter. A string that matches no case changes
     * nothing.
     */
    public void setPlayMode(String string) {
        switch (string) {
            case "pause":
                playMode = "pause";
                pauseButton.setEnabled(false);
                pauseButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(true);
                playButton.clearColorFilter();
                replayButton.setEnabled(true);
                replayButton.clearColorFilter();
                break;
            case "play":
                playMode = "play";
                pauseButton.setEnabled(true);
                pauseButton.clearColorFilter();
                playButton.setEnabled(false);
                playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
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
            // The index cases only swap which direction button is enabled and leave playMode
            // unchanged.
            case "indexUp":
                upButton.setEnabled(false);
                upButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                downButton.setEnabled(true);
                downButton.clearColorFilter();
                break;
            case "indexDown":
                downButton.setEnabled(false);
                downButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                upButton.setEnabled(true);
                upButton.clearColorFilter();
                break;
        }
    }

    /**
     * Returns the stored interval text in m:ss form, or "0:10" when none has been saved. The host
     * parses it into minutes, seconds or total seconds.
     */
    public String getInterval() {
        prefs = getActivity().getSharedPreferences("MyShotClockMode", 0);
        return prefs.getString("interval", "0:10");
    }

    View.OnTouchListener intervalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            //Set announcement on tap.
            if (host.isRunning()) {
                // The warning is shown because confirming a new interval triggers replay, which
                // stops the current run.
                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            //SET INTERVAL MINUTE/SECOND PICKER
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Interval:");
            final LinearLayout layout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(layoutParams);
            layout.setGravity(Gravity.CENTER);
            final NumberPicker minutes = new NumberPicker(getActivity());
            // Minutes range from 0 to 99 and seconds from 0 to 59, and both pickers start at the
            // stored interval.
            minutes.setMaxValue(99);
            minutes.setMinValue(0);
            minutes.setValue(host.parseMinutes(getInterval()));
            //prevents keyboard from opening on input
            minutes.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The zero flags are seeded from the stored interval so that each picker's listener
            // knows the other picker's state before that picker is touched.
            minutesZero = host.parseMinutes(getInterval()) == 0;

            final TextView semicolon = new TextView(getActivity());
            semicolon.setText(":");
            semicolon.setPadding(16, 0, 16, 0);
            semicolon.setGravity(Gravity.CENTER);
            semicolon.setTextSize(18);

            final NumberPicker seconds = new NumberPicker(getActivity());
            seconds.setMaxValue(59);
            seconds.setMinValue(0);
            seconds.setValue(host.parseSeconds(getInterval()));

            seconds.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            secondsZero = host.parseSeconds(getInterval()) == 0;

            layout.addView(minutes);
            layout.addView(semicolon, new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(seconds);
            builder.setView(layout);

            // OK writes the picked time into the interval label, parses the label into
            // intervalSeconds and saves it. It then clicks replay so that the timers and the main
            // display restart from the new interval.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    intervalText.setText(host.formatTime(minutes.getValue(), seconds.getValue()));
                    intervalSeconds = host.parseTotalSeconds(intervalText.getText().toString());
                    prefs = getActivity().getSharedPreferences("MyShotClockMode", 0);
                    prefs.edit().putString("interval", intervalText.getText().toString()).apply();
                    replayButton.performClick();
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.show();

            // After each change the OK button is disabled while both pickers read zero and enabled
            // otherwise, so an interval of 0:00 cannot be confirmed.
            minutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                    if (newValue == 0) {
                        minutesZero = true;
                    } else {
                        minutesZero = false;
                    }
                    if (minutesZero && secondsZero) {
                        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setEnabled(false);
                    } else {
                        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setEnabled(true);
                    }
                }
            });

            seconds.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                    if (newValue == 0) {
                        secondsZero = true;
                    } else {
                        secondsZero = false;
                    }
                    if (minutesZero && secondsZero) {
                        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setEnabled(false);
                    } else {
                        final Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        b.setEnabled(true);
                    }
                }
            });
            // Returning false leaves the touch unconsumed, so the event still reaches the label's
            // normal handling.
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.shot_clock_fragment, container, false);
        // Locks the activity to landscape, following the sensor between the two landscape
        // orientations.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        if (rootView != null) {
            rootView.setBackgroundColor(Color.WHITE);
            rootView.setClickable(true);
        }

        // The cast throws ClassCastException unless the activity implements TimerCallback.
        host = (TimerCallback) getActivity();

        settingButton = (ImageButton) rootView.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) rootView.findViewById(R.id.btnVolume);
        pauseButton = (ImageButton) rootView.findViewById(R.id.btnPause);
        playButton = (ImageButton) rootView.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) rootView.findViewById(R.id.btnReplay);
        saveButton = (ImageButton) rootView.findViewById(R.id.btnSave);
        upButton = (ImageButton) rootView.findViewById(R.id.btnUp);
        downButton = (ImageButton) rootView.findViewById(R.id.btnDown);
        resetButton = (ImageButton) rootView.findViewById(R.id.btnReset);

        //start with reset button disabled (unhighlighted)
        host.disableButton(resetButton);

        mainTimerText = (TextView) rootView.findViewById(R.id.mainTimer);
        // Attaching the watcher here means every main time update, from timer ticks, replay,
        // direction changes or onResume, passes through it.
        mainTimerText.addTextChangedListener(mainTimerWatcher);
        elapsedText = (TextView) rootView.findViewById(R.id.elapsedTimer);
        intervalText = (TextView) rootView.findViewById(R.id.interval);

        //clicks
        settingButton.setOnClickListener(settingClickListener);
        settingButton.setOnTouchListener(rotateTouchListener);
        volumeButton.setOnClickListener(volumeClickListener);
        saveButton.setOnClickListener(saveClickListener);
        modeText = (TextView) rootView.findViewById(R.id.txtTimerMode);

        upButton.setOnClickListener(upClickListener);
        downButton.setOnClickListener(downClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);
        resetButton.setOnClickListener(resetClickListener);
        intervalText.setOnTouchListener(intervalTouchListener);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Stopping the timers here keeps their tasks from running after the fragment is gone and
        // clears the host running flag.
        super.onDestroy();
        //resets timer flags
        resetTimers();
        Log.v("log", "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the display from the stored interval and the counts, which persist in this
        // instance while it is paused.
        intervalText.setText(getInterval());
        elapsedText.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
        setPlayMode(host.isCountingUp() ? "indexUp" : "indexDown");
        // When idle in display mode the host is sent the zeroed time command.
        if (!host.isRunning() && host.isTimerDisplayMode()) {
            host.sendCommand("E000000C");
        }

        // Reset is usable only mid-run and unpaused, matching what the pause and replay buttons
        // set.
        if (host.isRunning() && !paused) {
            host.enableButton(resetButton);
        } else {
            host.disableButton(resetButton);
        }

        // intervalSeconds is refreshed before the main time is drawn, because the count-down text
        // depends on it.
        intervalSeconds = host.parseTotalSeconds(getInterval());
        mainTimerText.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", mainElapsedSeconds / 60, mainElapsedSeconds % 60) :
                String.format(Locale.US, "%d:%02d", (intervalSeconds - mainElapsedSeconds) / 60, (intervalSeconds - mainElapsedSeconds) % 60));

        // The volume icon follows the host's current volume state.
        volumeButton.setImageResource(host.isVolumeOn() ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);

        Log.v("log", "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the play state so the transport buttons can be restored with it.
        savedInstanceState.putString("playMode", playMode);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Bundle savedInstance = new Bundle();
        playMode = savedInstance.getString("playMode", playMode);
        // Reapplies the button states for playMode after the view state is restored.
        setPlayMode(playMode);
        Log.v("log", "onViewStateRestored");
    }

}
