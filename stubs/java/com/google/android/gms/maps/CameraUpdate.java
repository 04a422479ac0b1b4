// Stand-in for Play services' com.google.android.gms.maps.CameraUpdate (play-services-maps, whose
// map is drawn by the Play services app that no machine here has): a new camera target, with a new
// zoom or keeping the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
