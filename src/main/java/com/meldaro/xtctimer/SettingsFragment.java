/*
 * Shows the app's settings from a preference resource and ties several of them to connected
 * Bluetooth LE devices. updateDevicePref runs on create, on resume and on every preference change.
 * Without BLE hardware it removes the device category and the clock-beep switch. Otherwise it
 * enables or disables the device-dependent controls according to BluetoothLeService's device list.
 * While resumed, the screen listens for preference changes, refreshes summaries and, when the
 * clock format or display mode changes, sends the current time through the host's sendCommand.
 * Device search and disconnection go through the host's showFragment and connectDevice.
 */
package com.meldaro.xtctimer;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    EditTextPreference preludePref;
    ListPreference displayModePref;
    ListPreference clockFormatPref;
    ListPreference audioTypePref;
    ListPreference voiceTypePref;
    PreferenceScreen screen;
    PreferenceCategory myDeviceCategory;
    PreferenceCategory audioCategory;
    Preference bleSearchPref;
    Preference bleManagerPref;
    SwitchPreference clockBeepPref;
    SwitchPreference fadeBackMusicPref;
    /**
     * Devices ticked in the disconnect dialog. The list is cleared each time the dialog opens.
     */
    ArrayList<BluetoothDevice> selectedDevices = new ArrayList<>();
    TimerCallback listener;

    /** This method will update summary for certain settings */
    private void updatePreferenceSummary(Preference preference) {
        // Preferences are recognised by title text, not by key, so renaming a title changes which
        // branch runs. A null preference fails both instanceof checks and does nothing.
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            if (preference.getTitle().toString().contains("Prelude")) {
                // Empty text is written back as "0" and shown as "0s". While the listener is
                // registered, that write triggers onSharedPreferenceChanged, which returns here,
                // takes the other branch and gives "0s" again.
                if (editTextPreference.getText().length() == 0) { // use 0s by default
                    sharedPreferences.edit().putString("prefPreludeKey", "0").apply();
                    preference.setSummary("0s");
                } else {
                    // Parsing drops leading zeros, so "007" shows "7s". Non-numeric text makes
                    // Integer.valueOf throw NumberFormatException.
                    preference.setSummary(Integer.valueOf(editTextPreference.getText()).toString()+"s");
                }
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            if (preference.getTitle().toString().contains("Audio")) {
                // Disable Voice options if Beep is selected
                voiceTypePref.setEnabled(listPreference.getValue().contains("Beep") ? false : true);
            }
            // For the audio list, any value containing "Beep" disables the voice choice and any
            // other value enables it. The summary then shows the raw value.
            preference.setSummary(listPreference.getValue());
        }
    }

    public void updateDevicePref() {
        Log.d("log", "setting updateDevicePref");
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d("log", "setting no BLE feature");
            screen.removePreference(myDeviceCategory);
            audioCategory.removePreference(clockBeepPref);

        } else {
            Log.d("log", "setting has BLE feature");
            // With BLE, the device-dependent controls follow the shared list in
            // BluetoothLeService: one or more devices enables them, none disables them.
            if (!BluetoothLeService.getBleDevicesList().isEmpty()) {
                Log.d("log", "setting getBleDevicesList().size() > 0");
                enableDeviceControls();
            } else { // size == 0
                Log.d("log", "setting getBleDevicesList().size() = 0");
                disableDeviceControls();
            }
        }
    }

    public void enableDeviceControls() {
        // Re-adds the manager entry, paired with its removal in disableDeviceControls, so the
        // entry shows only while devices are listed.
        myDeviceCategory.addPreference(bleManagerPref);
        clockBeepPref.setEnabled(true);
        displayModePref.setEnabled(true);
        clockFormatPref.setEnabled(true);
    }

    public void disableDeviceControls() {
        myDeviceCategory.removePreference(bleManagerPref);
        clockBeepPref.setEnabled(false);
        displayModePref.setEnabled(false);
        clockFormatPref.setEnabled(false);
    }

    public String[] getBleDeviceNames() {
        // Names are built in list order, so dialog index i matches getBleDevicesList().get(i).
        // That match holds only while the list stays unchanged during the dialog.
        String[] multiChoiceItems = new String[BluetoothLeService.getBleDevicesList().size()];
        int i = 0;
        for (BluetoothDevice device : BluetoothLeService.getBleDevicesList()) {
            // getName can return null for devices without a cached name; the address stands in.
            multiChoiceItems[i++] = device.getName() != null ? device.getName() : device.getAddress();
        }
        return multiChoiceItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("log", "setting onCreate");

        // Add preferences
        addPreferencesFromResource(R.xml.prefs);

        // For listening to register changes in the Activity
        listener = (TimerCallback) getActivity();

        // These keys are expected in R.xml.prefs. findPreference returns null for a missing key,
        // and the casts or listener calls that follow would then fail.
        screen = (PreferenceScreen) findPreference("preferenceScreenParent");
        myDeviceCategory = (PreferenceCategory) findPreference("myDeviceCategoryKey");
        bleSearchPref = findPreference("bleSearchKey");
        bleSearchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Screen 13 is the same number WelcomeFragment sends for its connect button.
                listener.showFragment(13);
                return true;
            }
        });
        displayModePref = (ListPreference) findPreference("displayModeKey");
        clockFormatPref = (ListPreference) findPreference("clockFormatKey");
        audioCategory = (PreferenceCategory) findPreference("AudioCategory");
        clockBeepPref = (SwitchPreference) findPreference("clockBeepKey");
        fadeBackMusicPref = (SwitchPreference) findPreference("fadeBackMusicKey");
        bleManagerPref = findPreference("bleManagerKey");
        bleManagerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Popup a multichoice dialog
                selectedDevices.clear();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Disconnect devices");
                // multi choice with null empty selected list
                builder.setMultiChoiceItems(getBleDeviceNames(), null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        Log.d("log", i + " " + b);
                        if (b) {
                            // i is the dialog item index, looked up in the live device list.
                            // Unticking removes the same device object.
                            selectedDevices.add(BluetoothLeService.getBleDevicesList().get(i));
                        } else {
                            selectedDevices.remove(BluetoothLeService.getBleDevicesList().get(i));
                        }
                    }
                });
                builder.setNegativeButton("DISCONNECT", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Each ticked device is passed to the host's connectDevice, and the host
                        // decides what that does. Controls are disabled only if the list is
                        // already empty when these calls return.
                        for (BluetoothDevice d : selectedDevices) {
                            Log.d("log", "try to disconnect: " + d.getName());
                            listener.connectDevice(d);
                        }
                        if (BluetoothLeService.getBleDevicesList().size() == 0) {
                            disableDeviceControls();
                        }
                        dialogInterface.dismiss();
                    }
                });
                builder.setNeutralButton("DISCONNECT ALL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Walks the GATT list rather than the device list and passes each
                        // connection's device to connectDevice. It then disables the controls
                        // without checking the list.
                        for (BluetoothGatt g : BluetoothLeService.getGattList()) {
                            Log.d("log", "try to disconnect: " + g.getDevice().getName());
                            listener.connectDevice(g.getDevice());
                        }
                        disableDeviceControls();
                        dialogInterface.dismiss();
                    }
                });
                // The positive slot carries the cancel action and only closes the dialog.
                builder.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return true;
            }
        });

        preludePref = (EditTextPreference) findPreference("prefPreludeKey");
        audioTypePref = (ListPreference) findPreference("audio_type_key");
        voiceTypePref = (ListPreference) findPreference("voice_type_key");

        // Runs once here, so removed and disabled preferences are set before the screen is first
        // shown.
        updateDevicePref();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("log", "setting onPause");
        // Paired with the registration in onResume, so changes are handled only while this screen
        // is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() { // for adding listener
        super.onResume();
        Log.d("log", "setting onResume");

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // When a view exists, it gets the white, clickable background the other screens use to
        // stop taps reaching views behind.
        if (this.getView() != null) {
            // Prevent clicking objects behind settings fragment
            this.getView().setBackgroundColor(Color.WHITE);
            this.getView().setClickable(true);
        }

        // Registered before the summaries are refreshed, so the prelude write in
        // updatePreferenceSummary is also seen by onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        updateDevicePref();

        // Update summary
        updatePreferenceSummary(clockFormatPref);
        updatePreferenceSummary(displayModePref);
        updatePreferenceSummary(preludePref);
        updatePreferenceSummary(audioTypePref);
        updatePreferenceSummary(voiceTypePref);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change, whatever its key, rechecks the device state first.
        updateDevicePref();
        SharedPreferences pref;
        // At 09:30:00 this gives "093000".
        String time = new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
        if (key.equals("clockFormatKey")) {
            pref = sharedPreferences;
            String clockCommand = pref.getString(key, "");
            // Only an exact "24h" sends the uppercase "R", so "24h" at 09:30:00 sends "T093000R".
            // Any other value, including the empty default, sends "r".
            if (clockCommand.equals("24h")) {
                listener.sendCommand("T" + time + "R");
            } else {
                listener.sendCommand("T" + time + "r");
            }
        } else if (key.equals("displayModeKey")) {
            // Switching the display to "Clock" resends the time with the stored format, defaulting
            // to 24h. Other display modes send nothing.
            if (sharedPreferences.getString(key, "").equals("Clock")) {
                pref = sharedPreferences;
                String clockCommand = pref.getString("clockFormatKey", "24h"); // use 24h format by default
                if (clockCommand.equals("24h")) {
                    listener.sendCommand("T" + time + "R");
                } else {
                    listener.sendCommand("T" + time + "r");
                }
            }
        }

        // For a key with no preference on this screen, findPreference gives null and the summary
        // refresh does nothing.
        Preference pref0 = findPreference(key); // "key" changes every time something is triggered
        updatePreferenceSummary(pref0);
    }

}
