package com.galtalia.irzquickfind;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import tracker.TrackerServer;

/**
 * What the tests share: the tracking server replacement on a free port with data of their own, and
 * the host's part that Robolectric leaves out (starting the activities and services that the app
 * asks for, running the main looper while background threads work).
 */
class Host extends ExternalResource {
    static final long NOW = System.currentTimeMillis() / 1000;
    static final String DATA = String.join("\n",
            "account\tlogin=demo\tpassword=demo123\tactive=1\tbalance=15300.75\tcurrency=RUB",
            "account\tlogin=empty\tpassword=empty123\tactive=1\tbalance=0\tcurrency=RUB",
            "account\tlogin=blocked\tpassword=blocked123\tactive=0\tbalance=0\tcurrency=RUB",
            "account\tlogin=quote\tpassword=pa\"ss\\word\tactive=1\tbalance=0\tcurrency=RUB",
            "vehicle\tlogin=demo\tid=101\tname=Volvo FH\tregnum=A123BC\ttitle=Truck 1\ttime=" + (NOW - 60) + "\ttime_delta=40\taccuracy=0\tenergy=2\tpark=0\tonline=-1\tspeed=62\tlatitude=55.75\tlongitude=37.61\tsatellites=9\tignition=1\tcourse=90\taddress=\tvoltage=12.6\tfuel=180\ttemperature=21.5\tdriver_name=Ivan Petrov\tdriver_phone=+7 900\tdriver_key=K-1",
            "vehicle\tlogin=demo\tid=102\tname=Ford Transit\tregnum=B456CD\ttitle=Van 2\ttime=" + (NOW - 3600) + "\ttime_delta=3600\taccuracy=1\tenergy=0\tpark=1\tpark_delta=0\tonline=0\tspeed=5\tlatitude=59.93\tlongitude=30.31\tsatellites=0\tignition=0\tcourse=45\taddress=Nevsky 1\tvoltage=-100\tfuel=-100\ttemperature=-100\tdriver_name=\tdriver_phone=\tdriver_key=",
            "event\teid=1\tvehicle=101\ttime=" + (NOW - 600) + "\tlabel=1100\ttitle=Overspeed\tvalue=92 km/h\tlatitude=55.70\tlongitude=37.60",
            "event\teid=2\tvehicle=102\ttime=" + (NOW - 300) + "\tlabel=0\ttitle=Parked\tvalue=Nevsky 1\tlatitude=59.93\tlongitude=30.31",
            "label\tlid=1098\tlabel=Battery",
            "label\tlid=1100\tlabel=Speed limit",
            "");

    final Context context = RuntimeEnvironment.getApplication();
    final List<ActivityController<?>> activities = new ArrayList<>();
    final List<ServiceController<?>> services = new ArrayList<>();
    TrackerServer server;
    Path data;

    @Override
    protected void before() throws Exception {
        data = Files.createTempFile("tracker", ".tsv");
        Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
        server = new TrackerServer(0, data);
        server.start();
        reportsTo("127.0.0.1", server.port());
    }

    /**
     * The app's error reports go to a fixed address: a proxy setting brings them to the server at
     * host and port, whose key is trusted.
     */
    static void reportsTo(String host, int port) throws Exception {
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", String.valueOf(port));
        HttpsURLConnection.setDefaultSSLSocketFactory(TrackerServer.trusting().getSocketFactory());
    }

    String url() {
        return "http://127.0.0.1:" + server.port();
    }

    void append(String record) throws IOException {
        Files.write(data, (record + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    @Override
    protected void after() {
        try {
            stop();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    void stop() throws IOException {
        for (ServiceController<?> service : services) service.destroy();
        for (ActivityController<?> activity : activities) if (!activity.get().isDestroyed()) activity.pause().stop().destroy();
        server.stop();
        System.clearProperty("https.proxyHost");
        Files.delete(data);
    }

    /** The user row as the server settings panel leaves it, pointed at this server or another. */
    void useServer(String url) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        db.execSQL("update user set custom_server = ?, use_custom_server = 1 where id = 1", new Object[]{url});
        db.close();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The launcher's start: the App of the manifest, then the launcher activity. */
    Login launch() {
        return start(Login.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, Login.class.getName()));
    }

    void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // the simulated clock goes on too, for animations
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The next activity that the app started, started as the host would. */
    <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertTrue(next[0].toString(), next[0].getComponent().getClassName().equals(type.getName()));
        return start(type, next[0]);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** Signs in from the launcher as demo and gives the Main that Login opens. */
    Main signIn() throws InterruptedException {
        return signIn("demo", "demo123");
    }

    /** The launcher's Login on this server, once it shows the sign-in form. */
    Login form() throws InterruptedException {
        useServer(url());
        Login login = launch();
        waitFor("the sign-in form", () -> shown(login, R.id.llAuth));
        return login;
    }

    Main signIn(String name, String password) throws InterruptedException {
        Login login = form();
        type(login, R.id.etLogin, name);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnAuth).performClick();
        return next(Main.class);
    }

    /** The PushService that Main asked for, created and started as the host would. */
    PushService startPush() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        services.add(controller);
        return controller.get();
    }

    /** What PushService stores of the demo account, stored. */
    void waitForData() throws InterruptedException {
        waitFor("the tables", () -> count("select count(*) from vehicles") == 2 && count("select count(*) from events") == 2
                && count("select count(*) from labels") == 2 && count("select balance from user") == 15300);
    }

    long count(String sql, String... args) {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        try {
            return android.database.DatabaseUtils.longForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }
}
