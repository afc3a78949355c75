/*
 * Shows events from the local database newest first, for one vehicle or for all, and adds new ones
 * on top as they appear. onStart resets the paging state and starts a single-thread scheduler that
 * runs UpdateEvents every 7 seconds until onStop cancels it. Each pass reads events above
 * lastKnownEvent and resolves vehicle titles and localized labels in two batch queries. It builds
 * rows on the worker thread and posts them through InflateItem, which also shows and clears the
 * empty placeholder.
 */
package com.galtalia.irzquickfind;

import static com.galtalia.irzquickfind.App.f;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Events extends Fragment {
	LinearLayout llEvents;
	Main activity;
	/**
	 * Highest eid shown so far; 0 means none yet this start, and only then does an empty pass show
	 * the placeholder.
	 */
	int lastKnownEvent;
	/**
	 * Vehicle filter taken from the "argument" argument; 0 or absent shows events of all vehicles.
	 */
	int vehicle;
	boolean isEmptyEventInflated;
	ScheduledFuture<?> schedule;
	ScheduledThreadPoolExecutor exec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.events, container, false);
	}
	@Override
	public void onStart() {
		super.onStart();
		lastKnownEvent = 0;
		isEmptyEventInflated = false;
		activity = ((Main) getActivity());
		llEvents = (LinearLayout) activity.findViewById(R.id.llEvents);
		// A kept view still holds the rows of the last start, which the first pass adds again.
		llEvents.removeAllViews();
		vehicle = getArguments().getInt("argument", 0);
		exec = new ScheduledThreadPoolExecutor(1);
		// onStop nulls schedule, so each start after a stop schedules again, with the first pass
		// at once.
		if(schedule == null)
			schedule = exec.scheduleAtFixedRate(new UpdateEvents(), 0, 7, TimeUnit.SECONDS);
	}
	@Override
	public void onStop() {
		super.onStop();
		try {
			if(schedule != null) {
				schedule.cancel(true);
				// Nulling both lets the next onStart create a fresh schedule; with schedule still
				// set, onStart would skip scheduling.
				schedule = null;
				exec.shutdown();
				exec = null;  
			}
		} catch (Exception e) {
			App.e(e);
		}
	}

	class UpdateEvents implements Runnable {
		public void run() {
			SQLiteDatabase db = null;
			Cursor events = null, c = null;

			try {

				db = new DBHelper(activity).getWritableDatabase();
				LayoutInflater inflater = activity.getLayoutInflater();

				// Only events newer than lastKnownEvent, at most 100 per pass, newest first; e.g.
				// last 50 and vehicle 3 gives "eid > 50 and vehicle = 3". Since lastKnownEvent
				// then jumps to the highest eid, rows beyond those 100 are not fetched by later
				// passes.
				events = db.rawQuery(f("select * from events where eid > %d %s order by eid desc limit 100", lastKnownEvent, (vehicle > 0) ? f("and vehicle = %d", vehicle) : ""), null);
				if(events.getCount() > 0 && events.moveToFirst()) {

					String[] sql = {"", ""};
					ArrayList<Integer> sqlVehicles = new ArrayList<Integer>();
					ArrayList<Integer> sqlLabels = new ArrayList<Integer>();
					HashMap<Integer, String> allVehicles = new HashMap<Integer, String>();
					HashMap<Integer, String> allLabels = new HashMap<Integer, String>(); 

					// The cursor is on its first row, which holds the highest eid because the
					// query sorts descending.
					lastKnownEvent = events.getInt(events.getColumnIndex("eid"));
					// These locals shadow the vehicle filter field for the rest of this block.
					int vehicle, label;

					do {
						vehicle = events.getInt(events.getColumnIndex("vehicle"));
						// Ids of 0 or less are skipped and duplicates are kept out, so each id
						// appears once in the IN list.
						if(vehicle > 0 && !sqlVehicles.contains(vehicle)) sqlVehicles.add(vehicle);
						label = events.getInt(events.getColumnIndex("label"));
						if(label > 0 && !sqlLabels.contains(label)) sqlLabels.add(label);
					} while (events.moveToNext());  

					// This builds comma-terminated lists, e.g. vehicles 7, 3, 7 give "7,3,", and
					// the trailing comma is cut before the query, giving in(7,3).
					for (int i = 0; i < sqlVehicles.size(); i++) sql[0] = f("%s%s,", sql[0], sqlVehicles.get(i));
					for (int i = 0; i < sqlLabels.size(); i++) sql[1] = f("%s%s,", sql[1], sqlLabels.get(i));

					if(sql[0].length() > 0) {
						c = db.rawQuery(f("select id, title from vehicles where id in(%s)", sql[0].substring(0, sql[0].length() - 1)), null);
						if(c.getCount() > 0 && c.moveToFirst()) do { allVehicles.put(c.getInt(c.getColumnIndex("id")), c.getString(c.getColumnIndex("title"))); } while (c.moveToNext());
					}
					if(sql[1].length() > 0) {
						if (c != null) c.close();
						// Labels are looked up in the user's language; a label with no row in that
						// language is shown without its prefix.
						c = db.rawQuery(f("select lid, label from labels where language = %d and lid in(%s)", activity.user.language, sql[1].substring(0, sql[1].length() - 1)), null);
						if(c.getCount() > 0 && c.moveToFirst()) do { allLabels.put(c.getInt(c.getColumnIndex("lid")), c.getString(c.getColumnIndex("label"))); } while (c.moveToNext());
					}

					// Rewinds for the second pass, which builds one row per event.
					events.moveToFirst();

					do {
						View item = inflater.inflate(R.layout.events_item, llEvents, false);
						int v = events.getInt(events.getColumnIndex("vehicle"));
						if(allVehicles.containsKey(v))
							((TextView) item.findViewById(R.id.tvEventTitle)).setText(allVehicles.get(v));
						// The description reads "label — value" when the label was found,
						// otherwise just the value.
						int l = events.getInt(events.getColumnIndex("label")); 
						((TextView) item.findViewById(R.id.tvEventDescription)).setText(f("%s%s",  allLabels.containsKey(l) ? f("%s %s ", allLabels.get(l), "\u2014") : "", events.getString(events.getColumnIndex("value"))));
						((TextView) item.findViewById(R.id.tvEventTime)).setText(Time.getTime(events.getInt(events.getColumnIndex("time")), 1));
						// Tags the map icon with the event id, e.g. eve42 for event 42.
						item.findViewById(R.id.ivMap).setTag(f("eve%d", events.getInt(events.getColumnIndex("id"))));
						getActivity().runOnUiThread(new InflateItem(item, events.getPosition()));
					} while (events.moveToNext());

				} else {
					if(lastKnownEvent == 0) getActivity().runOnUiThread(new InflateItem(llEvents));
				}

			} catch(Exception e) {
				App.e(e);
			} finally {
				if (db != null)  db.close();
				if (events != null)   events.close();
				if (c != null)   c.close();
			}
		}
		class InflateItem implements Runnable {
			View item;
			int index;
			InflateItem(View item) { this.item = item; } 
			// A pass's rows go to the top in their order, above the rows of earlier passes.
			InflateItem(View item, int index) { this.item = item; this.index = index; }
			public void run() {
				// passing the list itself means "show the empty placeholder once"
				if(item.equals(llEvents)) {
					if(!isEmptyEventInflated) {
						isEmptyEventInflated = true;
						activity.getLayoutInflater().inflate(R.layout.events_empty, llEvents, true);
					}
				} else {
					// the first row clears the placeholder
					if(isEmptyEventInflated) {
						isEmptyEventInflated = false;
						llEvents.removeAllViews();
					}
					llEvents.addView(item, index);
				}
			}
		}
	} 
}
