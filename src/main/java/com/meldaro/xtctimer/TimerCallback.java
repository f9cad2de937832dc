/*
 * Lists what a host activity must provide to the timer screen: time formatting and parsing,
 * Bluetooth connection and command sending, fragment switching, button enabling, the running flag,
 * and audio and display settings. TimerFragment casts its activity to this interface, so the
 * activity has to implement it.
 */
package com.meldaro.xtctimer;

import android.bluetooth.BluetoothDevice;
import android.widget.ImageButton;

/**
 * Timer Callback
 * Callbacks for timer functionality.
 */

public interface TimerCallback {
    String formatTime(int minutes, int seconds);
    void connectDevice(BluetoothDevice device);
    void enableButton(ImageButton button);
    void sendCommand(String cmd);
    void showFragment(int fragId);
    boolean setRunning(boolean run);
    void sendTone(int cue, int type);
    void disableButton(ImageButton button);
    void connectAddress(String address);
    boolean isTimerDisplayMode();
    boolean isRunning();
    int parseMinutes(String time);
    boolean isClockBeepOn();
    boolean isVolumeOn();
    /**
     * Prelude countdown length in seconds; TimerFragment multiplies it by 100 to get ticks.
     */
    int getPreludeSeconds();
    int parseSeconds(String time);
    int parseTotalSeconds(String time);
    boolean isFadeMusicOn();
    boolean isCountingUp();
    int getAudioType();
}
