/*
 * Lists the user's saved timer presets and opens or deletes them. All presets live in one string
 * under "mySavedSet" in the "MyPref" file: entries are separated by tabs and fields by semicolons.
 * Field 0 names the timer type and field 1 holds the user's title. onResume parses that string
 * into savedEntries and the two title lists shown by SaveListAdapter. A tap copies the preset's
 * fields into that timer's own preferences file and asks the host for its screen, and a long press
 * offers deletion and writes the shortened set back. List row p maps to savedEntries index p+1 in
 * both handlers.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedFragment extends Fragment implements AdapterView.OnItemClickListener {
    SharedPreferences prefs;
    TimerCallback listener;
    ListView savedList;
    SaveListAdapter adapter;
    FragmentManager fragmentManager;

    /**
     * Raw stored string as last read in onResume.
     */
    String savedSet = "";
    /**
     * Split pieces of savedSet in stored order, empty pieces included. The +1 row offset in the
     * handlers counts on piece 0 being empty, as when the stored set begins with a tab.
     */
    List<String> savedEntries = new ArrayList<>();

    AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.save_edit_dialog, null);

            // Setup dialog builder
            builder.setCancelable(false);
            // Because the dialog is not cancelable, only these two buttons from the custom layout
            // close it. Their listeners are attached after show instead of through builder button
            // methods.
            final Button deleteButton = (Button) dialogView.findViewById(R.id.btnDelete);
            final Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            dialog.show();

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove entry
                    savedEntries.remove(position+1);
                    // Row p removed piece p+1. With pieces ["", "Timer;Run;x", "EMOM;Hill;y;10"],
                    // a long press on row 1 removes the EMOM entry. The titles are then rebuilt
                    // from the remaining pieces, skipping empty ones, the same way onResume does.
                    List<String> customTitles = new ArrayList<>();
                    List<String> standardTitles = new ArrayList<>();
                    if (savedEntries.size() > 0) {
                        for (String e : savedEntries) {
                            if (e.length() > 0) {
                                customTitles.add(e.split(";")[1]);
                                standardTitles.add(e.split(";")[0]);
                            }
                        }
                    }
                    // Refresh the list picker
                    showEntries(customTitles, standardTitles);

                    // Re-save
                    String newSavedSet = TextUtils.join("\t", savedEntries);
                    // If piece 0 was empty, the join keeps it, so the rewritten string again
                    // starts with a tab and the p+1 mapping still holds when onResume rereads it.
                    prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                    prefs.edit().putString("mySavedSet", newSavedSet).apply();
                    dialog.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Returning true marks the long press as handled, so the item click does not also run.
            return true;
        }
    };

    /**
     * Replaces the adapter on each call instead of updating the old one. The two lists must be the
     * same length, because the adapter counts rows by standardTitles and reads both lists at each
     * position.
     */
    public void showEntries(List<String> customTitles, List<String> standardTitles) {
        adapter = new SaveListAdapter(getActivity(), customTitles, standardTitles);
        savedList.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prevent clicking objects behind saved_fragment
        getView().setBackgroundColor(Color.WHITE);
        getView().setClickable(true);

        // The adapter is set later, in onResume, which runs after this method, so savedList is
        // assigned before showEntries uses it.
        savedList = (ListView) getActivity().findViewById(R.id.savedList);
        savedList.setOnItemClickListener(this); // bring up preset configuration screen
        savedList.setOnItemLongClickListener(longClickListener); // pupup delete button prompt
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.saved_fragment_list, container, false);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        listener = (TimerCallback) getActivity();
        fragmentManager = getFragmentManager();

        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For row 0 with pieces ["", "Round;Legs;a;5;b"], entry is "Round;Legs;a;5;b".
        String entry = savedEntries.get(position+1);
        // Matches field 0 exactly against the seven labels below. Any other type leaves the screen
        // unchanged.
        switch (entry.split(";")[0]) {
            case "Timer":
                prefs = getActivity().getSharedPreferences("MyTimerMode", Context.MODE_PRIVATE);
                prefs.edit().putString("interval", entry.split(";")[2]).apply();
                // The screen numbers sent match the home list rows after its header: 1 Timer, 2
                // Round, 3 Interval, 4 Tabata, 5 EMOM, 7 Scoreboard, 9 Shot Clock.
                listener.showFragment(1);
                break;
            case "Round":
                prefs = getActivity().getSharedPreferences("MyRoundMode", Context.MODE_PRIVATE);
                prefs.edit().putString("interval", entry.split(";")[2]).apply();
                // For "Round;Legs;a;5;b" this writes interval "a", numOfIntervals 5 and
                // restPerInterval "b" to "MyRoundMode", then asks for screen 2. Numeric fields go
                // through Integer.valueOf, which throws NumberFormatException on non-integer text.
                prefs.edit().putInt("numOfIntervals", Integer.valueOf(entry.split(";")[3])).apply();
                prefs.edit().putString("restPerInterval", entry.split(";")[4]).apply();
                listener.showFragment(2);
                break;
            case "Interval":
                prefs = getActivity().getSharedPreferences("MyIntervalMode", Context.MODE_PRIVATE);
                // The whole interval list sits in one field, so its text must contain no semicolon
                // or tab. Otherwise the split shifts every later field.
                prefs.edit().putString("intervalList", entry.split(";")[2]).apply();
                prefs.edit().putString("restPerInterval", entry.split(";")[3]).apply();
                prefs.edit().putInt("numOfRounds", Integer.valueOf(entry.split(";")[4])).apply();
                prefs.edit().putString("restPerRound", entry.split(";")[5]).apply();
                listener.showFragment(3);
                break;
            case "Tabata":
                prefs = getActivity().getSharedPreferences("MyTabataMode", Context.MODE_PRIVATE);
                // Tabata reads fields 2 to 6, so its entry needs at least seven fields, or the
                // array access throws ArrayIndexOutOfBoundsException.
                prefs.edit().putString("interval", entry.split(";")[2]).apply();
                prefs.edit().putInt("numOfIntervals", Integer.valueOf(entry.split(";")[3])).apply();
                prefs.edit().putString("restPerInterval", entry.split(";")[4]).apply();
                prefs.edit().putInt("numOfRounds", Integer.valueOf(entry.split(";")[5])).apply();
                prefs.edit().putString("restPerRound", entry.split(";")[6]).apply();
                listener.showFragment(4);
                break;
            case "EMOM":
                prefs = getActivity().getSharedPreferences("MyEmomMode", Context.MODE_PRIVATE);
                prefs.edit().putString("interval", entry.split(";")[2]).apply();
                prefs.edit().putInt("numOfIntervals", Integer.valueOf(entry.split(";")[3])).apply();
                listener.showFragment(5);
                break;
            case "Scoreboard":
                prefs = getActivity().getSharedPreferences("MyScoreBoardMode", Context.MODE_PRIVATE);
                prefs.edit().putString("interval", entry.split(";")[2]).apply();
                prefs.edit().putInt("numOfIntervals", Integer.valueOf(entry.split(";")[3])).apply();
                prefs.edit().putString("restPerInterval", entry.split(";")[4]).apply();
                listener.showFragment(7);
                break;
            case "ShotClock":
                prefs = getActivity().getSharedPreferences("MyShotClockMode", Context.MODE_PRIVATE);
                prefs.edit().putString("interval", entry.split(";")[2]).apply();
                listener.showFragment(9);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get saved entries
        prefs = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        savedSet = prefs.getString("mySavedSet", "");
        // A stored "" gives [""] and no rows. "\tTimer;Run;x" gives ["", "Timer;Run;x"] and one
        // row titled "Run" over "Timer". savedEntries is replaced on each resume, so the delete
        // dialog works on the copy read here.
        savedEntries = new ArrayList<>(Arrays.asList(savedSet.split("\t")));
        List<String> customTitles = new ArrayList<>();
        List<String> standardTitles = new ArrayList<>();
        if (savedEntries.size() > 0) {
            for (String e : savedEntries) {
                // Skipping empty pieces drops the leading blank, so rows start at the first real
                // preset. Each kept piece needs at least two fields, or reading field 1 throws.
                if (e.length() > 0) {
                    customTitles.add(e.split(";")[1]);
                    standardTitles.add(e.split(";")[0]);
                }
            }
        }
        // Show saved files
        showEntries(customTitles, standardTitles);
    }
}
