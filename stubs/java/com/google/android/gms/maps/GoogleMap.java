// Stand-in for Play services' com.google.android.gms.maps.GoogleMap (play-services-maps). The
// served map is drawn by the Play services app, which no machine here has. This one keeps what
// the app gives it (camera target and zoom, padding, my-location layer, tile overlays, UI
// settings) and its view (MapCanvas) draws from that: the tile overlays' tiles for the camera,
// and the device's last known location as a dot when the my-location layer is on.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final MapCanvas canvas;
    private final UiSettings uiSettings;
    final List<TileOverlay> tileOverlays = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = MIN_ZOOM;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    private boolean myLocationEnabled;

    GoogleMap(MapCanvas canvas) {
        this.canvas = canvas;
        this.uiSettings = new UiSettings(canvas::changed);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** True when the style is valid JSON (an array of style rules), or null to clear it. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException | NullPointerException e) {
                return false;
            }
        }
        canvas.changed();
        return true;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        canvas.changed();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        canvas.changed();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom != null) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        }
        canvas.changed();
    }

    /** Moves the camera at once; the stand-in draws no animation frames. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay[] overlay = new TileOverlay[1];
        overlay[0] = new TileOverlay(options.getTileProvider(), canvas::changed, () -> {
            tileOverlays.remove(overlay[0]);
            canvas.changed();
        });
        tileOverlays.add(overlay[0]);
        canvas.changed();
        return overlay[0];
    }
}
