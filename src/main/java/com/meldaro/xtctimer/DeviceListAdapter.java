/*
 * Turns a list of Bluetooth devices into list rows showing each device's name and hardware
 * address. The adapter keeps the caller's list object itself, so its count and rows follow later
 * changes to that list once the view refreshes. Each row view is inflated once, and its two text
 * views are reused through a holder kept in the view's tag.
 */
package com.meldaro.xtctimer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class DeviceListAdapter extends BaseAdapter {
    private ArrayList<BluetoothDevice> devices;
    private LayoutInflater inflater;

    DeviceListAdapter(Context context, ArrayList<BluetoothDevice> deviceList) {
        super();
        devices = deviceList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return devices.size(); }

    @Override
    public Object getItem(int i) { return devices.get(i); }

    /**
     * The row position doubles as the item id.
     */
    @Override
    public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = new ViewHolder();
        String deviceName = devices.get(i).getName();

        // A recycled row takes the holder from its tag instead of looking up the text views again.
        if (view == null) {
            view = inflater.inflate(R.layout.device_list_model, viewGroup, false);
            viewHolder.nameText = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.addressText = (TextView) view.findViewById(R.id.tv_address);
            view.setTag(viewHolder);
        } else viewHolder = (ViewHolder) view.getTag();

        // A null or empty device name is shown as "Unknown device".
        if (deviceName != null && deviceName.length() > 0) viewHolder.nameText.setText(deviceName);
        else viewHolder.nameText.setText("Unknown device");
        viewHolder.addressText.setText(devices.get(i).getAddress());
        return view;
    }

    private static class ViewHolder {
        TextView nameText, addressText;
    }
}
