/*
 * Hosts every screen of the timer app in one container and links those screens to a Bluetooth LE
 * service through the TimerCallback methods. onCreate binds the service when the device supports
 * BLE, shows the first welcome screen, and switches to the second one a second later. While the
 * activity is resumed, a receiver turns the service's GATT broadcasts into changes of
 * connectionState, and a background thread watches that state to close the connecting dialog.
 * Timer screens call back in to play audio cues, read preferences, parse "m:ss" times and send
 * device commands, and showFragment swaps screens by a numeric id.
 */
package com.meldaro.xtctimer;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the TimerCallback for every screen. Each fragment is created once, with the activity,
 * and reused whenever showFragment switches to it, so the isAdded and isVisible checks below
 * always refer to those same instances.
 */
public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener, TimerCallback {

    /**
     * Values of connectionState. CONNECTION_TIMEOUT is 0, which is also the initial state and the
     * state a disconnect broadcast sets, so timeoutHandler reports any exit from connecting to 0
     * as a timeout.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int CONNECTION_TIMEOUT = 0;
    /**
     * Created by showConnectingDialog and dismissed by its watcher thread once the state leaves
     * STATE_CONNECTING.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the last data string received from the service, or "no_data" after a disconnect.
     */
    private String lastData;

    // Code to manage Service lifecycle.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("log", "Service onServiceConnected");
            // The binder is cast to BluetoothLeService.LocalBinder, so this connection works only
            // with the binder of that local service.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            serviceBound = true;
            bleService.onBound();

            // A failed initialize is only logged; bleService stays set, so later calls still reach
            // the service.
            if (!bleService.initialize()) {
                Log.d("log", "Unable to initialize Bluetooth");
            } else
                Log.d("log", "mBluetoothLeService is OK");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d("log", "Service onServiceDisconnected");
            // Clears the flag so that onDestroy does not unbind a connection the system has
            // already dropped.
            serviceBound = false;
            bleService.close();
        }
    };

    /**
     * The six action strings must match, exactly, the ones the service broadcasts and the cases in
     * gattReceiver; an action missing here never reaches the switch.
     */
    private static IntentFilter createGattFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.meldaro.xtctimer.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.meldaro.xtctimer.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.meldaro.xtctimer.ACTION_GATT_CONNECTING");
        intentFilter.addAction("com.meldaro.xtctimer.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.meldaro.xtctimer.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.meldaro.xtctimer.DESCRIPTOR_WRITE");

        return intentFilter;
    }

    /**
     * Returns true only when isOn is set, the context is not null, and the system grants the
     * request or the release. When isOn is false, nothing is requested, so background music keeps
     * playing at full level during a cue.
     */
    public static boolean setAudioFocus(Context context, boolean gain, boolean isOn)   {
        boolean success = false;

        if (isOn && context != null) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (gain) {   // Request Audio Focus
                // AUDIOFOCUS_GAIN_TRANSIENT asks other players to pause or lower their volume for
                // a short clip rather than give up focus for good.
                if (am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    success = true;
            } else {  // Release the audio focus.
                if (am.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    success = true;
            }
        }
        return success;
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {

                case "com.meldaro.xtctimer.ACTION_GATT_CONNECTED":
                    // The settings screen is refreshed only while it is attached, because
                    // updateDevicePref runs on the fragment that the user can see.
                    connectionState = STATE_CONNECTED;
                    if (settingsFragment.isAdded())
                        settingsFragment.updateDevicePref();
                    Log.d("log", "ACTION_GATT_CONNECTED");
                    break;

                case "com.meldaro.xtctimer.ACTION_GATT_CONNECTING":
                    // The state is set before the dialog starts, because the watcher thread in
                    // showConnectingDialog loops only while the state equals STATE_CONNECTING and
                    // would otherwise exit at once.
                    connectionState = STATE_CONNECTING;
                    showConnectingDialog();
                    Log.d("log", "STATE_CONNECTING");
                    break;

                case "com.meldaro.xtctimer.ACTION_GATT_DISCONNECTED":
                    // Setting 0 ends any running connecting loop, and timeoutHandler then shows
                    // the timeout toast.
                    connectionState = CONNECTION_TIMEOUT;
                    if (settingsFragment.isAdded())
                        settingsFragment.updateDevicePref();
                    resetData();
                    Log.d("log", "ACTION_GATT_DISCONNECTED");
                    break;

                case "com.meldaro.xtctimer.ACTION_GATT_SERVICES_DISCOVERED":
                    Log.d("log", "ACTION_GATT_SERVICES_DISCOVERED");
                    break;

                case "com.meldaro.xtctimer.ACTION_DATA_AVAILABLE":
                    onDataReceived(intent.getStringExtra("com.meldaro.xtctimer.EXTRA_DATA"));
                    Log.d("log", "ACTION_DATA_AVAILABLE");
                    break;
                case "com.meldaro.xtctimer.DESCRIPTOR_WRITE":
                    // Each descriptor-write broadcast sends the current time to the device through
                    // sendTimestamp.
                    sendTimestamp();
                    Log.d("log", "DESCRIPTOR_WRITE");
                    break;
            }
        }
    };

    private BluetoothLeService bleService;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    boolean serviceBound = false;
    boolean running = false;
    /**
     * Volatile because the receiver writes it on the main thread while the connecting watcher
     * thread reads it in a loop.
     */
    private volatile int connectionState = 0;
    /**
     * Runs the delayed switch from the first to the second welcome screen; onDestroy removes its
     * pending callbacks.
     */
    private final Handler welcomeHandler = new Handler();

    /**
     * Reassigned by each preference getter, either to the "MyPref" file or to the default
     * preferences, depending on the getter.
     */
    SharedPreferences prefs;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;

    HomeFragment homeFragment = new HomeFragment();
    TimerFragment2 timerFragment = new TimerFragment2();
    RoundTimerFragment roundFragment = new RoundTimerFragment();
    EmomTimerFragment emomFragment = new EmomTimerFragment();
    IntervalFragment2 intervalFragment = new IntervalFragment2();
    TabataFragment tabataFragment =new TabataFragment();
    TimerFragment3 totalTimeFragment = new TimerFragment3();
    ScoreboardFragment scoreBoardFragment = new ScoreboardFragment();
    TimerFragment beepTestFragment = new TimerFragment();
    ShotClockFragment shotClockFragment = new ShotClockFragment();
    SavedFragment savedFragment = new SavedFragment();
    WelcomeFragment2 welcomeFragment = new WelcomeFragment2();
    WelcomeFragment postWelcomeFragment = new WelcomeFragment();
    DeviceSearchFragment deviceSearchFragment = new DeviceSearchFragment();
    SettingsFragment settingsFragment = new SettingsFragment();



    /**
     * A null extra is ignored, so lastData keeps the previous value and no toast is shown.
     */
    private void onDataReceived(String data) {
        if (data != null) {
            lastData = data;

            Toast.makeText(this, "BLE msg: " + lastData, Toast.LENGTH_SHORT).show();
        }
    }
    private void resetData() {
        lastData = "no_data";
    }


    /**
     * Pads seconds to two digits but not minutes: 5 and 7 give "5:07", and 12 and 30 give "12:30".
     */
    @Override
    public String formatTime(int minutes, int seconds) {
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    @Override
    public boolean setRunning(boolean isRunning) {
        // Returns the new value. isRunning and onBackPressed read this flag to decide whether
        // leaving a screen needs confirmation.
        running = isRunning;
        return running;
    }

    @Override
    public void connectDevice(BluetoothDevice device) {
        if (bleService != null)
            bleService.connect(device);
    }

    @Override
    public void sendTone(int cueMin, int type) {
        int resId = 0;
        switch (type) {

            // No Tone
            case 0:
                resId = -1;
                break;

            // Beep Tone
            case 1:
                if (cueMin == 3 || cueMin == 2 || cueMin == 1 || cueMin == 4) {
                    resId = R.raw.beep_short;
                } else if (cueMin == 0) {
                    resId = R.raw.beep_normal;
                } else if (cueMin == 5) {
                    resId = R.raw.beep_long;
                } else
                    resId = -1;
                break;

            // Male Voice
            case 2:
                if (cueMin == 3) {
                    resId = R.raw.male_3;
                } else if (cueMin == 2) {
                    resId = R.raw.male_2;
                } else if (cueMin == 1) {
                    resId = R.raw.male_1;
                } else if (cueMin == 0) {
                    resId = R.raw.male_go;
                } else if (cueMin == 4) {
                    resId = R.raw.male_break;
                } else if (cueMin == 5) {
                    resId = R.raw.male_done;
                } else
                    resId = -1;
                break;

            // Female Voice
            case 3:
                if (cueMin == 3) {
                    resId = R.raw.female_3;
                } else if (cueMin == 2) {
                    resId = R.raw.female_2;
                } else if (cueMin == 1) {
                    resId = R.raw.female_1;
                } else if (cueMin == 0) {
                    resId = R.raw.female_go;
                } else if (cueMin == 4) {
                    resId = R.raw.female_break;
                } else if (cueMin == 5) {
                    resId = R.raw.female_done;
                } else
                    resId = -1;
                break;
        }
        if (resId != -1) {
            // A new player is created for each cue. Its completion listener releases it, so
            // overlapping cues each use their own player.
            MediaPlayer mp = MediaPlayer.create(this, resId);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer audioFormat) {
                    // The player is released before focus is abandoned, so faded music comes back
                    // only after the clip has ended.
                    audioFormat.stop();
                    audioFormat.release();
                    setAudioFocus(getBaseContext(), false, isFadeMusicOn());
                }
            });
            // MediaPlayer.create() returns an already prepared player
            setAudioFocus(getBaseContext(), true, isFadeMusicOn());
            mp.start();
        }
    }

    @Override
    public void sendCommand(String command) {
        if (bleService != null)
            bleService.writeCommand(command);
    }

    @Override
    public void connectAddress(String address) {
        if (bleService != null) {
            Log.w("log", "main send device to service.");
            bleService.connect(address);
        }
    }

    @Override
    public void showFragment(int fragId) {
        switch (fragId) {
            case 1:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceTimer");
                fragmentTransaction.replace(R.id.MainGroup, timerFragment, "timerFrag").commit();
                break;

            case 2:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceRound");
                fragmentTransaction.replace(R.id.MainGroup, roundFragment, "roundFrag").commit();
                break;

            case 3:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceInterval");
                fragmentTransaction.replace(R.id.MainGroup, intervalFragment, "intervalFrag").commit();
                break;

            case 4:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceTabata");
                fragmentTransaction.replace(R.id.MainGroup, tabataFragment, "tabataFrag").commit();
                break;

            case 5:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceEmom");
                fragmentTransaction.replace(R.id.MainGroup, emomFragment, "emomFrag").commit();
                break;

            case 6:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceTotalTime");
                fragmentTransaction.replace(R.id.MainGroup, totalTimeFragment, "totalTimeFrag").commit();
                break;

            case 7:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceScoreBoard");
                fragmentTransaction.replace(R.id.MainGroup, scoreBoardFragment, "scoreBoardFrag").commit();
                break;

            case 8:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceBeetTestFragment");
                fragmentTransaction.replace(R.id.MainGroup, beepTestFragment, "beepTestFrag").commit();
                break;

            case 9:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceShotClockFragment");
                fragmentTransaction.replace(R.id.MainGroup, shotClockFragment, "shotClockFrag").commit();
                break;

            case 10:
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.addToBackStack("replaceSaved");
                fragmentTransaction.replace(R.id.MainGroup, savedFragment, "savedFrag").commit();
                break;

            case 11:
                // Skipped when home is already attached, because replacing a fragment with itself
                // in the same container would be redundant.
                if (!homeFragment.isAdded()) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.MainGroup, homeFragment, "homeFrag").commit();
                }
                break;

            case 12:
                    if (!settingsFragment.isAdded()) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.addToBackStack("settingFrag");
                        fragmentTransaction.replace(R.id.MainGroup, settingsFragment,"settingFrag").commit();
                    }
                break;

            case 13:
                    // When neither settings nor home is attached, home is placed first without a
                    // back-stack entry. Popping the device search entry then leaves home on
                    // screen.
                    if (!settingsFragment.isAdded() && !homeFragment.isAdded()) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.MainGroup, homeFragment, "homeFrag").commit();
                    }
                    if (!deviceSearchFragment.isAdded()){
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.addToBackStack("deviceSearchFrag");
                        fragmentTransaction.replace(R.id.MainGroup, deviceSearchFragment, "deviceSearchFrag").commit();
                    }
                break;

            case 14:
                if(!welcomeFragment.isAdded()) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.MainGroup, welcomeFragment, "welcomeFrag").commit();
                }
                break;

            case 15:
                if(!postWelcomeFragment.isAdded()) {
                    fragmentTransaction = fragmentManager.beginTransaction();
                    // commitAllowingStateLoss is used because this id is shown from the delayed
                    // runnable in onCreate, which may run after the state has been saved, when a
                    // plain commit throws.
                    fragmentTransaction.replace(R.id.MainGroup, postWelcomeFragment, "postWelcomeFrag").commitAllowingStateLoss();
                }
                break;

            default:
                    if (!homeFragment.isAdded()) {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.MainGroup, homeFragment, "homeFrag").commit();
                    }
                break;
        }
    }

    @Override
    public void disableButton(ImageButton button) {
        button.setEnabled(false);
        // SRC_IN replaces every opaque pixel of the icon with gray, so a disabled button looks
        // flat. enableButton removes the filter again.
        button.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void enableButton(ImageButton button) {
        button.setEnabled(true);
        button.clearColorFilter();
    }

    @Override
    public boolean isVolumeOn() {
        // Reads the "MyPref" file, unlike the getters that use the default preferences. A key
        // saved in one store is not seen by the other, so each key must be written where its
        // getter reads it.
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        return prefs.getBoolean("volumeUpPref", true);
    }

    @Override
    public boolean isFadeMusicOn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("fadeBackMusicKey", true);
    }

    @Override
    public boolean isClockBeepOn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("clockBeepKey", true);
    }

    @Override
    public boolean isCountingUp() {
        prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
        // Also read from "MyPref"; it defaults to counting up when the key is unset.
        return prefs.getBoolean("indexUpPref",true);
    }

    @Override
    public boolean isTimerDisplayMode() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Every value other than "Timer" counts as clock mode. sendTimestamp reads the same key to
        // choose its mode letter.
        return prefs.getString("displayModeKey","Timer").equals("Timer");
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPreludeSeconds() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The prelude is stored as a string and parsed here; an unset key gives 0 seconds.
        return Integer.valueOf(prefs.getString("prefPreludeKey", "0"));
    }

    @Override
    public int parseTotalSeconds(String timeStr) {
        // "2:30" gives 2 * 60 + 30 = 150. A string that fails isValidTime gives 0 from both parts,
        // so the total is 0.
        return parseMinutes(timeStr) * 60 + parseSeconds(timeStr);
    }

    /**
     * Returns 0 when the "volumeUpPref" flag read by isVolumeOn is off. Otherwise it
     * returns 1 for the Beep audio type, 2 for the Male voice and 3 for any other voice. These
     * values match the type argument of sendTone.
     */
    @Override
    public int getAudioType() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String audioPref = prefs.getString("audio_type_key", "Beep");
        String voicePref = prefs.getString("voice_type_key", "Male");

        if (!isVolumeOn())
            return 0;
        else {
            if (audioPref.equals("Beep"))
                return 1;
            else {
                if (voicePref.equals("Male"))
                    return 2;
                else
                    return 3;
            }
        }
    }

    @Override
    public int parseMinutes(String timeStr) {
        // The split runs only after the whole string matches the pattern, so index 0 and index 1
        // always hold digits.
        if (isValidTime(timeStr))
            return Integer.valueOf(timeStr.split(":")[0]);
        else
            return 0;
    }

    @Override
    public int parseSeconds(String timeStr) {
        if (isValidTime(timeStr))
            return Integer.valueOf(timeStr.split(":")[1]);
        else
            return 0;
    }

    public boolean isValidTime(String time) {
        // Minutes have one or two digits and seconds run from 00 to 59. "7:05" and "45:59" match,
        // while "7:5", "100:00" and "7:60" do not.
        String pattern = "(([0-9][0-9])|([0-9])):([0-5][0-9])";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(time);
        return m.matches();
    }
    
    public void showExitDialog() {
        android.support.v7.app.AlertDialog.Builder exitDialog = new android.support.v7.app.AlertDialog.Builder(this);
        exitDialog.setMessage("Are you sure you want to exit the current program?");
        // Yes resets every visible timer before popping the back stack, so the screen being left
        // is no longer running.
        exitDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopRunningFragments();
                getFragmentManager().popBackStack();
            }
        });

        exitDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Show the alert or confirmation message on screen
        exitDialog.create().show();
    }

    public void stopRunningFragments() {
        // Presses each visible screen's reset button, just as a user tap would. isVisible means
        // the fragment's view exists, so its button fields are set. The beep test is stopped first
        // and then reset.
        if (timerFragment.isVisible())
            timerFragment.replayButton.performClick();
        if (roundFragment.isVisible())
            roundFragment.replayButton.performClick();
        if (intervalFragment.isVisible())
            intervalFragment.replayButton.performClick();
        if (tabataFragment.isVisible())
            tabataFragment.replayButton.performClick();
        if (emomFragment.isVisible())
            emomFragment.replayButton.performClick();
        if (totalTimeFragment.isVisible())
            totalTimeFragment.replayButton.performClick();
        if (scoreBoardFragment.isVisible())
            scoreBoardFragment.replayButton.performClick();
        if (beepTestFragment.isVisible()) {
            beepTestFragment.stopButton.performClick();
            beepTestFragment.replayButton.performClick();
        }
        if (shotClockFragment.isVisible())
            shotClockFragment.replayButton.performClick();
    }

    // Time sync command: T<HHmmss><mode>, mode e = elapsed time, r = 12 hour clock, R = 24 hour clock
    public void sendTimestamp() {
        // The time is always 24-hour HHmmss. For example, at 14:05:09 in timer mode the command is
        // "T140509e"; only the trailing letter tells the device how to display it.
        String timeStamp = (new SimpleDateFormat("HHmmss", Locale.US)).format(new Date());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String displayMode = pref.getString("displayModeKey", "Timer");
        // Only the exact value "12h" selects r; any other value, including the default, sends R.
        String clockMode = pref.getString("clockFormatKey", "24h");

        if (displayMode.equals("Timer"))
            sendCommand("T" + timeStamp +"e");
        else {
            if (clockMode.equals("12h"))
                sendCommand("T" + timeStamp +"r");
            else
                sendCommand("T" + timeStamp +"R");
        }
    }

    public void showConnectingDialog() {
        // The dialog can be cancelled by the user, but the watcher thread still waits for the
        // state to change.
        progressDialog = ProgressDialog.show(this, "Please wait ...", "Connecting to XTC Timer", true);
        progressDialog.setCancelable(true);
        new Thread(new Runnable() {
            public void run() {
                // The loop ends only when a connected broadcast sets 2 or a disconnected broadcast
                // sets 0. The final state is then passed to timeoutHandler as msg.what.
                while (connectionState == STATE_CONNECTING){   }
                 progressDialog.dismiss();
                 timeoutHandler.sendEmptyMessage(connectionState);
            }
        }).start();

    }

    /**
     * Created during construction on the main thread, so handleMessage runs there and can show a
     * toast. Only what 0 produces a message; a connected state of 2 falls through silently.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case CONNECTION_TIMEOUT:
                    Toast.makeText(getBaseContext(), "Connection timer out, please try again.", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    public void onBackPressed() {
        // Device search and settings are always popped directly, even while a timer runs.
        if (deviceSearchFragment.isAdded()) {
            fragmentManager.popBackStack();
        } else if (settingsFragment.isAdded()){
            fragmentManager.popBackStack();
        } else {
            if (this.isRunning())
                showExitDialog();
            else {
                // On the home screen, Back sends the user to the launcher instead of finishing, so
                // the activity and its service binding stay alive.
                if ((homeFragment != null) && (homeFragment.isVisible())) {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        for (int entry = 0; entry < fragmentManager.getBackStackEntryCount(); entry++) {
            FragmentManager.BackStackEntry bse = fragmentManager.getBackStackEntryAt(entry);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("log","main onCreated");
        setContentView(R.layout.activity_main);


        // Binds the service only on devices with BLE. Otherwise bleService stays null, and
        // connectDevice, sendCommand and connectAddress do nothing.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            serviceBound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        }

        // The adapter is null on devices without Bluetooth; onResume checks for this before
        // registering the receiver.
        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Uses the framework FragmentManager, which matches the android.app fragment types that
        // showFragment commits.
        fragmentManager = this.getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        showFragment(14);
        // The second welcome screen replaces the first after 1000 ms.
        welcomeHandler.postDelayed(new Runnable() {
            public void run() {
                // Closes this activity when the service reports more than one connection.
                // showFragment(15) still runs after finish().
                if (BluetoothLeService.getConnectionCount() > 1)
                    finish();

                showFragment(15);
            }
        }, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("log","main onDestroy");

        // The switch to the second welcome screen is dropped once the activity is gone.
        welcomeHandler.removeCallbacksAndMessages(null);
        // Unbinds only after bindService has set the flag, since unbinding a connection that was
        // never bound throws.
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("log","main onPause");
        // The receiver is registered only when Bluetooth was enabled at resume time. Unregistering
        // one that was never registered throws, so that exception is swallowed here.
        try {
            unregisterReceiver(gattReceiver);
        } catch (Exception e) {

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("log","main onResume");
        if (bluetoothAdapter != null) {
            // If Bluetooth is off at resume, no GATT broadcasts reach this activity until the next
            // onResume finds it enabled.
            if (bluetoothAdapter.isEnabled()) {
                Log.v("log","registerReceiver");
                registerReceiver(gattReceiver, createGattFilter());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v("log","main onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("log","main onStop");
    }

}
