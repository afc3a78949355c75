// Stand-in for the Google Play services class of this name, which works only through the Play
// services app that these machines lack: it keeps what the app sets and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition position;
    private final float zoom;

    CameraUpdate(CameraPosition position, float zoom) {
        this.position = position;
        this.zoom = zoom;
    }

    /** The camera after this update: a new position, or the same target at another zoom. */
    CameraPosition apply(CameraPosition current) {
        return position != null ? position : new CameraPosition(current.target, zoom);
    }
}
