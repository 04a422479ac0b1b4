// Stand-in for Play services' com.google.android.gms.location.LocationCallback
// (play-services-location, whose fused provider is the Play services app that no machine here
// has): receives the fixes of FusedLocationProviderClient.requestLocationUpdates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
