package com.meldaro.xtctimer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows are labelled prefix plus a 1-based index, paired with the time stored at that position.
 */
class IntervalListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] times;
    private final String prefix;

    public IntervalListAdapter(Activity activity, String prefix, String[] times) {
        super(activity, R.layout.interval_list_model, times);
        this.activity = activity;
        this.prefix = prefix;
        this.times = times;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // create a object for inflater and provide the layout of single row in it
        LayoutInflater inflater = activity.getLayoutInflater();
        // A new row is inflated on every call and convertView is never reused.
        View rowView = inflater.inflate(R.layout.interval_list_model, null, true);

        // initialize the ids using the view obtained from inflater
        TextView interName = (TextView)rowView.findViewById(R.id.interName);
        TextView interTime = (TextView)rowView.findViewById(R.id.interTime);

        // update the UI components with user input
        interName.setText(prefix + String.valueOf(position+1));
        interTime.setText(times[position]);
        return rowView;
    }
}
