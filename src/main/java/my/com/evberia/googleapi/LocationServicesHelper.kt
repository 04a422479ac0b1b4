package my.com.evberia.googleapi

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import java.lang.ref.WeakReference

/**
 * Starts and stops high-accuracy fused location updates for one callback. GoogleApiHelper keeps
 * one per client and starts it once that client has connected. The context is held weakly, like
 * GoogleApiHelper's own.
 */
class LocationServicesHelper(private val locationCallback: LocationCallback, context: Context) {

    private val mContextRef: WeakReference<Context> = WeakReference(context)
    private var mFusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Returns the client that delivers the updates on the main thread, or null when nothing
     * started: the context is gone or fine location is not granted.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(): FusedLocationProviderClient? {
        val context = mContextRef.get() ?: return null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val locationRequest = LocationRequest.create()
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_UPDATE_INTERVAL)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val client = LocationServices.getFusedLocationProviderClient(context)
        client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        mFusedLocationClient = client
        return client
    }

    /**
     * Does nothing when the updates were never started.
     */
    fun stopLocationUpdates() {
        mFusedLocationClient?.removeLocationUpdates(locationCallback)
        mFusedLocationClient = null
    }

    companion object {
        /**
         * Milliseconds. Matches the 5 s order polling, which reads the latest location.
         */
        private const val UPDATE_INTERVAL = 5000L
        private const val FASTEST_UPDATE_INTERVAL = 1000L
    }
}
