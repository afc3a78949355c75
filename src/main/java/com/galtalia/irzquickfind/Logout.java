/*
 * Offers a logout button. Its click deletes every row of the events and vehicles tables, blanks
 * the login, session and account fields of user row id 1, and resets the map and menu preferences
 * to User's defaults. It then stops PushService and starts Login in a new task, finishing the host
 * activity. The click listener is set in onStart and removed in onStop.
 */
package com.galtalia.irzquickfind;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class Logout extends Fragment {

    RelativeLayout rlButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.logout, container, false);
    }

    @Override
    public void onStart() {
        // The button is found through the activity, since by onStart the inflated layout is
        // attached to its view hierarchy.
        rlButton = (RelativeLayout) getActivity().findViewById(R.id.rlButton);
        rlButton.setOnClickListener(new LayoutListener());

        super.onStart();
    }

    @Override
    public void onStop() {
        rlButton.setOnClickListener(null);

        super.onStop();
    }

    class LayoutListener implements View.OnClickListener{
        public void onClick(View view){
            SQLiteDatabase db = null;

            try {
                Activity activity = getActivity();
                User user = new User();
                db = new DBHelper(activity).getWritableDatabase();

                db.execSQL("delete from events");
                db.execSQL("delete from vehicles");
                // The server columns are not in this update, so a custom server choice survives
                // logout.
                db.execSQL("update user set login = '', password = '', session = '', balance = 0, status = 0, currency = '', language = 1, devices = 0 where id = 1");

                activity.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("pushStatus", 0)
                        .putInt("backlightStatus", 0)
                        .putInt("preferredMap", User.MAP_GOOGLE_NORMAL)
                        .putFloat("mapZoom", user.getDefaultZoom())
                        .putFloat("mapLat", user.getDefaultLatitude())
                        .putFloat("mapLon", user.getDefaultLongitude())
                        .putBoolean("isMonitorMenuExpanded", false)
                        .putBoolean("isMapMenuExpanded", false)
                        .apply();

                activity.stopService(new Intent(activity, PushService.class));

                // The cleared task keeps Back from returning to the logged-out screens.
                startActivity(new Intent(activity, Login.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                activity.finish();
            } catch(Exception ex) {
                App.e(ex);
            } finally {
                if(db != null) {
                    db.close();
                }
            }
        }
    }
}
