/*
 * Runs a multi-round interval timer with fifteen player buttons. Players are marked before the
 * start, a prelude countdown follows, then a beep closes each interval, and intervals shorten
 * round by round; tapping a marked player during the run records the round, interval and Vo2
 * figure reached. A java.util.Timer fires every 10 ms and posts each tick to the UI thread, where
 * the phase value (0 prelude, 1 test, 2 finish) drives the display, sound cues and commands sent
 * through the host activity's TimerCallback. The play, stop and replay buttons cycle replay → play
 * → stop → replay, each mode enabling the next button. Button marks, texts and enabled flags are
 * saved in onPause and reapplied in onResume.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimerFragment extends Fragment {

    public TimerFragment() {
    }

    RotateAnimation rotateAnimation;
    SharedPreferences preferences;
    ImageButton settingsButton;
    ArrayList<Boolean> savedAssigned;
    ArrayList<Boolean> savedEnabled;
    ArrayList<String> savedTexts;
    TextView timerText, intervalText, roundText;

    ImageButton stopButton, playButton, replayButton;
    Resources resources;
    /**
     * elapsedTicks counts prelude ticks, playedTicks counts test ticks, intervalCount and
     * roundIndex are zero-based positions within the test, and all of them change on the UI
     * thread.
     */
    int elapsedTicks, playedTicks, intervalCount, roundIndex;
    Timer timer;
    /**
     * Tick count at which the test ends; it is compared with playedTicks only when an interval
     * finishes.
     */
    private final int totalDuration = 131750;
    final int buttonCount = 15;
    final Button[] buttons = new Button[buttonCount];
    /**
     * Number of intervals in each round, indexed by roundIndex: 7 in the first round, 16 in the
     * last listed.
     */
    Integer[] intervalsPerRound = new Integer[]{7,8,8,9,9,10,10,11,11,11,12,12,13,13,13,14,14,15,15,16,16};
    Integer[] squares = new Integer[]{5929, 6400, 6063, 6480, 6171, 6545,
            6261, 6600, 6336, 6092, 6400, 6171, 6455, 6240, 6039, 6300, 6109, 6353, 6171, 6400, 6227};
    /**
     * Length of one interval in 10 ms ticks for each round, so the first round's 847 is about 8.47
     * s, and the values shrink as rounds advance.
     */
    Integer[] intervalLengths = new Integer[]{847, 800, 758, 720, 686, 655, 626, 600, 576, 554, 533, 514, 497,
            480, 465, 450, 436, 424, 411, 400, 389};
    /**
     * Vo2 figure for each round, added to a player's label through getVo2Value.
     */
    String[] vo2Values = new String[]{"16.1", "19.6", "22.9", "26.4", "29.9", "33.3", "36.8", "40.2", "43.7",
            "47.1", "50.6", "54", "57.5", "60.9", "64.4", "67.8", "71.3", "74.7", "78.2",
            "81.6", "85.1"};
    private int activeCount = 0;
    /**
     * Prelude length in ticks, always set from getPreludeSeconds() × 100.
     */
    int targetTicks = 0;
    int intervalTicks = 0;
    boolean running = false;
    /**
     * While true, timer ticks still arrive but change nothing.
     */
    boolean paused = false;
    private String playMode = "replay";
    /**
     * 0 while the prelude counts down, 1 during the test, 2 once the last interval has finished.
     */
    private int phase = 0;
    boolean settingsLoaded = true;
    private int audioMode = 0;


    TimerCallback callback;
    private int defaultLevel = 6;

    /**
     * Finds the tapped player button by view id. Before a run, a tap marks an unmarked player or
     * resets a marked one. During the test phase, a tap records a marked player's result or
     * disables an unmarked one. While running in any other phase, taps do nothing.
     */
    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(!running) {
                for (final Button btn : buttons) {
                    if (v.getId() == btn.getId()) {
                        if (!isAssigned(btn)) {
                            markAssigned(btn);
                        } else if (isAssigned(btn)) {
                            resetButton(Arrays.asList(buttons).indexOf(btn));
                        }
                    }
                }
            } else if(phase == 1) {
                for (final Button btn : buttons) {
                    if (v.getId() == btn.getId()) {
                        if (!isAssigned(btn)) {
                            btn.setEnabled(false);
                        } else if (isAssigned(btn)){
                            labelButton(btn);
                        }
                    }
                }
                // Labelled buttons no longer count as assigned, so recording the last marked
                // player ends the run through the stop handler.
                if (countAssigned() == 0) stopButton.performClick();
            }
        }
    }

    /**
     * Recounts from the button colours and texts on each call and keeps the result in activeCount.
     */
    public int countAssigned() {
        activeCount = 0;
        for (final Button btn : buttons) {
            if (isAssigned(btn)) {
                activeCount++;
            }
        }
        return activeCount;
    }
    public void resetButton(int index) {
        // Indexes 0–4 and 10–14 get the first blue and 5–9 the second, the same banding that
        // resetButtons applies.
        boolean pass = ((index >= 0) && (index < 5)) || ((index >= 10) && (index < 15));
        buttons[index].setBackgroundColor(ContextCompat.getColor(getActivity(), pass?R.color.colorBlueBody1:R.color.colorBlueBody2));
        buttons[index].setEnabled(true);
    }
    /**
     * Maps the stored preferences to playCue's voice type: audio type "Beep" gives 1, otherwise
     * voice "Male" gives 2 and any other voice 3; with nothing stored, the defaults give 1.
     * Preferences are reread on every call, so a change applies from the next cue.
     */
    public int readAudioMode() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String voiceType = preferences.getString("voice_type_key",
                "Male");
        String audioType = preferences.getString("audio_type_key",
                "Beep");
        audioMode = audioType.equals("Beep")?1:
                                    voiceType.equals("Male")?2:
                                            3;
        return audioMode;
    }
    /**
     * count selects the cue (1 to 3 the countdown numbers, 4 break, 5 done, 6 go) and voiceType
     * the sound set from readAudioMode. Any other count or type leaves soundInt at 0 and nothing
     * plays, which keeps the prelude silent above 3 seconds.
     */
    public void playCue(int count, final int voiceType) {
        int soundInt = 0;
        switch(voiceType) {
            case 1:
                if(count==3) soundInt = R.raw.beep_short;
                else if(count==2) soundInt = R.raw.beep_short;
                else if(count==1) soundInt = R.raw.beep_short;
                else if(count==6) soundInt = R.raw.beep_normal;
                else if(count==4) soundInt = R.raw.beep_short;
                else if(count==5) soundInt = R.raw.beep_long;
                break;
            case 2:
                if(count==3) soundInt = R.raw.male_3;
                else if(count==2) soundInt = R.raw.male_2;
                else if(count==1) soundInt = R.raw.male_1;
                else if(count==6) soundInt = R.raw.male_go;
                else if(count==4) soundInt = R.raw.male_break;
                else if(count==5) soundInt = R.raw.male_done;
                break;
            case 3:
                if(count==3) soundInt = R.raw.female_3;
                else if(count==2) soundInt = R.raw.female_2;
                else if(count==1) soundInt = R.raw.female_1;
                else if(count==6) soundInt = R.raw.female_go;
                else if(count==4) soundInt = R.raw.female_break;
                else if(count==5) soundInt = R.raw.female_done;
                break;
        }
        if(soundInt != 0) {
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), soundInt);
            // MediaPlayer.create() returns an already prepared player, so it starts at once.
            MainActivity.setAudioFocus(getActivity(), true, callback.isFadeMusicOn());
            mediaPlayer.start();
            // The completion listener stops and releases this cue's own player and gives audio
            // focus back, passing the same fade-music setting used when focus was taken.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    MainActivity.setAudioFocus(getActivity(), false, callback.isFadeMusicOn());
                }
            });
        }
    }
    /**
     * play enables only stop, stop enables only replay, and replay enables only play; the two
     * disabled buttons are greyed with a source-in grey filter. An unknown mode string changes
     * nothing.
     */
    public void setPlayMode(String mode) {
        switch(mode){
            case "play":
                playMode = "play";
                stopButton.setEnabled(true); stopButton.clearColorFilter();
                playButton.setEnabled(false); playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                replayButton.setEnabled(false); replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;

            case "stop":
                playMode = "stop";
                stopButton.setEnabled(false); stopButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(false); playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                replayButton.setEnabled(true); replayButton.clearColorFilter();
                break;

            case "replay":
                playMode = "replay";
                stopButton.setEnabled(false); stopButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                playButton.setEnabled(true); playButton.clearColorFilter();
                replayButton.setEnabled(false); replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * A button counts as assigned only while its background is the dark red set by markAssigned
     * and its text is shorter than 5 characters. A labelled text is longer, so a recorded player
     * stops counting even before its colour changes.
     */
    public boolean isAssigned (Button btn) {
        int greyColor = ContextCompat.getColor(getActivity(), R.color.colorRedBody1Dark);
        return ((ColorDrawable) btn.getBackground()).getColor() == greyColor &&
                (btn.getText().toString()).length()<5;
    }

    public void disableUnassigned() {
        for (Button btn: buttons) {
            if (!isAssigned(btn)) btn.setEnabled(false);
        }
    }

    public int getRoundIndex() {
        return roundIndex;
    }

    public void markAssigned (Button btn) {
        btn.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorRedBody1Dark));
    }

    /**
     * Acts only on an assigned button, whose text is still its plain number. Example: button 7 at
     * roundIndex 2 and intervalCount 4 becomes "7-R3/I5" with "Vo2 22.9" on a second line, is
     * disabled, and gets its blue band back, using numbers 1–5 and 11–15 for the first blue.
     */
    public void labelButton(Button btn) {
        if(isAssigned(btn)) {
            int n = Integer.valueOf (btn.getText().toString());
            String l1 = String.valueOf(n); String l2 = "-R"+String.valueOf(getRoundIndex() +1);
            String l3 = "/I"+String.valueOf(getIntervalCount() +1); String l4 = "\nVo2 "+ getVo2Value();
            btn.setText(l1+l2+l3+l4);
            btn.setEnabled(false);
            boolean pass = ((n>=1) && (n<6)) || ((n >= 11) && (n < 16));
            btn.setBackgroundColor(ContextCompat.getColor(getActivity(), pass?R.color.colorBlueBody1:R.color.colorBlueBody2));
        }
    }

    public int getIntervalCount() {
        return intervalCount;
    }

    /**
     * Reads the entry for the current round, so roundIndex must stay below 21, the table length.
     */
    public String getVo2Value() {
        return vo2Values[roundIndex];
    }

    public void labelAllButtons() {
        for (final Button btn : buttons) {
            labelButton(btn);
        } // end for-each
    }

    /**
     * Restores the texts "1" to "15" with the three colour bands, enables every button and zeroes
     * activeCount; the short texts let isAssigned succeed again once a button is marked.
     */
    public void resetButtons() {
        int l1=0; int l2=5; int l3=10;
        for (int temp = 0; temp < 5; temp += 1) {
            buttons[temp].setText(String.valueOf(l1+temp+1));
            buttons[temp].setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBlueBody1));
        }
        for (int temp = 0; temp < 5; temp += 1) {
            buttons[l2+temp].setText(String.valueOf(l2+temp+1));
            buttons[l2+temp].setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBlueBody2));
        }
        for (int temp = 0; temp < 5; temp += 1) {
            buttons[l3+temp].setText(String.valueOf(l3+temp+1));
            buttons[l3+temp].setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorBlueBody1));
        }

        for (Button btn: buttons) {
            btn.setEnabled(true);
        }
        activeCount = 0;
    }

    /**
     * Cancels only while running, because timer is null until the first startTimer; running is
     * cleared and reported to the activity in both cases.
     */
    public void stopTimer() {
        if(running) {
            timer.cancel();
            timer.purge();
        }
        running = false;
        callback.setRunning(running);
    }

    /**
     * Each snapshot method builds a new list in button order and also keeps it in the matching
     * saved field.
     */
    public ArrayList<String> snapshotTexts() {
        savedTexts = new ArrayList<>();
        for (Button btn: buttons)
            savedTexts.add(btn.getText().toString());
        return savedTexts;
    }

    public ArrayList<Boolean> snapshotEnabled() {
        savedEnabled = new ArrayList<>();
        for (Button btn: buttons) savedEnabled.add(btn.isEnabled());
        return savedEnabled;
    }

    public ArrayList<Boolean> snapshotAssigned() {
        savedAssigned = new ArrayList<>();
        for (Button btn: buttons) savedAssigned.add(isAssigned(btn));
        return savedAssigned;
    }

    /**
     * Called from onPause; restoreState later reapplies these copies by button index.
     */
    public void saveState() {
        savedAssigned = new ArrayList<>(snapshotAssigned());
        savedEnabled = new ArrayList<>(snapshotEnabled());
        savedTexts = new ArrayList<>(snapshotTexts());
    }

    /**
     * Each list is used only if it has been saved, so a first onResume before any pause leaves the
     * buttons as the layout made them. A saved assigned flag can only reapply the dark red, never
     * remove it.
     */
    public void restoreState() {
        for (Button btn: buttons) {
            if(savedAssigned != null && savedAssigned.get(Arrays.asList(buttons).indexOf(btn)))
                    markAssigned(btn);
            if(savedTexts != null)
                btn.setText(
                        savedTexts.get(Arrays.asList(buttons).indexOf(btn)));
            if(savedEnabled != null)
                btn.setEnabled(
                        savedEnabled.get(Arrays.asList(buttons).indexOf(btn)));
        }
    }

    /**
     * Same preference mapping as readAudioMode, applied on every resume.
     */
    public void loadSettings() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String voiceType = preferences.getString("voice_type_key",
                "Male");
        String audioType = preferences.getString("audio_type_key",
                "Beep");
        audioMode = audioType.equals("Beep")?1:
                                    voiceType.equals("Male")?2:3;
            settingsLoaded = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is created empty here, so getString returns the current playMode field and
        // this call reapplies that mode's button states; on first creation that is "replay", which
        // enables only play.
        Bundle bundle = new Bundle();
        setPlayMode(bundle.getString("playMode", playMode));
        Log.v("log", "onActivityCreated");
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beep_test_fragment_layout, container, false);
        // Locks the screen to landscape, following the sensor between the two landscape sides.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        resources = getResources();

        if(view != null) {
            view.setBackgroundColor(Color.WHITE);
            view.setClickable(true);
        }
        // The host activity must implement TimerCallback, or this cast throws ClassCastException.
        callback = ((TimerCallback) getActivity());
        settingsButton = (ImageButton) view.findViewById(R.id.btnSetting);
        settingsButton.setOnClickListener(settingsClickListener);
        settingsButton.setOnTouchListener(touchListener);

        stopButton = (ImageButton) view.findViewById(R.id.btnStop);
        stopButton.setOnClickListener(stopClickListener);

        playButton = (ImageButton) view.findViewById(R.id.btnPlay);
        playButton.setOnClickListener(playClickListener);

        replayButton = (ImageButton) view.findViewById(R.id.btnReplay);
        replayButton.setOnClickListener(replayClickListener);

        timerText = (TextView) view.findViewById(R.id.mainTimer);
        intervalText = (TextView) view.findViewById(R.id.txtIntervalCount);
        roundText = (TextView) view.findViewById(R.id.txtRoundCount);

        // Buttons are found by the resource names btn1 to btn15, so buttons[i] is the view named
        // btn(i+1), and each gets its own listener.
        for (int temp = 0; temp < buttonCount; temp += 1) {
            String btnID = "btn" + (temp + 1);
            int resID = resources.getIdentifier(btnID, "id", getActivity().getPackageName());
            buttons[temp] = (Button) view.findViewById(resID);
            buttons[temp].setOnClickListener(new ButtonClickListener());
        }
        Log.v("log", "onCreateView");
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer so that no further ticks are scheduled once the fragment is destroyed.
        stopTimer();
        Log.v("log", "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
        Log.v("log", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
        // With no run in progress, the prelude length is reread so a changed setting applies to
        // the next start, and the external display gets its reset command.
        if(!running) {
            targetTicks = callback.getPreludeSeconds()*100;
            if(callback.isTimerDisplayMode()) callback.sendCommand("E000000C");
        }
            // Phase 0 shows whole seconds left, e.g. a 10 s prelude after 300 ticks shows 10 − 3 =
            // 7; other phases show playedTicks as m:ss, e.g. 6550 shows 1:05.
            timerText.setText((phase == 0)?
                            String.valueOf((targetTicks / 100)-(elapsedTicks / 100)):
                                    String.format(Locale.US, "%d:%02d", playedTicks / 6000,
                                            ((playedTicks)/100)%60)
                    );
            intervalText.setText(phase == 0?"--":
                    String.format(Locale.US, "%02d", intervalCount+1));
            roundText.setText(phase == 0?"--":
                    String.format(Locale.US, "%02d", roundIndex+1));
        // Runs after the display update, so saved marks, texts and enabled flags replace the
        // layout's defaults.
        restoreState();
        Log.v("log", "On resume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playMode", playMode);
        Log.v("log", "onSaveInstanceState");
    }
    /**
     * Stopping mid-test labels every still-marked player with the current round and interval.
     * Setting paused makes any tick already posted to the UI thread do nothing.
     */
    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("stop");
            if(phase ==1) {
                labelAllButtons();
            }
            paused = true;
            stopTimer();
        }
    };
    /**
     * Starts only with at least one marked player, and disables the rest so taps during the run
     * can only record marked players. A new timer starts only when none is running; otherwise
     * clearing paused alone lets ticks act again.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(countAssigned() != 0) {
                setPlayMode("play");
                disableUnassigned();
                paused = false;
                if (!running) {
                    targetTicks = callback.getPreludeSeconds() * 100;
                    running = true; callback.setRunning(running); startTimer();
                }
            } else Toast.makeText(getActivity(), "Please assign player to start.", Toast.LENGTH_SHORT).show();
        }
    };

    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns to the state before any start: fresh button texts and colours, timer
            // cancelled, counters zeroed and phase 0.
            setPlayMode("replay");
            resetButtons();
            stopTimer();

            paused = false; targetTicks = callback.getPreludeSeconds()*100;
            elapsedTicks = 0; intervalTicks = 0; intervalCount = 0; roundIndex = 0;
            playedTicks = 0; phase = 0;
            // With elapsedTicks now 0, only the prelude decides the branch: a prelude of 1 s or
            // more shows its seconds, e.g. 5, while 0 s shows 0:00.
            if((elapsedTicks/100)!=(targetTicks/100)) {
                timerText.setText(String.valueOf((targetTicks-elapsedTicks)/100));
            }
            else timerText.setText(String.format(Locale.US, "%d:%02d",
                    playedTicks / 6000,
                    ((playedTicks)/100)%60));
            intervalText.setText(R.string.dash);
            roundText.setText(R.string.dash);
            if(callback.isTimerDisplayMode()) callback.sendCommand("E000000C");
        }
    };
    View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int code = 12;
            callback.showFragment(code);
        }
    };
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch event restarts a 500 ms turn of the icon from 30° to 90° about its
            // centre.
            rotateAnimation = new RotateAnimation(
                    30.0F,
                    90.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            rotateAnimation.setDuration(500L);
            settingsButton.startAnimation(rotateAnimation);
            // Returning false leaves the event unconsumed, so the click listener still receives
            // the tap.
            return false;
        }
    };

    /**
     * Zeroes the tick and position counters but leaves phase unchanged; replayClickListener is
     * where it returns to 0. The TimerTask runs on the Timer's own thread with no delay and then
     * every 10 ms, and each tick posts its work to the UI thread, so views and counters change
     * only there.
     */
    public void startTimer() {
        timer = new Timer();
        callback.setRunning(true);
        elapsedTicks = 0;
        intervalTicks = 0;
        intervalCount = 0;
        roundIndex = 0;
        playedTicks = 0;
        // one tick every 10 ms, so 100 ticks make a second
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks that arrive after the fragment is detached are dropped, since there is no
                // activity to post to.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!paused) {
                                switch(phase) {
                                    case 0:
                                        int remaining;
                                        intervalText.setText(R.string.dash);
                                        roundText.setText(R.string.dash);
                                        // The prelude ends when whole seconds gone equal whole
                                        // seconds set. The break leaves the switch, so
                                        // elapsedTicks does not advance on that tick, and the next
                                        // tick begins phase 1 with playedTicks at 0.
                                        if((elapsedTicks/100)==(targetTicks/100)) {
                                            phase = 1;
                                            break;
                                        }
                                        else {
                                            // Acts once per whole second. Example with a 10 s
                                            // prelude: at 700 ticks, remaining is 3, so cue 3
                                            // plays and "E03ooooB" is sent; at 200 ticks,
                                            // remaining is 8, playCue gets 0 and stays silent, and
                                            // the command ends in C.
                                            if((elapsedTicks%100)==0) {
                                                remaining = (targetTicks - elapsedTicks)/ 100;
                                                timerText.setText(String.valueOf(remaining));
                                                playCue((remaining<=3)?remaining:0, readAudioMode());
                                                if(callback.isTimerDisplayMode()) callback.sendCommand("E" +
                                                        String.format(Locale.US,
                                                                (remaining<=3)?
                                                                        "%02dooooB":"%02dooooC",
                                                                remaining));
                                            }
                                        }
                                        elapsedTicks++;
                                        break;
                                    case 1:
                                        // Once per second. The first shows the go text and plays
                                        // cue 6; later ones show the 1-based interval and round
                                        // and the clock as m:ss, e.g. intervalCount 2 at 6550
                                        // ticks shows 03 and 1:05 and sends "E030105C". Minutes
                                        // are taken mod 100 to fit two digits.
                                        if((playedTicks % 100) == 0) {
                                            if(playedTicks == 0) {
                                                timerText.setText(R.string.go);
                                                playCue(6, readAudioMode());
                                                if(callback.isTimerDisplayMode())
                                                    callback.sendCommand("EGOooooB");
                                            }
                                            else {
                                                intervalText.setText(String.format(Locale.US,
                                                        "%02d", intervalCount+1));
                                                roundText.setText(String.format(Locale.US,
                                                        "%02d", roundIndex+1));
                                                timerText.setText(String.format(Locale.US,
                                                        "%d:%02d",
                                                        (playedTicks/6000) % 100,
                                                        ((playedTicks/100)%60)));
                                                if(callback.isTimerDisplayMode()) callback.sendCommand(String.format(Locale.US,
                                                        "E%02d%02d%02dC",
                                                        getIntervalCount() + 1,
                                                        (playedTicks / 6000) % 100,
                                                        (playedTicks / 100) % 60));
                                            }
                                        }

                                        // An interval ends when intervalTicks reaches the current
                                        // round's length. The finish is checked only here, so
                                        // phase 2 begins only if playedTicks equals totalDuration
                                        // exactly at an interval boundary.
                                        if(intervalTicks == intervalLengths[roundIndex]) {
                                            if(playedTicks == totalDuration) {
                                                phase = 2;
                                                break;
                                            }
                                            else {
                                                // The interval cue always uses voice type 1, where
                                                // count 6 is the normal beep, whatever the audio
                                                // setting. Like every other cue, its command ends in
                                                // B.
                                                playCue(6, 1);
                                                if(callback.isTimerDisplayMode()) callback.sendCommand(String.format(
                                                        Locale.US, "E%02d%02d%02dB",
                                                        getIntervalCount() + 1,
                                                        (playedTicks / 6000) % 100,
                                                        (playedTicks / 100) % 60));
                                                // intervalTicks returns to 0 and is incremented
                                                // below on the same tick. After a round's last
                                                // interval the count wraps to 0 and roundIndex
                                                // advances, e.g. after the 7th interval of the first
                                                // round, intervals last 800 ticks.
                                                intervalTicks = 0;
                                                intervalCount++;
                                                if(intervalCount ==intervalsPerRound[roundIndex]) {
                                                    intervalCount = 0;
                                                    roundIndex++;
                                                }
                                            }
                                        }
                                        playedTicks++;
                                        intervalTicks++;
                                        break;
                                    case 2:
                                        // Plays the done cue and sends the final position once.
                                        // Clicking stop, which is enabled in play mode, sets
                                        // paused and cancels the timer; phase stays 2, so the stop
                                        // handler labels no players.
                                        timerText.setText(R.string.FINISH);
                                        playCue(5, readAudioMode());
                                        if(callback.isTimerDisplayMode()) callback.sendCommand(String.format(
                                                Locale.US, "E%02d%02d%02dB",
                                                getIntervalCount() + 1,
                                                (playedTicks / 6000) % 100,
                                                (playedTicks / 100) % 60));
                                        stopButton.performClick();
                                        break;
                                } // end switch
                            }
                        }
                    }); // end runOnUiThread()
                }
            }
        }, 0L, 10L);
    }
}
