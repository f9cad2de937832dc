package com.meldaro.xtctimer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Shows laps newest first: the times array is expected to hold the latest lap at index 0.
 */
class LapListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] times;
    private final String prefix;
    private int count;

    /**
     * Constructor will follow parent class: ArrayAdapter
     */
    LapListAdapter(Activity activity, String prefix, String[] times) {
        super(activity, R.layout.interval_list_model, times);
        this.activity = activity;
        this.prefix = prefix;
        this.times = times;
        // The count is fixed when the adapter is built, so the adapter must be recreated whenever
        // the lap list grows.
        count = times.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create an object for inflater and provide the layout of single row in it
        LayoutInflater inflater = activity.getLayoutInflater();
        // The row layout differs from the one passed to super, so lapName and lapTime must exist
        // in racer_list_model.
        View rowView = inflater.inflate(R.layout.racer_list_model, null, true);

        // Initialize the IDs using the view obtained from inflater
        TextView lapName = (TextView)rowView.findViewById(R.id.lapName);
        TextView lapTime = (TextView)rowView.findViewById(R.id.lapTime);

        // Update the UI components with user input
        lapName.setText(prefix + String.valueOf(count-position)); // put the latest lap on the top of the list
        lapTime.setText(times[position]);
        return rowView;
    }
}
