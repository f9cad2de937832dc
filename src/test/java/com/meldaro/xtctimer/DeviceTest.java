/*
 * Runs every test with Bluetooth LE on and BluetoothLeService bound, set up by the base class
 * because the constructor sets withBle. Device search is fed with advertisements that the shadow
 * scanner replays, and devices join through activity.connectAddress, whose shadow GATT offers the
 * timer's service. What each device received is read back with lastCommand. The tests cover search
 * and refresh, commands and clock sync, disconnecting from settings, the shot clock's end,
 * scoreboard scores, layout width and a second window.
 */
package com.meldaro.xtctimer;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** Device search and the link to connected XTC timers, on Robolectric's Bluetooth shadows. */
public class DeviceTest extends AppTestBase {

    public DeviceTest() {
        // Runs before the base class's @Before method, so beforeStart already sees BLE wanted.
        withBle = true;
    }

    /** An advertisement of the timer's service from the device, heard by the next scan. */
    void advertise(BluetoothDevice device, int rssi) {
        byte[] serviceUuid = {3, 0x03, (byte) 0xE0, (byte) 0xFF};
        // ScanRecord.parseFromBytes is not public API, so it is reached through reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, serviceUuid));
        // Each call adds one more result; advertising a device twice makes the scan hear it twice.
        scanner().addScanResult(new ScanResult(device, record, rssi, 0));
    }

    ShadowBluetoothLeScanner scanner() {
        // The shadow of the activity's own scanner holds the added results and the scan callbacks
        // that are registered.
        return shadowOf(activity.bluetoothAdapter.getBluetoothLeScanner());
    }

    ListView deviceList() {
        return view(R.id.listViewBleSearch);
    }

    /** The device's row of the list; the scan hears devices in no fixed order. */
    int position(String address) {
        for (int i = 0; i < deviceList().getAdapter().getCount(); i++)
            if (address.equals(row(deviceList(), i, R.id.tv_address)))
                return i;
        // The address is missing from every row.
        throw new AssertionError(address + " not listed");
    }

    @Test
    public void searchListsTimersOnceAndTapConnects() {
        // Location permission is granted, so search starts scanning at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothDevice timer = device("00:11:22:33:44:55", "XTC 1");
        advertise(timer, -50);
        advertise(timer, -60);
        advertise(device("00:11:22:33:44:66", null), -50);
        click(R.id.btnConnTimer);
        assertTrue(activity.deviceSearchFragment.isVisible());
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        // Three results from two devices give two rows, so a repeated device is listed once, and a
        // device without a name shows as "Unknown device".
        assertEquals(2, deviceList().getAdapter().getCount());
        assertEquals("XTC 1", row(deviceList(), position(timer.getAddress()), R.id.tv_name));
        assertEquals("Unknown device", row(deviceList(), position("00:11:22:33:44:66"), R.id.tv_name));

        // Ten seconds of looper time end the scan and bring back the refresh button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, view(R.id.btnRefresh).getVisibility());
        click(R.id.btnRefresh);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        // The refresh scan hears the same results again and still lists two rows.
        assertEquals(2, deviceList().getAdapter().getCount());

        deviceList().performItemClick(null, position(timer.getAddress()), 0);
        idle();
        assertTrue(activity.homeFragment.isVisible());
        assertEquals(1, shadowOf(timer).getBluetoothGatts().size());
        // The tap opens exactly one GATT connection, goes home and leaves no scan callback
        // registered.
        assertTrue("scan stopped", scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void withoutLocationPermissionRefreshShowsAndBluetoothIsAskedFor() {
        // With Bluetooth off and no location permission, search shows refresh instead of the
        // progress bar.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btnConnTimer);
        assertEquals(View.VISIBLE, view(R.id.btnRefresh).getVisibility());
        assertEquals(View.GONE, view(R.id.progressBar).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(R.id.btnRefresh);
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        // With permission granted, refresh asks the user to enable Bluetooth and does not scan.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue("no scan while Bluetooth is off", scanner().getScanCallbacks().isEmpty());
        // A result code of 0 is RESULT_CANCELED; declining the request returns to home.
        activity.deviceSearchFragment.onActivityResult(1, 0, null);
        idle();
        assertTrue(activity.homeFragment.isVisible());
    }

    @Test
    public void connectedTimersGetCommandsClockSyncAndCanBeDisconnected() {
        BluetoothDevice timer = device("00:11:22:33:44:55", "XTC 1");
        BluetoothGatt gatt = connect(timer);
        BluetoothGatt courtA = connect(device("AA:BB:CC:00:00:01", "Court A"));
        // The third device has no name; the settings dialog below lists it by its address.
        BluetoothGatt courtB = connect(device("AA:BB:CC:00:00:02", null));
        assertTrue(BluetoothLeService.getBleDevicesList().contains(timer));
        // The first command a device gets after connecting is a clock sync: T, six digits, then e.
        assertTrue(lastCommand(gatt).matches("T\\d{6}e"));

        BluetoothGattCharacteristic characteristic = gatt.getService(BluetoothLeService.SERVICE_UUID).getCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID);
        characteristic.setValue("42");
        // A notification from the device goes through the service's callback and broadcast, and
        // shows as a toast.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
        assertEquals("BLE msg: 42", ShadowToast.getTextOfLatestToast());

        openScreen(1);
        click(R.id.btnPlay);
        click(R.id.btnPause);
        click(R.id.btnReplay);
        // Replay reaches every connected device; the first and third are checked.
        assertEquals("E000000C", lastCommand(gatt));
        assertEquals("E000000C", lastCommand(courtB));

        click(R.id.btnSetting);
        PreferenceScreen screen = activity.settingsFragment.getPreferenceScreen();
        // Item 2 of the settings screen opens the device manager dialog, and its list holds the
        // devices in connection order.
        screen.onItemClick(null, null, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("a device without a name, by its address", "AA:BB:CC:00:00:02", dialog.getListView().getAdapter().getItem(2));
        // Picking item 0, the first timer, and pressing the negative button takes it out of the
        // service's list, while the manager preference stays because two devices remain.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(BluetoothLeService.getBleDevicesList().contains(timer));
        assertNotNull(activity.settingsFragment.findPreference("bleManagerKey"));

        screen.onItemClick(null, null, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(BluetoothLeService.getBleDevicesList().isEmpty());
        assertNull(activity.settingsFragment.findPreference("bleManagerKey"));
        // With nothing connected, a command reaches no device, so each device's last command stays
        // "E000000C".
        activity.sendCommand("X");
        assertEquals("E000000C", lastCommand(courtA));
        assertEquals("E000000C", lastCommand(courtB));
    }

    @Test
    public void shotClockFlagsItsEndOnlyWithClockBeep() {
        settings().edit().putBoolean("clockBeepKey", false).apply();
        // A one-second shot clock with clockBeepKey off.
        prefs("MyShotClockMode").edit().putString("interval", "0:01").apply();
        BluetoothGatt gatt = connect(device("00:11:22:33:44:55", "XTC 1"));
        openScreen(9);
        click(R.id.btnPlay);
        // Waits in real time until the timer ends and Play is enabled again.
        waitFor("the end", () -> view(R.id.btnPlay).isEnabled());
        assertEquals("Eoo0001C", lastCommand(gatt));
    }

    @Test
    @Config(qualifiers = "ar")
    public void settingsFollowTheConnectionAndSyncTheClock() {
        click(R.id.btnUseApp);
        click(R.id.btnSetting);
        SettingsFragment settings = activity.settingsFragment;
        // The display mode preference stays disabled until a device connects.
        assertFalse("display mode without a device", settings.findPreference("displayModeKey").isEnabled());
        BluetoothGatt gatt = connect(device("00:11:22:33:44:55", "XTC 1"));
        assertTrue(settings.findPreference("displayModeKey").isEnabled());

        ((ListPreference) settings.findPreference("clockFormatKey")).setValue("12h");
        // A 12h clock format sends a sync ending in r; 24h with the Clock display mode sends one
        // ending in R.
        assertTrue(lastCommand(gatt).matches("T\\d{6}r"));
        ((ListPreference) settings.findPreference("clockFormatKey")).setValue("24h");
        ((ListPreference) settings.findPreference("displayModeKey")).setValue("Clock");
        assertTrue(lastCommand(gatt).matches("T\\d{6}R"));
    }

    @Test
    @Config(qualifiers = "ar")
    public void scoreboardSendsTheScoresToTheTimer() {
        BluetoothGatt gatt = connect(device("00:11:22:33:44:55", "XTC 1"));
        openScreen(7);
        click(R.id.btnHomePlus2);
        click(R.id.btnAwayPlus3);
        // Home +2 and away +3 send "E02oo03C", still with ASCII digits under Arabic.
        assertEquals("E02oo03C", lastCommand(gatt));
    }

    /** On Robolectric's 320 dp wide screen, each screen's views lie whole across the window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyScreenShowsItsViewsWithinThePhoneWidth() {
        click(R.id.btnUseApp);
        for (int position = 1; position <= 9; position++) {
            openRow(position);
            assertWithinWidth(HomeFragment.timerNames[position - 1], view(R.id.MainGroup));
            back();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        advertise(device("00:11:22:33:44:55", "XTC 1"), -50);
        // Fragment 13 is device search, and its one advertised device fills one row.
        activity.showFragment(13);
        idle();
        assertEquals(1, deviceList().getChildCount());
        assertWithinWidth("Device search", view(R.id.MainGroup));
    }

    /**
     * Recurses through visible views only, so a hidden group's children are skipped; each visible
     * leaf must start at x ≥ 0, end within the window's width and have a nonzero size.
     */
    void assertWithinWidth(String screen, View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                assertWithinWidth(screen, ((ViewGroup) view).getChildAt(i));
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        String name = screen + " " + view.getResources().getResourceEntryName(view.getId());
        assertTrue(name, at[0] >= 0 && at[0] + view.getWidth() <= activity.getWindow().getDecorView().getWidth());
        assertTrue(name, view.getWidth() > 0 && view.getHeight() > 0);
    }

    @Test
    public void aSecondWindowOnTheServiceClosesItself() {
        assertFalse(activity.isFinishing());
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second MainActivity started while the service is bound finishes itself.
        assertTrue(second.isFinishing());
        service.onUnbind(null);
    }
}
