/*
 * Background service that polls a server for vehicles, events, labels and balance. Each start
 * reads the newest stored event id and the vehicle ids from the local database, takes the server
 * address and cookies from the intent, and schedules four GetRemoteData tasks on one executor
 * thread. Each task builds a GetPage request for its type and sends it with the cookies. onDestroy
 * cancels the events, vehicles and labels schedules and shuts the executor down.
 */
package com.galtalia.irzquickfind;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PushService extends Service {

    String cookies, server;
    ScheduledThreadPoolExecutor exec;
    ScheduledFuture<?> updateEvents, updateVehicles, updateLabels, updateBalance;
    /**
     * lastReceivedEvent is the largest eid in the events table at start, and it is sent with each
     * events request.
     */
    int lastReceivedEvent, language, lastSendNotification;
    int[] vehicles;
    boolean isStarted;

    DBHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();

        isStarted = false;
        language = 1;
        lastSendNotification = 0;
        lastReceivedEvent = 0;
        vehicles = new int[0];
        dbHelper = new DBHelper(this);

        server = "";
        cookies = "";

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent has no server or cookies to use, so the service stops.
        if (intent == null) {
            stopSelf();
        } else {

            try {

                // Read before polling begins, so the first events request carries the stored event
                // id.
                getVehicles();
                getEvents();

                cookies = intent.getStringExtra("cookies");
                server = intent.getStringExtra("server");

                // A repeated start replaces the polling of the one before.
                if (exec != null) exec.shutdown();
                exec = new ScheduledThreadPoolExecutor(1);
                // All four start at once on one thread, so requests run one after another.
                updateVehicles = exec.scheduleAtFixedRate(new GetRemoteData("vehicles"), 0, 10, TimeUnit.SECONDS);
                updateEvents = exec.scheduleAtFixedRate(new GetRemoteData("events"), 0, 30, TimeUnit.SECONDS);
                updateLabels = exec.scheduleAtFixedRate(new GetRemoteData("labels"), 0, 10000, TimeUnit.SECONDS);
                updateBalance = exec.scheduleAtFixedRate(new GetRemoteData("balance"), 0, 3600, TimeUnit.SECONDS);
                isStarted = true;

            } catch (Exception e) {
                App.e(e);
                // On any failure the service stops and is marked as not started.
                stopSelf();
                isStarted = false;
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the ids in the vehicles table into vehicles, indexed by cursor position; an empty
     * table keeps the previous array, which is empty after onCreate.
     */
    public void getVehicles() {

        Cursor c = null;
        SQLiteDatabase db = null;

        try {

            db = dbHelper.getWritableDatabase();
            c = db.rawQuery("select id from vehicles", null);

            if (c.getCount() > 0 && c.moveToFirst()) {

                vehicles = new int[c.getCount()];

                do {

                    vehicles[c.getPosition()] = c.getInt(c.getColumnIndex("id"));

                } while (c.moveToNext());

            }

        } catch (Exception e) {
            App.e(e);
        } finally {

            if (db != null) {
                db.close();
            }

            if (c != null) {
                c.close();
            }

        }

    }

    /**
     * Only the first row, which holds the largest eid, is read; an empty table keeps the old
     * value, which is 0 after onCreate.
     */
    public void getEvents() {

        Cursor c = null;
        SQLiteDatabase db = null;

        try {

            db = dbHelper.getWritableDatabase();
            c = db.rawQuery("select eid from events order by eid desc", null);

            if (c.getCount() > 0 && c.moveToFirst()) {
                lastReceivedEvent = c.getInt(c.getColumnIndex("eid"));
            }

        } catch (Exception e) {
            App.e(e);
        } finally {

            if (db != null) {
                db.close();
            }

            if (c != null) {
                c.close();
            }

        }

    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Error");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // updateEvents is non-null only once onStartCommand has scheduled the tasks.
        if (updateEvents != null) {
            updateEvents.cancel(true);
            updateEvents = null;

            updateVehicles.cancel(true);
            updateVehicles = null;

            updateLabels.cancel(true);
            updateLabels = null;

            exec.shutdown();
            exec = null;

            isStarted = false;
        }

    }

    /**
     * Sends one request of its type on each run; the catch keeps the fixed-rate schedule going,
     * since an exception thrown from the task would end it.
     */
    public class GetRemoteData implements Runnable {

        String type;

        GetRemoteData(String type) {
            this.type = type;
        }

        @Override
        public void run() {

            try {

                GetPage gp = new GetPage(PushService.this);

                // Vehicles list
                if (type.equals("vehicles")) {

                    // Vehicles and events post to the same script, told apart by api_type and
                    // de_id; events sends lastReceivedEvent as de_id.
                    gp.setUrl(App.f("%s/pegass_monitor.php", server));
                    gp.setPost("req_json={\"api_type\":0,\"action\":\"get_list_car\",\"de_id\":0}");

                }

                else if (type.equals("events")) {

                    gp.setUrl(App.f("%s/pegass_monitor.php", server));
                    gp.setPost(App.f("req_json={\"api_type\":1,\"action\":\"get_list_car\",\"de_id\":%d}", lastReceivedEvent));

                }

                else if (type.equals("balance")) {

                    gp.setUrl(App.f("%s/bill_client_control_v2.php", server));
                    gp.setPost("req={\"req_type\":\"load_base\"}");

                }

                else if (type.equals("labels")){

                    // No POST body is set for labels.
                    gp.setUrl(App.f("%s/js/lbl/lbl_ru.json", server));

                }

                gp.setCookies(cookies);

                // The request is sent only when the URL is not empty.
                if (!gp.url.equals(""))
                    gp.getPage();

            } catch (Exception e) {
                App.e(e);
            }

        }

    }

}
