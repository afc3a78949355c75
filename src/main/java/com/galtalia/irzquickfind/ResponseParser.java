/*
 * Parses one JSON reply from the tracking server and writes it to the local SQLite tables inside a
 * single transaction, then may post a notification for the newest event. parseAnswer picks one of
 * three reply shapes: status 1 carries vehicles and events, a balance key carries the account
 * balance, and an object without status is read as labels keyed by numeric id. It reads and raises
 * lastReceivedEvent and lastSendNotification on the PushService, so those fields carry state from
 * one poll to the next. The method is synchronized on the class, so two replies never write at the
 * same time. notifyEvent runs after the transaction has ended but before the database is closed,
 * because it reads the rows just written.
 */
package com.galtalia.irzquickfind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stores each reply that PushService polls in the local database that every screen reads. GetPage
 * calls it from its background thread.
 */
public class ResponseParser {
    /**
     * Text keys copied from each car; a key outside these lists and id is ignored.
     */
    static final String[] TEXT_COLUMNS = {"name", "title", "regnum", "address", "driver_name", "driver_phone", "driver_key"};
    /**
     * Numbers are put only when the key is present. With CONFLICT_REPLACE the whole stored row is
     * replaced, so a column absent from the reply takes the table's default rather than keeping
     * its old value.
     */
    static final String[] NUMBER_COLUMNS = {"time", "time_delta", "accuracy", "energy", "park", "park_delta", "online", "speed",
            "latitude", "longitude", "satellites", "ignition", "course", "map", "voltage", "fuel", "temperature"};
    /**
     * Event keys stored as numbers; title and value are the only text fields, and they are added
     * separately.
     */
    static final String[] EVENT_NUMBER_COLUMNS = {"eid", "vehicle", "time", "label", "latitude", "longitude"};

    /**
     * Vehicles (with their events), balance or labels; "noauth", an HTTP status code and anything
     * else that is no JSON object change nothing.
     */
    public static synchronized void parseAnswer(PushService pushService, String out) {
        // Declared outside the try so the finally can close it whatever fails after opening.
        SQLiteDatabase db = null;
        // Highest eid inserted by this reply; it stays 0 unless new events arrive, which keeps the
        // notification check false.
        int newestEvent = 0;

        try {
            // Replies such as noauth or a bare status code don't start with a brace and return
            // before the database is opened; the finally then sees db as null.
            if (out == null || !out.startsWith("{")) return;

            JSONObject answer = new JSONObject(out);
            // Opened only after parsing succeeds, so malformed JSON throws before any database
            // work.
            db = new DBHelper(pushService).getWritableDatabase();
            // All writes of one reply commit together: an exception skips
            // setTransactionSuccessful, and endTransaction then rolls back.
            db.beginTransaction();

            try {
                if (answer.optInt("status") == 1) {
                    JSONArray cars = answer.optJSONArray("cars");
                    // The null check in the loop condition covers a reply without cars.
                    for (int i = 0; cars != null && i < cars.length(); i++) {
                        JSONObject car = cars.getJSONObject(i);
                        ContentValues values = new ContentValues();
                        // getInt throws when id is missing, which aborts the whole reply through
                        // the catch and rolls back the cars already written.
                        values.put("id", car.getInt("id"));
                        // string columns are never NULL: the screens call equals and length on them
                        for (String column : TEXT_COLUMNS) values.put(column, car.optString(column, ""));
                        for (String column : NUMBER_COLUMNS) if (car.has(column)) values.put(column, car.getDouble(column));
                        db.insertWithOnConflict("vehicles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    // Marks the refresh time in unix seconds, even when the cars array was empty
                    // or absent.
                    db.execSQL("update user set devices = ? where id = 1", new Object[]{Time.now()});

                    JSONArray events = answer.optJSONArray("events");
                    for (int i = 0; events != null && i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        int eid = event.getInt("eid");
                        // Events already stored are skipped, so repeated events are inserted once
                        // and don't count toward newestEvent.
                        if (DatabaseUtils.longForQuery(db, "select count(*) from events where eid = ?", new String[]{String.valueOf(eid)}) > 0)
                            continue;
                        ContentValues values = new ContentValues();
                        for (String column : EVENT_NUMBER_COLUMNS) if (event.has(column)) values.put(column, event.getDouble(column));
                        values.put("title", event.optString("title", ""));
                        values.put("value", event.optString("value", ""));
                        db.insert("events", null, values);
                        // With eids 5, 7 and 6 in a reply and 7 already stored, newestEvent ends
                        // at 6.
                        newestEvent = Math.max(newestEvent, eid);
                    }
                    // The marker is only raised, so a reply that carries older events can't move
                    // it back.
                    if (newestEvent > pushService.lastReceivedEvent) pushService.lastReceivedEvent = newestEvent;
                } else if (answer.has("balance")) {
                    db.execSQL("update user set balance = ?, currency = ? where id = 1", new Object[]{answer.getDouble("balance"), answer.optString("currency", "")});
                } else if (!answer.has("status")) {
                    // labels: texts under their numeric ids, for the service's language
                    Iterator<String> keys = answer.keys();
                    while (keys.hasNext()) {
                        String lid = keys.next();
                        // Only all-digit keys are labels; other keys, and an empty key, are
                        // skipped.
                        if (!lid.matches("\\d+")) continue;
                        // Delete then insert replaces the label for this language and id without
                        // depending on a unique constraint.
                        db.execSQL("delete from labels where language = ? and lid = ?", new Object[]{pushService.language, lid});
                        db.execSQL("insert into labels (language, lid, label) values (?, ?, ?)", new Object[]{pushService.language, lid, answer.getString(lid)});
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Notifies only when this reply added an event newer than the last one notified and
            // pushStatus is 1. In the balance and label branches newestEvent stays 0, so they
            // never notify.
            if (newestEvent > pushService.lastSendNotification && pushService.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE).getInt("pushStatus", 0) == 1) {
                notifyEvent(pushService, db, newestEvent);
                // Repeated polls that return the same newest event don't notify again.
                pushService.lastSendNotification = newestEvent;
            }
        } catch (Exception e) {
            // JSON and SQL errors alike are reported and swallowed, so the polling caller goes on.
            App.e(e);
        } finally {
            if (db != null) db.close();
        }
    }

    /**
     * One notification that names the newest event; a tap starts Login, which opens the events.
     */
    static void notifyEvent(PushService pushService, SQLiteDatabase db, int eid) {
        String title = pushService.getString(R.string.app_name);
        String text = "";
        // Left joins keep the event even when its vehicle or its label row is missing; the label
        // is matched in the service's language.
        Cursor c = db.rawQuery("select e.title, e.value, v.title as vehicle, l.label from events e left join vehicles v on v.id = e.vehicle " +
                "left join labels l on l.lid = e.label and l.language = ? where e.eid = ?", new String[]{String.valueOf(pushService.language), String.valueOf(eid)});
        try {
            if (c.moveToFirst()) {
                // The vehicle's title replaces the app name as the title when it is known.
                if (!c.isNull(2)) title = c.getString(2);
                // With the label "Speed limit" and the value "92 km/h" the text is "Speed limit —
                // 92 km/h"; without a label it is the title and then the value, as in "Parked
                // Nevsky 1". If no row is found, the text stays empty.
                text = App.f("%s %s", c.isNull(3) ? c.getString(0) : App.f("%s \u2014", c.getString(3)), c.getString(1)).trim();
            }
        } finally {
            c.close();
        }

        // CLEAR_TASK together with NEW_TASK starts Login as the only activity of its task.
        Intent intent = new Intent(pushService, Login.class)
                .putExtra("isNotificationStart", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent carrying the latest
        // extras, and notification id 1 makes each new notification replace the previous one.
        Notification notification = new Notification.Builder(pushService)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(pushService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        ((NotificationManager) pushService.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
    }
}
