// Stand-in for Play services' com.google.android.gms.maps.model.Tile (play-services-maps, whose
// map is drawn by the Play services app that no machine here has): one encoded tile image, as the
// real android-maps-utils heat map makes it.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
