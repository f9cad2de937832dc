/*
 * Lets the user either start a Bluetooth LE timer connection or go on without one, passing the
 * choice to the host through showFragment.
 */
package com.meldaro.xtctimer;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

/**
 * Screen shown after the welcome screen: choose between connecting a BLE timer and using the app
 * on its own.
 */
public class WelcomeFragment extends Fragment {

    TimerCallback listener;
    Button connectButton;
    Button useAppButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so the listener exists before either button can be pressed. Throws
        // ClassCastException if the host lacks TimerCallback.
        listener = (TimerCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.post_welcome_fragment, container, false);

        // Holds this screen in portrait, while the other screens switch to sensor rotation when
        // they open.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

        // The white, clickable background stops taps reaching views behind this screen.
        rootView.setBackgroundColor(Color.WHITE);
        rootView.setClickable(true);

        connectButton = (Button) rootView.findViewById(R.id.btnConnTimer);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Devices without BLE get a short message and stay here. Others go to screen 13,
                // the same screen the settings search entry opens.
                if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                } else {
                    listener.showFragment(13);// go to search device screen
                }
            }
        });
        useAppButton = (Button) rootView.findViewById(R.id.btnUseApp);
        useAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showFragment(11);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
