/*
 * Runs the driver login sequence for the app. login starts and binds the alarm foreground service.
 * When the binding connects, and after a three-second delay, getDriverProfile collects device
 * details and the stored login ID and device key. CheckInternetConnection then repeats until the
 * network answers, reads the last known location, rejects mock locations and starts LoginOnServer.
 * LoginOnServer sends the login request, copies the returned profile into this object and saves
 * the login ID and device key to shared preferences and the profile database. Its main-thread step
 * either shows an account, credit, reminder or update dialog, or loads the driver photo and
 * continues to the main screen. The steps share state only through fields of this one instance,
 * which the background tasks reach through weak references; the context is held weakly too.
 */
package my.com.evberia.cls

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID
import my.com.evberia.ActMain
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.googleapi.GeoAddr
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.listener.RequestAdsKeyListener
import my.com.evberia.model.ResponseAdsKey
import my.com.evberia.obj.ObjProfile
import com.bumptech.glide.request.target.CustomTarget
import my.com.evberia.tools.DialogHelper

/**
 * Holds the logged-in driver's profile and the flags that carry results from the background login
 * tasks to their main-thread steps. Callers reach it through the lazily created companion
 * instance.
 */
class ClsLogin {

    companion object {
        private var mInstance: ClsLogin? = null
        val TAG = ClsLogin::class.java.simpleName
        /**
         * The getter creates a ClsLogin on first access. Assigning null drops the current one, so
         * the next read builds a fresh, empty instance with all flags back at their defaults.
         */
        var instance: ClsLogin?
            get() {
                if (mInstance == null) {
                    mInstance = ClsLogin()
                }
                return mInstance
            }
            set(instance) {
                ClsLogin.mInstance = instance
            }

        /**
         * Java-style form of instance, for the callers written that way. The JVM name differs so it
         * does not clash with the getter of instance.
         */
        @JvmName("getInstanceOrCreate")
        fun getInstance(): ClsLogin? = instance

        /**
         * Timeout in milliseconds passed to isInternetConnected on each connectivity check.
         */
        private const val CONNECTION_TIMEOUT_MILISEC = 5000
    }

    /**
     * Supplies the current activity and is passed to every dialog. Both tasks' onPostExecute do
     * nothing while it is null, so it must be set before login runs.
     */
    var global: Global? = null

    /**
     * The public profile fields below are filled by LoginOnServer from the server reply. Most are
     * overwritten only when the reply value is non-null, so earlier values survive a reply that
     * leaves them out.
     */
    var creditBalance: String? = ""
    var driverName: String? = ""
    var taxiNo: String? = null
    var taxiEVPNo: String? = null
    var driverVehicleColor: String? = null
    var bankAccountOwner: String? = null
    var driverRECID: String? = null
    var onlineStatus: Boolean = false
    var walletBalance: String? = null
    var weeklyTrip: String? = null
    var minWalletTopUp: String? = null
    var minWalletCashOut: String? = null
    var driverImgBitmap: Bitmap? = null
    var isPrivate: Boolean = false
    var taxiProductType = ""
    var sosContact = ""
    var isLowCredit: Boolean = false
    var isUnlimitedBalance: Boolean = false
    var isShowImei: Boolean = false
    /**
     * These three are copied from every reply with ret "1", with no null check.
     */
    var intReminderCount: Int = 0
    var blnIsForceUpdate: Boolean = false
    var blnEnableAutoLock: Boolean = false
    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Cleared by login, then set once the update dialog is shown, so each login call shows that
     * dialog at most once.
     */
    private var mblnIsDialogCreated: Boolean = false
    private val clsCommonFunction: ClsCommonFunction = ClsCommonFunction()
    private var mAlarm: ClsAlarmService? = null
    /**
     * True only between onServiceConnected and the first unbindService or disconnect. It keeps
     * unbindService from unbinding twice.
     */
    private var mBounded: Boolean = false
    /**
     * Weak so that a finished activity can be collected. Every step checks get() before it uses
     * the context.
     */
    private var mContextRef: WeakReference<Context>? = null
    private val clsWebService: ClsWebService = ClsWebService()
    /**
     * Sent as coordinates when no location update happens before LoginOnServer runs.
     */
    private var mstrLongitude: String = "0.0"
    private var mstrLatitude: String = "0.0"
    private var mstrState: String = ""
    private var mstrAccStatus: String? = ""
    /**
     * The flags from here to mstrLatestVersion are written in LoginOnServer.doInBackground and
     * read in its onPostExecute.
     */
    private var mblnIsPaymentReminder: Boolean = false
    private var mstrPaymentReminder: String? = ""
    var isLoginErr: Boolean = false
    private var mblnIsNoLimit: Boolean = false
    private var mblnConnectServerErr: Boolean = false
    private var mblnDeviceKeyNotMatch: Boolean = false
    private var mblnIsValidLogin: Boolean = false //IsValidAccount
    private var mblnCreditNotEnough: Boolean = false
    private var mblnIsActiveInternet: Boolean = false
    private var mblnPromptLatestVersion: Boolean = false
    private var mstrLatestVersion: String? = ""

    var loginID: String? = ""
    private var mstrDeviceKey: String? = ""
    private val mstrPassword: String = ""
    /**
     * Starts as "0" and is replaced from preferences or the profile database. After any server
     * reply that has a ret value, the preferences store "1".
     */
    private var mstrIsAutoLogin: String? = "0"
    private var mstrVersion: String = ""
    private var mstrDeviceName: String = ""
    val platform: String = "Android"
    private var mstrUUID: String = ""
    private val mstrIP: String = ""
    private var mstrAppVersion: String = ""
    private var mstrLanguage: String = ""
    /**
     * Sent as-is in the login request. It is never assigned in this class.
     */
    var mstrRegID: String = ""
    private var mstrTaxiType: String = ""
    private var mstrTaxiModel: String = ""
    private var driverImg: String? = ""
    var driverEmail: String? = ""
    var driverContact: String? = ""
    var driverBankAccount: String? = ""
    var driverBankName: String? = ""
    var driverICNo = ""

    /**
     * Connection callbacks for the alarm service. Binding is what moves the login flow forward.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(
            name: ComponentName,
            service: IBinder
        ) {
            mBounded = true
            val mLocalBinder = service as ClsAlarmService.LocalBinder
            // The local binder gives direct access to the service object, so later steps can call
            // showInternetDialog and set state on it.
            mAlarm = mLocalBinder.alarmServiceInstance

            // After three seconds, getDriverProfile runs first, so the device key and device
            // details are ready before the connectivity check can start LoginOnServer.
            Handler().postDelayed(Runnable {
                getDriverProfile()
                CheckInternetConnection(this@ClsLogin).execute()
            }, 3000)
        }

        // Clears the service reference. Later calls through mAlarm then do nothing because of the
        // safe-call operator.
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            mAlarm = null
        }
    }

    /**
     * Entry point of the login flow. It returns at once, and the rest runs from the service
     * connection callback.
     */
    fun login(context: Context) {
        try {
            mContextRef = WeakReference(context)
            // Lets a new login show the update prompt again.
            mblnIsDialogCreated = false

            val startIntent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            startIntent.setClass(context, ClsAlarmService::class.java)
            // From Android O on, a service started while the app may be in the background must be
            // started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent)
            } else {
                context.startService(startIntent)
            }
            // Binding as well as starting is what triggers onServiceConnected. BIND_IMPORTANT
            // raises the service's priority to that of the client.
            context.bindService(startIntent, mConnection, Context.BIND_IMPORTANT)
        } catch (ex: Exception) {
            // Any failure here only gets logged and recorded. The flow then never reaches
            // getDriverProfile.
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(this::class.java.simpleName, "Login: ${ex.message}")
        }
    }

    /**
     * Asks the web service for ad keys, and on success appends each Google ads key to the global
     * list without clearing earlier entries.
     */
    fun getAdsKey(context: Context) {
        clsWebService.requestAdsKeys(context, object : RequestAdsKeyListener {
            override fun onError(exception: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                Log.e(this::class.java.simpleName, exception.message.toString(), exception)
            }

            override fun onResponse(responseAdsKey: ResponseAdsKey) {
                // If global is null, the keys are dropped without notice.
                responseAdsKey.getGoogleAdsKey().forEach {
                    global?.googleAdsKeys?.add(it)
                }

                val applicationInfo: ApplicationInfo = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                val metaData: Bundle = applicationInfo.metaData
                try {
                    metaData.putString(
                        "com.google.android.gms.ads.APPLICATION_ID",
                        responseAdsKey.getProjectKey()
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.e(TAG, "Failed to load meta-data, NameNotFound: ${e.message}")
                } catch (e: NullPointerException) {
                    Log.e(TAG, "Failed to load meta-data, NullPointer: ${e.message}")
                }
            }

            // A reply that carries only an error message is logged and nothing else.
            override fun onResponseWithError(errMsg: String) {
                Log.e(this::class.java.simpleName, errMsg)
            }

        })
    }

    /**
     * Ends the login flow unless the maps screen is already current. It unbinds the service, then
     * asks ActMain to request permissions; the cast requires that the stored context be an
     * ActMain.
     */
    private fun goToMain() {
        if (global?.getCurrentActivity() !is MapsActivity) {
            unbindService()
            (mContextRef?.get() as ActMain).requestPermission()
        }
    }

    /**
     * Gathers device details and decides the device key. The order of sources is: shared
     * preferences, but only when a login ID is stored there; otherwise the saved profile row; then
     * the phone UUID; finally a random UUID. Each fallback also copies the key into mstrUUID. For
     * example, with no stored login and no profile row the key stays empty and becomes the phone
     * UUID. If that is empty as well, a random UUID is used.
     */
    private fun getDriverProfile() {
        try {
            mstrVersion = clsCommonFunction.getDeviceVersion()
            mstrDeviceName = clsCommonFunction.getDeviceName()
            mstrUUID = clsCommonFunction.getPhoneUUID(mContextRef?.get())
            mstrLanguage = clsCommonFunction.language
            mstrAppVersion = clsCommonFunction.getAppVersion(mContextRef?.get())

            val sharedPreferences: SharedPreferences? =
                mContextRef?.get()?.getSharedPreferences("SHAREPRE_PROFILE", Context.MODE_PRIVATE)
            loginID = sharedPreferences?.getString("LoginID", "")
            // The auto-login flag and device key are read from preferences only when a login ID is
            // stored there.
            if (loginID != null && loginID!!.isNotEmpty()) {
                mstrIsAutoLogin = sharedPreferences?.getString("IsAutoLogin", "0")
                mstrDeviceKey = sharedPreferences?.getString("DeviceKey", "")
            } else {
                // The database handler is closed right after reading, so only the returned profile
                // object is used afterwards.
                val dbHandler = mContextRef?.get()?.let { ClsDatabaseHandler(it) }
                val profile = dbHandler?.profile
                dbHandler?.close()
                if (profile?.loginID != null) {
                    mstrIsAutoLogin = profile.isLogin.toString()
                    mstrDeviceKey = profile.devicePassKey
                }
            }

            // Null and "0" both count as "no key", so the checks below that only test for empty
            // handle them.
            if (mstrDeviceKey == null || mstrDeviceKey == "0") mstrDeviceKey = ""
            if (mstrDeviceKey!!.isEmpty()) {
                mContextRef?.get()?.let {
                    mstrDeviceKey = clsCommonFunction.getPhoneUUID(it)
                    mstrUUID = mstrDeviceKey.toString()
                }
            }
            // The last resort, so the key is never empty when this method finishes without an
            // exception.
            if (mstrDeviceKey!!.isEmpty()) {
                mstrDeviceKey = UUID.randomUUID().toString()
                mstrUUID = mstrDeviceKey.toString()
            }
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(this::class.java.simpleName, ex.message.toString(), ex)
        }
    }

    /**
     * Loads the driver photo into driverImgBitmap before leaving for the main screen. The flow
     * continues whether or not the image loads, and skips the load when the context is not
     * ActMain.
     */
    private fun loadDriverProfile(context: Context) {
        if (context is ActMain) {
            // Glide refuses to start a load for a destroyed activity. A finishing activity that is
            // destroyed, or on an SDK at or below Jelly Bean MR1, therefore skips the image and
            // goes straight on.
            if (context.isFinishing && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || context.isDestroyed)) {
                goToMain()
                return
            }

            // The photo is circle-cropped and resized to 200 by 200 pixels, with the default
            // profile drawable shown while loading.
            Glide.with(context)
                .asBitmap()
                .load(driverImg)
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.default_profile).override(200, 200))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        driverImgBitmap = resource
                        goToMain()
                    }

                    // Nothing is released here, so driverImgBitmap keeps its reference after Glide
                    // clears the target.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    // A failed load still continues the flow, without a bitmap.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        goToMain()
                    }
                })
        } else {
            goToMain()
        }
    }

    /**
     * Unbinds only while bound, and clears the flag first so a second call does nothing. Nothing
     * happens if the context has already been collected.
     */
    fun unbindService() {
        if (mBounded) {
            mBounded = false
            mContextRef?.get()?.unbindService(mConnection)
        }
    }

    /**
     * Checks network access off the main thread. It holds ClsLogin weakly so that a pending task
     * does not keep it alive.
     */
    private class CheckInternetConnection(clsLogin: ClsLogin) : AsyncTask<String, Void, String>() {
        private val mLoginRef: WeakReference<ClsLogin> = WeakReference(clsLogin)

        /**
         * The check's outcome goes into mblnIsActiveInternet, not into the returned string. If the
         * check throws, the flag keeps its previous value.
         */
        override fun doInBackground(vararg params: String): String {
            val clsLogin: ClsLogin? = mLoginRef.get()
            if (clsLogin != null && clsLogin.mContextRef != null && clsLogin.mContextRef!!.get() != null) {
                try {
                    clsLogin.mblnIsActiveInternet = clsLogin.clsCommonFunction.isInternetConnected(
                        clsLogin.mContextRef?.get()!!, "", 0, CONNECTION_TIMEOUT_MILISEC
                    )
                } catch (ex: Exception) {
                    Log.e("checkInternetConnection", ex.message.toString())
                }
            }
            return ""
        }

        /**
         * Without internet it marks a server error, shows the service's internet dialog and starts
         * another check at once, repeating until a check succeeds. With internet it moves on to
         * location and then login.
         */
        override fun onPostExecute(result: String) {
            val clsLogin: ClsLogin? = mLoginRef.get()
            if (clsLogin != null && clsLogin.global != null && clsLogin.mContextRef?.get() != null) {
                if (!mLoginRef.get()!!.mblnIsActiveInternet) {
                    mLoginRef.get()!!.mblnConnectServerErr = true
                    mLoginRef.get()?.mAlarm?.showInternetDialog(clsLogin.mContextRef!!.get()!!)
                    CheckInternetConnection(mLoginRef.get()!!).execute()
                } else {
                    // Without fine or coarse location permission the flow stops here, and
                    // LoginOnServer is never started.
                    if (ActivityCompat.checkSelfPermission(
                            clsLogin.mContextRef?.get()!!,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                            clsLogin.mContextRef?.get()!!,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                    // The success listener is tied to the current activity, so Play services drops
                    // it when that activity stops, and the login does not start then.
                    clsLogin.mFusedLocationClient = LocationServices.getFusedLocationProviderClient(clsLogin.mContextRef?.get()!!)
                    clsLogin.mFusedLocationClient?.lastLocation?.addOnSuccessListener(
                        clsLogin.global?.getCurrentActivity()!!,
                        OnSuccessListener { location: Location? ->
                            if (GoogleApiHelper.getInstance() != null && !clsLogin.global?.getCurrentActivity()?.isFinishing!!) {
                                // A location reported as mocked ends in a close-app dialog and
                                // never reaches LoginOnServer.
                                if (!GoogleApiHelper.getInstance()!!.checkMockUp(
                                        clsLogin.mContextRef?.get()!!,
                                        location
                                    )
                                ) {
                                    // When location cannot be obtained, the coordinates and state
                                    // keep their previous values. The login request is still sent.
                                    if (GoogleApiHelper.getInstance()!!.isCanGetLocation) {
                                        GeoAddr.instance?.global = clsLogin.global
                                        GeoAddr.instance?.getRevGeocodeAddr()
                                        clsLogin.mstrLongitude = location?.longitude.toString()
                                        clsLogin.mstrLatitude = location?.latitude.toString()
                                        // The driver's state is replaced only when the reverse
                                        // geocoder has one, then passed to the alarm service.
                                        if (GeoAddr.instance?.driverState != null) {
                                            clsLogin.mstrState = GeoAddr.instance?.driverState!!
                                        }
                                        clsLogin.mAlarm?.state = clsLogin.mstrState
                                    }
                                    // Runs on the thread pool rather than through execute, so it
                                    // does not wait behind other tasks on AsyncTask's serial
                                    // executor.
                                    LoginOnServer(clsLogin).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                                } else {
                                    DialogHelper.showCloseAppMessage(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        clsLogin.mContextRef!!.get()!!.getString(R.string.msg_mockup_title),
                                        clsLogin.mContextRef!!.get()!!.getString(R.string.msg_mockup_message),
                                        false
                                    )
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Sends the login request and turns the reply into this object's profile fields and flags.
     * onPostExecute then decides which dialog, if any, to show.
     */
    private class LoginOnServer(clsLogin: ClsLogin) : AsyncTask<String?, Void, String>() {
        private val mLoginRef: WeakReference<ClsLogin> = WeakReference(clsLogin)
        /**
         * Returned when the reply has no ret value, which sends the flow back to the connectivity
         * check.
         */
        internal var strResult = "Failed"

        override fun doInBackground(vararg placesURL: String?): String {
            val clsLogin: ClsLogin? = mLoginRef.get()
            if (clsLogin != null && clsLogin.mContextRef != null && clsLogin.mContextRef!!.get() != null) {
                try {

                    var objProfile: ObjProfile? = null
                    // Set before the request and cleared only when ret is "1". Any other reply
                    // therefore returns "Failed" and restarts the connectivity loop.
                    mLoginRef.get()!!.mblnConnectServerErr = true
                    // Repeats the device-key fallback in case getDriverProfile left it empty:
                    // phone UUID, then the stored UUID, then a random UUID.
                    if (clsLogin.mstrDeviceKey != null) {
                        if (clsLogin.mstrDeviceKey!!.isEmpty()) clsLogin.mstrDeviceKey =
                            mLoginRef.get()!!.clsCommonFunction.getPhoneUUID(mLoginRef.get()!!.mContextRef!!.get()!!)
                        if (clsLogin.mstrDeviceKey!!.isEmpty()) clsLogin.mstrDeviceKey =
                            clsLogin.mstrUUID
                        if (clsLogin.mstrDeviceKey == null) clsLogin.mstrDeviceKey = ""
                        if (clsLogin.mstrDeviceKey!!.isEmpty()) clsLogin.mstrDeviceKey =
                            UUID.randomUUID().toString()
                    }

                    // The device key is passed in two argument positions. The coordinates and
                    // state are whatever CheckInternetConnection last stored.
                    objProfile = clsLogin.clsWebService.taxiLoginRequest(
                        clsLogin.mstrDeviceKey,
                        clsLogin.mstrLongitude,
                        clsLogin.mstrLatitude,
                        clsLogin.mstrDeviceName,
                        clsLogin.platform,
                        clsLogin.mstrUUID,
                        clsLogin.mstrVersion,
                        clsLogin.mstrState,
                        clsLogin.mstrIP,
                        clsLogin.mstrAppVersion,
                        clsLogin.mstrDeviceKey,
                        clsLogin.mstrIsAutoLogin,
                        clsLogin.mstrRegID,
                        clsLogin.driverVehicleColor,
                        clsLogin.bankAccountOwner
                    )

                    // A null profile or a missing ret makes no changes to state and leads to a
                    // retry.
                    if (objProfile?.ret != null) {
                        // Starts as valid. The status, device-key and driver-name checks below can
                        // each clear it.
                        mLoginRef.get()!!.mblnIsValidLogin = true
                        if (objProfile.ret == "1") {
                            mLoginRef.get()!!.mblnConnectServerErr = false
                        }
                        if (mLoginRef.get()!!.mblnConnectServerErr) {
                            return "Failed"
                        }
                        if (objProfile.ret == "1") {
                            // A non-empty app version in the reply turns on the update prompt.
                            if (objProfile.appVersion != null && objProfile.appVersion!!.isNotEmpty()) {
                                mLoginRef.get()!!.mblnPromptLatestVersion = true
                                mLoginRef.get()!!.mstrLatestVersion = objProfile.appVersion
                            }

                            clsLogin.mstrAccStatus = objProfile.status
                            clsLogin.loginID = objProfile.loginID
                            clsLogin.mstrTaxiType = objProfile.taxiType
                            clsLogin.mstrTaxiModel = objProfile.taxiModel
                            mLoginRef.get()?.isPrivate = objProfile.isPrivate

                            if (clsLogin.mstrAccStatus != null) {
                                // Status "K", compared case-insensitively, without a new device
                                // key marks a device-key mismatch. The next check would mark the
                                // login invalid anyway.
                                if (!objProfile.isNewDeviceKey &&
                                    clsLogin.mstrAccStatus!!.uppercase(Locale.getDefault()) == "K"
                                ) {
                                    clsLogin.mblnIsValidLogin = false
                                    clsLogin.mblnDeviceKeyNotMatch = true
                                }
                            }

                            // Only status "A" is valid. For example, "I" makes the login invalid,
                            // and onPostExecute shows the inactive-account dialog.
                            if (clsLogin.mstrAccStatus != "A") clsLogin.mblnIsValidLogin =
                                false

                            if (objProfile.driverName == null) clsLogin.mblnIsValidLogin =
                                false else clsLogin.driverName = objProfile.driverName

                            if (objProfile.paymentReminder != null && objProfile.paymentReminder!!.isNotEmpty()) {
                                clsLogin.mblnIsPaymentReminder = true
                                clsLogin.mstrPaymentReminder = objProfile.paymentReminder
                            }

                            // The no-limit flag is the string "TRUE" in any letter case. It also
                            // exempts the driver from the zero-credit check below.
                            if (objProfile.isNoLimitToken != null && objProfile.isNoLimitToken!!.uppercase(
                                    Locale.ENGLISH
                                ) == "TRUE"
                            ) {
                                clsLogin.mblnIsNoLimit = true
                                clsLogin.isUnlimitedBalance = true
                            }

                            val credit = objProfile.credit?.toDouble()
                            clsLogin.creditBalance = objProfile.credit
                            clsLogin.taxiProductType = objProfile.taxiProductType
                            clsLogin.sosContact = objProfile.sosContact

                            if (objProfile.driverImage != null) clsLogin.driverImg =
                                objProfile.driverImage
                            if (objProfile.driverEmail != null) clsLogin.driverEmail =
                                objProfile.driverEmail
                            if (objProfile.driverContact != null) clsLogin.driverContact =
                                objProfile.driverContact
                            if (objProfile.bankAccount != null) clsLogin.driverBankAccount =
                                objProfile.bankAccount
                            if (objProfile.bankName != null) clsLogin.driverBankName =
                                objProfile.bankName
                            if (objProfile.walletBalance != null) clsLogin.walletBalance =
                                objProfile.walletBalance
                            if (objProfile.minWalletTopUp != null) clsLogin.minWalletTopUp =
                                objProfile.minWalletTopUp
                            if (objProfile.minWalletCashOut != null) clsLogin.minWalletCashOut =
                                objProfile.minWalletCashOut
                            if (objProfile.driverVehicleOwner != null) clsLogin.driverVehicleColor =
                                objProfile.driverVehicleOwner
                            if (objProfile.bankAccountOwner != null) clsLogin.bankAccountOwner =
                                objProfile.bankAccountOwner
                            clsLogin.intReminderCount = objProfile.intReminderCount
                            clsLogin.blnIsForceUpdate = objProfile.blnIsForceUpdate
                            clsLogin.blnEnableAutoLock = objProfile.enableAutoLock
                            clsLogin.taxiEVPNo = objProfile.driverEVPNo

                            // Only an exact zero counts as not enough credit. For example, "0.00"
                            // parses to 0.0 and sets the flag, while "12.50" does not; with the
                            // no-limit flag set, neither does.
                            if (!clsLogin.mblnIsNoLimit && credit == 0.0) {
                                clsLogin.mblnCreditNotEnough = true
                            }
                        }

                        // For any reply with a ret value, the preferences are rewritten with
                        // auto-login "1", and every profile row is deleted before a valid login
                        // adds one back.
                        val dbHandler = mLoginRef.get()!!.mContextRef!!.get()?.let { ClsDatabaseHandler(it) }
                        val editor: SharedPreferences.Editor =
                            this.mLoginRef.get()!!.mContextRef!!.get()!!
                                .getSharedPreferences("SHAREPRE_PROFILE", Context.MODE_PRIVATE).edit()
                        editor.putString("LoginID", clsLogin.loginID)
                        editor.putString("strPassword", clsLogin.mstrPassword)
                        editor.putString("IsAutoLogin", "1")
                        editor.putString("DeviceKey", clsLogin.mstrDeviceKey)
                        editor.apply()
                        dbHandler?.deleteAllProfile()

                        // A valid login saves the reply as the single profile row, with the local
                        // login ID, device key, taxi type and model. An invalid one clears the
                        // cached identifiers.
                        if (mLoginRef.get()!!.mblnIsValidLogin) {
                            objProfile!!.loginID = clsLogin.loginID
                            objProfile.isLogin = 1
                            objProfile.password = clsLogin.mstrPassword
                            objProfile.devicePassKey = clsLogin.mstrDeviceKey
                            objProfile.taxiModel = clsLogin.mstrTaxiModel
                            objProfile.taxiType = clsLogin.mstrTaxiType

                            clsLogin.driverRECID = objProfile.driverRECID
                            clsLogin.taxiNo = objProfile.taxiNo
                            clsLogin.taxiEVPNo = objProfile.driverEVPNo

                            // A null driver record ID throws here before the row is added. The
                            // catch below logs it, and the task reports "Success".
                            GeoAddr.instance?.driverId = objProfile.driverRECID!!
                            dbHandler?.addProfile(objProfile)
                        } else {
                            clsLogin.loginID = null
                            clsLogin.driverRECID = null
                            clsLogin.taxiNo = null
                            clsLogin.taxiEVPNo = null
                        }
                        dbHandler?.close()
                    } else {
                        return strResult
                    }
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    Log.e(this::class.java.simpleName, ex.message.toString(), ex)
                }
            }
            // Also returned after a caught exception or when the context is gone, so onPostExecute
            // then works from whatever flags were set.
            return "Success"
        }

        /**
         * Runs on the main thread and picks exactly one path: retry, a blocking account dialog,
         * alert dialogs, the update dialog, or loading the driver profile.
         */
        override fun onPostExecute(result: String) {
            val clsLogin: ClsLogin? = mLoginRef.get()
            if (clsLogin != null && clsLogin.global != null && clsLogin.mContextRef?.get() != null) {
                try {
                    if (result == "Failed") {
                        // Starts the whole loop again: connectivity, then location, then login.
                        CheckInternetConnection(mLoginRef.get()!!).execute()
                    } else {
                        var mblExecuteLoadDP = true
                        val strAlertTitle = clsLogin.mContextRef!!.get()!!.getString(R.string.alert)

                        mLoginRef.get()?.isShowImei = false
                        mLoginRef.get()?.isLoginErr = false
                        // A server error that reached this point shows nothing and does not
                        // continue.
                        if (!mLoginRef.get()!!.mblnConnectServerErr) {
                            if (!mLoginRef.get()!!.mblnIsValidLogin) {
                                // Statuses "I", "M" and "R" each get their own message. Any other
                                // invalid case shows a message built from the phone UUID, device
                                // ID, app version and build. All of them use the close-app dialog.
                                if (clsLogin.mstrAccStatus == "I") {
                                    val strMessage =
                                        clsLogin.mContextRef!!.get()!!.resources.getString(R.string.msg_inactive_account)
                                    DialogHelper.showCloseAppMessage(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        clsLogin.mContextRef!!.get()!!.getString(R.string.unable_proceed_title),
                                        strMessage,
                                        false
                                    )
                                } else if (clsLogin.mstrAccStatus == "M") {
                                    val strMessage =
                                        clsLogin.mContextRef!!.get()!!.resources.getString(R.string.msg_temp_suspend_account)
                                    DialogHelper.showCloseAppMessage(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        clsLogin.mContextRef!!.get()!!.getString(R.string.unable_proceed_title),
                                        strMessage,
                                        false
                                    )
                                } else if (clsLogin.mstrAccStatus == "R") {
                                    val strMessage =
                                        clsLogin.mContextRef!!.get()!!.resources.getString(R.string.msg_suspend_account)
                                    DialogHelper.showCloseAppMessage(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        clsLogin.mContextRef!!.get()!!.getString(R.string.unable_proceed_title),
                                        strMessage,
                                        false
                                    )
                                } else {
                                    val strMessage = clsLogin.mContextRef!!.get()!!.resources.getString(
                                        R.string.unable_proceed_msg,
                                        clsLogin.clsCommonFunction.getPhoneUUID(clsLogin.mContextRef!!.get()!!),
                                        clsLogin.clsCommonFunction.getDeviceID(clsLogin.mContextRef!!.get()!!),
                                        clsLogin.clsCommonFunction.getAppVersion(clsLogin.mContextRef!!.get()!!),
                                        clsLogin.clsCommonFunction.getAppBuild(clsLogin.mContextRef!!.get()!!).toString()
                                    )
                                    DialogHelper.showCloseAppMessage(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        clsLogin.mContextRef!!.get()!!.getString(R.string.unable_proceed_title),
                                        strMessage,
                                        false
                                    )
                                }
                                mblExecuteLoadDP = false
                            } else {
                                // The credit alert and the payment reminder can both be shown.
                                // Each one stops the automatic profile load here.
                                if (mLoginRef.get()!!.mblnCreditNotEnough) {
                                    var strMessage =
                                        clsLogin.mContextRef!!.get()!!.resources.getString(R.string.msg_credit_alert)
                                    DialogHelper.showAlertMessageToMain(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        strAlertTitle,
                                        strMessage
                                    )
                                    mblExecuteLoadDP = false
                                }
                                if (mLoginRef.get()!!.mblnIsPaymentReminder) {
                                    val strMessage = mLoginRef.get()!!.mstrPaymentReminder!!
                                    DialogHelper.showAlertMessageToMain(
                                        clsLogin.global!!,
                                        clsLogin.mContextRef!!.get()!!,
                                        strAlertTitle,
                                        strMessage
                                    )
                                    mblExecuteLoadDP = false
                                }
                                // The update dialog appears only when ActMain is the current
                                // activity and none has been created during this login. Even when
                                // it is not shown, the automatic profile load is skipped.
                                if (mLoginRef.get()!!.mblnPromptLatestVersion) {
                                    if (clsLogin.global!!.getCurrentActivityClass() ==
                                        "ActMain" &&
                                        !clsLogin.mblnIsDialogCreated
                                    ) {
                                        clsLogin.mblnIsDialogCreated = true

                                        val strMessage =
                                            clsLogin.mContextRef!!.get()!!.getString(R.string.msg_latest_version)
                                        // An optional update replaces the negative button's
                                        // handler, so that dismissing the dialog continues to
                                        // loadDriverProfile. A forced update offers no such
                                        // continuation.
                                        if (!clsLogin.blnIsForceUpdate) {
                                            val dialog: AlertDialog = DialogHelper.showLatestVersion(
                                                clsLogin.global!!,
                                                clsLogin.mContextRef!!.get()!!,
                                                strAlertTitle,
                                                strMessage
                                            )
                                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                                .setOnClickListener { v: View? ->
                                                    if (dialog.isShowing) dialog.dismiss()
                                                    mLoginRef.get()!!.loadDriverProfile(clsLogin.mContextRef!!.get()!!)
                                                }
                                        } else {
                                            DialogHelper.showForceUpdate(
                                                clsLogin.global!!,
                                                clsLogin.mContextRef!!.get()!!,
                                                strAlertTitle,
                                                strMessage
                                            )
                                        }
                                    }
                                    // the profile is loaded from the update dialog instead
                                    mblExecuteLoadDP = false
                                }// prompt update
                                // Reached only when none of the dialogs above took over the flow.
                                if (mblExecuteLoadDP)
                                    mLoginRef.get()!!.loadDriverProfile(clsLogin.mContextRef!!.get()!!)
                            }// valid account
                        }
                    }// valid login
                } catch (ex: Exception) {
                    // Any exception here is recorded and logged, and the flow stops without a
                    // dialog or navigation.
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    Log.e(this::class.java.simpleName, "onPostExecute: $ex")
                }
            }
        }
    }
}
