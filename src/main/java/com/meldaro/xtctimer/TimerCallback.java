package com.meldaro.xtctimer;

import android.bluetooth.BluetoothDevice;
import android.widget.ImageButton;

/**
 * Timer Callback
 * Callbacks for timer functionality.
 */

public interface TimerCallback {
    /**
     * Activity-side operations the timer needs: device link, commands and settings.
     */
    String buildCue(int count, int cueID);
    void connectDevice(BluetoothDevice device);
    void highlightButton(ImageButton button);
    void sendCommand(String cmd);
    void sendSetting(int code);
    boolean setRunning(boolean run);
    void sendTone(int time, int amplitude);
    void unhighlightButton(ImageButton button);
    void sendText(String cmd);
    boolean isConnected();
    boolean isScanning();
    int findDeviceIndex(String address);
    boolean isReady();
    boolean isBluetoothEnabled();
    /**
     * Countdown length in seconds; TimerFragment multiplies it by 100 to get ticks.
     */
    int getTotalSeconds();
    int parseValue(String string);
    int parseCode(String string);
    boolean isSoundOn();
    boolean isPaused();
    int readStatus();
}
