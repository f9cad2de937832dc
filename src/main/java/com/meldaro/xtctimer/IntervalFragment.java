/*
 * Lets the user edit a list of interval durations and a rest time, each held as "m:ss" text, and
 * saves both to the "MyIntervalMode" preferences. The list lives in one comma-separated string,
 * intervals, which is loaded in onResume, changed by the add button and the edit dialog, and
 * re-split by refreshList to rebuild the list adapter after each change. Tapping a row opens a
 * picker dialog that replaces or deletes that entry, and tapping the rest area opens a similar
 * dialog for the rest text. The OK button writes both values and pops the back stack, while Cancel
 * pops without writing.
 */
package com.meldaro.xtctimer;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntervalFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Assigned only in the OK branch of buttonClickListener; onResume reads through its own local
     * preferences object.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * Comma-separated "m:ss" entries, for example "0:10,1:30" for two intervals; the list position
     * of a row is its index after splitting on commas.
     */
    String intervals = "0:10";
    TimerCallback host;
    Button okButton, cancelButton;
    ImageButton addButton;
    TextView restText;
    /**
     * Both flags hold whether the open edit dialog's pickers are at zero; the picker listeners
     * disable OK when both are true, so a 0:00 interval can't be confirmed by moving a picker to
     * zero.
     */
    boolean secondsZero = true;
    boolean minutesZero = true;
    LinearLayout sampleLayout;
    ListView intervalList;
    FragmentManager fragmentManager;
    IntervalListAdapter adapter;

    /**
     * Seeds the two pickers from the current rest text, so "1:05" opens at 1 and 5, and text that
     * fails isValidTime opens at 0:00.
     */
    View.OnClickListener restClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = restText.getText().toString();
            AlertDialog.Builder alertb = new AlertDialog.Builder(getActivity());
            alertb.setTitle("Rest between intervals:");
            LinearLayout linearLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            final NumberPicker minutePicker = new NumberPicker(getActivity());
            // A limit of 99 matches the one- or two-digit minutes that isValidTime accepts, so a
            // value formatted from this picker parses back.
            minutePicker.setMaxValue(99);
            minutePicker.setMinValue(0);
            minutePicker.setValue(parseMinutes(value));
            //Disable edit mode of numberpicker
            minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


            TextView colon = new TextView(getActivity());
            colon.setText(":");
            colon.setPadding(16, 0, 16, 0);
            colon.setGravity(Gravity.CENTER);
            colon.setTextSize(18);

            final NumberPicker secondPicker = new NumberPicker(getActivity());
            // A limit of 59 matches the [0-5][0-9] seconds group of the pattern.
            secondPicker.setMaxValue(59);
            secondPicker.setMinValue(0);
            secondPicker.setValue(parseSeconds(value));
            //Disable edit mode of numberpicker
            secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


            linearLayout.addView(minutePicker);
            linearLayout.addView(colon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            linearLayout.addView(secondPicker);

            alertb.setView(linearLayout);

            alertb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the on-screen text changes here; the rest value reaches preferences
                    // when the fragment's OK button is pressed.
                    restText.setText(formatTime(minutePicker.getValue(), secondPicker.getValue()));
                    dialog.dismiss();
                }
            });

            alertb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alertb.show();
        }
    };

    View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnIntvOK:
                    // Both keys are staged on the same editor and committed with apply, which
                    // writes asynchronously, before the fragment leaves the back stack.
                    prefs = getActivity().getSharedPreferences("MyIntervalMode", Context.MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    prefsEditor.putString("restPerInterval", restText.getText().toString());
                    prefsEditor.putString("intervalList", intervals);
                    prefsEditor.apply();

                    getFragmentManager().popBackStack();
                    break;
                case R.id.btnIntvCancel:
                    getFragmentManager().popBackStack();

                    break;
                case R.id.btnIntvADD:
                    // Appends a default entry, so "0:10" becomes "0:10,0:10", and refreshList then
                    // shows the new row at the end.
                    intervals += ",0:10";
                    refreshList();
                    break;
            }
        }
    };


    /**
     * Builds a new adapter from a fresh split of intervals on each call; intervalList must already
     * have been looked up in onActivityCreated.
     */
    public void refreshList() {
        adapter = new IntervalListAdapter(getActivity(), "INTERVAL_", intervals.split(","));

        intervalList.setAdapter(adapter);
    }

    /**
     * Returns the part before the colon, so "12:34" gives 12, and any text rejected by
     * isValidTime, such as "100:00" or "1:60", gives 0.
     */
    public int parseMinutes(String time) {
        if (isValidTime(time)) {
            return Integer.valueOf(time.split(":")[0]);
        } else {
            return 0;
        }
    }

    /**
     * Returns the part after the colon, so "12:34" gives 34, with leading zeros dropped by
     * Integer.valueOf ("1:05" gives 5).
     */
    public int parseSeconds(String time) {
        if (isValidTime(time)) {
            return Integer.valueOf(time.split(":")[1]);
        } else {
            return 0;
        }
    }

    /**
     * Accepts one or two minute digits, a colon and two-digit seconds from 00 to 59; matches()
     * requires the whole string to fit, so trailing spaces or extra fields fail.
     */
    private boolean isValidTime(String value) {
        Pattern pattern;
        Matcher matcher;
        String TIME24HOURS_PATTERN = "(([0-9][0-9])|([0-9])):([0-5][0-9])";
        pattern = Pattern.compile(TIME24HOURS_PATTERN);
        matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Splits intervals on every call, so it reflects the latest edits; a position outside the list
     * throws IndexOutOfBoundsException from ArrayList.get.
     */
    public String getInterval(int position) {
        ArrayList<String> intervalTimes = new ArrayList(Arrays.asList(intervals.split(",")));
        return intervalTimes.get(position);
    }

    /**
     * Pads seconds to two digits, so (1, 5) gives "1:05"; the US locale keeps ASCII digits so the
     * result still passes isValidTime.
     */
    public String formatTime(int minutes, int seconds) {
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Opens a dialog for the entry at position with OK to replace it, CANCEL to close, and DELETE
     * to remove it; both changing buttons rewrite intervals and call refreshList.
     */
    public void showEditDialog(final int position) {
        AlertDialog.Builder alertb = new AlertDialog.Builder(getActivity());
        final int index = position;
        alertb.setTitle("EDIT INTERVAL_" + (position + 1) + ":");
        String value = getInterval(position);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER);

        final NumberPicker minutePicker = new NumberPicker(getActivity());
        minutePicker.setMaxValue(99);
        minutePicker.setMinValue(0);
        minutePicker.setValue(parseMinutes(value));
        //Disable edit mode of numberpicker
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //Remember whether the interval starts with zero minutes
        if (parseMinutes(value) == 0) minutesZero = true;
        else minutesZero = false;

        TextView colon = new TextView(getActivity());
        colon.setText(":");
        colon.setPadding(16, 0, 16, 0);
        colon.setGravity(Gravity.CENTER);
        colon.setTextSize(18);

        final NumberPicker secondPicker = new NumberPicker(getActivity());
        secondPicker.setMaxValue(59);
        secondPicker.setMinValue(0);
        secondPicker.setValue(parseSeconds(value));
        //Disable edit mode of numberpicker
        secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //Remember whether the interval starts with zero seconds
        if (parseSeconds(value) == 0) secondsZero = true;
        else secondsZero = false;


        linearLayout.addView(minutePicker);
        linearLayout.addView(colon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(secondPicker);

        alertb.setView(linearLayout);

        alertb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Replaces in place to keep the order, for example "0:10,0:20,0:30" with index 1
                // and pickers at 1 and 0 becomes "0:10,1:00,0:30".
                List intervalList = new ArrayList(Arrays.asList(intervals.split(",")));
                intervalList.remove(index); //remove current interval
                intervalList.add(index, formatTime(minutePicker.getValue(), secondPicker.getValue())); //add new interval value
                intervals = TextUtils.join(",", intervalList);
                refreshList();
                dialog.dismiss();
            }
        });

        alertb.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertb.setNegativeButton("DELETE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes only the entry at index, so "0:10,0:20,0:30" with index 1 becomes
                // "0:10,0:30".
                List intervalList = new ArrayList(Arrays.asList(intervals.split(",")));
                intervalList.remove(index); //remove current interval
                intervals = TextUtils.join(",", intervalList);
                refreshList();
                dialog.dismiss();
            }
        });

        // The dialog is created and shown before the listeners and button states are set, because
        // getButton gives the dialog's buttons only after that point.
        final AlertDialog dialog = alertb.create();
        dialog.show();
        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 0) minutesZero = true;
                else minutesZero = false;
                // OK is enabled again as soon as either picker is non-zero.
                if (minutesZero && secondsZero) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        //Disable "OK" while both minutes and seconds are zero
        secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (newVal == 0) secondsZero = true;
                else secondsZero = false;
                if (minutesZero && secondsZero) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });
        // DELETE is disabled when a single interval remains, so the list can't become empty
        // through this dialog.
        if (intervals.split(",").length == 1) {
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(false);
        } else {
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Making the root view clickable lets it take touches on its empty space instead of
        // passing them to views beneath the fragment.
        getView().setBackgroundColor(Color.WHITE);
        getView().setClickable(true);
        // This adapter uses the field's default value; onResume replaces it with the saved list
        // through refreshList.
        adapter = new IntervalListAdapter(getActivity(), "INTERVAL_", intervals.split(","));
        // The list is found through the activity rather than the fragment view, so the fragment's
        // layout must already be attached to the activity here.
        intervalList = (ListView) getActivity().findViewById(R.id.listInterval);
        intervalList.setAdapter(adapter);
        intervalList.setOnItemClickListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.interval_fragment_list, container, false);
        // Lets the screen follow the device sensor while this fragment is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // The cast throws ClassCastException if the hosting activity does not implement
        // TimerCallback.
        host = (TimerCallback) getActivity();
        fragmentManager = getFragmentManager();
        restText = (TextView) v.findViewById(R.id.txtIntervalRestInterval);
        sampleLayout = (LinearLayout) v.findViewById(R.id.intv_sample_res_id);

        okButton = (Button) v.findViewById(R.id.btnIntvOK);
        cancelButton = (Button) v.findViewById(R.id.btnIntvCancel);
        addButton = (ImageButton) v.findViewById(R.id.btnIntvADD);
        // The sample layout, not the rest text itself, is what opens the rest dialog.
        sampleLayout.setOnClickListener(restClickListener);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton.setOnClickListener(buttonClickListener);
        addButton.setOnClickListener(buttonClickListener);
        return v;
    }

    /**
     * The row position is used directly as the index into intervals, which works because the
     * adapter was built from the same split.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showEditDialog(position);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Reloads both values on each resume, with defaults "0:10" and "0:00", so list edits that were
     * not saved with OK are replaced by the stored list whenever the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getActivity().getSharedPreferences("MyIntervalMode", Context.MODE_PRIVATE);
        intervals = prefs.getString("intervalList", "0:10");
        restText.setText(prefs.getString("restPerInterval", "0:00"));
        refreshList();
    }
}
