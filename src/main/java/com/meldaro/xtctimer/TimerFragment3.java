/*
 * Runs a three-racer lap timer: a once-per-second countdown from presetTime, followed by a
 * stopwatch that counts hundredths of a second until it reaches 599999. Both phases are driven by
 * java.util.Timer tasks that post each tick to the UI thread. Each tick writes mainTimer, and
 * timeTextWatcher turns every text change into a display command, plus a tone near zero, through
 * the TimerCallback host. The racer buttons record laps into comma-separated strings that back
 * three ListViews, and stop or onResume turn each racer's total into a time or "DNF". setPlayMode
 * keeps the stop, play and replay buttons in step with playMode, and replay clears every counter
 * for the next run.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimerFragment3 extends Fragment {

    /**
     * Countdown length in seconds, taken from host.getPreludeSeconds() on resume while idle, on play
     * and on replay.
     */
    int presetTime = 0;
    /**
     * Whole seconds counted by the countdown, shown as presetTime - elapsedTicks.
     */
    int elapsedTicks = 0;

    /**
     * lapTicksN counts hundredths of a second since racer N's last lap, or since the stopwatch
     * started; every stopwatch tick adds one to all three, and a racer click moves the value into
     * racerNTotal, the sum of that racer's recorded laps.
     */
    int lapTicks1 = 0;
    int racer1Total = 0;
    int lapTicks2 = 0;
    int racer2Total = 0;
    int lapTicks3 = 0;
    int racer3Total = 0;

    /**
     * Each racer's laps as m:ss:cc strings joined by commas, newest first. The placeholder
     * "-:--:--" means no lap yet, and it still becomes one row once split, so the code compares
     * against it to tell an empty list from a one-lap list.
     */
    String racer1Laps = "-:--:--";
    String racer2Laps = "-:--:--";
    String racer3Laps = "-:--:--";

    // stopwatch time in hundredths of a second
    int elapsedTime = 0;

    /**
     * running is true while a tick timer is scheduled, and play also sets it; paused makes queued
     * ticks do nothing.
     */
    boolean running = false;
    boolean paused = false;
    boolean startEnabled = true;
    /**
     * Holds "play", "stop" or "replay", as stored by setPlayMode; it is the only value written to
     * the saved instance state.
     */
    private String playMode = "replay";
    // 0 = preset countdown, 1 = stopwatch
    private int timerMode = 0;
    boolean pauseEnabled = true;
    boolean resetEnabled = true;

    private int spareCounterA = 0;
    private int spareCounterB = 0;

    /**
     * The hosting activity, cast in onCreateView; it must implement TimerCallback.
     */
    TimerCallback host;
    SharedPreferences prefs;
    RotateAnimation rotateAnimation;

    /**
     * A new Timer is made for each countdown or stopwatch run, because a cancelled Timer cannot be
     * scheduled again.
     */
    Timer timer;
    TimerTask timerTask;

    TextView mainTimer;
    ImageButton settingButton, volumeButton, stopButton, playButton, replayButton;
    Button racer1Button, racer2Button, racer3Button;
    ListView racer1List, racer2List, racer3List;
    LapListAdapter lapAdapter;

    /**
     * Records a lap for racer 1 only while the stopwatch runs: the current lap time goes to the
     * front of racer1Laps and is added to racer1Total, and the lap counter restarts at zero. For
     * example, lapTicks1 = 4512 with one earlier lap "0:50:00" gives "0:45:12,0:50:00". The list
     * is redrawn on every click, whether or not a lap was taken.
     */
    View.OnClickListener racer1Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (running && timerMode == 1) {
                if (racer1Laps.equals("-:--:--"))
                    racer1Laps = formatTime(lapTicks1);
                else
                    racer1Laps = formatTime(lapTicks1) + "," + racer1Laps;
                racer1Total = racer1Total + lapTicks1;
                lapTicks1 = 0;
            }
            refreshRacer1Laps();
        }
    };

    /**
     * Same steps as racer1Listener, applied to racer 2's fields.
     */
    View.OnClickListener racer2Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (running && timerMode == 1) {
                if (racer2Laps.equals("-:--:--"))
                    racer2Laps = formatTime(lapTicks2);
                else
                    racer2Laps = formatTime(lapTicks2) + "," + racer2Laps;
                racer2Total = racer2Total + lapTicks2;
                lapTicks2 = 0;
            }
            refreshRacer2Laps();
        }
    };

    /**
     * Same steps as racer1Listener, applied to racer 3's fields.
     */
    View.OnClickListener racer3Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (running && timerMode == 1) {
                if (racer3Laps.equals("-:--:--"))
                    racer3Laps = formatTime(lapTicks3);
                else
                    racer3Laps = formatTime(lapTicks3) + "," + racer3Laps;
                racer3Total = racer3Total + lapTicks3;
                lapTicks3 = 0;
            }
            refreshRacer3Laps();
        }
    };

    private TextWatcher timeTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (running && timerMode == 0) {
                // In countdown mode the text is a plain second count, so Integer.valueOf parses
                // it. Counts below 4 also sound a tone, with the suffix B or C chosen by
                // host.isClockBeepOn().
                if (Integer.valueOf(s.toString()) < 4) {
                    if (host.isTimerDisplayMode()) {
                        host.sendCommand("E" + String.format(Locale.US, (host.isClockBeepOn()) ? "%02dooooB" : "%02dooooC", Integer.valueOf(s.toString())));
                    }
                    host.sendTone(Integer.valueOf(s.toString()), host.getAudioType());
                } else if (host.isTimerDisplayMode()) {
                    // For example, a count of 10 sends "E10ooooC", and a count of 3 with clock
                    // beep on sends "E03ooooB" before tone 3.
                    host.sendCommand("E" + String.format(Locale.US, "%02dooooC", Integer.valueOf(s.toString())));
                }
            } else if (running && timerMode == 1) {
                // In stopwatch mode the text "0:00" marks the start after the countdown, so it
                // sends the GO command and tone 0. Each later whole-second change sends minutes,
                // kept to two digits by % 100, and seconds; for example, elapsedTime 7500 gives
                // "Eoo0115C".
                if (s.toString().equals("0:00")) {
                    if (host.isTimerDisplayMode())
                        host.sendCommand((host.isClockBeepOn()) ? "EGOooooB" : "EGOooooC");
                    host.sendTone(0, host.getAudioType());
                } else if (host.isTimerDisplayMode())
                    host.sendCommand("E" + String.format(Locale.US, "oo%02d%02dC", Integer.valueOf((elapsedTime / 6000) % 100), Integer.valueOf((elapsedTime / 100) % 60)));
            }
        }
    };

    public TimerFragment3() {
    }

    /**
     * Splits hundredths into m:ss:cc with minutes unbounded; for example, 12345 gives "2:03:45".
     */
    public String formatTime(int centiseconds) {
        return String.format(Locale.US, "%d:%02d:%02d", Integer.valueOf(centiseconds / 6000), Integer.valueOf((centiseconds / 100) % 60), Integer.valueOf(centiseconds % 100));
    }

    /**
     * The timer is only cancelled when running, since timer stays null until the first start;
     * running and the host flag are cleared either way.
     */
    public void stopTimer() {
        if (running) {
            timer.cancel();
            timer.purge();
        }
        running = false;
        host.setRunning(false);
    }

    /**
     * "play" enables laps and stop, "stop" enables only replay, and "replay" enables only play.
     * Disabled image buttons are tinted grey with SRC_IN, and enabled ones lose the tint. Any
     * other string changes nothing.
     */
    public void setPlayMode(String string) {
        switch (string) {
            case "play":
                playMode = "play";

                racer1Button.setEnabled(true);
                racer2Button.setEnabled(true);
                racer3Button.setEnabled(true);

                stopButton.setEnabled(true);
                stopButton.clearColorFilter();

                playButton.setEnabled(false);
                playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
            case "stop":
                playMode = "stop";

                racer1Button.setEnabled(false);
                racer2Button.setEnabled(false);
                racer3Button.setEnabled(false);

                stopButton.setEnabled(false);
                stopButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

                playButton.setEnabled(false);
                playButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

                replayButton.setEnabled(true);
                replayButton.clearColorFilter();
                break;
            case "replay":
                playMode = "replay";

                racer1Button.setEnabled(false);
                racer2Button.setEnabled(false);
                racer3Button.setEnabled(false);

                stopButton.setEnabled(false);
                stopButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

                playButton.setEnabled(true);
                playButton.clearColorFilter();

                replayButton.setEnabled(false);
                replayButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Largest row count among the three lap lists; a racer with fewer rows missed a lap and is
     * shown as "DNF".
     */
    private int maxLapCount() {
        return Math.max(Math.max(racer1List.getCount(), racer2List.getCount()), racer3List.getCount());
    }

    /**
     * Builds a fresh adapter over racer1Laps split at commas; lapAdapter keeps only the most
     * recent of the three adapters.
     */
    public void refreshRacer1Laps() {
        lapAdapter = new LapListAdapter(getActivity(), "Lap ", racer1Laps.split(","));
        racer1List.setAdapter(lapAdapter);
    }

    public void refreshRacer2Laps() {
        lapAdapter = new LapListAdapter(getActivity(), "Lap ", racer2Laps.split(","));
        racer2List.setAdapter(lapAdapter);
    }

    public void refreshRacer3Laps() {
        lapAdapter = new LapListAdapter(getActivity(), "Lap ", racer3Laps.split(","));
        racer3List.setAdapter(lapAdapter);
    }

    /**
     * Counts down once per second from presetTime, with the first tick right away. With presetTime
     * 5 the ticks show 5, 4, 3, 2, 1, and the sixth tick finds elapsedTicks == 5, cancels this
     * timer, sets timerMode to 1 and calls startStopwatch. With presetTime 0 the first tick goes
     * straight to the stopwatch.
     */
    public void startPresetTimer() {
        timer = new Timer();

        running = true;
        host.setRunning(true);

        elapsedTicks = 0;
        elapsedTime = 0;

        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Ticks arrive on the Timer's own thread, so views and counters are only touched
                // inside runOnUiThread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            if (elapsedTicks == presetTime) {
                                // timerMode must be 1 before startStopwatch sets running, so that
                                // the first "0:00" reaches the stopwatch branch of
                                // timeTextWatcher.
                                timerMode = 1;
                                elapsedTicks = 0;
                                timer.cancel();
                                timer.purge();
                                running = false;
                                host.setRunning(false);
                                startStopwatch();
                            } else {
                                mainTimer.setText(String.valueOf(presetTime - elapsedTicks));
                                elapsedTicks++;
                            }
                        }
                    }
                });
            }
        };

        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Counts hundredths of a second every 10 ms, starting elapsedTime and the lap counters at zero
     * while racer totals and lap strings carry over. The display changes only on whole seconds, so
     * timeTextWatcher sends a stopwatch command once per second. At 599999 (99:59.99) the timer
     * cancels itself and elapsedTime and timerMode return to 0, without redrawing the display.
     */
    public void startStopwatch() {
        timer = new Timer();

        running = true;
        host.setRunning(true);

        lapTicks1 = 0;
        lapTicks2 = 0;
        lapTicks3 = 0;
        elapsedTime = 0;

        timerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            if (elapsedTime == 599999) {
                                timer.cancel();
                                timer.purge();
                                running = false;
                                host.setRunning(false);
                                elapsedTime = 0;
                                timerMode = 0;
                            } else {
                                if (((elapsedTime) % 100) == 0) {
                                    mainTimer.setText(String.format(Locale.US, "%d:%02d", Integer.valueOf(elapsedTime / 6000), Integer.valueOf((elapsedTime / 100) % 60)));
                                }
                                elapsedTime++;
                                lapTicks1++;
                                lapTicks2++;
                                lapTicks3++;
                            }
                        }
                    }
                });
            }
        };

        timer.scheduleAtFixedRate(timerTask, 0, 10);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lists are looked up through the activity once the view exists, then filled with the
        // placeholder row; onResume and the lap listeners rely on them being set.
        racer1List = (ListView) getActivity().findViewById(R.id.lvRacer1);
        refreshRacer1Laps();
        racer2List = (ListView) getActivity().findViewById(R.id.lvRacer2);
        refreshRacer2Laps();
        racer3List = (ListView) getActivity().findViewById(R.id.lvRacer3);
        refreshRacer3Laps();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.total_time_fragment_layout, container, false);

        // Forces landscape each time the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        if (layout != null) {
            layout.setBackgroundColor(Color.WHITE);
            layout.setClickable(true);
        }

        host = (TimerCallback) getActivity();

        settingButton = (ImageButton) layout.findViewById(R.id.btnSetting);
        volumeButton = (ImageButton) layout.findViewById(R.id.btnVolume);
        stopButton = (ImageButton) layout.findViewById(R.id.btnStop);
        playButton = (ImageButton) layout.findViewById(R.id.btnPlay);
        replayButton = (ImageButton) layout.findViewById(R.id.btnReplay);

        racer1Button = (Button) layout.findViewById(R.id.btnRacer1);
        racer2Button = (Button) layout.findViewById(R.id.btnRacer2);
        racer3Button = (Button) layout.findViewById(R.id.btnRacer3);

        mainTimer = (TextView) layout.findViewById(R.id.mainTimer);

        // The touch listener returns false, so the click still reaches settingClickListener after
        // the spin starts.
        settingButton.setOnClickListener(settingClickListener);
        settingButton.setOnTouchListener(settingTouchListener);

        volumeButton.setOnClickListener(volumeClickListener);
        stopButton.setOnClickListener(stopClickListener);
        playButton.setOnClickListener(playClickListener);
        replayButton.setOnClickListener(replayClickListener);

        racer1Button.setOnClickListener(racer1Listener);
        racer2Button.setOnClickListener(racer2Listener);
        racer3Button.setOnClickListener(racer3Listener);

        // Every setText on mainTimer, whether from ticks, onResume or replay, passes through
        // timeTextWatcher, which only sends commands while running.
        mainTimer.addTextChangedListener(timeTextWatcher);

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the tick timer so that no tick touches views after the fragment is destroyed.
        stopTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While idle, the prelude length is read again and the display is sent a cleared
        // "E000000C"; a running countdown keeps its presetTime.
        if (!running) {
            presetTime = host.getPreludeSeconds();
            if (host.isTimerDisplayMode())
                host.sendCommand("E000000C");
        }

        if (timerMode == 0) {
            // A tick shows presetTime - elapsedTicks and then adds one, so a running countdown
            // subtracts elapsedTicks - 1 to redraw the value last shown. For example, with
            // presetTime 5 and "3" on screen, elapsedTicks is 3 and 5 - 2 gives 3.
            if (running)
                mainTimer.setText(String.valueOf(presetTime - (elapsedTicks - 1)));
            else
                mainTimer.setText(String.valueOf(presetTime - elapsedTicks));
        } else {
            mainTimer.setText(String.format(Locale.US, "%d:%02d", Integer.valueOf(elapsedTime / 6000), Integer.valueOf((elapsedTime / 100) % 60)));
            // Totals are shown only for racers whose lap count matches the longest list and who
            // took a lap. The others show "DNF".
            racer1Button.setText(racer1List.getCount() == maxLapCount() && !racer1Laps.equals("-:--:--") ? formatTime(racer1Total) : "DNF");
            racer2Button.setText(racer2List.getCount() == maxLapCount() && !racer2Laps.equals("-:--:--") ? formatTime(racer2Total) : "DNF");
            racer3Button.setText(racer3List.getCount() == maxLapCount() && !racer3Laps.equals("-:--:--") ? formatTime(racer3Total) : "DNF");
        }

        // The icon follows the stored volume setting each time the fragment resumes.
        volumeButton.setImageResource((host.isVolumeOn()) ? R.drawable.ic_volume_up : R.drawable.ic_volume_off);
    }

    View.OnTouchListener settingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Spins the icon from 30 to 90 degrees about its centre over 500 ms; every touch event
            // restarts the animation.
            rotateAnimation = new RotateAnimation(30, 90, Animation.RELATIVE_TO_SELF, 0.50F, Animation.RELATIVE_TO_SELF, 0.50F);
            rotateAnimation.setDuration(500);
            settingButton.startAnimation(rotateAnimation);
            return false;
        }
    };

    View.OnClickListener settingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.showFragment(12);
        }
    };

    View.OnClickListener volumeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button only writes the preference. The new state is read back through
            // host.isVolumeOn().
            prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            if (host.isVolumeOn()) {
                volumeButton.setImageResource(R.drawable.ic_volume_off);
                prefs.edit().putBoolean("volumeUpPref", false).apply();
            } else {
                volumeButton.setImageResource(R.drawable.ic_volume_up);
                prefs.edit().putBoolean("volumeUpPref", true).apply();
            }
        }
    };

    /**
     * After stop only replay is enabled. In stopwatch mode each racer button shows its total or
     * "DNF" under the same rule as onResume.
     */
    View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("stop");
            stopTimer();
            paused = true;
            if (timerMode != 0) {
                racer1Button.setText(racer1List.getCount() == maxLapCount() && !racer1Laps.equals("-:--:--") ? formatTime(racer1Total) : "DNF");
                racer2Button.setText(racer2List.getCount() == maxLapCount() && !racer2Laps.equals("-:--:--") ? formatTime(racer2Total) : "DNF");
                racer3Button.setText(racer3List.getCount() == maxLapCount() && !racer3Laps.equals("-:--:--") ? formatTime(racer3Total) : "DNF");
            }

        }
    };

    /**
     * When idle, starts the phase named by timerMode, reading presetTime fresh for a countdown.
     * running is set afterwards even if a timer was already going.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("play");
            if (!running && timerMode == 0) {
                presetTime = host.getPreludeSeconds();
                startPresetTimer();
            } else if (!running && timerMode == 1) {
                startStopwatch();
            }
            paused = false;
            running = true;
            host.setRunning(true);
        }
    };

    /**
     * Returns everything to the start of a countdown: the timer is cancelled, all counters, totals
     * and lap strings are cleared, the racer buttons are relabelled, the lists are redrawn and the
     * display is reset.
     */
    View.OnClickListener replayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setPlayMode("replay");

            presetTime = host.getPreludeSeconds();

            // stopTimer runs before the mode and display change, so running is false when
            // mainTimer is rewritten and timeTextWatcher sends nothing for it.
            stopTimer();
            paused = false;

            elapsedTicks = 0;
            elapsedTime = 0;

            lapTicks1 = 0;
            lapTicks2 = 0;
            lapTicks3 = 0;

            racer1Total = 0;
            racer2Total = 0;
            racer3Total = 0;

            racer1Laps = "-:--:--";
            racer2Laps = "-:--:--";
            racer3Laps = "-:--:--";

            racer1Button.setText(R.string.RACER1);
            racer2Button.setText(R.string.RACER2);
            racer3Button.setText(R.string.RACER3);

            refreshRacer1Laps();
            refreshRacer2Laps();
            refreshRacer3Laps();

            timerMode = 0;

            // elapsedTicks was just set to 0, so this shows the full preset, except when
            // presetTime is 0, where "0:00" is shown instead.
            if (elapsedTicks != presetTime)
                mainTimer.setText(String.valueOf(presetTime - elapsedTicks));
            else
                mainTimer.setText(String.format(Locale.US, "%d:%02d", Integer.valueOf(elapsedTime / 6000), Integer.valueOf((elapsedTime / 100) % 60)));

            if (host.isTimerDisplayMode())
                host.sendCommand("E000000C");
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("playMode", playMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getString reads from a new empty Bundle, so it returns the current playMode and the
        // buttons are set to match it.
        savedInstanceState = new Bundle();
        setPlayMode(savedInstanceState.getString("playMode", playMode));
    }
}
