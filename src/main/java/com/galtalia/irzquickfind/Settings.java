/*
 * Fragment with two switches that write pushStatus and backlightStatus as 1 or 0 to shared
 * preferences as soon as they are toggled. The views and the listener are bound in onStart, once
 * the activity holds the inflated layout, and the listener is detached in onStop. The stored
 * values are applied to the switches before the listener is attached, so restoring them writes
 * nothing.
 */
package com.galtalia.irzquickfind;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * Two switches stored at once in the preferences that Main and Logout read: pushStatus (keep
 * polling while the app is hidden) and backlightStatus (keep the screen on).
 */
public class Settings extends Fragment {

    SharedPreferences preferences;
    Switch swPushStatus, swBacklightStatus;
    SwitchListener switchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The switches are looked up through the activity because the fragment's layout is part of
        // its window by onStart.
        preferences = getActivity().getSharedPreferences(getString(R.string.sharedPreferences), Context.MODE_PRIVATE);
        swPushStatus = (Switch) getActivity().findViewById(R.id.swPushStatus);
        swBacklightStatus = (Switch) getActivity().findViewById(R.id.swBacklightStatus);
        switchListener = new SwitchListener();

        // Done before the listener is set; otherwise restoring the state would fire a write.
        swPushStatus.setChecked(preferences.getInt("pushStatus", 0) == 1);
        swBacklightStatus.setChecked(preferences.getInt("backlightStatus", 0) == 1);
        swPushStatus.setOnCheckedChangeListener(switchListener);
        swBacklightStatus.setOnCheckedChangeListener(switchListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStart attaches a new listener on each start, so clearing them here leaves one listener
        // per visible period.
        swPushStatus.setOnCheckedChangeListener(null);
        swBacklightStatus.setOnCheckedChangeListener(null);
    }

    class SwitchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Only these two switches carry this listener, so any other button is taken to be the
            // backlight switch.
            if (button.equals(swPushStatus)) {
                // apply writes in the background; readers of the same preferences see the value at
                // once.
                preferences.edit().putInt("pushStatus", isChecked ? 1 : 0).apply();
            } else {
                preferences.edit().putInt("backlightStatus", isChecked ? 1 : 0).apply();

                // applied at once, as Main applies it at start
                if (isChecked)
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
}
