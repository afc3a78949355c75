/*
 * Shows one vehicle: its title, time and address from its vehicles row, then its 10 newest events,
 * with icons to go back, show it on the map, open its events list or refresh. onStart reads the
 * vehicle id from the "argument" key, binds views and listeners, hides the action bar, clears the
 * list and calls updateInfo. onStop shows the bar again and detaches the listeners. updateInfo can
 * run again on refresh: loadedEvents keeps it from adding an event twice, and
 * isEmptyLayoutInflated tracks the empty-list placeholder.
 */
package com.galtalia.irzquickfind;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceFeatures extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_features, container, false);
    }

    Main activity;
    DBHelper dbHelper;
    LayoutInflater inflater;
    RotateAnimation rotateAnimation;

    TextView tvDeviceTitle;
    TextView tvDeviceTime;
    TextView tvDeviceAddress;
    ImageView ivBack;
    ImageView ivShowOnMap;
    ImageView ivUpdate;
    ImageView ivMenu;
    LinearLayout llEvents;
    IconListener iconListener;

    /**
     * Local events.id values already shown. The list is reset in onStart, together with clearing
     * llEvents, so each start redraws everything.
     */
    ArrayList<Integer> loadedEvents;

    /**
     * True while llEvents holds only the empty placeholder, so the placeholder is added at most
     * once and removed when the first event arrives.
     */
    boolean isEmptyLayoutInflated;

    /**
     * The vehicles.id being shown; it stays 0 until onStart reads the argument.
     */
    int vehicle = 0;

    /**
     * Shown when a vehicle's address column is empty.
     */
    String defaultAddress;

    class IconListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Back opens the device list with argument 0. The map icon opens the monitor fragment
            // and the menu icon opens the events fragment, each with this vehicle's id.
            if (view.equals(ivBack)) activity.selectFragment(R.id.menuDevices, 0);
            else if (view.equals(ivShowOnMap)) activity.selectFragment(activity.monitor.id, vehicle);
            else if (view.equals(ivMenu)) activity.selectFragment(R.id.menuEvents, vehicle);
            else if (view.equals(ivUpdate)) {
                // The animation only spins the icon; updateInfo itself runs synchronously on the
                // calling thread.
                ivUpdate.startAnimation(rotateAnimation);
                updateInfo();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isEmptyLayoutInflated = false;
        activity = (Main) getActivity();
        // getArguments must be non-null here, otherwise onStart throws before any view is bound.
        vehicle = getArguments().getInt("argument", 0);
        dbHelper = new DBHelper(activity);
        loadedEvents = new ArrayList<>();
        defaultAddress = activity.getResources().getString(R.string.tvDefaultAddress);
        // get layout inflater
        inflater = activity.getLayoutInflater();

        // get views reference
        tvDeviceTitle = (TextView) activity.findViewById(R.id.tvDeviceTitle);
        tvDeviceTime = (TextView) activity.findViewById(R.id.tvDeviceTime);
        tvDeviceAddress = (TextView) activity.findViewById(R.id.tvDeviceAddress);
        ivBack = (ImageView) activity.findViewById(R.id.ivBack);
        ivShowOnMap = (ImageView) activity.findViewById(R.id.ivShowOnMap);
        ivUpdate = (ImageView) activity.findViewById(R.id.ivUpdate);
        ivMenu = (ImageView) activity.findViewById(R.id.ivMenu);
        llEvents = (LinearLayout) activity.findViewById(R.id.llEvents);

        // assign click listeners for icons
        iconListener = new IconListener();
        ivBack.setOnClickListener(iconListener);
        ivShowOnMap.setOnClickListener(iconListener);
        ivUpdate.setOnClickListener(iconListener);
        ivMenu.setOnClickListener(iconListener);

        // init animation
        rotateAnimation = new RotateAnimation(180, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);

        // hide action bar
        activity.getDelegate().getSupportActionBar().hide();

        // clear layout
        llEvents.removeAllViews();

        // load events
        updateInfo();
    }

    @Override
    public void onStop() {
        // do not forget - show back action bar on fragment stop
        super.onStop();

        // If onStart failed before the views or activity were bound, these calls can throw; the
        // error is reported instead of propagating from onStop.
        try {
            activity.getDelegate().getSupportActionBar().show();
            ivBack.setOnClickListener(null);
            ivShowOnMap.setOnClickListener(null);
            ivUpdate.setOnClickListener(null);
            ivMenu.setOnClickListener(null);
        } catch (Exception e) {
            App.e(e);
        }
    }

    void updateInfo() {
        SQLiteDatabase db = null;
        Cursor c = null;
        Cursor c2 = null;
        try {
            db = dbHelper.getWritableDatabase();
            // first part - common information
            c = db.rawQuery(App.f("select * from vehicles where id = %d", vehicle), null);
            // With no matching row, the header views keep whatever text they already had.
            if (c.getCount() > 0 && c.moveToFirst()) {
                String address = c.getString(c.getColumnIndex("address"));
                tvDeviceTitle.setText(c.getString(c.getColumnIndex("title")));
                tvDeviceTime.setText(Time.getTime(c.getInt(c.getColumnIndex("time")), 1));
                // An empty address falls back to defaultAddress.
                tvDeviceAddress.setText(address.length() > 0 ? address : defaultAddress);
            }
            c.close();

            // second part - device events
            // get last 10 events
            c = db.rawQuery(App.f("select * from events where vehicle = %d order by time desc limit 10", vehicle), null);
            String labels = "";
            ArrayList<Integer> labelIDs = new ArrayList<>();
            HashMap<Integer, String> eventLabels = new HashMap<>();
            int lid;
            // The first pass collects distinct nonzero label ids, but only for events not yet
            // shown. For example, new events with labels 3, 0, 3, 7 give labelIDs [3, 7] and
            // labels "3,7,".
            if (c.getCount() > 0 && c.moveToFirst()) {
                do {
                    lid = c.getInt(c.getColumnIndex("id"));
                    if (!loadedEvents.contains(lid)) {
                        lid = c.getInt(c.getColumnIndex("label"));
                        if (lid > 0 && !labelIDs.contains(lid)) {
                            labelIDs.add(lid);
                        }
                    }
                } while (c.moveToNext());

                // load label texts for events that weren't loaded yet
                for (int i = 0; i < labelIDs.size(); i++)
                    labels += App.f("%d,", labelIDs.get(i));
                // Empty when every event was already shown or had label 0, and then the lookup is
                // skipped. Otherwise the trailing comma is cut, for example "3,7," becomes "3,7".
                if (labels.length() > 0) {
                    c2 = db.rawQuery(App.f("select lid, label from labels where language = %d and lid in(%s)",
                            activity.user.language, labels.substring(0, labels.length() - 1)), null);
                    if (c2.getCount() > 0 && c2.moveToFirst()) {
                        do {
                            eventLabels.put(c2.getInt(c2.getColumnIndex("lid")), c2.getString(c2.getColumnIndex("label")));
                        } while (c2.moveToNext());
                    }
                }

                // create layout elements for events
                c.moveToFirst();
                // The second pass rewinds the same cursor and adds a row only for ids not yet in
                // loadedEvents.
                do {
                    lid = c.getInt(c.getColumnIndex("id"));
                    if (!loadedEvents.contains(lid)) {
                        loadedEvents.add(lid);
                        View view = inflater.inflate(R.layout.device_events_item, llEvents, false);
                        lid = c.getInt(c.getColumnIndex("label"));
                        String text = c.getString(c.getColumnIndex("title"));
                        // Builds title, space, label text, space, value. For example "Car" with
                        // label "Speed" and value "80" gives "Car Speed 80"; with no label text
                        // found it is just "Car ".
                        if (text.length() > 0) text += " ";
                        if (eventLabels.containsKey(lid)) {
                            text += App.f("%s %s", eventLabels.get(lid), c.getString(c.getColumnIndex("value")));
                        }
                        ((TextView) view.findViewById(R.id.tvEventTime)).setText(Time.getTime(c.getInt(c.getColumnIndex("time")), 1));
                        ((TextView) view.findViewById(R.id.tvEventTitle)).setText(text);
                        // Each row's map icon carries "eve" plus the event's local id, for example
                        // "eve42".
                        view.findViewById(R.id.ivMap).setTag(App.f("eve%d", c.getInt(c.getColumnIndex("id"))));
                        // the first event clears the empty-list placeholder
                        if (isEmptyLayoutInflated) {
                            isEmptyLayoutInflated = false;
                            llEvents.removeAllViews();
                        }
                        // newer events go above the ones already shown, in the query's order
                        llEvents.addView(view, c.getPosition());
                    }
                } while (c.moveToNext());
            } else {
                // inflate layout for empty events list
                if (!isEmptyLayoutInflated) {
                    isEmptyLayoutInflated = true;
                    inflater.inflate(R.layout.device_events_empty, llEvents, true);
                }
            }
        } catch (Exception e) {
            // On an error, rows added before the failure stay on screen.
            App.e(e);
        } finally {
            // The database and both cursors are closed on every path; c may already have been
            // closed once after the header query.
            if (db != null) db.close();
            if (c != null) c.close();
            if (c2 != null) c2.close();
        }
    }
}
