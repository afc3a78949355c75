package com.galtalia.irzquickfind;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The signed-in user and the choices kept for the session; Login hands it to Main as an extra.
 * The defaults are those of a fresh install.
 */
public class User implements Serializable {
    // map types: the Google ones keep GoogleMap's values, any other value means OpenStreetMap
    public static final int MAP_GOOGLE_NORMAL = GoogleMap.MAP_TYPE_NORMAL;
    public static final int MAP_GOOGLE_TERRAIN = GoogleMap.MAP_TYPE_TERRAIN;
    public static final int MAP_GOOGLE_EARTH = GoogleMap.MAP_TYPE_SATELLITE;
    public static final int MAP_OSM = GoogleMap.MAP_TYPE_NONE;

    String login = "";
    // the psp session; never null, since GetPage reads its length
    String cookies = "";
    String mainServer = "https://web.tracker.example";
    String customServer = "https://web.tracker.example";
    int useCustomServer = 0;
    int language = 1;
    String balance = "";
    int preferredMap = MAP_GOOGLE_NORMAL;
    int preferredMonitorMenu = 1;
    boolean isMapMenuExpanded = false;
    float mapZoom = getDefaultZoom();
    // set by the map screens only, after Login has handed the user over
    transient LatLng mapCenter;

    public String getServer() {
        return useCustomServer == 1 ? customServer : mainServer;
    }

    public float getDefaultZoom() {
        return 10;
    }

    public float getDefaultLatitude() {
        return 55.7558f;
    }

    public float getDefaultLongitude() {
        return 37.6173f;
    }
}
