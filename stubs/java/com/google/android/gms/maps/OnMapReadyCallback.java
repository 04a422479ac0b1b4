// Stand-in for Play services' com.google.android.gms.maps.OnMapReadyCallback (play-services-maps,
// whose map is drawn by the Play services app that no machine here has).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
