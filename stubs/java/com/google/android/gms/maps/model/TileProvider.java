// Stand-in for Play services' com.google.android.gms.maps.model.TileProvider (play-services-maps,
// whose map is drawn by the Play services app that no machine here has). The real
// android-maps-utils HeatmapTileProvider implements it. getTile may return NO_TILE (nothing there)
// or null (not ready, asked again on the next draw).
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
