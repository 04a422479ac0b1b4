// Stand-in for Play services' com.google.android.gms.maps.model.TileOverlayOptions
// (play-services-maps, whose map is drawn by the Play services app that no machine here has).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
