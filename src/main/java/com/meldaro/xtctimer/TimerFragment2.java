/*
 * Drives a landscape interval timer screen: a countdown of host-supplied prelude seconds, then a
 * count up to a saved interval, with play, pause and replay controls, a count direction toggle, a
 * volume toggle and saving of named intervals. A java.util.Timer ticks once a second and hands
 * each tick to the UI thread, where the phase, counters and both timer labels are updated and
 * tones are requested from the host. Every change to the main label passes through a text watcher
 * that, while the host reports a run in timer display mode, mirrors the shown value to the host as
 * a command string. The host activity, cast to TimerCallback, owns the running flag and the
 * settings reads, while the interval and saved sets persist in SharedPreferences.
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

public class TimerFragment2 extends Fragment {

    /**
     * Assigned in onCreateView from the activity; the running flag, settings reads, tones and
     * commands all go through it, so no handler here works before the view is created.
     */
    TimerCallback host; //to use interface methods
    /**
     * Reassigned right before each use, pointing at MyPref for saved sets, volume and direction,
     * or at MyTimerMode for the interval.
     */
    SharedPreferences p; //for saving variables in app memory

    /**
     * While true, timer ticks still fire but the UI runnable skips them, so counters freeze
     * without cancelling the Timer.
     */
    boolean paused;

    ImageButton savedButton, volumeButton, pauseButton, playButton, replayButton, saveButton, upButton, downButton;
    TextView mainTimer, elapsedTimer;
    TextView intervalView;
    TextView modeTextView;

    Timer timer; //timer variable
    /**
     * Shared by the two picker listeners in the interval dialog so each can tell whether both
     * pickers currently read zero.
     */
    boolean intervalMinutesZero = true, intervalSecondsZero = true; //bools for checking interval number pickers
    RotateAnimation rotateAnimation; //rotate animation for settings button a.k.a menu

    /**
     * intervalTotal is the interval in seconds, targetCount the prelude length, countdownTicks
     * counts prelude ticks, elapsedSeconds counts phase 1 seconds toward intervalTotal, and
     * playedSeconds moves with it so onResume can redraw the elapsed label.
     */
    int intervalTotal = 0, targetCount = 0, countdownTicks = 0, elapsedSeconds = 0, playedSeconds= 0; //support integers

    /**
     * Switched to 1 by the tick that reaches targetCount, and set back to 0 by replay and by play
     * when no run is active.
     */
    private int phase = 0; //0 = countdown, 1 = count up
    /**
     * Written only by the play, pause and replay cases of setPlayMode; it is the value
     * onSaveInstanceState stores.
     */
    private String playMode = "replay"; //play, pause, replay
    private int lastPhase = 0, lastMode = 0;

    View.OnTouchListener rotateTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch event builds a fresh half-second rotation from 30 to 90 degrees about the
            // button centre; returning false leaves the event unconsumed, so the click listener
            // still fires.
            rotateAnimation = new RotateAnimation(30, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            savedButton.startAnimation(rotateAnimation);
            return false;
        }
    };

    /**
     * Runs after every setText on mainTimer, from ticks, replay, resume and the direction buttons
     * alike; the host checks make it send only during a run in timer display mode.
     */
    private TextWatcher timerTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // Relies on the tick setting the label before changing phase: the go text arrives while
        // phase is still 0 with countdownTicks equal to targetCount, taking the first branch. With
        // targetCount 5 and countdownTicks 2, three remain, so with the clock beep on the command
        // is E03ooooB. In phase 1 the minutes and seconds are parsed back from the label, so they
        // follow the current count direction, and B is used only at elapsed 0 or at intervalTotal.
        @Override
        public void afterTextChanged(Editable s) {
            //if timer counting down
            if( (host.isRunning()) && (host.isTimerDisplayMode()) && (phase == 0) ) {
                //if on the last count
                if(countdownTicks == targetCount) {
                    //oo for left- and right-most segments
                    host.sendCommand(host.isClockBeepOn()?"EGOooooB":"EGOooooC");
                }
                //3 or fewer ticks left
                else if((targetCount - countdownTicks) <= 3) {
                    //00oooo for remaining ticks
                    host.sendCommand("E" + String.format(Locale.US, host.isClockBeepOn()?"%02dooooB":"%02dooooC", targetCount - countdownTicks));
                }
                else {
                    // More than three ticks left ends in C whatever the beep setting; seven left
                    // gives E07ooooC.
                    host.sendCommand("E" + String.format(Locale.US, "%02dooooC", targetCount - countdownTicks));
                }
            }
            else if( (host.isRunning()) && (host.isTimerDisplayMode()) && (phase == 1) ) {
                //ooMMSS for elapsed
                host.sendCommand("E" + String.format(Locale.US, host.isClockBeepOn()&&((elapsedSeconds==0)||(elapsedSeconds==intervalTotal))?"oo%02d%02dB":"oo%02d%02dC" ,host.parseMinutes(mainTimer.getText().toString()), host.parseSeconds(mainTimer.getText().toString())));
            }
        }
    };

    //settings button
    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the host to show fragment 12; the same button also carries the rotate touch
            // listener.
            host.showFragment(12);

        }
    };

    //save method for timer page
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog uses its own OK and Cancel buttons from save_input_dialog rather than
            // dialog buttons, so both close it through sdia.
            android.support.v7.app.AlertDialog.Builder dia = new android.support.v7.app.AlertDialog.Builder(getActivity());
            //set view for dialog
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.save_input_dialog, null);

            //get views
            final EditText saveTitle = (EditText) dialogView.findViewById(R.id.txtSaveTitle);
            // Keeps separators out of the title so it cannot add extra ';' or tab splits to the
            // stored entry.
            saveTitle.setFilters(new InputFilter[]{titleFilter});
            Button saveOk = (Button) dialogView.findViewById(R.id.btnSaveDialogOK);
            Button saveCancel = (Button) dialogView.findViewById(R.id.btnSaveDialogCANCEL);

            //set view
            dia.setView(dialogView);
            final android.support.v7.app.AlertDialog sdia = dia.create();
            sdia.show();

            //item saving dialog ok action
            saveOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved sets live in one MyPref string of tab-separated entries, each shaped
                    // Timer;title;interval.
                    p = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    String savedData = p.getString("mySavedSet","");
                    List<String> savedSets;
                    int existingPosition = 0;
                    boolean existing = false;

                    // With nothing saved the split yields one empty element that stays in the
                    // list; the join then writes a leading tab, and the length check below skips
                    // that element on later saves.
                    savedSets = new ArrayList<>(Arrays.asList(savedData.split("\t")));
                    //checks if current name already exists
                    for(String s : savedSets) {
                        // existingPosition is bumped for every non-matching entry, empty ones
                        // included, so on a match it equals that entry's list index; only the
                        // first entry with the same title is found.
                        if(s.length()>0)
                            if(s.split(";")[1].equals(saveTitle.getText().toString())) {
                                existing = true;
                                break;
                            }
                        existingPosition++;
                    }
                    if(existing) {
                        // Replacing at the same index keeps a re-saved title in its original place
                        // instead of moving it to the end.
                        savedSets.remove(existingPosition);
                        //replace current entry
                        savedSets.add(existingPosition, "Timer" + ';' + saveTitle.getText().toString() + ';' + intervalView.getText().toString());
                    }
                    else {
                        savedSets.add("Timer"+';'+saveTitle.getText().toString()+';'+intervalView.getText().toString());
                    }
                    String rejoin = TextUtils.join("\t", savedSets);
                    p.edit().putString("mySavedSet",rejoin).apply();
                    // The mode label shows the title just saved.
                    modeTextView.setText(saveTitle.getText().toString());

                    sdia.dismiss();
                }
            });

            //item saving dialog cancel action
            saveCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sdia.dismiss();
                }
            });

        }
    };

    InputFilter titleFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Drops each comma, semicolon or tab from typed or pasted input, since ';' and tab are
            // the separators of the saved string.
            String kept = ("" + source).replaceAll("[,;\t]", "");
            // Returning the stripped text replaces the input, while null accepts it unchanged, as
            // InputFilter defines; pasting a;b yields ab.
            if (source != null && !kept.equals("" + source)){
                return kept;
            }
            return null;
        }
    };

    //volume toggle button
    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            p = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            // The new state is the opposite of what the host reports at click time; the icon and
            // the volumeUpPref flag in MyPref are flipped together.
            if(host.isVolumeOn())
            {
                //set button to ic_volume_off
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                p.edit().putBoolean("volumeUpPref", false).apply();
            }
            else {
                //set button to ic_volume_up
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                p.edit().putBoolean("volumeUpPref", true).apply();
            }
        }
    };

    View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only freezes tick handling; the Timer keeps firing and the host still reports
            // running, so play resumes the same run.
            setPlayMode("pause");
            paused = true;
        }
    };
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("play");
            paused = false;
            // A run still in progress is just resumed; after a finished or replayed run, running
            // is false and a fresh countdown starts from the prelude.
            if(!host.isRunning()) {
                //start a new countdown
                targetCount = host.getPreludeSeconds();
                phase = 0;
                startTimer();
            }
        }
    };
    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("replay");
            phase = 0;
            // Stopping before the counters reset means no further ticks are scheduled against the
            // new state, and the watcher sends nothing for the label set below.
            stopTimer();
            paused = false;
            elapsedSeconds = 0;
            countdownTicks = 0;
            //get parameters from settings
            targetCount = host.getPreludeSeconds();
            intervalTotal = host.parseTotalSeconds(getInterval());

            // With phase just reset to 0 this reduces to: a non-zero prelude shows targetCount
            // itself, while a zero prelude shows 0:00 when counting up or the full interval when
            // counting down. Example: prelude 0, interval 90, counting down gives 1:30.
            mainTimer.setText(phase == 0 ? (targetCount==0) ? host.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60) : String.format(Locale.US, "%d:%02d", (intervalTotal-elapsedSeconds)/60, (intervalTotal-elapsedSeconds)%60) : String.valueOf(targetCount-countdownTicks) : host.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60) : String.format(Locale.US, "%d:%02d", (intervalTotal-elapsedSeconds)/60, (intervalTotal-elapsedSeconds)%60));
            playedSeconds = 0;
            elapsedTimer.setText(R.string.timerZero);
            //always sync lights for replay
            if(host.isTimerDisplayMode())
            {
                //default off
                host.sendCommand("E000000C");
            }
        }
    };
    //count direction buttons
    View.OnClickListener indexUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the direction pair changes here; playMode is left as it is.
            setPlayMode("indexUp");
            p = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            p.edit().putBoolean("indexUpPref", true).apply();
            // Countdown digits in phase 0 do not depend on direction, so only phase 1 is redrawn
            // at once instead of waiting for the next tick.
            if(phase!=0) {
                mainTimer.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60));
            }
        }
    };
    View.OnClickListener indexDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("indexDown");
            p = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            p.edit().putBoolean("indexUpPref", false).apply();
            if(phase!=0) {
                // Remaining time is intervalTotal minus elapsedSeconds; 90 and 30 show 1:00.
                mainTimer.setText(String.format(Locale.US, "%d:%02d", (intervalTotal-elapsedSeconds)/60, (intervalTotal-elapsedSeconds)%60));
            }
        }
    };

    public  TimerFragment2 () {
        //Mandatory Constructor
    }

    public void stopTimer()
    {
        // Cancels only when the host reports an active run, but clears the running flag either
        // way; purge drops the cancelled task from the Timer queue.
        if(host.isRunning())
        {
            //Kill timer
            timer.cancel();
            timer.purge();
        }
        host.setRunning(false);
    }

    public void setPlayMode(String m)
    {
        // play, pause and replay set playMode and the enabled and greyed state of the three
        // transport buttons; indexUp and indexDown only toggle the direction pair; any other
        // string changes nothing. Greying is a SRC_IN grey filter, cleared on re-enable.
        switch(m) {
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

    //get interval from saved sharedPreference
    public String getInterval()
    {
        String s;
        // Falls back to 0:10 when no interval has been saved in MyTimerMode.
        p = getActivity().getSharedPreferences("MyTimerMode", Context.MODE_PRIVATE);
        s =  p.getString("interval","0:10");
        return s;
    }

    /* TIMER */
    public void startTimer() {
        // A new Timer per run; stopTimer cancels it, and play creates the next one only when no
        // run is active.
        timer = new Timer();

        host.setRunning(true);

        countdownTicks = -1; //to start at zero
        elapsedSeconds = 0;
        playedSeconds = 0;

        // The first tick fires at once, then every 1000 ms. With prelude 5 the ticks show 5, 4, 3,
        // 2, 1 with tones -1, -1, 3, 2, 1, then go with tone 0; a prelude of 0 reaches go on the
        // first tick.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tick arriving after the fragment leaves its activity is dropped; all state
                // changes run on the UI thread, so ticks and click handlers never interleave.
                if(getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!paused)
                        switch(phase) {
                            case 0: //countdown
                                countdownTicks++;
                                elapsedTimer.setText(R.string.timerZero);
                                if(countdownTicks==targetCount) {
                                    // Setting the text before switching phase lets the watcher see
                                    // phase 0 with the final count.
                                    mainTimer.setText(R.string.go);
                                    phase = 1;
                                    //sync lights for the last drop off
                                    host.sendTone(0, host.getAudioType());
                                }
                                else {
                                    mainTimer.setText(String.valueOf(targetCount - countdownTicks));
                                    host.sendTone((targetCount - countdownTicks) <= 3?(targetCount - countdownTicks):-1, host.getAudioType());
                                }
                                break;
                            case 1: //count up
                                elapsedSeconds++;
                                playedSeconds++;
                                elapsedTimer.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
                                mainTimer.setText(host.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60) : String.format(Locale.US, "%d:%02d", (intervalTotal-elapsedSeconds)/60, (intervalTotal-elapsedSeconds)%60));
                                // The label is set before this check, so the watcher still sees a
                                // running state for the final second; the run then stops and the
                                // buttons take the pause layout, from which play starts a fresh
                                // countdown.
                                if(elapsedSeconds==intervalTotal)
                                {
                                    //sync lights for timer's end
                                    host.sendTone(5, host.getAudioType());
                                    stopTimer();
                                    setPlayMode("pause");
                                }
                                break;
                        }
                    }
                });
            }
        },0,1000);
    }

    View.OnTouchListener intervalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The warning only informs; the dialog opens regardless, and confirming it replays.
            if(host.isRunning()) {
                Toast.makeText(getActivity(),"Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }
            android.support.v7.app.AlertDialog.Builder dia = new android.support.v7.app.AlertDialog.Builder(getActivity());
            dia.setTitle("Interval:");
            //nums for storing minutes and seconds
            NumberPicker mins; final NumberPicker secs;
            //Just like a normal button click event, we'll create the dialog here
            LinearLayout linearMain = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearMain.setOrientation(LinearLayout.HORIZONTAL);
            linearMain.setLayoutParams(layout);
            linearMain.setGravity(Gravity.CENTER);
            // Pickers start from the displayed interval text, not from the stored preference.
            final String interval = intervalView.getText().toString();
            //dynamic viewer for minutes
            mins = new NumberPicker(getActivity());
            mins.setMaxValue(99);
            mins.setMinValue(0);
            mins.setValue(host.parseMinutes(interval));

            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // values are changed with the picker controls rather than typed.
            mins.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The zero flags start from the current interval so the first picker change is judged
            // against both real values.
            intervalMinutesZero = host.parseMinutes(interval) == 0;

            //dynamic : divider
            TextView colon = new TextView(getActivity());
            colon.setText(":");
            colon.setPadding(16,0,16,0);
            colon.setGravity(Gravity.CENTER);
            colon.setTextSize(18);

            secs = new NumberPicker(getActivity());
            secs.setMaxValue(59);
            secs.setMinValue(0);
            secs.setValue(host.parseSeconds(interval));
            secs.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            intervalSecondsZero = host.parseSeconds(interval) == 0;

            linearMain.addView(mins);
            linearMain.addView(colon, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            linearMain.addView(secs);

            dia.setView(linearMain);
            //normal things of an AlertDialog
            dia.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Text, total seconds and the MyTimerMode entry are all updated before the
                    // replay click, so the replay reads the new interval from preferences.
                    intervalView.setText(host.formatTime(mins.getValue(),secs.getValue()));
                    intervalTotal = host.parseTotalSeconds(intervalView.getText().toString());

                    p = getActivity().getSharedPreferences("MyTimerMode", Context.MODE_PRIVATE);
                    p.edit().putString("interval", intervalView.getText().toString()).apply(); //save in memory
                    replayButton.performClick();
                }
            });

            dia.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            final android.support.v7.app.AlertDialog dialog = dia.create();
            dialog.show();

            // Listeners attach after show because the dialog's OK button only exists once shown;
            // they keep OK disabled while both pickers read zero, so 0:00 cannot be confirmed.
            mins.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if(newVal==0)
                    {
                        intervalMinutesZero = true;
                    }
                    else
                    {
                        intervalMinutesZero =false;
                    }

                    if(intervalMinutesZero&&intervalSecondsZero)
                    {
                        //no OK for a zero interval
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else
                    {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
            secs.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    if(newVal==0)
                    {
                        intervalSecondsZero = true;
                    }
                    else
                    {
                        intervalSecondsZero =false;
                    }

                    if(intervalMinutesZero&&intervalSecondsZero)
                    {
                        //no OK for a zero interval
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                    else
                    {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }
                }
            });
            // Returning false leaves the touch unconsumed.
            return false;
        }
    };

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        //get main view of fragment
        View mainView = inflater.inflate(R.layout.timer_fragment, parent, false);

        //set fragment orientation to landscape
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        //set background
        if(mainView!=null)
        {
            // A clickable background consumes touches so they do not reach views behind this
            // fragment.
            mainView.setBackgroundColor(Color.WHITE);
            //set clickable
            mainView.setClickable(true);
        }
        // Throws ClassCastException if the activity does not implement TimerCallback.
        host = (TimerCallback) getActivity();
        //capture views
        savedButton = (ImageButton) mainView.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) mainView.findViewById(R.id.btnVolume);
        pauseButton = (ImageButton) mainView.findViewById(R.id.btnPause);
        playButton = (ImageButton) mainView.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) mainView.findViewById(R.id.btnReplay);
        saveButton = (ImageButton) mainView.findViewById(R.id.btnSave);
        upButton = (ImageButton) mainView.findViewById(R.id.btnUp);
        downButton = (ImageButton) mainView.findViewById(R.id.btnDown);
        mainTimer = (TextView) mainView.findViewById(R.id.mainTimer);
        // The watcher is attached before any text is set here, so every later label change goes
        // through it.
        mainTimer.addTextChangedListener(timerTextWatcher);
        elapsedTimer = (TextView) mainView.findViewById(R.id.elapsedTimer);
        intervalView = (TextView) mainView.findViewById(R.id.interval);

        //attach event handlers to views
        savedButton.setOnClickListener(settingClickListener);
        // The settings button has both listeners: touch starts the rotation, click opens the
        // settings fragment.
        savedButton.setOnTouchListener(rotateTouchListener);
        volumeButton.setOnClickListener(volumeClickListener);
        saveButton.setOnClickListener(saveClickListener);

        modeTextView = (TextView) mainView.findViewById(R.id.txtTimerMode);

        upButton.setOnClickListener(indexUpClickListener);
        downButton.setOnClickListener(indexDownClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);
        intervalView.setOnTouchListener(intervalTouchListener);


        return mainView; //mandatory override requires to return view
    }

    @Override
    public void onDestroy() {
        // Stopping here keeps the Timer thread from outliving the fragment; ticks after detachment
        // are already dropped by the getActivity check.
        super.onDestroy();
        //Kill timer
        stopTimer();

        Log.v("log", "Timer onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume refreshes everything derived from stored settings, since they may have changed
        // while the fragment was not in front.
        intervalView.setText(getInterval());
        elapsedTimer.setText(String.format(Locale.US,"%d:%02d",playedSeconds/60,playedSeconds%60));

        setPlayMode(host.isCountingUp()?"indexUp":"indexDown");

        //Get settings from setting fragment (if any)
        if(!host.isRunning())
        {
            // The prelude length is re-read only when idle, so a running countdown keeps its
            // target.
            targetCount = host.getPreludeSeconds();
            //default off
            if(host.isTimerDisplayMode())
            {
                host.sendCommand("E000000C");
            }
        }
        //get interval from saved timer settings
        intervalTotal = host.parseTotalSeconds(getInterval());

        // In phase 0 this shows targetCount minus countdownTicks; before any run countdownTicks is
        // 0, so a prelude of 5 shows 5.
        mainTimer.setText(phase == 0 ? String.valueOf(targetCount - countdownTicks) : host.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds/60, elapsedSeconds%60) : String.format(Locale.US, "%d:%02d", (intervalTotal-elapsedSeconds)/60, (intervalTotal-elapsedSeconds)%60));

        //set click state for volume up
        volumeButton.setImageResource(host.isVolumeOn()?R.drawable.ic_volume_up:R.drawable.ic_volume_off);

        Log.v("log", "Timer on resume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only playMode is saved; phase and counters are not.
        outState.putString("playMode", playMode);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        savedInstanceState = new Bundle();
        // The lookup reads a freshly created empty Bundle, so its default, the current playMode
        // field, is what setPlayMode reapplies to the buttons.
        setPlayMode(savedInstanceState.getString("playMode", playMode));
        Log.v("log", "onViewStateRestored");
    }

}
