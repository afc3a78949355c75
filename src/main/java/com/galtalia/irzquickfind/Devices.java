/*
 * Shows a live list of vehicles from the local database, one row per vehicle id, refreshed by a
 * single-thread scheduler that onStart creates and onStop shuts down. Each UpdateVehicles pass
 * reads the vehicles table on the worker thread and keeps the last shown time and address per id
 * in the vehicles map. It posts view work to the UI thread: UpdateViewOnUiThread for known ids and
 * AddViewOnUiThread for new rows. With no vehicles it shows an empty placeholder or a spinner,
 * chosen by the user's devices count. The map and both flags are reset on each start, so the list
 * is rebuilt from scratch.
 */
package com.galtalia.irzquickfind;

import static com.galtalia.irzquickfind.App.f;
import static com.galtalia.irzquickfind.ViewIdGenerator.generateId;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Devices extends Fragment {
	Activity activity;
	DBHelper dbHelper;
	/**
	 * Vehicle id to its last shown time and address plus the ids of its two text views; only the
	 * scheduled pass writes it, while UI runnables read the entry objects it holds.
	 */
	HashMap<Integer, Vehicles> vehicles;
	LayoutInflater inflater;
	LinearLayout llVehicles;
	ScheduledFuture<?> schedule;
	UpdateVehicles updateVehicles;
	ScheduledThreadPoolExecutor exec; 
	SharedPreferences preferences;

	ProgressBar progressBar;
	/**
	 * These flags stop the spinner and the empty placeholder from being added again on every 7 s
	 * pass; AddViewOnUiThread clears them when other views arrive.
	 */
	boolean isProgressBarLoaded;
	boolean isEmptyLayoutAdded;


	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		activity = getActivity();
		inflater = activity.getLayoutInflater();
		preferences = activity.getPreferences(Context.MODE_PRIVATE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.devices, container, false);
	}
	@Override
	public void onStart() {
		super.onStart();
		// A fresh map makes every vehicle count as new on the first pass, which is why the old
		// rows are removed below.
		vehicles  = new HashMap<Integer, Vehicles>();
		isProgressBarLoaded = isEmptyLayoutAdded = false;
		// A new executor is needed each start, since onStop shuts the previous one down and a shut
		// down executor takes no tasks.
		exec = new ScheduledThreadPoolExecutor(1);
		llVehicles = (LinearLayout) activity.findViewById(R.id.llVehicles);
		llVehicles.removeAllViews();
		dbHelper = new DBHelper(activity);
		updateVehicles = new UpdateVehicles();
		// The first pass runs at once, then every 7 seconds on the single worker thread, so passes
		// never overlap.
		schedule = exec.scheduleAtFixedRate(updateVehicles, 0, 7, TimeUnit.SECONDS);
	}
	@Override
	public void onStop() {
		super.onStop();
		// cancel(true) also interrupts a pass that is already running. The shut down executor
		// takes no new schedule from that pass.
		if(schedule != null) schedule.cancel(true);
		exec.shutdown();
	}
	class Vehicles {
		public int time;
		public String address;
		/**
		 * These hold view ids from generateId, not times; UpdateViewOnUiThread finds the row's
		 * text views with them.
		 */
		public int tvTime;
		public int tvAddress;
		Vehicles(int time, String address, int tvTime, int tvAddress) {
			this.time = time;
			this.address = address;
			this.tvTime = tvTime;
			this.tvAddress = tvAddress;
		}
	}
	class UpdateVehicles implements Runnable {
		int vehicleId;
		int vehicleTime;
		int vehicleStatus;
		int vehicleSpeed;
		String vehicleAddress;
		Vehicles vehicle;
		Cursor c = null;
		SQLiteDatabase db = null;
		public void run() {

			try {
				db = dbHelper.getWritableDatabase();
				// Newest first, so rows for vehicles seen for the first time are appended in that
				// order; later updates change text in place and never move a row.
				c = db.rawQuery("select * from vehicles order by time desc", null);
				if(c.getCount() > 0 && c.moveToFirst()) {
					do {
						vehicleId = c.getInt(c.getColumnIndex("id"));
						vehicleTime = c.getInt(c.getColumnIndex("time"));
						vehicleStatus = c.getInt(c.getColumnIndex("online"));
						vehicleAddress = c.getString(c.getColumnIndex("address"));
						vehicleSpeed = c.getInt(c.getColumnIndex("speed"));

						// A vehicle with no address, a positive speed and online -1 shows its
						// speed instead, e.g. speed 40 gives the speed label, 40 and the unit
						// label.
						if(vehicleAddress.equals("") && vehicleSpeed > 0 && vehicleStatus == -1)
							vehicleAddress = f("%s %d %s", getResources().getString(R.string.tvSpeed), vehicleSpeed, getResources().getString(R.string.tvKmh));

						if(vehicles.containsKey(vehicleId)) {
							vehicle = vehicles.get(vehicleId);
							// Only a newer timestamp touches the UI; an equal or older one leaves
							// the row as it is.
							if(vehicleTime > vehicle.time) {
								vehicle.time = vehicleTime;
								vehicle.address = vehicleAddress;
								vehicles.put(vehicleId, vehicle);
								activity.runOnUiThread(new UpdateViewOnUiThread(vehicleId));
							}
						} else {
							View item = inflater.inflate(R.layout.devices_item, llVehicles, false);
							TextView tvDeviceTime = (TextView) item.findViewById(R.id.tvDeviceTime); 
							TextView tvDeviceAddress = (TextView) item.findViewById(R.id.tvDeviceAddress);
							// Every row inflates the same layout ids, so each time and address
							// view gets a unique id to be found later through
							// activity.findViewById.
							tvDeviceTime.setId(generateId());
							tvDeviceTime.setText(Time.getTime(vehicleTime, 1));
							tvDeviceAddress.setId(generateId());
							if (vehicleAddress.length() > 0) tvDeviceAddress.setText(vehicleAddress); 
							((TextView) item.findViewById(R.id.tvDeviceTitle)).setText(c.getString(c.getColumnIndex("title")));
							// Tags carry the vehicle id, e.g. dev12 and map12 for vehicle 12.
							item.findViewById(R.id.ltRow).setTag(f("dev%d", vehicleId));
							item.findViewById(R.id.rlMap).setTag(f("map%d", vehicleId));
							vehicles.put(vehicleId, new Vehicles(vehicleTime, vehicleAddress, tvDeviceTime.getId(), tvDeviceAddress.getId()));
							activity.runOnUiThread(new AddViewOnUiThread(item));
						}
					} while (c.moveToNext()); 
				} else {

					c.close();
					// A positive devices value in user row 1 gets the empty layout; zero or no
					// such row gets the spinner.
					c = db.rawQuery("select devices from user where id = 1", null);
					if(c.getCount() > 0 && c.moveToFirst() && c.getInt(c.getColumnIndex("devices")) > 0) {
						if(!isEmptyLayoutAdded) {
							activity.runOnUiThread(new AddViewOnUiThread(inflater.inflate(R.layout.devices_empty, llVehicles, false)));
							isEmptyLayoutAdded = true;
						}

					} else {

						if(!isProgressBarLoaded){
							progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
							activity.runOnUiThread(new AddViewOnUiThread(progressBar));
							isProgressBarLoaded = true;
						}
						schedule.cancel(true);
						// Each pass that lands here restarts with a 500 ms delay, so while this
						// branch keeps being taken the table is checked about every half second;
						// once it is not, the 7000 ms period holds.
						schedule = exec.scheduleAtFixedRate(updateVehicles, 500, 7000, TimeUnit.MILLISECONDS);
					}
				}



			} catch (Exception e) {
				App.e(e);
			} finally {
				if (db != null)   db.close();
				if (c != null)   c.close();
			}
		}
		class UpdateViewOnUiThread implements Runnable {
			private Vehicles vehicle;
			UpdateViewOnUiThread(int vehicleId) {
				// It keeps the entry object itself, so run shows whatever time and address that
				// object holds when the UI thread gets to it.
				this.vehicle = vehicles.get(vehicleId);
			}
			@Override
			public void run() {
				((TextView) activity.findViewById(vehicle.tvTime)).setText(Time.getTime(vehicle.time, 1));
				((TextView) activity.findViewById(vehicle.tvAddress)).setText(vehicle.address);
			}
		}
		class AddViewOnUiThread implements Runnable {
			private View item;
			AddViewOnUiThread(View item) { 
				this.item = item;
			}
			@Override
			public void run() {

				// Any view other than the spinner hides it and clears the flag, so a later pass
				// that finds no devices adds a new spinner.
				if(isProgressBarLoaded && progressBar != null && item != progressBar){
					progressBar.setVisibility(View.GONE);
					isProgressBarLoaded = false;
				}

				// A vehicle row clears the placeholder, which removes every view in the list,
				// including a hidden spinner.
				if(isEmptyLayoutAdded && item.findViewById(R.id.ltRow) != null) {
					llVehicles.removeAllViews();
					isEmptyLayoutAdded = false;
				}

				llVehicles.addView(item);
			}
		}
	}
}
