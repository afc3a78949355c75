/*
 * Shows vehicles, or one event, on a Google map inside a fragment, reading positions from the
 * local database through DBHelper and drawing them as clustered markers. onStart binds the views,
 * restores the saved camera and menu state from the "iRZQuickFind" preferences and asks for the
 * map. onMapReady then builds the cluster manager and either runs UpdateMap once for the event id
 * passed as "argument" or polls the vehicles table every 7 seconds on one background thread. The
 * markers map keeps the item now shown for each id, so a poll can tell what changed. Camera moves,
 * the chosen map type and the menu state are written back to the preferences.
 */
package com.galtalia.irzquickfind;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Map extends Fragment implements OnMapReadyCallback {

    Main activity;
    User user;
    /**
     * False until a run of UpdateMap has posted the first camera move; reset in each onStart so
     * the camera goes back to the stored center and zoom.
     */
    boolean isCameraUpdated;
    DBHelper dbHelper;
    Drawable toolbarIcon;
    Toolbar toolbar;

    MapFragment mapFragment;
    GoogleMap map;
    ClusterManager<MarkerItem> clusterManager;
    MenuListener menuListener;

    LinearLayout llMenu, llMapNormal, llMapTerrain, llMapEarth, llMapOsm, currentMap;
    TextView tvMapNormal, tvMapTerrain, tvMapEarth, tvMapOsm;
    RelativeLayout rlZoomIn, rlZoomOut, rlShowMap;

    /**
     * event is the id from the "argument" bundle: a positive id shows that one event, and 0 or
     * less polls all vehicles.
     */
    int event, colorActive, colorNonActive;

    SharedPreferences preferences;

    ScheduledThreadPoolExecutor exec;
    ScheduledFuture<?> schedule;

    /**
     * OSM tile layer added by updateOverlay and removed before each map-type switch.
     */
    TileOverlay selectedTileOverlay;

    /**
     * The item handed to the cluster manager for each vehicle or event id; the MarkerItem
     * constructor fills it, and onStop drops it.
     */
    HashMap<Integer, MarkerItem> markers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (Main) getActivity();
        colorNonActive = activity.getResources().getColor(R.color.monitor_icon_big);
        colorActive = activity.getResources().getColor(R.color.drawer_text_checked);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View rootView = inflater.inflate(R.layout.map, container, false);

        // The map fragment comes from the activity's fragment manager, not from rootView, and
        // onDestroyView removes it again.
        mapFragment = (MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapDevices);
        mapFragment.onCreate(savedInstance);

        event = getArguments().getInt("argument", 0);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        rlZoomIn = (RelativeLayout) activity.findViewById(R.id.rlZoomIn);
        rlZoomOut = (RelativeLayout) activity.findViewById(R.id.rlZoomOut);
        rlShowMap = (RelativeLayout) activity.findViewById(R.id.rlShowMap);
        llMenu = (LinearLayout) activity.findViewById(R.id.llMenu);
        llMapNormal = (LinearLayout) activity.findViewById(R.id.llMapNormal);
        llMapTerrain = (LinearLayout) activity.findViewById(R.id.llMapTerrain);
        llMapEarth = (LinearLayout) activity.findViewById(R.id.llMapEarth);
        llMapOsm = (LinearLayout) activity.findViewById(R.id.llMapOsm);
        tvMapNormal = (TextView) activity.findViewById(R.id.tvMapNormal);
        tvMapTerrain = (TextView) activity.findViewById(R.id.tvMapTerrain);
        tvMapEarth = (TextView) activity.findViewById(R.id.tvMapEarth);
        tvMapOsm = (TextView) activity.findViewById(R.id.tvMapOsm);

        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // Reset on every start so onMapReady and updateOverlay behave as on a first run; with
        // currentMap null, the preferred map type is applied again.
        user = activity.user;
        selectedTileOverlay = null;
        currentMap = null;
        isCameraUpdated = false;
        menuListener = new MenuListener();

        markers = new HashMap<>();

        exec = new ScheduledThreadPoolExecutor(1);

        dbHelper = new DBHelper(activity);

        preferences = activity.getSharedPreferences("iRZQuickFind", Context.MODE_PRIVATE);
        user.isMapMenuExpanded = preferences.getBoolean("isMapMenuExpanded", false);
        user.mapZoom = preferences.getFloat("mapZoom", user.getDefaultZoom());
        user.mapCenter = new LatLng(preferences.getFloat("mapLat", user.getDefaultLatitude()), preferences.getFloat("mapLon", user.getDefaultLongitude()));

        // Events
        rlZoomIn.setOnClickListener(menuListener);
        rlZoomOut.setOnClickListener(menuListener);
        rlShowMap.setOnClickListener(menuListener);
        llMapNormal.setOnClickListener(menuListener);
        llMapTerrain.setOnClickListener(menuListener);
        llMapEarth.setOnClickListener(menuListener);
        llMapOsm.setOnClickListener(menuListener);

        // A duration of 0 applies the restored menu state with no animation. See showMenu for why
        // the flag is flipped twice.
        menuListener.showMenu(0);

        // Asked on every start, since onStop drops the cluster manager and the schedule. Everything
        // that touches the map waits for onMapReady, which can arrive after onStart has finished.
        mapFragment.getMapAsync(this);

        // Event mode swaps the navigation icon for a back arrow and keeps the old icon so onStop
        // can put it back.
        if (event > 0) {
            toolbarIcon = toolbar.getNavigationIcon();
            toolbar.setNavigationIcon(R.drawable.ic_back);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Any failure during teardown is logged through App.e rather than thrown.
        try {
            if (event > 0 && toolbarIcon != null) {
                toolbar.setNavigationIcon(toolbarIcon);
            }

            if (clusterManager != null) {
                clusterManager.clearItems();
                clusterManager = null;
            }

            // A new map is built in onStart.
            markers = null;

            map.clear();

            if (schedule != null) {
                schedule.cancel(true);
                schedule = null;

                // The executor goes together with its schedule; onStart creates a new one.
                exec.shutdown();
                exec = null;
            }

            rlZoomIn.setOnClickListener(null);
            rlZoomOut.setOnClickListener(null);
            rlShowMap.setOnClickListener(null);
            llMapNormal.setOnClickListener(null);
            llMapTerrain.setOnClickListener(null);
            llMapEarth.setOnClickListener(null);
            llMapOsm.setOnClickListener(null);

        } catch(Exception e) {
            App.e(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Skipped while the activity is finishing; commitAllowingStateLoss lets the removal
            // run after the activity's state has been saved.
            if (activity != null && !activity.isFinishing() && activity.getFragmentManager() != null) {
                activity.getFragmentManager().beginTransaction().remove(mapFragment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            App.e(e);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // A new cluster manager on each ready callback, since onStop drops the old one.
        clusterManager = new ClusterManager<>(activity, map);

        // The cluster manager takes camera and marker-click events and passes camera changes to
        // ClusterRendering, which saves the position.
        map.setOnCameraChangeListener(clusterManager);
        map.setOnMarkerClickListener(clusterManager);
        map.getUiSettings().setRotateGesturesEnabled(false);

        clusterManager.setRenderer(new ClusterRendering(activity, map, clusterManager));

        // Event mode loads its single item once, on the calling thread. Vehicle mode starts
        // polling now and repeats every 7 seconds, and only one schedule is kept.
        if (event > 0) {
            new UpdateMap().run();
        }
        else if (schedule == null) {
            schedule = exec.scheduleAtFixedRate(new UpdateMap(), 0, 7, TimeUnit.SECONDS);
        }

        // Maps the stored map type to its menu item; any value other than the three Google
        // constants selects OSM.
        updateOverlay(user.preferredMap == user.MAP_GOOGLE_NORMAL ? llMapNormal : user.preferredMap == user.MAP_GOOGLE_TERRAIN ? llMapTerrain : user.preferredMap == user.MAP_GOOGLE_EARTH ? llMapEarth : llMapOsm);

    }

    /**
     * Loads items from the database into the cluster manager and, on its first run after a start,
     * moves the camera. A single instance serves every scheduled run.
     */
    class UpdateMap implements Runnable {

        /**
         * Posted to the UI thread, because scheduled runs happen on the executor's thread.
         */
        class UpdateCamera implements Runnable {
            @Override
            public void run() {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(user.mapCenter).zoom(user.mapZoom).build()));
            }
        }

        /**
         * Kept as fields so the finally block can close whatever the last query opened.
         */
        Cursor c = null;
        SQLiteDatabase db = null;

        @Override
        public void run() {
            try {

                if (event > 0) {

                    // The event is loaded only once per start.
                    if (markers.containsKey(event)) return;

                    db = dbHelper.getWritableDatabase();

                    c = db.rawQuery(App.f("select vehicle, time, label, title, value, latitude, longitude from events where id = %d", event), null);

                    if (c.getCount() > 0 && c.moveToFirst()) {

                        int vehicle = c.getInt(c.getColumnIndex("vehicle"));
                        int label = c.getInt(c.getColumnIndex("label"));

                        // The coordinates are narrowed to float before they build the item.
                        float latitude = (float) c.getDouble(c.getColumnIndex("latitude"));
                        float longitude = (float) c.getDouble(c.getColumnIndex("longitude"));

                        String title = "";
                        String snippet = "";
                        String eventTitle = c.getString(c.getColumnIndex("title"));
                        String time = Time.getTime(c.getInt(c.getColumnIndex("time")), 1);
                        String value = c.getString(c.getColumnIndex("value"));

                        // The cursor field is reused for the next query, so the current cursor is
                        // closed first.
                        c.close();
                        c = db.rawQuery(App.f("select title from vehicles where id = %d", vehicle), null);

                        if (c.getCount() > 0 && c.moveToFirst()) {
                            title = c.getString(c.getColumnIndex("title"));
                        }

                        // A positive label looks up the label text for user.language and shows it
                        // as "label — value"; if no such row exists, the snippet stays empty.
                        // Label 0 uses the event's own title instead.
                        if (label > 0) {
                            c.close();
                            c = db.rawQuery(App.f("select label from labels where language = %d and lid = %d", user.language, label), null);

                            if (c.getCount() > 0 && c.moveToFirst()) {
                                snippet = App.f("%s \u2014 %s", c.getString(c.getColumnIndex("label")), value);
                            }
                        } else {
                            snippet = eventTitle;
                        }

                        // The vehicle title goes to the action bar, while the marker is titled
                        // with the formatted time.
                        activity.getDelegate().getSupportActionBar().setTitle(title);
                        // Setting the center here makes the first camera move, below, land on the
                        // event.
                        user.mapCenter = new LatLng(latitude, longitude);
                        // Course, park and status of 0 give the offline car icon in getIcon.
                        clusterManager.addItem(new MarkerItem(event, 0, 0, latitude, longitude, time, snippet, 0));

                    }

                } else {

                    db = dbHelper.getWritableDatabase();
                    // At most 50 vehicles are read in each poll.
                    c = db.rawQuery("select id, park, course, latitude, longitude, title, time, online from vehicles limit 50", null);

                    boolean isAdded = false;

                    if (c.getCount() > 0 && c.moveToFirst()) {
                        do {

                            int id = c.getInt(c.getColumnIndex("id"));
                            MarkerItem shown = markers.get(id);
                            String time = Time.getTime(c.getInt(c.getColumnIndex("time")), 1);
                            LatLng position = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));

                            // Each vehicle id is added once, and its item replaced when a later
                            // poll finds the row moved, newer or of another status.
                            if (shown == null || !shown.position.equals(position) || !shown.snippet.equals(time) || shown.status != c.getInt(c.getColumnIndex("online"))) {
                                if (shown != null) clusterManager.removeItem(shown);
                                isAdded = true;
                                clusterManager.addItem(new MarkerItem(id, c.getInt(c.getColumnIndex("course")), c.getInt(c.getColumnIndex("park")), position.latitude, position.longitude, c.getString(c.getColumnIndex("title")), time, c.getInt(c.getColumnIndex("online"))));
                            }

                        } while (c.moveToNext());
                    }

                    // The first camera move draws the items; those added or replaced later need
                    // clustering.
                    if (isAdded && isCameraUpdated) clusterManager.cluster();

                }

                // Runs once per start in either mode; later polls leave the camera where the user
                // has moved it.
                if (!isCameraUpdated) {
                    activity.runOnUiThread(new UpdateCamera());
                    isCameraUpdated = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                if (db != null) {
                    db.close();
                }

                if (c != null) {
                    c.close();
                }

            }
        }

    }

    /**
     * Cluster item that holds the position, the title and snippet shown in the info window, and
     * the status and park values that pick the icon.
     */
    class MarkerItem implements ClusterItem {

        LatLng position;
        String title, snippet;
        int status, course, park;

        public MarkerItem(int id, int course, int park, double latitude, double longitude, String title, String snippet, int status) {
            position = new LatLng(latitude, longitude);
            this.status = status;
            this.title = title;
            this.snippet = snippet;
            this.course = course;
            this.park = park;

            // Because the item registers itself here, creating one always replaces the markers
            // entry for its id.
            markers.put(id, this);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        /**
         * park 1 picks a parking icon and status -1 an online one: park 1 with status -1 gives
         * ic_car_park_online, and park 0 with status 0 gives ic_car_offline.
         */
        public int getIcon() {
            int icon;

            if (park == 1) {
                if (status == -1)
                    icon = R.mipmap.ic_car_park_online;
                else icon = R.mipmap.ic_car_park_offline;
            } else {
                if (status == -1)
                    icon = R.mipmap.ic_car_online;
                else icon = R.mipmap.ic_car_offline;
            }

            return icon;
        }
    }

    class ClusterRendering extends DefaultClusterRenderer<MarkerItem> implements GoogleMap.OnCameraChangeListener {

        public ClusterRendering(Context context, GoogleMap map, ClusterManager<MarkerItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onClusterItemRendered(MarkerItem clusterItem, Marker marker) {
            // In event mode the one marker opens its info window as soon as it is drawn.
            if (event > 0) marker.showInfoWindow();
            super.onClusterItemRendered(clusterItem, marker);
        }

        @Override
        protected void onBeforeClusterItemRendered(MarkerItem item, MarkerOptions markerOptions) {
            // Title, snippet and icon must be on the options before the marker is created from
            // them.
            markerOptions.snippet(item.snippet);
            markerOptions.title(item.title);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIcon()));
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

            LatLng l = cameraPosition.target;

            user.mapCenter = l;
            user.mapZoom = cameraPosition.zoom;

            preferences.edit().putFloat("mapLat", (float) l.latitude).apply();
            preferences.edit().putFloat("mapLon", (float) l.longitude).apply();
            preferences.edit().putFloat("mapZoom", cameraPosition.zoom).apply();

        }

    }

    /**
     * Handles the zoom buttons, the four map-type items and the menu toggle.
     */
    class MenuListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.equals(rlZoomIn) || v.equals(rlZoomOut)) {
                // Taps are ignored until onMapReady has set map.
                if (map != null) {

                    // The zoom is cut to a whole level before stepping, so 12.7 becomes 13 on
                    // zoom-in and 11 on zoom-out. At the min or max level the camera only settles
                    // on the truncated level.
                    float zoom = (int) map.getCameraPosition().zoom;

                    if (v.equals(rlZoomOut) && zoom > map.getMinZoomLevel())
                        zoom--;
                    else if (v.equals(rlZoomIn) && zoom < map.getMaxZoomLevel()) zoom++;

                    map.animateCamera(CameraUpdateFactory.zoomTo(zoom));
                }
            } else if (v.equals(llMapNormal) || v.equals(llMapTerrain) || v.equals(llMapEarth) || v.equals(llMapOsm)) {
                updateOverlay((LinearLayout) v);
            } else if (v.equals(rlShowMap)) showMenu(500);

        }

        /**
         * A true isMapMenuExpanded leaves llMenu at translation 0, and false shifts it by offset.
         * A tap animates from the current state to the other one and flips the flag. With duration
         * 0 the flag is flipped first, so the jump lands on the stored state and the last flip
         * restores the flag. For example, a stored false becomes true, the menu goes from 0 to
         * offset, and the flag returns to false.
         */
        void showMenu(int duration) {

            float offset = activity.getResources().getDimensionPixelOffset(R.dimen.monitor_menu_offset);

            if (duration == 0) user.isMapMenuExpanded = !user.isMapMenuExpanded;

            ObjectAnimator a = ObjectAnimator.ofFloat(llMenu, View.TRANSLATION_Y, user.isMapMenuExpanded ? 0 : offset, user.isMapMenuExpanded ? offset : 0);
            a.setDuration(duration);
            a.start();

            user.isMapMenuExpanded = !user.isMapMenuExpanded;

            preferences.edit().putBoolean("isMapMenuExpanded", user.isMapMenuExpanded).apply();

        }

    }

    /**
     * Switches the map to the given menu item's type, highlights its label and saves the choice.
     */
    public void updateOverlay(LinearLayout item) {

        // Tapping the current item again does nothing; because onStart sets currentMap to null,
        // the first call always applies.
        if (currentMap != null && currentMap.equals(item)) return;

        currentMap = item;

        if (selectedTileOverlay != null) {
            selectedTileOverlay.remove();
        }

        // The previous choice's label is dimmed before user.preferredMap changes.
        setMapTextStatus(user.preferredMap, colorNonActive);

        if (item.equals(llMapOsm)) {

            user.preferredMap = user.MAP_OSM;
            // OSM turns off Google's base map and draws 512-pixel tiles with zIndex -1, below
            // overlays at the default level.
            map.setMapType(GoogleMap.MAP_TYPE_NONE);

            selectedTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CustomUrlTileProvider(512, 512, "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png")).zIndex(-1));

        } else {

            int mapType;

            if (item.equals(llMapNormal)) {
                mapType = GoogleMap.MAP_TYPE_NORMAL;
                user.preferredMap = mapType;
            } else if (item.equals(llMapTerrain)) {
                mapType = GoogleMap.MAP_TYPE_TERRAIN;
                user.preferredMap = user.MAP_GOOGLE_TERRAIN;
            } else {
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                user.preferredMap = user.MAP_GOOGLE_EARTH;
            }

            map.setMapType(mapType);

        }

        setMapTextStatus(user.preferredMap, colorActive);
        preferences.edit().putInt("preferredMap", user.preferredMap).apply();

    }

    /**
     * Fills a URL template with tile coordinates for each requested tile.
     */
    class CustomUrlTileProvider extends UrlTileProvider {

        private String baseUrl;

        public CustomUrlTileProvider(int width, int height, String url) {
            super(width, height);
            this.baseUrl = url;
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {

            URL url = null;
            try {

                // For zoom 3, x 4 and y 2, the template path becomes /3/4/2.png.
                String mapUrl = baseUrl.replace("{z}", String.valueOf(zoom)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
                url = new URL(mapUrl);

            } catch (Exception e) {
                App.e(e);
            }

            // A null URL after a failure tells the tile provider there is no tile for this
            // coordinate.
            return url;

        }

    }

    /**
     * Any value other than the three Google constants maps to the OSM label.
     */
    void setMapTextStatus(int map, int color) {
        TextView mapText = map == user.MAP_GOOGLE_NORMAL ? tvMapNormal : map == user.MAP_GOOGLE_TERRAIN ? tvMapTerrain : map == user.MAP_GOOGLE_EARTH ? tvMapEarth : tvMapOsm;
        mapText.setTextColor(color);
    }

}
