package com.meldaro.xtctimer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The row count comes from standardTitles, which is passed to super; customTitles must be at least
 * as long, or get() throws.
 */
class SaveListAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    private final List<String> standardTitles;
    private final List<String> customTitles;

    /**
     * Constructor will follow parent class: ArrayAdapter
     */
    public SaveListAdapter(Activity activity, List<String> customTitles, List<String> standardTitles) {
        // The two lists must be index-aligned: both are built together from the same saved
        // entries.
        super(activity, R.layout.save_list_model, standardTitles);
        this.activity = activity;
        this.customTitles = customTitles;
        this.standardTitles = standardTitles;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Create an object for inflater and provide the layout of single row in it
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.save_list_model, null, true);

        // Initialize the IDs using the view obtained from inflater
        TextView customTitle = (TextView)rowView.findViewById(R.id.txtCustomTitle);
        TextView standardTitle = (TextView)rowView.findViewById(R.id.txtStandardTitle);

        // Update the UI components with user input
        customTitle.setText(customTitles.get(position));
        standardTitle.setText(standardTitles.get(position));

        return rowView;
    }
}
