// Stand-in for the Google Play services class of this name, which works only through the Play
// services app that these machines lack: it keeps what the app sets and draws nothing.
package com.google.android.gms.maps.model;

public abstract class TileOverlay {
    private final TileOverlayOptions options;

    protected TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }

    /** Takes the overlay off its map. */
    public abstract void remove();

    public float getZIndex() {
        return options.zIndex;
    }

    /** The overlay's tile source, for reading back what the app placed. */
    public TileProvider getTileProvider() {
        return options.tileProvider;
    }
}
