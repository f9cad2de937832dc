/*
 * Scans for Bluetooth Low Energy devices that advertise BluetoothLeService's service UUID, shows
 * them in a list, and hands the tapped device's address to the hosting activity through
 * TimerCallback.connectAddress before removing itself from the back stack. onResume and the
 * refresh button both go through checkLocationPermission, which starts a scan only once location
 * permission is held. startScan first asks for Bluetooth to be enabled, then scans for 10 seconds,
 * using the old adapter API below Lollipop and BluetoothLeScanner with a service filter from
 * Lollipop on. Both scan callbacks feed addDevice, which keeps the shared device list free of
 * duplicates and changes it only on the UI thread.
 */
package com.meldaro.xtctimer;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeviceSearchFragment extends Fragment {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Obtained in onCreate and fetched again in startScan, because the adapter returns no scanner
     * while Bluetooth is off.
     */
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    /**
     * Holds the single service-UUID filter built in onCreate, so Lollipop and later scans report
     * only devices advertising that service.
     */
    private List<ScanFilter> scanFilters;
    // Callback of the running LE scan, needed to stop that same scan
    private ScanCallback scanCallback;

    private DeviceListAdapter deviceAdapter;
    /**
     * Backs deviceAdapter and is created in onCreateView, which runs before onResume, so it exists
     * before any scan can add to it.
     */
    private ArrayList<BluetoothDevice> devices;

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment; it
     * is used here only to time out the scan.
     */
    private Handler handler = new Handler();

    TimerCallback connectionHost;
    /**
     * Single-entry filter for the pre-Lollipop startLeScan, filled from
     * BluetoothLeService.SERVICE_UUID in onCreate.
     */
    UUID[] serviceUuids = new UUID[1];
    ProgressBar progressBar;
    ImageButton refreshButton;

    /**
     * Posted with a 10 s delay by startScan and removed in onPause and on item click, so a timeout
     * never fires after the scan was already stopped there.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    /**
     * Pre-Lollipop scan callback; the same instance must be passed to stopLeScan for that scan to
     * stop.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            addDevice(device);
        }
    };

    /**
     * On Android 6.0 and later without fine location, no scan starts: the progress bar is hidden
     * and either the settings notice or the system permission request is shown instead.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            setScanning(false);
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionDialog();
            } else {
                // Request code 2 is the one onRequestPermissionsResult checks.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
        } else {
            setScanning(true);
            startScan();
        }
    }

    /**
     * Only informs and closes; it makes no permission request, so the user has to grant location
     * in system settings.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle("Notice!");
        alert.setMessage("Beginning in Android 6.0 (API level 23), location permission is needed for bluetooth scanning." + "\n" +
                "Go to [Settings] -> [Application manager] -> [XTC Timer] -> [Permissions] to turn on [Location] permission");
        alert.setCancelable(true);

        alert.setNegativeButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * A fresh callback per scan; startScan stores it in scanCallback so stopScan can stop that
     * exact scan.
     */
    private ScanCallback getScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                addDevice(result.getDevice());
            }
        };
    }

    public void startScan() {
        Log.v("log","Device startScan.");
        // If Bluetooth is off, this launches the system enable request, whose outcome arrives in
        // onActivityResult with request code 1.
        enableBluetooth();
        // With Bluetooth off there is no scanner yet; onResume scans again once it is on.
        if (!bluetoothAdapter.isEnabled())
            return;
        setScanning(true);
        // The scan ends after 10000 ms (10 s) through stopScanRunnable, or when the screen pauses,
        // as it does after an item click.
        handler.postDelayed(stopScanRunnable, 10000);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.startLeScan(serviceUuids, leScanCallback);
        } else {
            scanCallback = getScanCallback();
            // Re-fetched here, after the enabled check, because the scanner obtained in onCreate
            // is null if Bluetooth was off then.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            leScanner.startScan(scanFilters, scanSettings, scanCallback);
        }

    }

    /**
     * Called from scan callbacks, possibly off the UI thread; the outer contains check skips known
     * devices early, and a null activity means the fragment is detached, so the result is dropped.
     */
    public void addDevice(final BluetoothDevice device){
        if (!devices.contains(device) && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, since two results for the same device can
                    // both pass the outer check before either runnable runs.
                    if (!devices.contains(device))
                        devices.add(device);
                    deviceAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Keeps exactly one of the refresh button and the progress bar visible.
     */
    public void setScanning(boolean scanning) {
        if (scanning) {
            refreshButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    public void stopScan() {
        Log.v("log", "Device stopScan.");

        setScanning(false);
        // Must use the same API branch as startScan; from Lollipop on, nothing is stopped unless
        // startScan has created a callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        } else if (scanCallback != null) {
            leScanner.stopScan(scanCallback);
        }
    }

    /**
     * Counts devices connected over the GATT profile, across the whole device, not only those
     * picked here.
     */
    public int getConnectedDeviceCount(){
        List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices( BluetoothProfile.GATT );
        return connectedDevices.size();
    }

    public void enableBluetooth(){
        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.v("log","enableBluetooth.");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) { // enable bluetooth
            // 0 is Activity.RESULT_CANCELED; declining to enable Bluetooth leaves this screen.
            if (resultCode == 0)
            {  // Cancelled
                getActivity().getFragmentManager().popBackStack();
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            bluetoothAdapter.cancelDiscovery();
            handler.removeCallbacks(stopScanRunnable);

            // Allows at most 7 GATT connections: with 6 connected, 6 < 7 and the device is
            // connected; with 7 only the toast appears.
            if(getConnectedDeviceCount() < 7)
                connectionHost.connectAddress(devices.get(position).getAddress());
            else
                Toast.makeText(getActivity(),"Maximum bluetooth device connections reached!",Toast.LENGTH_SHORT).show();

            // The fragment leaves in both cases, and the resulting onPause stops the scan.
            getActivity().getFragmentManager().popBackStack();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.v("log", "device search fragment onCreate");
        // Grab reference for the activity that calls this fragment to send message back to the activity
        connectionHost = (TimerCallback) getActivity();

        // Initialize the BluetoothManager
        bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        serviceUuids[0] = BluetoothLeService.SERVICE_UUID; // can support multiple uuids

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // May be null when Bluetooth is off; startScan fetches it again before use.
            leScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
            // Low-latency mode scans most aggressively, fitting the short 10 s window.
            scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<ScanFilter>();

            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid( BluetoothLeService.SERVICE_PARCEL_UUID)
                    .build();
            scanFilters.add(scanFilter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Create a new view from layout
        View view = inflater.inflate(R.layout.device_list_fragment_layout, container, false);
        view.setBackgroundColor(Color.WHITE);
        // A clickable root consumes touches, so taps do not reach views beneath the fragment.
        view.setClickable(true);

        // let the orientation follow the device sensor
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        refreshButton = (ImageButton)view.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing and notifying together keeps the adapter consistent with
                            // the list before the new scan adds devices.
                            devices.clear();
                            deviceAdapter.notifyDataSetChanged();
                        }
                    });

                    // Reuses the permission check so that a refresh cannot bypass it.
                    checkLocationPermission();
                }
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.listViewBleSearch);
        devices = new ArrayList<BluetoothDevice>();
        deviceAdapter = new DeviceListAdapter(getActivity(), devices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(itemClickListener);

        return view;
    }

    @Override
    public void onPause() {
        Log.v("log", "Device search onPause");
        // The stop runnable is removed before stopping, so a later timeout cannot call stopScan on
        // a paused fragment.
        bluetoothAdapter.cancelDiscovery();
        handler.removeCallbacks(stopScanRunnable);
        // onResume starts a new scan. With Bluetooth off the scan has already ended.
        if (bluetoothAdapter.isEnabled())
            stopScan();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A granted permission does not start a scan here; the next checkLocationPermission call
        // from onResume or the refresh button starts it.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0
                        || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(getActivity(), "permission denied",Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("log", "Device search onResume");
        checkLocationPermission();
    }
}
