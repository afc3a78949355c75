/*
 * Robolectric tests of PushService and the ResponseParser it uses. The first two tests sign in
 * through the Host rule, start the service and wait for its polls to fill the local tables from
 * the served data. They then check stored rows, event notifications and the screen that a
 * notification's tap opens. The third test feeds replies straight to ResponseParser.parseAnswer
 * and checks how each kind of reply is stored.
 */
package com.galtalia.irzquickfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Host.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void serviceFillsTheTablesFromTheServer() throws Exception {
        host.signIn();
        PushService push = host.startPush();
        host.waitForData();
        assertEquals(1, host.count("select count(*) from vehicles where id = ? and title = ? and address = ? and park = ?", "102", "Van 2", "Nevsky 1", "1"));
        // Vehicle 101 must have an empty address string, not NULL: in SQL, address = '' never
        // matches a NULL.
        assertEquals(1, host.count("select count(*) from vehicles where id = ? and address = ? and driver_key = ? and latitude = ?", "101", "", "K-1", "55.75"));
        assertEquals(1, host.count("select count(*) from labels where lid = ? and label = ? and language = ?", "1100", "Speed limit", "1"));
        assertEquals(1, host.count("select count(*) from user where currency = ?", "RUB"));
        // This query selects a stored value rather than a count, so it compares that value with
        // Time.now(). It must be less than 60 units old.
        assertTrue(Time.now() - host.count("select devices from user") < 60);
        assertEquals(2, push.lastReceivedEvent);

        // a second start request replaces the polling of the first
        ScheduledThreadPoolExecutor first = push.exec;
        // A second start command, with start id 2, must shut down the executor that the first
        // start made.
        host.services.get(0).startCommand(0, 2);
        assertTrue(first.isShutdown());
    }

    @Test
    public void newEventIsStoredAndNotifiedOnceAndItsTapOpensTheEvents() throws Exception {
        // This preference is written before sign-in and start, so the service already sees it at
        // its first poll.
        host.context.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE).edit().putInt("pushStatus", 1).apply();
        host.signIn();
        PushService push = host.startPush();
        host.waitForData();
        NotificationManager manager = (NotificationManager) host.context.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor("the first notification", () -> shadowOf(manager).size() == 1);
        // The notifications from the start data are cleared, so the later size checks count only
        // new ones.
        manager.cancelAll();

        // The line is in the data file's form: the kind, then tab-separated key=value fields.
        host.append("event\teid=3\tvehicle=101\ttime=" + Host.NOW + "\tlabel=1100\ttitle=Overspeed\tvalue=95 km/h\tlatitude=55.7\tlongitude=37.6");
        // Runs one events poll on the test thread instead of waiting for the executor's schedule.
        push.new GetRemoteData("events").run();
        host.waitFor("the new event", () -> host.count("select count(*) from events where eid = ?", "3") == 1);
        host.waitFor("its notification", () -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Truck 1", shadowOf(notification).getContentTitle().toString());
        // The text is the label of lid 1100 from the labels table, an em dash, then the event's
        // value.
        assertEquals("Speed limit \u2014 95 km/h", shadowOf(notification).getContentText().toString());
        assertEquals(3, push.lastReceivedEvent);

        manager.cancelAll();
        push.new GetRemoteData("events").run();
        push.new GetRemoteData("vehicles").run();
        Thread.sleep(500);
        host.waitFor("the polls", () -> true);
        // There are three rows: the two from the start plus eid 3. Polling again must neither
        // duplicate it nor notify again.
        assertEquals(3, host.count("select count(*) from events"));
        assertEquals(0, shadowOf(manager).size());

        // Tapping the notification starts Login with isNotificationStart set, and Login leads on
        // to Main, which shows its events fragment.
        Login login = host.start(Login.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(login.getIntent().getBooleanExtra("isNotificationStart", false));
        Main main = host.next(Main.class);
        assertEquals(main.events, main.fragment);
    }

    @Test
    public void repliesAreStoredByTheirRules() throws Exception {
        // The service is created but never started, so no poll runs and only these replies change
        // the tables.
        PushService push = Robolectric.buildService(PushService.class).create().get();
        String cars = "{\"status\":1,\"cars\":[{\"id\":7,\"title\":\"A\",\"time\":5}],\"events\":[{\"eid\":4,\"vehicle\":7,\"title\":\"E\"}]}";
        ResponseParser.parseAnswer(push, cars);
        ResponseParser.parseAnswer(push, cars.replace("\"A\"", "\"B\""));
        // The second reply updates vehicle 7 in place to title B. Fields that the reply lacks are
        // stored as empty strings.
        assertEquals(1, host.count("select count(*) from vehicles where title = ? and address = ? and name = ?", "B", "", ""));
        // Event 4 arrives twice but is stored once.
        assertEquals(1, host.count("select count(*) from events"));
        assertEquals(4, push.lastReceivedEvent);

        ResponseParser.parseAnswer(push, "{\"1097\":\"Old\"}");
        // A second reply for label 1097 replaces the first instead of adding a row.
        ResponseParser.parseAnswer(push, "{\"1097\":\"New\"}");
        assertEquals(1, host.count("select count(*) from labels"));
        assertEquals(1, host.count("select count(*) from labels where label = ?", "New"));

        // nothing changes on these, and nothing is thrown
        for (String reply : new String[]{"\"noauth\"", "", null, "404", "{\"status\":0}", "{\"other\":1}", "{broken"})
            ResponseParser.parseAnswer(push, reply);
        // The counts are unchanged after the malformed, failed and unknown replies. Balance reads
        // 0, since none of them sets one.
        assertEquals(1, host.count("select count(*) from vehicles"));
        assertEquals(1, host.count("select count(*) from events"));
        assertEquals(1, host.count("select count(*) from labels"));
        assertEquals(0, host.count("select balance from user"));
    }
}
