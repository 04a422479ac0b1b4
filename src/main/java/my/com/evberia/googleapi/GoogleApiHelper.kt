/*
 * Tracks the device location through Google Play services and keeps the latest fix, speed, bearing
 * and mock flag on a shared instance. initialize builds and connects the main client and creates
 * its LocationServicesHelper, and onConnected then starts updates. Every update passes through
 * mLocationCallback, which stores the fix, derives bearing and speed, and forwards the result to
 * two optional listeners. initializeNotification adds a second client and helper used only when
 * the main helper yields no client, and disconnectNotification tears that path down.
 */
package my.com.evberia.googleapi

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.Global
import my.com.evberia.tools.DialogHelper
import java.lang.ref.WeakReference

class GoogleApiHelper : Service(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Latest fix written by mLocationCallback; it is null before the first update.
     */
    var location: Location? = null

    /**
     * Metres per second from the latest fix, clamped at zero; it stays 0.0 until a second fix
     * arrives.
     */
    private var currentSpeed: Double? = 0.0

    private var mGoogleApiClient: GoogleApiClient? = null
    private var mGoogleNotify: GoogleApiClient? = null
    private var locationListener: LocationCallback? = null
    private var locationNotifyListener: LocationCallback? = null
    private var prevLocation: Location? = null

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    private var mFusedLocationNotifyClient: FusedLocationProviderClient? = null

    private var locationServicesHelper: LocationServicesHelper? = null
    private var locationNotificationHelper: LocationServicesHelper? = null
    private var alertDialog: AlertDialog? = null

    var global: Global? = null
    private var mContextRef: WeakReference<Context>? = null

    var isMock = false
        private set
    var isCanGetLocation: Boolean = false
        private set

    var azimut: Float = 0.toFloat()
        private set

    private var recentGPSLocationSegments: List<Pair<Location, Location>> = listOf()

    val isConnected: Boolean
        get() = if (mGoogleApiClient != null) {
            mGoogleApiClient!!.isConnected
        } else {
            false
        }

    /**
     * Get Last Recorded Location
     */
    val lastKnownLocation: Location?
        get() {
            // The stored fix is hidden unless the main client is connected, so before connecting
            // or after a disconnect this gives null even when a fix exists.
            return if (mGoogleApiClient != null) {
                if (mGoogleApiClient!!.isConnected) {
                    location
                } else {
                    null
                }
            } else {
                null
            }

        }

    /**
     * Can Get Location Services and Get Bearing of Driver
     */
    private val mLocationCallback = object : LocationCallback() {

        // Bearing and speed are derived only from the second fix on, since the first has no
        // previous point. A negative speed is clamped to 0.0.
        override fun onLocationResult(locationResult: LocationResult) {

            location = locationResult.lastLocation

            if (prevLocation != null) {

                getDriverBearing(prevLocation!!, locationResult.lastLocation)

                if (locationResult.lastLocation != null) {

                    if (prevLocation != null) {
                        currentSpeed = locationResult.lastLocation.speed.toDouble()
                    }

                    if (currentSpeed!! < 0.0) {
                        currentSpeed = 0.0
                    }

                }

            }

            // Saved so the next update measures bearing from this fix; a null fix makes the next
            // one count as the first again.
            prevLocation = location

            // Listeners run after the internal state is updated, so they can read speed and azimut
            // for this fix.
            locationListener?.onLocationResult(locationResult)

            locationNotifyListener?.onLocationResult(locationResult)

        }

    }

    /**
     * Order matters here. The context reference is set before connecting because
     * checkLocationSettings reads it in onConnected, and global must already be set or the GPS
     * dialog check is skipped.
     */
    @SuppressLint("MissingPermission")
    fun initialize(context: Context) {
        mContextRef = WeakReference(context)
        global?.let { checkLocationServices(it, context) }
        buildGoogleApiClient(context)
        connect()
        // onConnected reads this helper. If it is still null there, main updates do not start and
        // isCanGetLocation becomes false.
        locationServicesHelper = LocationServicesHelper(mLocationCallback, context)
    }

    private fun connect() {
        mGoogleApiClient?.connect()
    }

    private fun disconnect() {
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }

    @SuppressLint("MissingPermission")
    fun initializeNotification(ctx: Context) {
        // This client uses the same callbacks, so its connection also runs onConnected. Each
        // onConnected starts updates on the main helper, and on the notification helper only when
        // the main helper has not started. Both helpers deliver to mLocationCallback.
        mGoogleNotify = GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()

        mGoogleNotify?.connect()
        locationNotificationHelper = LocationServicesHelper(mLocationCallback, ctx)
    }

    fun addLocationListener(locationListener: LocationCallback?) {
        this.locationListener = locationListener
    }

    fun addLocationNotifyListener(locationListener: LocationCallback?) {
        this.locationNotifyListener = locationListener
    }

    fun removeLocationListener() {
        this.locationListener = null
    }

    fun disconnectNotification() {

        // Teardown runs only while the notification client is connected or connecting. Otherwise
        // nothing is released.
        if (mGoogleNotify != null && (mGoogleNotify!!.isConnected || mGoogleNotify!!.isConnecting)) {
            if (locationNotificationHelper != null) {
                locationNotificationHelper!!.stopLocationUpdates()
            }
            mGoogleNotify!!.disconnect()
            Log.e("here", "here")
            // Clearing these lets a later initializeNotification build a fresh client and helper.
            locationNotifyListener = null
            mFusedLocationNotifyClient = null
            locationNotificationHelper = null
            mGoogleNotify = null
        }
    }

    /**
     * Binding is not offered; returning null means no client can bind.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun buildGoogleApiClient(ctx: Context) {
        mGoogleApiClient = GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
    }

    /**
     * Returns true only on SUCCESS. For a resolvable error it shows the Play services dialog,
     * which needs ctx to be an Activity because of the cast.
     */
    private fun checkPlayServices(ctx: Context): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result = googleAPI.isGooglePlayServicesAvailable(ctx)
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(ctx as Activity, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST)?.show()
            }
            return false
        }
        return true
    }

    val speed: Double?
        get() = currentSpeed

    /**
     * Shows the GPS dialog when GPS or network location is off, but only while there is a current
     * activity and no dialog from this helper is already showing. Repeated calls therefore do not
     * stack dialogs.
     */
    private fun checkLocationServices(activity: Global, mContext: Context) {
        val lm = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!(lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
            if (activity.currentActivity != null){
                if (alertDialog == null || !alertDialog!!.isShowing){
                    alertDialog = DialogHelper.showGPSDialog(activity, mContext)
                }
            }

        }
    }

    /**
     * True only when both the GPS and network providers are on, the same test
     * checkLocationServices uses.
     */
    fun checkLocationMode(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Needs a non-null context: with null, the safe call gives null and the cast to
     * LocationManager throws.
     */
    fun checkGPS(context: Context?): Boolean {
        val lm = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return  lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * From API 18 the flag comes from the given fix and is left unchanged when location is null,
     * so the previous result is returned. Below that it reads the allow-mock setting, where any
     * value other than "0", even a missing one, counts as mock. Errors are reported and the stored
     * flag is returned.
     */
    fun checkMockUp(mContext: Context, location: Location?): Boolean {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (location != null) {
                    this.isMock = location.isFromMockProvider
                }
            } else {
                this.isMock = Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
            }

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(TAG, "checkMockUp: ${e.message}")
        }

        return this.isMock
    }

    /**
     * Runs for both the main and notification clients, since both register this object. Main
     * updates start whenever locationServicesHelper exists. The notification helper starts only
     * when the main one returned no client; otherwise mFusedLocationNotifyClient is set to null.
     */
    @SuppressLint("MissingPermission")
    override fun onConnected(bundle: Bundle?) {

        mFusedLocationClient = locationServicesHelper?.startLocationUpdates()
        isCanGetLocation = if (mFusedLocationClient != null) {
            checkLocationSettings()
        } else {
            false
        }

        mFusedLocationNotifyClient = if (mFusedLocationClient == null) {
            locationNotificationHelper?.startLocationUpdates()
        } else {
            null
        }

    }

    /**
     * Reconnects only the main client, even when the notification client was the one suspended.
     */
    override fun onConnectionSuspended(i: Int) {
        Log.d(TAG, "onConnectionSuspended: googleApiClient.connect()")
        mGoogleApiClient?.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "onConnectionFailed: connectionResult.toString() = $connectionResult")
    }


    /**
     * Returns false when no context is still referenced. From API 19 only high-accuracy mode
     * passes, and a missing setting leaves mode 0, which is off, so battery-saving, sensors-only
     * and off all give false. Older versions pass when any provider is listed as allowed.
     */
    private fun checkLocationSettings(): Boolean {

        mContextRef?.let { ref ->

            ref.get()?.let { context ->

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    var locationMode = 0

                    try {
                        locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)

                    } catch (ex : Settings.SettingNotFoundException) {
                        FirebaseCrashlytics.getInstance().recordException(ex)
                        Log.e("checkLocationSettings()", "${ex.message}")
                    }

                    return if (locationMode != 0) {
                        locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY

                    } else {
                        false
                    }

                } else {
                    val locationProviders = Settings.Secure.getString(context.contentResolver,
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
                    return if (!TextUtils.isEmpty(locationProviders)) {
                        true
                    } else {
                        false
                    }
                }

            }

        }

        return false

    }

    private fun getDriverBearing(prevLocation: Location, currLocation: Location) {
        // bearingTo gives degrees east of true north in -180 to 180, which are converted here to
        // radians; for example, 90 degrees becomes about 1.5708, so azimut holds radians.
        val angleRad = Math.toRadians(prevLocation.bearingTo(currLocation).toDouble())
        this.azimut =  angleRad.toFloat()
    }


    companion object {
        private const val TAG = "GoogleApiHelper"

        private val ISENABLEMOCK = false

        private const val PLAY_SERVICES_RESOLUTION_REQUEST = 9000

        private var mInstance: GoogleApiHelper? = null

        /**
         * Created on first read with the plain constructor, so the caller must set global and call
         * initialize. The setter may replace the instance or set null, after which the next read
         * creates a new instance.
         */
        var instance: GoogleApiHelper?
            get() {
                if (mInstance == null) {
                    mInstance = GoogleApiHelper()
                }
                return mInstance
            }
            set(instance) {
                mInstance = instance
            }

        /**
         * Java-style form of instance, for the callers written that way. The JVM name differs so it
         * does not clash with the getter of instance.
         */
        @JvmName("getInstanceOrCreate")
        fun getInstance(): GoogleApiHelper? = instance
    }

}
