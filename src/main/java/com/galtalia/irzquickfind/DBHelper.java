/*
 * Manages the local SQLite database at schema version 1. onCreate builds tables for one user
 * account and its server settings, vehicles with their latest state, per-vehicle events, label
 * texts per language, and languages. It seeds one user row and language 1. onUpgrade is empty, so
 * raising the version number leaves existing tables as they are. copyBase copies the database file
 * byte for byte into the app's files folder.
 */
package com.galtalia.irzquickfind;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class DBHelper extends SQLiteOpenHelper {
    public DBHelper(Context context) {
        // The file name must match the one copyBase passes to getDatabasePath, or the copy finds
        // no file.
        super(context, "irzquickfind.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists user (" +
                "id integer primary key autoincrement, " +
                "login text, " +
                "password text, " +
                "session text, " +
                "balance real default 0, " +
                "status int default 0, " +
                "currency text, " +
                "language int default 1, " +
                "devices int default 0, " +
                "main_server text, " +
                "custom_server text, " +
                "use_custom_server int default 0)");

        // Seeds the single user row with an empty login, password and session, language 1, and the
        // same address in both server columns. use_custom_server defaults to 0.
        db.execSQL("insert into user (login, password, session, language, main_server, custom_server) values " +
                "('', '', '', 1, 'https://web.tracker.example', 'https://web.tracker.example')");

        // id has no autoincrement here, so rows keep the ids they are inserted with;
        // DeviceFeatures looks a vehicle up by this id.
        db.execSQL("create table if not exists vehicles (" +
                "id integer primary key, " +
                "name text, " +
                "time int default 0, " +
                "time_delta int default 0, " +
                "accuracy int default 0, " +
                "energy int default 0, " +
                "park int default 0, " +
                "park_delta int default 0, " +
                "title text, " +
                "regnum text, " +
                "online int default 0, " +
                "speed int default 0, " +
                "latitude real default 0, " +
                "longitude real default 0, " +
                "satellites int default 0, " +
                "ignition int default 0, " +
                "course int default 0, " +
                "map int default 1, " +
                "address text, " +
                "voltage real default 0, " +
                "fuel real default 0, " +
                "temperature real default 0, " +
                "driver_name text, " +
                "driver_phone text, " +
                "driver_key text)");

        // vehicle holds a vehicles.id and label holds a labels.lid. DeviceFeatures reads the
        // newest rows per vehicle by time and keys on the local id, not eid.
        db.execSQL("create table if not exists events (" +
                "id integer primary key autoincrement, " +
                "eid int, " +
                "vehicle int default 0, " +
                "time int default 0, " +
                "label int default 0, " +
                "title text, " +
                "value text, " +
                "latitude real default 0, " +
                "longitude real default 0)");

        // A lid can have one text per language; DeviceFeatures picks rows by the user's language
        // and a list of lids.
        db.execSQL("create table if not exists labels (" +
                "id integer primary key autoincrement, " +
                "language int default 1, " +
                "lid int, " +
                "label text)");

        db.execSQL("create table if not exists languages (" +
                "id integer primary key autoincrement, " +
                "language text)");

        // insert or ignore skips the row if id 1 already exists. Id 1 matches the language default
        // of 1 in user and labels.
        db.execSQL("insert or ignore into languages (id, language) values (1, 'ru')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static void copyBase(Context context) {
        // copy data base to the app's private files folder, which other apps can't read
        try {
            File sd = context.getFilesDir();
            // Write data base copy
            if (sd.canWrite()) {
                File current = new File(context.getDatabasePath("irzquickfind.db").toString());
                File backup = new File(App.f("%s/irzquickfind.db", sd));
                // The target is created only when missing, and the log line appears only when
                // creation succeeds; FileOutputStream truncates an existing file anyway.
                if(!backup.exists())
                    if(backup.createNewFile()) App.d(App.f("+ create new db file: %s/irzquickfind.db", sd));
                // If no database exists yet, nothing is copied, and the target may stay an empty
                // file.
                if (current.exists()) {
                    // both streams close, also after a read or write error
                    try (FileInputStream src = new FileInputStream(current); FileOutputStream dst = new FileOutputStream(backup)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // read returns -1 at end of file, which ends the loop; a partial final
                        // chunk is written with its own length.
                        while ((length = src.read(buffer)) > 0) {
                            dst.write(buffer, 0, length);
                        }
                    }
                    // Logged only when the copy loop ends without an exception.
                    App.d(App.f("+ base copied to %s/irzquickfind.db", sd));
                }
            }
        } catch (Exception e) {
            App.e(e);
        }
    }
}
