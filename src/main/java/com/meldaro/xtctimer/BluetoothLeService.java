/*
 * Keeps the GATT links to timer devices in two static lists, one of devices and one of
 * connections, kept at matching indexes and shared with callers through static getters. A connect
 * call starts a connection, or asks for a disconnect when the device is already listed. The shared
 * callback posts each connection event to the main thread, where the lists change and service
 * discovery starts. Discovery switches on notifications, and each notification is rebroadcast as
 * text. writeCommand sends the same bytes over each listed connection; connect(String) reaches no
 * device until initialize has found an adapter.
 */
package com.meldaro.xtctimer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Keeps the GATT links to XTC timer devices: connects and disconnects them, writes commands to
 * every connected device and reports the link's events as broadcasts to MainActivity.
 */
public class BluetoothLeService extends Service {

    // The timer's service; one characteristic in it carries both commands and notifications.
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * The same service UUID wrapped as a ParcelUuid, the form Android's scan filters and scan
     * records take.
     */
    public static final ParcelUuid SERVICE_PARCEL_UUID = new ParcelUuid(SERVICE_UUID);
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Connected devices and their GATT connections, at the same index in both lists.
    private static final ArrayList<BluetoothDevice> bleDevices = new ArrayList<>();
    /**
     * Static, so every instance of the service and every caller of the getters works on these same
     * two lists; an add or a remove must always touch both at the same index.
     */
    private static final ArrayList<BluetoothGatt> gattList = new ArrayList<>();
    // Activities bound to this service.
    private static int connectionCount = 0;

    /**
     * Handed to every client in onBind; LocalBinder gives the client this instance itself, so its
     * calls run directly on it.
     */
    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * One callback serves every connectGatt call, so events from all devices arrive here and the
     * gatt argument tells them apart.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            // The lists change on the main thread, whose code reads them, after what runs there now.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectionState(gatt, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Sent before the characteristic is looked up, so listeners hear it even when the
            // timer's service is absent.
            broadcast("com.meldaro.xtctimer.ACTION_GATT_SERVICES_DISCOVERED");
            BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
            if (characteristic != null) {
                // Switches on notifications, locally and on the device through its config descriptor.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Sent whatever the status is, and the intent carries neither the status nor the
            // device.
            broadcast("com.meldaro.xtctimer.DESCRIPTOR_WRITE");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("com.meldaro.xtctimer.ACTION_DATA_AVAILABLE");
            // The bytes become text in the platform's default charset, so a value of "42" arrives
            // as the extra "42".
            intent.putExtra("com.meldaro.xtctimer.EXTRA_DATA", new String(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Only CONNECTED and DISCONNECTED are handled; other states are ignored. A repeated CONNECTED
     * for a listed device adds nothing but still broadcasts and runs discovery again.
     */
    private void onConnectionState(BluetoothGatt gatt, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // BluetoothDevice equality compares addresses, so a second connection to the same
            // address is not added twice.
            if (!bleDevices.contains(gatt.getDevice())) {
                bleDevices.add(gatt.getDevice());
                gattList.add(gatt);
            }
            broadcast("com.meldaro.xtctimer.ACTION_GATT_CONNECTED");
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Removing by index keeps the lists aligned: with devices [A, B, C], B's disconnect
            // removes entry 1 from both lists, and C moves to index 1 in both.
            int index = bleDevices.indexOf(gatt.getDevice());
            if (index >= 0) {
                bleDevices.remove(index);
                gattList.remove(index);
            }
            // Runs even for a device that was never listed, so every GATT client that reports a
            // disconnect is released.
            gatt.close();
            broadcast("com.meldaro.xtctimer.ACTION_GATT_DISCONNECTED");
        }
    }

    /**
     * Returns null until discovery has found the service or when the service lacks the
     * characteristic; callers skip such connections.
     */
    private static BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
    }

    /**
     * Raised only by onBound and lowered only by onUnbind; being static, it counts clients across
     * all instances.
     */
    public static int getConnectionCount() {
        return connectionCount;
    }

    public static ArrayList<BluetoothDevice> getBleDevicesList() {
        return bleDevices;
    }

    public static ArrayList<BluetoothGatt> getGattList() {
        return gattList;
    }

    /**
     * onBind does not count, so a client has to call this after binding for its bind to be
     * counted.
     */
    public void onBound() {
        connectionCount++;
    }

    /**
     * Returns false when there is no BluetoothManager or no adapter, and connect(String) then
     * refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null)
            bluetoothAdapter = bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects a device, or disconnects it when it is already connected.
     */
    public void connect(BluetoothDevice device) {
        // A listed device only gets a disconnect request here; its entries leave the lists later,
        // when the DISCONNECTED event reaches onConnectionState.
        int index = bleDevices.indexOf(device);
        if (index >= 0) {
            gattList.get(index).disconnect();
        } else {
            broadcast("com.meldaro.xtctimer.ACTION_GATT_CONNECTING");
            device.connectGatt(this, false, gattCallback);
        }
    }

    /**
     * Connects the device with the given address, as chosen on the device search screen.
     */
    public void connect(String address) {
        // checkBluetoothAddress accepts only the upper-case colon form, such as
        // "00:11:22:33:44:55", so a lower-case address is logged and dropped.
        if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.w("log", "service cannot connect to " + address);
            return;
        }
        connect(bluetoothAdapter.getRemoteDevice(address));
    }

    /**
     * Writes a command to every connected device.
     */
    public void writeCommand(String command) {
        // Connections whose characteristic is not yet found are skipped, and each write's result
        // is ignored; a command "E000000C" goes out as its 8 bytes in the default charset.
        for (BluetoothGatt gatt : gattList) {
            BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
            if (characteristic != null) {
                characteristic.setValue(command.getBytes());
                gatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Clears both lists together so they stay aligned; connectionCount is left as it is.
     */
    public void close() {
        for (BluetoothGatt gatt : gattList)
            gatt.close();
        gattList.clear();
        bleDevices.clear();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        connectionCount--;
        return super.onUnbind(intent);
    }
}
