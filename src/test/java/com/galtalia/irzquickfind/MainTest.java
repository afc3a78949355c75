/*
 * Drives the Main activity through Robolectric and checks the navigation drawer, the back-button
 * walk through screen history, the balance text in the drawer, the launcher shortcut broadcast,
 * the keep-screen-on flag, and the Devices, Events, DeviceFeatures, Settings, About and Logout
 * screens. All tests but one begin with signedIn, which takes the signed-in Main from the Host
 * rule, starts PushService and waits for its data. New server records are fed in with host.append
 * followed by a direct run of PushService.GetRemoteData. A screen's own update task is then run by
 * hand, so the check does not have to wait for that screen's schedule. List rows are read as
 * Launch.texts renders them, and only rows that are shown count.
 */
package com.galtalia.irzquickfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The rule supplies the context, the started activities and the helpers that sign in, start
     * the push service, append records, query the database and wait; JUnit makes a new one for
     * each test, so no state carries over between tests.
     */
    @Rule
    public final Host host = new Host();
    /**
     * Set by signedIn, or directly by the test that signs in a different user.
     */
    Main main;
    /**
     * Kept so a test can run its GetRemoteData tasks on demand, right after appending records.
     */
    PushService push;

    /** Signed in as demo, with what PushService stored. */
    void signedIn() throws Exception {
        // The order matters: the push service starts only after sign-in, and the wait that follows
        // lets its data reach the database before any screen is checked.
        main = host.signIn();
        push = host.startPush();
        host.waitForData();
    }

    void select(int item) throws InterruptedException {
        // Selects the drawer item through the menu's identifier action with no flags, the same
        // route a tap on the menu item takes.
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        // The condition is already true, so the call is used only for its waiting step, which lets
        // the fragment switch run before the caller reads the title.
        host.waitFor("the screen", () -> true);
    }

    String title() {
        // Each screen sets the action bar title when it is selected.
        return main.getSupportActionBar().getTitle().toString();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The texts of a list's rows, a row's texts joined as Launch shows them. */
    List<String> rows(int list) {
        List<String> rows = new ArrayList<>();
        ViewGroup group = main.findViewById(list);
        // Children that are not shown are skipped, so list sizes and positions count only the rows
        // on screen.
        for (int i = 0; i < group.getChildCount(); i++) if (group.getChildAt(i).isShown()) rows.add(Launch.texts(group.getChildAt(i)));
        return rows;
    }

    /** Draws a frame, as the screen does: the drawer slides on in each. */
    boolean drawerOpen() {
        View decor = main.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        // This is polled by waitFor, so each call draws one more frame until the drawer reports
        // the state being waited for.
        return main.dlMenuDrawer.isDrawerOpen(GravityCompat.START);
    }

    View navigationButton() {
        // Returns the first ImageButton child of the toolbar, which these tests click as the
        // navigation button.
        for (int i = 0; ; i++) if (main.toolbar.getChildAt(i) instanceof android.widget.ImageButton) return main.toolbar.getChildAt(i);
    }

    /** The list's i-th row that shows. */
    ViewGroup row(int list, int i) {
        ViewGroup group = main.findViewById(list);
        // i counts down only on shown children, and the short-circuit keeps hidden ones from
        // decrementing it; for children [hidden, A, B] and i = 1, A takes i from 1 to 0 and B
        // matches, so B is returned. Returns null when fewer rows are shown.
        for (int j = 0; j < group.getChildCount(); j++) if (group.getChildAt(j).isShown() && i-- == 0) return (ViewGroup) group.getChildAt(j);
        return null;
    }

    void waitForRows(int list, int count) throws InterruptedException {
        // The wait holds out for exactly count shown rows, so a list that grows past count keeps
        // the condition false.
        host.waitFor(count + " rows", () -> rows(list).size() == count);
    }

    @Test
    public void drawerOpensEachScreenWithItsTitle() throws Exception {
        signedIn();
        navigationButton().performClick();
        host.waitFor("the drawer", this::drawerOpen);
        // The two arrays pair by index: each menu item must open the fragment class at the same
        // position in screens.
        int[] items = {R.id.menuEvents, R.id.menuMap, R.id.menuSettings, R.id.menuAbout, R.id.menuLogout, R.id.menuDevices};
        Class<?>[] screens = {Events.class, Map.class, Settings.class, About.class, Logout.class, Devices.class};
        for (int i = 0; i < items.length; i++) {
            select(items[i]);
            // The action bar title must equal the menu item's own title, so changing one without
            // the other fails here.
            assertEquals(main.navigationView.getMenu().findItem(items[i]).getTitle().toString(), title());
            // The fragment in rlMainContent is compared by exact class, not by instanceof.
            assertEquals(screens[i], main.getFragmentManager().findFragmentById(R.id.rlMainContent).getClass());
        }
        // After the loop, the drawer has to finish sliding shut.
        host.waitFor("the drawer to close", () -> !drawerOpen());
        // The drawer header shows the signed-in login.
        assertEquals("demo", text(R.id.tvUser));
    }

    @Test
    public void backClosesTheDrawerThenWalksTheHistoryThenLeaves() throws Exception {
        signedIn();
        // Events, Settings, Events builds the history that the back presses below walk through.
        select(R.id.menuEvents);
        select(R.id.menuSettings);
        select(R.id.menuEvents);
        main.dlMenuDrawer.openDrawer(GravityCompat.START);
        host.waitFor("the drawer", this::drawerOpen);
        // With the drawer open, the first back press only closes it and leaves Events as the
        // current fragment.
        main.onBackPressed();
        host.waitFor("the drawer to close", () -> !drawerOpen());
        assertEquals(main.events, main.fragment);
        // The history walked back from Events: Settings, then the first Events, then Vehicles, the
        // screen shown right after sign-in.
        String[] back = {"Settings", "Events", "Vehicles"};
        for (String screen : back) {
            main.onBackPressed();
            host.waitFor(screen, () -> true);
            assertEquals(screen, title());
        }
        assertFalse(main.isFinishing());
        // Back finishes the activity only once the history is empty.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerShowsTheBalanceOrItsErrorText() throws Exception {
        signedIn();
        navigationButton().performClick();
        // Waits for the demo user's stored balance, as formatted in the drawer.
        host.waitFor("the balance", () -> text(R.id.tvBalance).equals("15 300 RUB"));

        main.dlMenuDrawer.closeDrawer(GravityCompat.START);
        host.waitFor("the drawer to close", () -> !drawerOpen());
        // The balance is changed in the database directly while the drawer is closed, so reopening
        // the drawer must read the new value.
        android.database.sqlite.SQLiteDatabase db = new DBHelper(main).getWritableDatabase();
        // A balance of 0 must show the tvBalanceError string instead of an amount.
        db.execSQL("update user set balance = ?", new Object[]{0});
        db.close();
        main.dlMenuDrawer.openDrawer(GravityCompat.START);
        host.waitFor("the balance error", () -> text(R.id.tvBalance).equals(main.getString(R.string.tvBalanceError)));
    }

    @Test
    public void shortcutIsAskedForOnceAndKeepScreenOnApplies() throws Exception {
        // backlightStatus is stored as 1 before sign-in, so Main applies keep-screen-on when it
        // starts.
        host.context.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE).edit().putInt("backlightStatus", 1).apply();
        signedIn();
        // Starting Main a second time with the same intent checks that the shortcut request is not
        // sent again.
        host.start(Main.class, main.getIntent());
        int shortcuts = 0;
        // Counts the INSTALL_SHORTCUT broadcasts the application sent across both starts; exactly
        // one must be found.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) shortcuts++;
        assertEquals(1, shortcuts);
        // The flag is tested by mask because the window carries other flags as well.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void devicesListsTheVehiclesNewestFirstAndOpensThem() throws Exception {
        signedIn();
        // The demo data has two vehicles: Truck 1 reported 60 s before NOW and Van 2 3600 s
        // before, so Truck 1 comes first.
        waitForRows(R.id.llVehicles, 2);
        List<String> rows = rows(R.id.llVehicles);
        // A row joins title, time and a third text; Truck 1 shows its speed there and Van 2 its
        // address.
        assertEquals("Truck 1 | " + Time.getTime(Host.NOW - 60, 1) + " | Speed 62 km/h", rows.get(0));
        assertEquals("Van 2 | " + Time.getTime(Host.NOW - 3600, 1) + " | Nevsky 1", rows.get(1));

        // a newer report of Van 2 updates its row in place
        host.append("vehicle\tlogin=demo\tid=102\ttitle=Van 2\ttime=" + Host.NOW + "\taddress=Moscow");
        // Runs the vehicles fetch directly instead of waiting for the service's schedule.
        push.new GetRemoteData("vehicles").run();
        host.waitFor("the new report", () -> host.count("select count(*) from vehicles where address = ?", "Moscow") == 1);
        // The Devices fragment is held by main.devices; its updateVehicles task is run by hand for
        // the same reason.
        Devices devices = (Devices) main.devices.fragment;
        devices.updateVehicles.run();
        // Row 1 still belongs to Van 2 after the update, so the list is not re-sorted in place;
        // only that row's texts change.
        host.waitFor("the updated row", () -> rows(R.id.llVehicles).get(1).equals("Van 2 | " + Time.getTime(Host.NOW, 1) + " | Moscow"));
        // Two rows, not three: a report with an existing id replaces that vehicle's row instead of
        // adding one.
        assertEquals(2, rows(R.id.llVehicles).size());

        // The row body ltRow opens the vehicle's features; the map area rlMap, used below, opens
        // the monitor.
        row(R.id.llVehicles, 0).findViewById(R.id.ltRow).performClick();
        host.waitFor("the vehicle's features", () -> main.fragment == main.deviceFeatures);
        // the list's polling thread ends with it
        host.waitFor("its end", () -> devices.exec.isShutdown());
        // The features screen receives Truck 1's id, 101, as its argument.
        assertEquals(101, main.deviceFeatures.currentArgument);
        main.onBackPressed();
        // rebuilt newest first: Van 2 leads now
        host.waitFor("the list", () -> rows(R.id.llVehicles).size() == 2);
        // Row 0 is now Van 2, whose report at NOW is the newest, so the monitor receives 102.
        row(R.id.llVehicles, 0).findViewById(R.id.rlMap).performClick();
        host.waitFor("the monitor", () -> main.fragment == main.monitor);
        assertEquals(102, main.monitor.currentArgument);
        // the toolbar button goes back from the monitor
        navigationButton().performClick();
        host.waitFor("the list", () -> main.fragment == main.devices);
    }

    @Test
    public void listsWithoutDataShowASpinnerThenTheirEmptyLayoutUntilDataComes() throws Exception {
        // This user has no data, and the push service is not started yet, so the list can show
        // only its loading state.
        main = host.signIn("empty", "empty123");
        ViewGroup list = main.findViewById(R.id.llVehicles);
        // Before any data, the list holds exactly one child, and it is a ProgressBar.
        host.waitFor("the spinner", () -> list.getChildCount() == 1 && list.getChildAt(0) instanceof android.widget.ProgressBar);
        // the same one spinner shows through the half-second passes
        long later = System.currentTimeMillis() + 1500;
        host.waitFor("three passes", () -> System.currentTimeMillis() > later);
        // Still one child: the passes do not add another spinner each time.
        assertEquals(1, list.getChildCount());
        assertTrue(list.getChildAt(0).isShown());
        // The push service starts only now, which moves the list from the spinner to its empty
        // layout.
        push = host.startPush();
        // The empty layout counts as a single shown row whose text is the tvDevicesEmpty string.
        host.waitFor("the empty layout", () -> rows(R.id.llVehicles).equals(List.of(main.getString(R.string.tvDevicesEmpty))));

        // a vehicle replaces the empty layout
        host.append("vehicle\tlogin=empty\tid=201\ttitle=Car 7\ttime=" + Host.NOW + "\taddress=Street 7");
        push.new GetRemoteData("vehicles").run();
        host.waitFor("the stored vehicle", () -> host.count("select count(*) from vehicles") == 1);
        ((Devices) main.devices.fragment).updateVehicles.run();
        // The empty layout is gone, and the vehicle is the only row.
        host.waitFor("the vehicle alone", () -> rows(R.id.llVehicles).equals(List.of("Car 7 | " + Time.getTime(Host.NOW, 1) + " | Street 7")));

        select(R.id.menuEvents);
        host.waitFor("the empty events", () -> rows(R.id.llEvents).equals(List.of(main.getString(R.string.tvEventsEmpty))));
        ((Events) main.events.fragment).new UpdateEvents().run();
        // The update pass just run again found no events; the pause lets it finish, so the count
        // shows one empty layout and not two.
        host.waitFor("no second empty layout", () -> true);
        assertEquals(1, rows(R.id.llEvents).size());

        host.append("event\teid=5\tvehicle=201\ttime=" + Host.NOW + "\tlabel=0\ttitle=Door\tvalue=open");
        push.new GetRemoteData("events").run();
        host.waitFor("the stored event", () -> host.count("select count(*) from events") == 1);
        ((Events) main.events.fragment).new UpdateEvents().run();
        // An event row joins the vehicle title, the event value and the time.
        host.waitFor("the event alone", () -> rows(R.id.llEvents).equals(List.of("Car 7 | open | " + Time.getTime(Host.NOW, 1))));
    }

    @Test
    public void eventsListsTheEventsNewestFirstWithLabelsAndOpensTheirMap() throws Exception {
        signedIn();
        select(R.id.menuEvents);
        waitForRows(R.id.llEvents, 2);
        // Newest first: Van 2's event, 300 s before NOW, comes before Truck 1's at 600 s.
        assertEquals("Van 2 | Nevsky 1 | " + Time.getTime(Host.NOW - 300, 1), rows(R.id.llEvents).get(0));
        // A labelled event shows its label text, an em dash, then the value.
        assertEquals("Truck 1 | Speed limit \u2014 92 km/h | " + Time.getTime(Host.NOW - 600, 1), rows(R.id.llEvents).get(1));

        // A new Truck 1 event at NOW must become the top row.
        host.append("event\teid=3\tvehicle=101\ttime=" + Host.NOW + "\tlabel=0\ttitle=Door\tvalue=open");
        push.new GetRemoteData("events").run();
        // The two demo events plus this one make three.
        host.waitFor("the stored event", () -> host.count("select count(*) from events") == 3);
        ((Events) main.events.fragment).new UpdateEvents().run();
        waitForRows(R.id.llEvents, 3);
        assertEquals("Truck 1 | open | " + Time.getTime(Host.NOW, 1), rows(R.id.llEvents).get(0));

        // stopped and started again, as when the screen turns off and on: the same rows
        host.activities.get(host.activities.size() - 1).pause().stop().restart().resume();
        long later = System.currentTimeMillis() + 1000;
        // One second gives the list time for another update pass after resume before the rows are
        // counted.
        host.waitFor("the first pass", () -> System.currentTimeMillis() > later);
        // Still three rows: the restart must not duplicate them.
        assertEquals(3, rows(R.id.llEvents).size());

        // ivMap on the top row opens the map for that event.
        row(R.id.llEvents, 0).findViewById(R.id.ivMap).performClick();
        host.waitFor("the event's map", () -> main.fragment == main.map);
        // The map's argument is the event's database id, looked up by its eid of 3, not the eid
        // itself.
        assertEquals(host.count("select id from events where eid = ?", "3"), main.map.currentArgument);
    }

    @Test
    public void deviceFeaturesShowsTheVehicleAndItsEvents() throws Exception {
        signedIn();
        // Opens the features screen for vehicle 102 through selectFragment directly, not from the
        // list.
        main.selectFragment(main.deviceFeatures.id, 102);
        host.waitFor("the features", () -> text(R.id.tvDeviceTitle).equals("Van 2"));
        DeviceFeatures features = (DeviceFeatures) main.deviceFeatures.fragment;
        assertEquals(Time.getTime(Host.NOW - 3600, 1), text(R.id.tvDeviceTime));
        assertEquals("Nevsky 1", text(R.id.tvDeviceAddress));
        // The events list here holds only Van 2's own event, shown as time and text.
        assertEquals(List.of(Time.getTime(Host.NOW - 300, 1) + " | Parked "), rows(R.id.llEvents));
        // The features screen hides the action bar; moving on to Events shows it again.
        assertFalse(main.getSupportActionBar().isShowing());

        // Update reloads the list without duplicating its single row.
        features.ivUpdate.performClick();
        assertEquals(1, rows(R.id.llEvents).size());
        // ivMenu opens the events screen for this vehicle, so its one row starts with Van 2.
        features.ivMenu.performClick();
        host.waitFor("its events", () -> main.fragment == main.events);
        waitForRows(R.id.llEvents, 1);
        assertTrue(rows(R.id.llEvents).get(0).startsWith("Van 2 | "));
        assertTrue(main.getSupportActionBar().isShowing());

        main.selectFragment(main.deviceFeatures.id, 101);
        host.waitFor("the features", () -> text(R.id.tvDeviceTitle).equals("Truck 1"));
        // Truck 1 shows the tvDefaultAddress string in place of an address.
        assertEquals(main.getString(R.string.tvDefaultAddress), text(R.id.tvDeviceAddress));
        assertEquals(List.of(Time.getTime(Host.NOW - 600, 1) + " | Overspeed Speed limit 92 km/h"), rows(R.id.llEvents));
        ((DeviceFeatures) main.deviceFeatures.fragment).ivShowOnMap.performClick();
        // ivShowOnMap leads to the monitor for the same vehicle, 101.
        host.waitFor("the monitor", () -> main.fragment == main.monitor && main.monitor.currentArgument == 101);
        main.selectFragment(main.deviceFeatures.id, 101);
        host.waitFor("the features", () -> main.fragment == main.deviceFeatures);
        ((DeviceFeatures) main.deviceFeatures.fragment).ivBack.performClick();
        // ivBack returns to the devices list, not to the monitor that was shown before.
        host.waitFor("the list", () -> main.fragment == main.devices);
    }

    @Test
    public void settingsSwitchesAreStoredAtOnce() throws Exception {
        // pushStatus is preset to 1, so the push switch starts on; backlightStatus has no stored
        // value and its switch starts off.
        host.context.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE).edit().putInt("pushStatus", 1).apply();
        signedIn();
        select(R.id.menuSettings);
        Switch push = main.findViewById(R.id.swPushStatus), backlight = main.findViewById(R.id.swBacklightStatus);
        assertTrue(push.isChecked());
        assertFalse(backlight.isChecked());

        // Each click is written to preferences at once; nothing else happens before the values are
        // read back.
        push.performClick();
        backlight.performClick();
        android.content.SharedPreferences preferences = host.context.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE);
        assertEquals(0, preferences.getInt("pushStatus", -1));
        assertEquals(1, preferences.getInt("backlightStatus", -1));
        // Turning backlight on sets keep-screen-on on the window at once, and the next click
        // clears it again.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        backlight.performClick();
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void aboutShowsTheVersionAndLinks() throws Exception {
        signedIn();
        select(R.id.menuAbout);
        TextView about = main.findViewById(R.id.tvAboutInfo);
        // The text starts with the version, then a build time formatted by Time.getTime in format
        // 6 from a fixed millisecond stamp.
        assertTrue(about.getText().toString().startsWith("Version \u2014 2.2\nBuilt on \u2014 " + Time.getTime(1459293533613L, 6)));
        // Links are found as URLSpan objects in the spanned text, and a movement method must be
        // set so that they respond to taps.
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class);
        assertTrue(links.length > 0);
        assertNotNull(about.getMovementMethod());
    }

    @Test
    public void logoutClearsTheDataAndOpensTheSignInForm() throws Exception {
        signedIn();
        select(R.id.menuLogout);
        // rlButton confirms the logout on the Logout screen.
        main.findViewById(R.id.rlButton).performClick();
        // Both the vehicles and the events tables are emptied.
        assertEquals(0, host.count("select count(*) from vehicles") + host.count("select count(*) from events"));
        // The single user row remains, with login and session reset to empty strings and devices
        // to 0.
        assertEquals(1, host.count("select count(*) from user where login = ? and session = ? and devices = ?", "", "", "0"));
        // pushStatus becomes 0, Main finishes, and the next stopped service is PushService.
        assertEquals(0, host.context.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE).getInt("pushStatus", -1));
        assertTrue(main.isFinishing());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());

        Login login = host.next(Login.class);
        // Login starts with CLEAR_TASK, so no activity from the signed-in session stays beneath
        // it.
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Waits until Login shows its sign-in layout, llAuth.
        host.waitFor("the sign-in form", () -> Host.shown(login, R.id.llAuth));
    }
}
