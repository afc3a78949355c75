// Stand-in for the Google Play services class of this name, which works only through the Play
// services app that these machines lack: it keeps what the app sets and draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapFragment fragment;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<TileOverlay> tileOverlays = new CopyOnWriteArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    /** Moves the camera at once, within the zoom limits, and tells the camera-change listener. */
    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        camera = new CameraPosition(next.target, Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), next.zoom)));
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /** Nothing is drawn, so the animation ends where it starts: at the new camera. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final float getMinZoomLevel() {
        return 2;
    }

    public final float getMaxZoomLevel() {
        return 21;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            public void remove() {
                markers.remove(this);
            }
        };
        markers.add(marker);
        return marker;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options) {
            @Override
            public void remove() {
                tileOverlays.remove(this);
            }
        };
        tileOverlays.add(overlay);
        return overlay;
    }

    public final void clear() {
        markers.clear();
        tileOverlays.clear();
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The region of the map view, or of a 320 x 480 dp view while it has no size. */
    public final Projection getProjection() {
        View view = fragment.getView();
        boolean sized = view != null && view.getWidth() > 0;
        float density = sized ? view.getResources().getDisplayMetrics().density : 1;
        return new Projection(camera, sized ? view.getWidth() / density : 320, sized ? view.getHeight() / density : 480);
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // a map that is not drawn is never tapped
    }

    /** The markers on the map, for reading back what the app placed. */
    public final List<Marker> getMarkers() {
        return markers;
    }

    /** The tile overlays on the map, for reading back what the app placed. */
    public final List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }
}
