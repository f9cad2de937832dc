package com.meldaro.xtctimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does (MainActivity, the welcome screen, then the choice screen) and
 * gives the tests the user's taps. The timers tick on real time, so waits poll the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    MainActivity activity;
    boolean withBle = false;
    BluetoothLeService service;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void startApp() {
        // Every source prepares at once and lasts 200 ms, so cues end quickly under real-time
        // waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Keeps every player in creation order for played().
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        beforeStart();
        activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the start's delayed steps, so each test begins on the choice screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * With BLE, the phone has Bluetooth LE switched on and binding BluetoothLeService hands over
     * the service's own binder; the device is Robolectric's Bluetooth shadows.
     */
    void beforeStart() {
        // Without BLE the Robolectric defaults stand: no BLE feature, and no service is bound.
        if (!withBle)
            return;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.setupService(BluetoothLeService.class);
        // The activity binds to this same service instance, so the tests read the activity's lists
        // and counts.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLeService.class), service.onBind(null));
    }

    /** A device the adapter knows, under the name it advertises. */
    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Connects the device as device search does, and lets the device answer. */
    BluetoothGatt connect(BluetoothDevice device) {
        activity.connectAddress(device.getAddress());
        // The first gatt made for the device; connecting it twice in one test would still return
        // that one.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService timerService = new BluetoothGattService(BluetoothLeService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        timerService.addCharacteristic(characteristic);
        // The service must be discoverable before the connection, because CONNECTED starts service
        // discovery.
        shadowOf(gatt).addDiscoverableService(timerService);
        // The service posts the connection to the main looper. idle() then runs it, discovery, the
        // descriptor write and the app's reply.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    /** The last command the device received. */
    static String lastCommand(BluetoothGatt gatt) {
        // Null when nothing has been written to this gatt.
        byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
        return bytes == null ? null : new String(bytes);
    }

    @After
    public void stopTimers() {
        activity.stopRunningFragments();
        // The platform unbinds and ends the service with the activity; its counts and lists are
        // static, so the next test starts from none.
        if (service != null) {
            service.onUnbind(null);
            service.close();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the condition, up to 10 s of real time, running the timers' posts meanwhile. */
    void waitFor(String what, BooleanSupplier condition) {
        // Timers run on wall-clock time, so the deadline is real time. The loop sleeps 20 ms
        // between looper runs.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    void waitForText(int id, String text) {
        waitFor(id + " showing " + text, () -> text.equals(text(id)));
    }

    /** The raw resources of the cues played so far, in order; a player never started plays none. */
    List<Integer> played() {
        List<Integer> cues = new ArrayList<>();
        for (ShadowMediaPlayer player : players)
            if (player.getState() != ShadowMediaPlayer.State.PREPARED)
                cues.add(player.getSourceResId());
        return cues;
    }

    void prelude(int seconds) {
        settings().edit().putString("prefPreludeKey", String.valueOf(seconds)).apply();
    }

    SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    SharedPreferences prefs(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Back where MainActivity hands it to the platform, which pops the fragment back stack
     * (Robolectric's activity shadow would finish the activity instead).
     */
    void back() {
        activity.getFragmentManager().popBackStackImmediate();
        idle();
    }

    /** "Use the app" on the choice screen, then a row of the home list. */
    void openScreen(int position) {
        click(R.id.btnUseApp);
        openRow(position);
    }

    /** A row of the home list; position 0 is its header. */
    void openRow(int position) {
        ListView list = view(R.id.listView);
        // The position is passed as the row id as well.
        list.performItemClick(null, position, position);
        idle();
    }

    /** A text view of a list's row, as the list's adapter shows it. */
    String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        // performClick calls the listener even on a disabled view. The check fails where a user
        // could not tap.
        assertTrue(id + " enabled", view(id).isEnabled());
        view(id).performClick();
        idle();
    }

    /** A tap on a view that opens its dialog from an OnTouchListener. */
    Dialog touch(int id) {
        View view = view(id);
        // Only a down event is sent, with no up after it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The number pickers of a dialog, in order. */
    static List<NumberPicker> pickers(Dialog dialog) {
        List<NumberPicker> found = new ArrayList<>();
        // A depth-first walk, so pickers come in layout order.
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<NumberPicker> found) {
        // A picker's own children are not searched.
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** Turns a picker as a user does, so that its listener hears the change. */
    static void turn(NumberPicker picker, int value) {
        // The public setValue does not notify the listener; setValueInternal with true does.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    /** Sets the pickers of a dialog in order, then presses a button of it if it is enabled. */
    boolean answer(Dialog dialog, int button, int... values) {
        for (int i = 0; i < values.length; i++)
            turn(pickers(dialog).get(i), values[i]);
        Button pressed = ((AlertDialog) dialog).getButton(button);
        // A disabled button is left unpressed and reported as false, so tests can assert that a
        // value was refused.
        if (!pressed.isEnabled())
            return false;
        pressed.performClick();
        idle();
        return true;
    }
}
