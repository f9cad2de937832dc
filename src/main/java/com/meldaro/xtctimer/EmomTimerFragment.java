/*
 * Runs an every-minute-on-the-minute interval timer screen. A java.util.Timer ticks once a second
 * and moves each tick onto the UI thread, where a pre-start countdown (phase 0) and then the
 * workout (phase 1) update the text views. A TextWatcher on the main timer text turns each shown
 * value into a command string and tone request sent through the host activity, so setting that
 * text is also how device output is produced. The host activity, as TimerCallback, holds the
 * running flag, volume, counting direction and display-mode settings. Button listeners start,
 * pause and reset the shared counters, and SharedPreferences hold the interval count and the saved
 * timers.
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

public class EmomTimerFragment extends Fragment{

    SharedPreferences prefs;
    /**
     * The activity hosting the fragment, cast in onCreateView, which throws ClassCastException if
     * the activity does not implement TimerCallback. All queries about running state, volume,
     * counting direction and device output go through it.
     */
    TimerCallback hostController;
    /**
     * A new instance is created in each startTimer call, because a cancelled java.util.Timer
     * cannot schedule further tasks.
     */
    Timer timer;

    TextView mainTimerView;
    TextView elapsedTimerView;
    TextView intervalCountView;
    TextView timerModeView;
    TextView numOfIntervalsView;
    TextView intervalView;
    ImageButton settingsButton;
    ImageButton volumeButton;
    ImageButton pauseButton;
    ImageButton playButton;
    ImageButton replayButton;
    ImageButton saveButton;
    ImageButton indexUpButton;
    ImageButton indexDownButton;
    RotateAnimation spinAnimation;

    // Variables used for timer control
    int totalSeconds = 0;
    /**
     * Seconds of pre-start countdown, reloaded from the host's prelude setting whenever the timer
     * is not running.
     */
    int startCount = 0;
    int elapsedSeconds = 0;
    /**
     * Countdown ticks so far. startTimer sets it to -1 so the first tick, which fires at once,
     * raises it to 0 and shows the full startCount.
     */
    int tickCount = 0;
    /**
     * 1-based number of the interval in progress. It advances each time elapsedSeconds reaches a
     * multiple of 60.
     */
    int currentInterval = 1;

    /**
     * Checked on every tick: while true the Timer keeps firing but each tick does nothing, so all
     * counters hold still.
     */
    boolean paused = false;
    boolean minutesAreZero = true;
    boolean secondsAreZero = true;

    /**
     * Last of the play, pause or replay states applied by updateButtons, and saved in
     * onSaveInstanceState.
     */
    private String playMode = "replay";
    /**
     * 0 during the pre-start countdown and 1 during the workout. Both the tick handler and the
     * TextWatcher branch on it.
     */
    private int phase = 0;
    private int pendingState = 0;
    private int pendingCount = 0;

    // Stops the timer if it is running
    public void stopTimer(){

        // Cancels only while the host reports running, but always clears the flag, so the next
        // play click starts a new Timer.
        if(hostController.isRunning()){
            timer.cancel();
            timer.purge();
        }

        hostController.setRunning(false);

    }

    /**
     * A disabled button is tinted gray with SRC_IN and an enabled one has its filter cleared. The
     * three play states also record playMode. indexUp and indexDown only flip the two direction
     * buttons, disabling the one for the direction now in use. Any other action changes nothing.
     */
    public void updateButtons(String action){

        switch(action){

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
            default:
                break;

        }

    }

    public int loadIntervalCount(){

        // Defaults to 1 when no count has been stored under MyEmomMode. It also replaces the
        // shared prefs field.
        prefs = (getActivity().getSharedPreferences("MyEmomMode", 0));
        return prefs.getInt("numOfIntervals", 1);

    }

    public void startTimer(){

        // Counts down the pre-start seconds, then runs through the intervals
        timer = new Timer();

        // The running flag is set before the first tick, because the TextWatcher sends output only
        // while running. totalSeconds is not set here but when the countdown reaches GO.
        hostController.setRunning(true);
        elapsedSeconds = 0;
        currentInterval = 1;
        tickCount = -1;

        // Delay 0 and period 1000 ms: the first tick runs at once, then one per second at a fixed
        // rate. Each tick is posted to the UI thread because the timer thread must not touch
        // views.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // After the fragment is detached getActivity returns null, and that tick is
                // dropped.
                if (getActivity() == null) {
                    return;
                }
                    (getActivity()).runOnUiThread(new Runnable() {

                        // Will run on event of timer tick
                        @Override
                        public void run() {

                            if (!paused) {
                                switch (phase) {
                                    case 0:
                                        // With startCount 5, ticks bring tickCount to 0 through 4
                                        // and show 5, 4, 3, 2, 1. On tickCount 5 the view shows GO
                                        // and phase becomes 1. With startCount 0 the first tick
                                        // shows GO.
                                        tickCount++;
                                        elapsedTimerView.setText(R.string.timerZero);
                                        intervalCountView.setText(R.string.dash);
                                        if (tickCount == startCount) {
                                            mainTimerView.setText(R.string.go);
                                            // Read from the displayed count at GO, so a count
                                            // changed before then takes effect. Text that is not
                                            // an integer throws NumberFormatException.
                                            totalSeconds = Integer.valueOf(numOfIntervalsView.getText().toString()) * 60;
                                            phase = 1;
                                        } else {
                                            mainTimerView.setText(String.valueOf(startCount - tickCount));
                                        }

                                        break;
                                    case 1:
                                        // The main text is set before currentInterval advances.
                                        // The TextWatcher, fired by that setText, therefore still
                                        // sees the interval that just ended.
                                        elapsedSeconds++;
                                        // Show elapsed or remaining time depending on the chosen index direction
                                        mainTimerView.setText(hostController.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60) :
                                                String.format(Locale.US, "%d:%02d", ((totalSeconds - elapsedSeconds) / 60), ((totalSeconds - elapsedSeconds) % 60)));
                                        elapsedTimerView.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
                                        intervalCountView.setText(String.valueOf(currentInterval));

                                        // With 3 intervals totalSeconds is 180. At 60 and 120
                                        // currentInterval becomes 2, then 3. At 180 the timer
                                        // stops and the buttons take the paused state. Because the
                                        // end check comes first, the interval number never passes
                                        // the count.
                                        if (elapsedSeconds == totalSeconds) {
                                            stopTimer();
                                            updateButtons("pause");
                                        } else if (elapsedSeconds == (currentInterval * 60)) {
                                            currentInterval++;
                                        }

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
            }

        }, 0, 1000);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // This Bundle is newly created and holds no keys, so getString returns the default, the
        // current playMode field.
        Bundle savedState = new Bundle();

        updateButtons(savedState.getString("playMode", playMode));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.emom_fragment, container, false);

        // Fixes the screen to landscape, in either direction by sensor, while this fragment is
        // shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Set the container to fill the entire background
        if(v!=null) {
            // The root is white and clickable, so it covers and takes touches that would otherwise
            // reach views behind the fragment.
            v.setBackgroundColor(Color.WHITE);
            v.setClickable(true);
        }

        // Attach the activity as the host controller
        hostController = (TimerCallback)getActivity();

        // Look up UI elements and connect them to their respective variables
        settingsButton = (ImageButton)v.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton)v.findViewById(R.id.btnVolume);
        pauseButton = (ImageButton)v.findViewById(R.id.btnPause);
        playButton = (ImageButton)v.findViewById(R.id.btnPlay);
        replayButton = (ImageButton)v.findViewById(R.id.btnReplay);
        saveButton = (ImageButton)v.findViewById(R.id.btnSave);
        indexUpButton = (ImageButton)v.findViewById(R.id.btnUp);
        indexDownButton = (ImageButton)v.findViewById(R.id.btnDown);
        mainTimerView = (TextView)v.findViewById(R.id.mainTimer);
        elapsedTimerView = (TextView)v.findViewById(R.id.elapsedTimer);
        intervalCountView = (TextView)v.findViewById(R.id.txtIntervalCount);
        numOfIntervalsView = (TextView)v.findViewById(R.id.numOfIntervals);
        intervalView = (TextView) v.findViewById(R.id.interval);

        // Listeners are attached here, so each onCreateView wires them to the newly inflated
        // views.
        settingsButton.setOnClickListener(settingsClickListener);
        settingsButton.setOnTouchListener(settingsTouchListener);
        volumeButton.setOnClickListener(volumeClickListener);
        saveButton.setOnClickListener(saveClickListener);
        timerModeView = (TextView)v.findViewById(R.id.txtTimerMode);
        indexUpButton.setOnClickListener(indexUpClickListener);
        indexDownButton.setOnClickListener(indexDownClickListener);
        pauseButton.setOnClickListener(pauseClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);
        // The interval length is fixed: the view is disabled, and onResume sets it to the
        // one-minute string.
        intervalView.setEnabled(false);
        numOfIntervalsView.setOnTouchListener(numOfIntervalsTouchListener);

        // Add text change listener to handle commands
        mainTimerView.addTextChangedListener(inputWatcher);

        return v;

    }

    @Override
    public void onDestroy(){

        super.onDestroy();
        stopTimer();    // If the fragment is killed off, the timer must be stopped immediately

    }

    @Override
    public void onResume(){

        super.onResume();

        intervalView.setText(R.string.timerOneMinute);
        // The stored count is reloaded on each resume, so the value saved by the intervals dialog
        // is what appears.
        numOfIntervalsView.setText(String.valueOf(loadIntervalCount()));
        intervalView.setEnabled(false);
        intervalView.setTextColor(Color.LTGRAY);
        elapsedTimerView.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));
        // Shows "--" during the countdown and the current interval once the workout runs.
        intervalCountView.setText(String.valueOf(phase==1 ? currentInterval : "--"));
        // Disables the button for the direction the host already uses.
        updateButtons(hostController.isCountingUp() ? "indexUp" : "indexDown");

        // Set appropriate volume icon
        volumeButton.setImageResource(hostController.isVolumeOn() ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);

        // If the timer isn't running, reload the countdown and reset the remote display
        if(!hostController.isRunning()) {

            // The prelude is reread only while stopped, so changing it in settings never alters a
            // countdown in progress.
            startCount = hostController.getPreludeSeconds();
            if (hostController.isTimerDisplayMode()) {
                hostController.sendCommand("E000000C");
            }
        }

        // Rebuilds the main text from the counters. Phase 0 shows the remaining countdown.
        // Otherwise it shows elapsed m:ss when counting up, or the remainder when counting down;
        // with totalSeconds 600 and elapsedSeconds 75 that is "1:15" or "8:45". The setText fires
        // the TextWatcher, which sends output only while running.
        mainTimerView.setText(phase == 0 ? String.valueOf(startCount - tickCount) :
                hostController.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60) :
                        String.format(Locale.US, "%d:%02d", ((totalSeconds - elapsedSeconds) / 60), ((totalSeconds - elapsedSeconds) % 60)));

    }

    @Override
    public void onSaveInstanceState(Bundle outState){

        super.onSaveInstanceState(outState);
        outState.putString("playMode", playMode);   // Save the button state

    }

    // Text watcher will track when text in MainTimer is updated

    private TextWatcher inputWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence inputSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence inputSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable){

            final int currInterval = currentInterval;

            // Guards every branch, so setText calls from onResume, replay or the direction buttons
            // on a stopped timer send no commands or tones.
            if(hostController.isRunning()){

                // In the beginning phase (a countdown from a few seconds), the display is its own number
                if(phase == 0){

                    // "GO" marks the start of the workout
                    if(editable.toString().equals("GO")){

                        if(hostController.isTimerDisplayMode()){

                            hostController.sendCommand(hostController.isClockBeepOn() ? "EGOooooB" : "EGOooooC");

                        }

                        // Tone 0 marks the start of the workout.
                        hostController.sendTone(0, hostController.getAudioType());

                    }
                    else{

                        // The last few seconds of the countdown also send a tone
                        if(Integer.valueOf(editable.toString()) < 4) {

                            if (hostController.isTimerDisplayMode()) {

                                // The suffix is B only when clock beep is on and the countdown has
                                // not reached its end; otherwise it is C.
                                hostController.sendCommand("E" + String.format(Locale.US, hostController.isClockBeepOn() && startCount != tickCount ? "%02dooooB" : "%02dooooC", Integer.valueOf(editable.toString())));

                            }

                            hostController.sendTone(startCount - tickCount, hostController.getAudioType());

                        }
                        else{

                            if (hostController.isTimerDisplayMode()) {

                                hostController.sendCommand("E" + String.format(Locale.US, "%02dooooC", Integer.valueOf(editable.toString())));

                            }

                        }

                    }

                }
                else if(phase == 1){

                    String cmdToSend = "";
                    // B is chosen only on the second that completes an interval with clock beep
                    // on, for example elapsedSeconds 120 while currInterval is 2; every other
                    // second uses C.
                    String buzzerChoice = (elapsedSeconds == (currInterval * 60)) && hostController.isClockBeepOn() ? "B" : "C";

                    // Interval number first, then the displayed minutes and seconds
                    if(hostController.isTimerDisplayMode()){

                        // Layout is E, the interval number mod 100 in two digits (interval 7 gives
                        // "07", 100 gives "00"), then two-digit minutes and seconds parsed from
                        // the shown text, then the B or C suffix.
                        cmdToSend = "E" + String.format(Locale.US, "%02d%02d%02d"
                                        , currInterval % 100
                                        , hostController.parseMinutes(editable.toString())
                                        , hostController.parseSeconds(editable.toString())) + buzzerChoice;

                        hostController.sendCommand(cmdToSend);

                    }

                    // At the end of each interval a tone is sent
                    if (elapsedSeconds == (currInterval * 60)) {

                        if(currInterval == Integer.valueOf(numOfIntervalsView.getText().toString())){

                            hostController.sendTone(5, hostController.getAudioType());

                        }
                        else{

                            hostController.sendTone(0, hostController.getAudioType());

                        }

                    }

                }

            }

        }

    };

    // Spin the settings icon and then execute the onClick event

    View.OnTouchListener settingsTouchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event){

            // Rotates from 30 to 90 degrees around the button's center over 500 ms. A new
            // animation starts on every touch event the button receives.
            spinAnimation = new RotateAnimation(30, 90
                    , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spinAnimation.setDuration(500);

            settingsButton.startAnimation(spinAnimation);
            // Returning false leaves the event unconsumed, so the click listener still runs.
            return false;
        }

    };


    // Send an instruction to transition over to the settings view
    View.OnClickListener settingsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            hostController.showFragment(12);

        }

    };

    // Save the interval settings under a user-chosen title

    View.OnClickListener saveClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view){

            // Builds a dialog from a custom layout with its own OK and CANCEL buttons. Their
            // listeners are attached after show, which works because the views already exist.
            final android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            View inflater = getActivity().getLayoutInflater().inflate(R.layout.save_input_dialog, null);
            final EditText saveTitle = (EditText)inflater.findViewById(R.id.txtSaveTitle);
            saveTitle.setFilters(new InputFilter[]{titleFilter});   // Set filter using predefined logic
            Button btnOK = (Button)inflater.findViewById(R.id.btnSaveDialogOK);
            Button btnCANCEL = (Button)inflater.findViewById(R.id.btnSaveDialogCANCEL);
            dialogBuilder.setView(inflater);
            final android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    int resultIndex = 0;
                    boolean taggedExists = false;
                    String savedSet;

                    // Saved timers are one string under mySavedSet in MyPref: tab-separated
                    // records, each with semicolon-separated fields and the title second, such as
                    // "EMOM;Legs;1:00;10".
                    prefs = getActivity().getSharedPreferences("MyPref",0);
                    savedSet = prefs.getString("mySavedSet", "");
                    // With nothing saved, the split yields one empty string. It stays in the list,
                    // the loop skips it by length, and the join keeps a leading tab.
                    List<String> savedGoalList = new ArrayList<>(Arrays.asList(savedSet.split("\t")));

                    for(String st : savedGoalList){

                        if(st.length() > 0) {

                            // Exact, case-sensitive title match, and the first match wins. A
                            // non-empty record with no semicolon throws
                            // ArrayIndexOutOfBoundsException.
                            if (st.split(";")[1].equals(saveTitle.getText().toString())) {

                                taggedExists = true;
                                break;

                            }

                        }

                        // Counts the records before the match, so after the break resultIndex is
                        // the matching position. Without a match it equals the list size and is
                        // not used.
                        resultIndex++;

                    }

                    if(taggedExists){

                        // Replacing at the same index keeps an overwritten timer in its place in
                        // the list.
                        savedGoalList.remove(resultIndex);
                        savedGoalList.add(resultIndex, ("EMOM;" + saveTitle.getText().toString() + ";" + String.valueOf(intervalView.getText().toString() + ";" + numOfIntervalsView.getText().toString())));

                    }
                    else{

                        // A new title is appended as the last record.
                        savedGoalList.add(("EMOM;" + saveTitle.getText().toString() + ";" + String.valueOf(intervalView.getText().toString()) + ";" + numOfIntervalsView.getText().toString()));

                    }

                    savedSet = TextUtils.join("\t", savedGoalList);
                    prefs.edit().putString("mySavedSet", savedSet).apply();
                    // Shows the saved title as the label of the current timer mode.
                    timerModeView.setText(saveTitle.getText().toString());
                    dialog.dismiss();

                }

            });

            btnCANCEL.setOnClickListener(new View.OnClickListener(){

                public void onClick(View view){

                    dialog.dismiss();

                }

            });

        }

    };

    // Instructions for handling illegal characters in our EditText field when saving user timers

    InputFilter titleFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Drops every ',', ';' and tab from the inserted text, typed or pasted. This keeps the
            // record and field separators used by the save format out of titles.
            String kept = ("" + source).replaceAll("[,;\t]", "");
            if (source != null && !kept.equals("" + source)) {

                return kept;

            }

            // Null tells the framework to accept the inserted text as typed.
            return null;

        }
    };

    // Toggle volume icon state and store the volume status (mute or on)

    View.OnClickListener volumeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // The host's isVolumeOn decides which way to flip. The new state is written as
            // volumeUpPref under MyPref.
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            if(hostController.isVolumeOn()){

                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();

            }
            else{

                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();

            }

        }

    };


    // Instructions for pausing the timer via the pause button

    View.OnClickListener pauseClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view){

            // Only the flag changes. The Timer keeps firing and ticks are skipped until play
            // clears it, so counting resumes from the same second.
            updateButtons("pause");
            paused = true;

        }
    };

    // Instructions to trigger upon pressing the play button

    View.OnClickListener playClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view){

            // When a paused timer is still running, clearing paused is enough to resume.
            updateButtons("play");
            paused = false;

            // Start the timer with the pre-start countdown if it isn't running yet
            if(!hostController.isRunning()) {

                // Only a stopped timer reloads the prelude and restarts from the countdown, using
                // a new Timer.
                startCount = hostController.getPreludeSeconds();
                phase = 0;
                startTimer();

            }

        }

    };


    // Instructions to trigger on press of the replay button (restarts the timer from 0:00)

    View.OnClickListener replayClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view){

            updateButtons("replay");
            // Stopping first clears the running flag, so the TextWatcher ignores the setText calls
            // below and sends nothing for them.
            stopTimer();    // Reset the fields and timer
            paused = false;
            phase = 0;
            elapsedSeconds = 0;
            tickCount = 0;
            currentInterval = 1;
            // Computed here for the display below. startTimer recomputes it at GO.
            totalSeconds = Integer.valueOf(numOfIntervalsView.getText().toString()) * 60;
            // With a countdown set, shows startCount. With startCount 0 it shows 0:00 when
            // counting up, or the full length when counting down; 10 intervals give "10:00".
            mainTimerView.setText(phase == 0 && startCount != 0 ? String.valueOf(startCount - tickCount) :
                    hostController.isCountingUp() ? String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60) :
                            String.format(Locale.US, "%d:%02d", ((totalSeconds - elapsedSeconds) / 60), ((totalSeconds - elapsedSeconds) % 60)));
            elapsedTimerView.setText(R.string.timerZero);
            intervalCountView.setText(R.string.dash);

            // Send the reset code to the connected device
            if (hostController.isTimerDisplayMode()) {

                // Sends the reset command only when the host is in timer display mode, matching
                // onResume.
                hostController.sendCommand("E000000C");

            }

        }

    };

    // Switch the main display to elapsed time

    View.OnClickListener indexUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            updateButtons("indexUp");
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            // Stores the direction as indexUpPref under MyPref. The tick itself asks the host's
            // isCountingUp each second.
            prefs.edit().putBoolean("indexUpPref", true).apply();

            // Toggle between elapsed time and remaining time as display
            if(phase != 0) {

                mainTimerView.setText(String.format(Locale.US, "%d:%02d", elapsedSeconds / 60, elapsedSeconds % 60));

            }

        }
    };

    // Switch the main display to remaining time
    View.OnClickListener indexDownClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            updateButtons("indexDown");
            prefs = getActivity().getSharedPreferences("MyPref", 0);
            prefs.edit().putBoolean("indexUpPref", false).apply();

            // Toggle between elapsed time and remaining time as display
            if(phase != 0) {

                // Remainder example: totalSeconds 600 and elapsedSeconds 75 show "8:45".
                mainTimerView.setText(String.format(Locale.US, "%d:%02d", (totalSeconds - elapsedSeconds) / 60, (totalSeconds - elapsedSeconds) % 60));

            }

        }
    };

    // Intervals dialog
    View.OnTouchListener intervalTouchListener = new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent e){

            prefs = getActivity().getSharedPreferences("MyEmomMode", 0);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Interval:");

            // Setup the layout for the dialog box
            LinearLayout mainLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout.setLayoutParams(params);
            mainLayout.setGravity(Gravity.CENTER);
            String curBoxTime = intervalView.getText().toString();

            // Minutes number picker
            final NumberPicker minutePicker = new NumberPicker(getActivity());
            minutePicker.setMaxValue(99);
            minutePicker.setMinValue(0);
            minutePicker.setValue(hostController.parseMinutes(curBoxTime));
            minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if(hostController.parseMinutes(curBoxTime)==0){ minutesAreZero = true; }
            else{ minutesAreZero = false; }

            // Colon symbol
            TextView colon = new TextView(getActivity());
            colon.setText(":");
            colon.setPadding(16,0,16,0);
            colon.setGravity(Gravity.CENTER);
            colon.setTextSize(18);

            // Seconds number picker
            final NumberPicker secondsPicker = new NumberPicker(getActivity());
            secondsPicker.setMaxValue(59);
            secondsPicker.setMinValue(0);
            secondsPicker.setValue(hostController.parseSeconds(curBoxTime));
            secondsPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            if(hostController.parseSeconds(curBoxTime)==0){ secondsAreZero = true; }
            else{ secondsAreZero = false; }

            // Add all components to the dialog layout and show the dialog
            mainLayout.addView(minutePicker);
            mainLayout.addView(colon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT
                    , ViewGroup.LayoutParams.MATCH_PARENT));
            mainLayout.addView(secondsPicker);

            builder.setView(mainLayout);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    intervalView.setText(hostController.formatTime(minutePicker.getValue(), secondsPicker.getValue()));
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

            final android.support.v7.app.AlertDialog dialog = builder.create();
            dialog.show();

            // Override onValueChange for both number pickers so that a zero interval disables the "ok" button

            minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                    if(i1==0){ minutesAreZero = true; }else{ minutesAreZero = false; };
                    if(minutesAreZero && secondsAreZero){ dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false); }
                    else{ dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true); }

                }

            });

            secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){

                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                    if(i1==0){ secondsAreZero = true; }else{ secondsAreZero = false; }
                    if(minutesAreZero && secondsAreZero){ dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false); }
                    else{ dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true); }

                }

            });

            return false;
        }

    };

    // Create a dialog when user presses on the number of intervals

    View.OnTouchListener numOfIntervalsTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {


            // Only a warning: the dialog still opens, and OK resets the timer through replay.
            if (hostController.isRunning()) {

                Toast.makeText(getActivity(), "Making changes to this setting will reset the timer.", Toast.LENGTH_SHORT).show();
            }

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Number of intervals");

            // The count ranges from 1 to 99 and starts at the value shown.
            final NumberPicker numPicker = new NumberPicker(getActivity());
            numPicker.setMaxValue(99);
            numPicker.setMinValue(1);
            numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            numPicker.setValue(Integer.valueOf(numOfIntervalsView.getText().toString()));
            builder.setView(numPicker);

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Replay runs while the old count is still shown. The new count takes effect
                    // because startTimer rereads the view at GO.
                    replayButton.performClick();  // Simulate a press of the replay button
                    numOfIntervalsView.setText(String.valueOf(numPicker.getValue()));
                    prefs = getActivity().getSharedPreferences("MyEmomMode", 0);
                    // Stored under MyEmomMode as numOfIntervals, which loadIntervalCount reads
                    // back on each resume.
                    prefs.edit().putInt("numOfIntervals", numPicker.getValue()).apply();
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

            // Returning false leaves the touch unconsumed, so the view handles it as usual.
            return false;

        }
    };

}
