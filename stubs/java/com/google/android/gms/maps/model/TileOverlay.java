// Stand-in for Play services' com.google.android.gms.maps.model.TileOverlay (play-services-maps,
// whose map is drawn by the Play services app that no machine here has): a tile layer on the map.
// It keeps the decoded tiles it has drawn until clearTileCache(), so new provider data shows after
// that call, and remove() takes it off the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public final class TileOverlay {
    private final TileProvider tileProvider;
    private final Runnable onChange;
    private final Runnable onRemove;
    private final Map<String, Bitmap> cache = new HashMap<>();

    /** Made by GoogleMap.addTileOverlay; the runnables redraw the map and take the layer off it. */
    public TileOverlay(TileProvider tileProvider, Runnable onChange, Runnable onRemove) {
        this.tileProvider = tileProvider;
        this.onChange = onChange;
        this.onRemove = onRemove;
    }

    public void remove() {
        cache.clear();
        onRemove.run();
    }

    public void clearTileCache() {
        cache.clear();
        onChange.run();
    }

    /** The decoded tile, or null when there is none (yet). */
    public Bitmap getTileBitmap(int x, int y, int zoom) {
        String key = zoom + "/" + x + "/" + y;
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Tile tile = tileProvider == null ? null : tileProvider.getTile(x, y, zoom);
        if (tile == null) {
            return null;
        }
        // NO_TILE is kept as null, so that tile is not asked for again.
        Bitmap bitmap = tile == TileProvider.NO_TILE || tile.data == null
                ? null : BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        cache.put(key, bitmap);
        return bitmap;
    }
}
