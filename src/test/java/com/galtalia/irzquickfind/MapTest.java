/*
 * Exercises the map screens on the demo user's data: the Map fragment with one marker per vehicle,
 * the stored camera, the map type and the OSM tile overlay, the event map opened from an event
 * row, and the Monitor that follows one vehicle with its detail texts, zoom, location and menu
 * controls. setUp signs in, starts PushService and waits for its data before every test.
 * preferences is the same store the screens write their choices to, so the tests read it back to
 * check what was saved. New reports go through host.append and a direct GetRemoteData run, and an
 * UpdateMap run then redraws the markers.
 */
package com.galtalia.irzquickfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Supplies the context, activities, sign-in and database helpers; a new one is made for each
     * test.
     */
    @Rule
    public final Host host = new Host();
    Main main;
    PushService push;
    /**
     * The iRZQuickFind preferences, which hold the camera, the map type and the menu states the
     * screens save.
     */
    SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        preferences = host.context.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE);
        main = host.signIn();
        push = host.startPush();
        host.waitForData();
    }

    Map openMap() throws InterruptedException {
        // Selects the map item through the drawer menu, as a tap would.
        main.navigationView.getMenu().performIdentifierAction(R.id.menuMap, 0);
        Map map = (Map) main.map.fragment;
        // The fragment's map field starts out null and is set later, so callers wait for it before
        // touching markers.
        host.waitFor("the map", () -> map.map != null);
        return map;
    }

    Monitor openMonitor(int vehicle) throws InterruptedException {
        // The second argument is the vehicle id that the monitor follows.
        main.selectFragment(main.monitor.id, vehicle);
        Monitor monitor = (Monitor) main.monitor.fragment;
        // Waits for the monitor's marker so its position and icon can be read right away.
        host.waitFor("the monitor's marker", () -> monitor.marker != null);
        return monitor;
    }

    /** A screen left: its MapFragment goes from the activity's fragments soon after. */
    void mapGone() throws InterruptedException {
        host.waitFor("the map to go", () -> main.getFragmentManager().findFragmentById(R.id.mapDevices) == null);
    }

    static Marker marker(GoogleMap map, String title) {
        // Finds a marker by title and returns null when none matches, which callers rely on inside
        // waits.
        for (Marker marker : map.getMarkers()) if (title.equals(marker.getTitle())) return marker;
        return null;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void mapShowsEveryVehicleAndKeepsTheCamera() throws Exception {
        Map map = openMap();
        // The demo data has two vehicles with positions.
        host.waitFor("two markers", () -> map.map.getMarkers().size() == 2);
        Marker truck = marker(map.map, "Truck 1"), van = marker(map.map, "Van 2");
        assertEquals(new LatLng(55.75, 37.61), truck.getPosition());
        assertEquals(Time.getTime(Host.NOW - 60, 1), truck.getSnippet());
        // Icons follow the vehicle's state: Truck 1 is online, and Van 2 is parked and offline.
        assertEquals(R.mipmap.ic_car_online, truck.getIcon().getResourceId());
        assertEquals(R.mipmap.ic_car_park_offline, van.getIcon().getResourceId());
        // a fresh install opens at the user's default
        assertEquals(new LatLng(55.7558f, 37.6173f), map.map.getCameraPosition().target);

        // Bus 3, with park=1 and online=-1, must be drawn with the parked-online icon.
        host.append("vehicle\tlogin=demo\tid=103\ttitle=Bus 3\ttime=" + Host.NOW + "\tpark=1\tonline=-1\tlatitude=48.0\tlongitude=44.5");
        push.new GetRemoteData("vehicles").run();
        host.waitFor("the new vehicle", () -> host.count("select count(*) from vehicles") == 3);
        map.new UpdateMap().run();
        host.waitFor("its marker", () -> marker(map.map, "Bus 3") != null);
        assertEquals(R.mipmap.ic_car_park_online, marker(map.map, "Bus 3").getIcon().getResourceId());

        // a vehicle that moves moves on the map
        host.append("vehicle\tlogin=demo\tid=101\ttitle=Truck 1\ttime=" + Host.NOW + "\tonline=-1\tlatitude=56.0\tlongitude=38.0");
        push.new GetRemoteData("vehicles").run();
        host.waitFor("the new position", () -> host.count("select count(*) from vehicles where latitude = ?", "56") == 1);
        map.new UpdateMap().run();
        host.waitFor("the marker moved", () -> new LatLng(56, 38).equals(marker(map.map, "Truck 1").getPosition()));
        // Still three markers: the moved vehicle's marker is repositioned, not added a second
        // time.
        assertEquals(3, map.map.getMarkers().size());

        // Moving the camera writes mapLat and mapZoom to preferences at once.
        map.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(
                new com.google.android.gms.maps.model.CameraPosition(new LatLng(50, 40), 7)));
        assertEquals(50f, preferences.getFloat("mapLat", 0), 0);
        assertEquals(7f, preferences.getFloat("mapZoom", 0), 0);
        // After leaving for Devices and coming back, the map must reopen at the stored camera, 50,
        // 40.
        main.selectFragment(R.id.menuDevices, 0);
        mapGone();
        Map again = openMap();
        host.waitFor("the stored camera", () -> again.map.getCameraPosition().target.equals(new LatLng(50, 40)));
    }

    @Test
    public void mapComesBackAfterTheScreenStops() throws Exception {
        Map map = openMap();
        host.waitFor("two markers", () -> map.map.getMarkers().size() == 2);
        // Pauses, stops, restarts and resumes the newest activity; afterwards the markers and the
        // update schedule must be back.
        host.activities.get(host.activities.size() - 1).pause().stop().restart().resume();
        host.waitFor("the markers again", () -> map.map.getMarkers().size() == 2 && map.schedule != null);
    }

    @Test
    public void eventMapShowsThatEventAndGoesBack() throws Exception {
        main.selectFragment(R.id.menuEvents, 0);
        host.waitFor("the events", () -> ((ViewGroup) main.findViewById(R.id.llEvents)).getChildCount() == 2);
        ((ViewGroup) main.findViewById(R.id.llEvents)).getChildAt(1).findViewById(R.id.ivMap).performClick();
        // The map icon in the second child of the events list opens the map for that event.
        Map map = (Map) main.map.fragment;
        // An event map holds a single marker, for that event only.
        host.waitFor("the event's marker", () -> map.map != null && map.map.getMarkers().size() == 1);
        Marker marker = map.map.getMarkers().get(0);
        // The title carries the event time and the snippet the label text, and the info window
        // opens without a tap.
        assertEquals(Time.getTime(Host.NOW - 600, 1), marker.getTitle());
        assertEquals("Speed limit \u2014 92 km/h", marker.getSnippet());
        assertEquals(55.70, marker.getPosition().latitude, 1e-5);
        assertEquals(37.60, marker.getPosition().longitude, 1e-5);
        assertTrue(marker.isInfoWindowShown());
        // The action bar title becomes the event's vehicle.
        assertEquals("Truck 1", main.getSupportActionBar().getTitle().toString());

        // The toolbar click leads back to the events screen.
        main.toolbarListener.onClick(main.toolbar);
        host.waitFor("the events", () -> main.fragment == main.events);
        mapGone();
        // Opens the map directly with the database id of the event whose eid is 2; its snippet is
        // just Parked.
        main.selectFragment(R.id.menuMap, (int) host.count("select id from events where eid = ?", "2"));
        Map parked = (Map) main.map.fragment;
        host.waitFor("the event's marker", () -> parked.map != null && parked.map.getMarkers().size() == 1);
        assertEquals("Parked", parked.map.getMarkers().get(0).getSnippet());
    }

    @Test
    public void mapControlsZoomChooseTheMapTypeAndMoveTheMenu() throws Exception {
        Map map = openMap();
        // The map opens at zoom 10; two zoom-ins and one zoom-out leave 11.
        host.waitFor("the camera", () -> map.map.getCameraPosition().zoom == 10);
        main.findViewById(R.id.rlZoomIn).performClick();
        main.findViewById(R.id.rlZoomIn).performClick();
        main.findViewById(R.id.rlZoomOut).performClick();
        assertEquals(11, map.map.getCameraPosition().zoom, 0);

        // The chosen map type's label is drawn in drawer_text_checked, and the other labels are
        // not.
        int active = main.getResources().getColor(R.color.drawer_text_checked);
        assertEquals(active, ((TextView) main.findViewById(R.id.tvMapNormal)).getCurrentTextColor());
        main.findViewById(R.id.llMapTerrain).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.map.getMapType());
        // The choice is saved as preferredMap.
        assertEquals(User.MAP_GOOGLE_TERRAIN, preferences.getInt("preferredMap", 0));
        assertEquals(active, ((TextView) main.findViewById(R.id.tvMapTerrain)).getCurrentTextColor());
        assertNotEquals(active, ((TextView) main.findViewById(R.id.tvMapNormal)).getCurrentTextColor());

        // OSM turns the Google base map off and adds one tile overlay with z-index -1.
        main.findViewById(R.id.llMapOsm).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.map.getMapType());
        assertEquals(1, map.map.getTileOverlays().size());
        assertEquals(-1, map.map.getTileOverlays().get(0).getZIndex(), 0);
        UrlTileProvider tiles = (UrlTileProvider) map.map.getTileOverlays().get(0).getTileProvider();
        // The URL puts zoom first, then x, then y: getTileUrl(5, 7, 3) gives /3/5/7.png.
        assertEquals("http://a.tile.openstreetmap.org/3/5/7.png", tiles.getTileUrl(5, 7, 3).toString());
        main.findViewById(R.id.llMapEarth).performClick();
        // Choosing satellite removes the OSM overlay.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.map.getMapType());
        assertEquals(0, map.map.getTileOverlays().size());

        // Reads the current state with true as the default, then checks that one click flipped it.
        boolean expanded = preferences.getBoolean("isMapMenuExpanded", true);
        main.findViewById(R.id.rlShowMap).performClick();
        assertEquals(!expanded, preferences.getBoolean("isMapMenuExpanded", expanded));
    }

    @Test
    public void monitorShowsTheVehicleAndFollowsIt() throws Exception {
        Monitor monitor = openMonitor(101);
        // The monitor's title joins the vehicle's name and its registration number.
        assertEquals("Volvo FH A123BC", main.getSupportActionBar().getTitle().toString());
        assertEquals(new LatLng(55.75, 37.61), monitor.marker.getPosition());
        // The marker's rotation follows the vehicle's course: 90 here, and 180 after the next
        // report.
        assertEquals(90, monitor.marker.getRotation(), 0);
        assertEquals(R.mipmap.ic_car, monitor.marker.getIcon().getResourceId());
        // Each detail text is checked against the demo values of vehicle 101.
        assertEquals("Status:\nonline", text(R.id.tvStatus));
        assertEquals("Ignition:\non", text(R.id.tvIgnition));
        assertEquals("Source:\nGPS", text(R.id.tvSource));
        assertEquals("Energy:\nBattery", text(R.id.tvEnergy));
        assertEquals("On the move", text(R.id.tvParking));
        assertEquals("12.6 V", text(R.id.tvVoltage));
        assertEquals("180 l", text(R.id.tvFuel));
        assertEquals("62 km/h", text(R.id.tvSpeed));
        assertEquals("21.5 \u00b0C", text(R.id.tvTemperature));
        assertEquals("Address unknown", text(R.id.tvKnownAddress));
        assertEquals("55.75000, 37.61000", text(R.id.tvLatLon));
        assertEquals("9 pcs.", text(R.id.tvKnownSatellites));
        assertEquals("Coordinates received 40 s ago", text(R.id.tvKnownTime));
        assertEquals("Ivan Petrov", text(R.id.tvDriverName));
        assertEquals("K-1", text(R.id.tvDriverKey));
        assertTrue(text(R.id.tvTime).startsWith("Updated:\n"));

        // A new report with course 180 at 55.8, 37.7.
        host.append("vehicle\tlogin=demo\tid=101\tname=Volvo FH\tregnum=A123BC\ttime=" + Host.NOW + "\tonline=-1\tlatitude=55.8\tlongitude=37.7\tcourse=180");
        push.new GetRemoteData("vehicles").run();
        host.waitFor("the new position", () -> host.count("select count(*) from vehicles where latitude = ?", "55.8") == 1);
        monitor.new UpdateMap().run();
        host.waitFor("the marker to move", () -> monitor.marker.getPosition().equals(new LatLng(55.8, 37.7)));
        assertEquals(180, monitor.marker.getRotation(), 0);
        // The camera follows the marker to its new position.
        assertEquals(new LatLng(55.8, 37.7), monitor.map.getCameraPosition().target);
    }

    @Test
    public void monitorShowsTheTextsOfUnsetValuesAndParking() throws Exception {
        // Vehicle 102 is parked and has many values unset, so the placeholder texts appear.
        openMonitor(102);
        Monitor monitor = (Monitor) main.monitor.fragment;
        // The parked icon is drawn with rotation 0.
        assertEquals(R.mipmap.ic_park, monitor.marker.getIcon().getResourceId());
        assertEquals(0, monitor.marker.getRotation(), 0);
        assertEquals("Status:\noffline", text(R.id.tvStatus));
        assertEquals("Ignition:\nunknown", text(R.id.tvIgnition));
        assertEquals("Source:\nGSM", text(R.id.tvSource));
        assertEquals("Energy:\noff", text(R.id.tvEnergy));
        assertEquals("Parked", text(R.id.tvParking));
        for (int unset : new int[]{R.id.tvVoltage, R.id.tvFuel, R.id.tvTemperature, R.id.tvSpeed})
            assertEquals("not set", text(unset));
        assertEquals("unknown", text(R.id.tvKnownSatellites));
        assertEquals("Nevsky 1", text(R.id.tvKnownAddress));
        assertEquals("Driver unknown", text(R.id.tvDriverName));
    }

    @Test
    public void monitorControls() throws Exception {
        Monitor monitor = openMonitor(101);
        // Tapping the address tab expands the monitor menu and moves the pager to page 2.
        main.findViewById(R.id.flAddress).performClick();
        assertTrue(preferences.getBoolean("isMonitorMenuExpanded", false));
        host.waitFor("the address page", () -> monitor.viewPager.getCurrentItem() == 2);
        // Tapping the driver tab once selects page 3, and tapping it again collapses the menu.
        main.findViewById(R.id.flDriver).performClick();
        host.waitFor("the driver page", () -> preferences.getInt("preferredMonitorMenu", 0) == 3);
        main.findViewById(R.id.flDriver).performClick();
        assertTrue(!preferences.getBoolean("isMonitorMenuExpanded", true));

        // One zoom-out from the monitor's opening zoom leaves 14.
        main.findViewById(R.id.rlZoomOut).performClick();
        assertEquals(14, monitor.map.getCameraPosition().zoom, 0);

        // my location: none known, then the device's last known one
        main.findViewById(R.id.ivMyLocation).performClick();
        // With no location known, the screen shows a toast with tvErrorGetLocation.
        host.waitFor("the location error", () -> main.getString(R.string.tvErrorGetLocation).equals(ShadowToast.getTextOfLatestToast()));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.1);
        here.setLongitude(131.9);
        here.setTime(System.currentTimeMillis());
        // Gives the shadow LocationManager a GPS fix, so the next tap finds a last known location.
        shadowOf((LocationManager) host.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        main.findViewById(R.id.ivMyLocation).performClick();
        host.waitFor("the camera at the device", () -> monitor.map.getCameraPosition().target.equals(new LatLng(43.1, 131.9)));
        // Go-to-center brings the camera back to the vehicle at 55.75, 37.61.
        main.findViewById(R.id.ivGoToCenter).performClick();
        assertEquals(new LatLng(55.75, 37.61), monitor.map.getCameraPosition().target);

        // The monitor has the same map type controls; choosing terrain removes the OSM overlay and
        // is saved as well.
        main.findViewById(R.id.llMapOsm).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NONE, monitor.map.getMapType());
        assertEquals(1, monitor.map.getTileOverlays().size());
        main.findViewById(R.id.llMapTerrain).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, monitor.map.getMapType());
        assertEquals(User.MAP_GOOGLE_TERRAIN, preferences.getInt("preferredMap", 0));
        assertEquals(0, monitor.map.getTileOverlays().size());
    }
}
