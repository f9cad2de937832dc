package com.meldaro.xtctimer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Each row pairs titles[i] with icons[i]; icons must have at least as many entries as titles.
 */
class HomeListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final String[] titles;
    private final Integer[] icons;

    /**
     * Constructor will follow parent class: ArrayAdapter
     */
    public HomeListAdapter(Activity activity, String[] titles, Integer[] icons) {
        super(activity, R.layout.homelist_singlerow, titles);
        this.activity = activity;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create an object for inflater and provide the layout of single row in it
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.homelist_singlerow, null, true);

        // Initialize the IDs using the view obtained from inflater
        TextView titleTextView = (TextView)rowView.findViewById(R.id.txtHomeSingle);
        ImageView iconImageView = (ImageView)rowView.findViewById(R.id.imageHomeSingle);

        // Update the UI components with user input
        titleTextView.setText(titles[position]);
        // The icon entries are drawable resource IDs and are auto-unboxed here, so a null entry
        // would throw.
        iconImageView.setImageResource(icons[position]);

        return rowView;
    }
}
