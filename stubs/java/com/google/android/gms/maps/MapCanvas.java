// Part of the Play services maps stand-in (play-services-maps draws its map in the Play services
// app, which no machine here has): the view SupportMapFragment shows. It draws the GoogleMap's tile
// overlays for the camera (Web Mercator, 256 dp tiles, the camera target at the centre of the
// padded area) and the last known location as a dot when the my-location layer is on. A drag pans
// the camera while gestures are enabled. Its controls sit where callers look for them: a
// RelativeLayout holding view id 1 and the my-location button, view id 5.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

@SuppressLint("ViewConstructor")
final class MapCanvas extends FrameLayout {
    /**
     * Only tile overlays and the location dot are drawn, over this plain colour; the library's map
     * also draws its own base map beneath the overlays.
     */
    private static final int BACKGROUND = Color.rgb(0xEB, 0xE9, 0xE2);

    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ImageView myLocationButton;
    private GoogleMap map;
    private float lastTouchX;
    private float lastTouchY;

    MapCanvas(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND);
        dotPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));

        RelativeLayout controls = new RelativeLayout(context);
        View anchor = new View(context);
        anchor.setId(1);
        controls.addView(anchor, new RelativeLayout.LayoutParams(0, 0));
        myLocationButton = new ImageView(context);
        myLocationButton.setId(5);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(v -> moveToMyLocation());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocationButton, buttonParams);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    /** Called by the map whenever what it shows has changed. */
    void changed() {
        if (map != null) {
            myLocationButton.setVisibility(map.isMyLocationEnabled()
                    && map.getUiSettings().isMyLocationButtonEnabled() ? VISIBLE : GONE);
        }
        invalidate();
    }

    private float tileSize() {
        return 256f * getResources().getDisplayMetrics().density;
    }

    private float worldSize() {
        return (float) (tileSize() * Math.pow(2, map.zoom));
    }

    private float centerX() {
        return map.paddingLeft + (getWidth() - map.paddingLeft - map.paddingRight) / 2f;
    }

    private float centerY() {
        return map.paddingTop + (getHeight() - map.paddingTop - map.paddingBottom) / 2f;
    }

    private static double worldX(LatLng latLng, double world) {
        return (latLng.longitude + 180.0) / 360.0 * world;
    }

    private static double worldY(LatLng latLng, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latLng.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    private static LatLng fromWorld(double x, double y, double world) {
        double longitude = x / world * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / world;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        double world = worldSize();
        double cameraX = worldX(map.target, world);
        double cameraY = worldY(map.target, world);
        int level = (int) Math.floor(map.zoom);
        int count = 1 << level;
        double tile = world / count;
        int firstX = (int) Math.floor((cameraX - centerX()) / tile);
        int lastX = (int) Math.floor((cameraX + getWidth() - centerX()) / tile);
        int firstY = Math.max(0, (int) Math.floor((cameraY - centerY()) / tile));
        int lastY = Math.min(count - 1, (int) Math.floor((cameraY + getHeight() - centerY()) / tile));
        RectF dst = new RectF();
        for (TileOverlay overlay : map.tileOverlays.toArray(new TileOverlay[0])) {
            for (int y = firstY; y <= lastY; y++) {
                for (int x = firstX; x <= lastX; x++) {
                    Bitmap bitmap = overlay.getTileBitmap(Math.floorMod(x, count), y, level);
                    if (bitmap == null) {
                        continue;
                    }
                    float left = (float) (centerX() + x * tile - cameraX);
                    float top = (float) (centerY() + y * tile - cameraY);
                    dst.set(left, top, left + (float) tile, top + (float) tile);
                    canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, tilePaint);
                }
            }
        }
        // The dot comes from the newest last-known fix, read at each redraw, so it moves only when
        // something else makes the map redraw, not when a new fix arrives; the library's layer
        // follows location updates and also draws an accuracy circle.
        Location location = map.isMyLocationEnabled() ? lastKnownLocation() : null;
        if (location != null) {
            LatLng here = new LatLng(location.getLatitude(), location.getLongitude());
            float x = (float) (centerX() + worldX(here, world) - cameraX);
            float y = (float) (centerY() + worldY(here, world) - cameraY);
            canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, dotPaint);
        }
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    private void moveToMyLocation() {
        Location location = lastKnownLocation();
        if (location != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null || !map.getUiSettings().gesturesEnabled) {
            return false;
        }
        // Only a one-finger drag is handled, as a pan; while gestures are enabled the library's
        // map also zooms on pinch and double tap and can rotate and tilt, none of which happens
        // here.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                double world = worldSize();
                double x = worldX(map.target, world) - (event.getX() - lastTouchX);
                double y = Math.max(0, Math.min(world, worldY(map.target, world) - (event.getY() - lastTouchY)));
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                map.moveCamera(CameraUpdateFactory.newLatLng(fromWorld(x, y, world)));
                return true;
            default:
                return true;
        }
    }
}
