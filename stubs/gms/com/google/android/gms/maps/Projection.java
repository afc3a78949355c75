// Stand-in for the Google Play services class of this name, which works only through the Play
// services app that these machines lack: it keeps what the app sets and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    /** The region that a view of this size in dp shows, on the Mercator world of 256 dp at zoom 0. */
    Projection(CameraPosition camera, double width, double height) {
        double scale = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double x = (camera.target.longitude + 180) / 360 * scale;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
        visibleRegion = new VisibleRegion(new LatLngBounds(
                point(x - width / 2, y + height / 2, scale), point(x + width / 2, y - height / 2, scale)));
    }

    private static LatLng point(double x, double y, double scale) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale)))), x / scale * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
