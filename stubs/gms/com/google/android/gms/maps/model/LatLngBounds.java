// Stand-in for the Google Play services class of this name, which works only through the Play
// services app that these machines lack: it keeps what the app sets and draws nothing.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Within the latitudes, and within the longitudes, also where the bounds cross 180 degrees. */
    public boolean contains(LatLng point) {
        double west = southwest.longitude, east = northeast.longitude, lng = point.longitude;
        boolean inLongitude = west <= east ? west <= lng && lng <= east : west <= lng || lng <= east;
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude && inLongitude;
    }
}
