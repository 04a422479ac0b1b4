/*
 * Runs the driver app's background polling from a foreground service. A worker thread sleeps 5
 * seconds between passes, skips any pass where the last location is mocked, and otherwise calls
 * runAlarm. runAlarm manages a wake lock, ages pending orders on the main thread and checks
 * connectivity, then hands off to getStatePassToServer. That method refreshes coordinates and
 * region state and launches a GetOrder task. GetOrder snapshots shared fields and calls the web
 * service off the main thread; its onPostExecute turns the reply into bid results, notification
 * popups, or navigation to the wait, pickup, active-order or new-order screens. Screens reach the
 * same instance through LocalBinder and read or write its public fields, while mblnStartNewSearch
 * and mblnIsGetOrder keep a second check from doing work while one is in progress.
 */
package my.com.evberia.cls

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.ref.WeakReference
import java.util.Locale
import my.com.evberia.ActMain
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActCancelPopup
import my.com.evberia.activity.ActChatPopup
import my.com.evberia.activity.ActOrderNew
import my.com.evberia.activity.ActPickUpAndDropOff
import my.com.evberia.activity.ActRating
import my.com.evberia.activity.ActReceipt
import my.com.evberia.activity.ActScanQR
import my.com.evberia.activity.ActTakeItemPhoto
import my.com.evberia.activity.ActWait
import my.com.evberia.activity.MapsActivity
import my.com.evberia.googleapi.GeoAddr
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.notification.NotificationHandler
import my.com.evberia.obj.ObjNotify
import my.com.evberia.obj.ObjOrder
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper
import my.com.evberia.tools.MyLifecycleHandler

/**
 * Its public fields hold the current order, bid result, news, suspension and notification data
 * that screens read and write through the bound instance, so the values outlive any single screen.
 */
class ClsAlarmService : Service() {
    // Binder given to clients
    private val mBinder = LocalBinder()
    /**
     * Created in onStartCommand on the foreground action and handed this service through mAlarm.
     * Before that it is null, so the safe calls on it do nothing until the service has been
     * started in the foreground.
     */
    private var clsCommonFunction: ClsCommonFunction? = null
    /**
     * Makes the order check, order status, notification read and news log calls. It is created on
     * the foreground start, and its blnIsBidOrder flag is read after each order check.
     */
    var clsWebService: ClsWebService? = null

    private  var mobjGlobal: Global? = null
    /**
     * Set to the application context on the foreground start. runAlarm, the tasks and the
     * navigation methods use it, often with !!, so they rely on onStartCommand having run first.
     */
    var mobjContext: Context? = null
    var isCancelable = false
    /**
     * Replaced with a fresh object at the start of each order check and filled only when that
     * check asks for order status. onPostExecute reads value1 to value8 from it.
     */
    private var mobjOrderStatusRet: ObjWebServiceReturn? = ObjWebServiceReturn()
    /**
     * Working list for one order check. It is seeded from orderList, replaced by the server reply,
     * and read again in onPostExecute for the bid, active-order and new-order steps.
     */
    private var mobjPendingOrderList: ArrayList<ObjOrder>? = ArrayList()
    /**
     * Orders offered to the driver. A server reply replaces it only when the reply holds at least
     * one order, and recountTimeBal removes entries as their time balances run out.
     */
    var orderList: ArrayList<ObjOrder>? = null
    /**
     * Recomputed on every read because the getter resets the backing field to 0, so an assigned
     * value does not survive the next read. It counts orders with status "P" that are not
     * declined. Example: "P", declined "P" and any other status give 1; a null list gives 0.
     */
    var totalOrder = 0
        get() {
            field = 0
            orderList?:return 0
            for (i in 0 until orderList!!.size) {
                val objOrder: ObjOrder = orderList!![i]
                if (!objOrder.isDecline) {
                    if (objOrder.status == "P") {
                        field++
                    }
                }
            }
            return field
        }

    var unreadChat = 0
    /**
     * Step counter for runAlarm, moved by 5 on each pass. Starting at 5 means the first pass
     * reaches 10, resets to 0 and goes straight on to the order check.
     */
    private var intStartGetOrderCounter = 5
    /**
     * Counts passes with a known latitude since the last reverse geocode. Starting at
     * GETSTATE_COUNTDOWN forces a geocode on the first such pass.
     */
    private var intCountdownState = GETSTATE_COUNTDOWN
    /**
     * When 1, each order check also requests the status of the active order, and the pass stops
     * before the bid, active-order and new-order steps. onPostExecute sets it back to 0 once the
     * bid log status is "F" or "S".
     */
    var isGetOrderStatus = 0
    /**
     * Read when each check starts. When true, onPostExecute looks for the active order in the
     * reply and opens its screen. A "S" bid log status sets it to true and a "F" status sets it to
     * false.
     */
    var isCurrentActiveOrder = false
    var isOperator = false
    var isCallPassenger = false
    var passengerContact: String? = null
    var currentActiveServiceType: String = ""
    var currentActivePayBy: String = ""
    var currentActiveMessageDisplay: String = ""
    var newsRECID: String? = null
    var newsTitle: String? = null
    var newsImg: String? = null
    var newsDesc: String? = null
    var newsContentImgURL: String? = null
    var newsDate: String? = null
    var newsURL: String? = null
    var suspendReason: String? = null
    var suspendStartDate: String? = null
    var suspendEndDate: String? = null
    var suspendWarning: String = ""

    var isDriverReachMid = false
    var isDriverPickup = false
    var bidOrderRECID: String? = null
    var dropOffCount = 1
    /**
     * Passed unchanged to taxiCheckOrder on every order check.
     */
    private val mdblShowDistanceWithin = 30.00
    /**
     * Gates getStatePassToServer. It is cleared when a task starts its work and set again in
     * onPostExecute, or as soon as the background work throws, so passes in between do not start
     * another check.
     */
    private var mblnStartNewSearch = true
    /**
     * Second guard, checked inside doInBackground. A task that finds it false returns at once
     * without touching the shared fields, and only onPostExecute sets it back to true.
     */
    private var mblnIsGetOrder = true
    /**
     * Result of the last network check in runAlarm. A task that starts while it is false returns
     * without calling the server.
     */
    private var mblnPhoneStatus = true
    /**
     * Sent as-is with every order check, together with mstrIsShowTotalNews below.
     */
    private val strIsShowBanner = "0"
    private val mstrIsShowTotalNews = "1"
    /**
     * Last known coordinates as text. They keep their previous values when no location is
     * available, so the geocode step and the order check may use an older fix.
     */
    private var mstrLongitude = ""
    private var mstrLatitude = ""
    /**
     * Filled from the location helper's azimut before each order check. Because toString is called
     * on a nullable value, a null azimut becomes the text "null".
     */
    private var mstrBearing = ""
    /**
     * Region name sent with each order check and status request. It comes from the geocoder's
     * admin area, or from GeoAddr when the geocoder gives none or fails.
     */
    private var mstrState = ""
    /**
     * The driver's state, sent with every order check. ClsLogin sets it from the geocoded address.
     */
    var state: String
        get() = mstrState
        /**
         * A plain setter would compile to a JVM method setState(String), which clashes with the
         * setState function below, so the accessor is renamed. Both paths write mstrState.
         */
        @JvmName("assignState") set(value) = setState(value)
    private var mstrCity = ""
    /**
     * These login and device values are refreshed at the start of every getStatePassToServer call,
     * and the tasks below read them. An empty login id ends that call before anything else
     * happens.
     */
    private var strLoginID: String? = ""
    private var strTaxiNo: String? = ""
    private var strDeviceName: String? = ""
    private var strPlatform: String? = ""
    private var strUUID: String? = ""
    private var strVersion: String? = ""
    /**
     * Partial wake lock, created once on the first screen-off pass and reused afterwards.
     * manageWakeLock acquires it while the screen is off and releases it while the screen is on.
     */
    private var wl: PowerManager.WakeLock? = null
    /**
     * Worker running the polling loop. onStartCommand starts a new one only when none is alive,
     * and onDestroy interrupts it to end the loop.
     */
    private var mPollThread: Thread? = null
    /**
     * Snapshot of currentActiveOrderRECID taken when a check starts. The status request and the
     * active-order match in onPostExecute both use this id, even if a screen changes the public
     * field in the meantime.
     */
    private var mstrCurrentActiveOrderRECID = ""
    /**
     * Copy of the same snapshot, sent to taxiCheckOrder as the order id.
     */
    private var mstrOrderRECID: String = ""
    /**
     * Bid result fields. They are cleared at the start of every onPostExecute and filled from
     * value2 to value8 of the status reply only when its value1 is "1", so they never hold values
     * from an older reply.
     */
    var bidErrMessage: String? = ""
    var bidOrderStatus: String? = ""
    var bidLogStatus: String? = ""
    var bidOrderID: String? = ""
    var bidDateConfirm: String? = ""
    var winnerTaxiNo: String? = ""
    var winnerRadioCode: String? = ""
    private var strDriverRECID: String? = ""
    private val strTag = "AlarmService"
    /**
     * Id of the order in progress. It is read when each check starts, and it is also the order id
     * that gotoBidProcess and ReadNotification send.
     */
    var currentActiveOrderRECID: String = ""
    var currentActiveOrderID: String = ""
    var currentActiveAddFrom: String = ""
    var currentActiveAddFromLat: String = ""
    var currentActiveAddFromLng: String = ""
    var currentActiveAddMid: String = ""
    var currentActiveAddMidLat: String = ""
    var currentActiveAddMidLng: String = ""
    var currentActiveAddTo: String = ""
    var currentActiveAddToLat: String = ""
    var currentActiveAddToLng: String = ""
    var currentActiveStatus: String = ""
    var currentActiveIsAdvance: String = ""
    var currentActiveMessage: String = ""
    var currentActiveBookingTime: String = ""
    var currentActivePassengerName: String = ""
    var currentActiveCreditToDeduct: String = ""
    var currentActiveEstFare: String = ""
    var currentActiveTaxiProductType: String = ""
    var currentActiveDuration: String = ""
    var currentActivePaymentType: String = ""
    var currentActiveDiscount: String = ""
    var currentActivePassengerRating: String = ""
    var currentActivePromoPaymentType: String = ""
    var currentActiveIsFixFare = false
    var currentActivePaymentStatus = false
    var currentActiveIsPickupImage = false
    var currentActiveIsDropOffImage = false
    var currentActiveIsDropOff2Image = false
    var currentActivePaymentTypeImg: String = ""
    /**
     * Written only by setIsIncentive, which sets it to true when the given text is "true" in any
     * letter case.
     */
    var isIncentive = false
        private set
    var isChat = false
    var isHighFare = false
    var currentActiveSenderName: String = ""
    var currentActiveSenderContact: String = ""
    var currentActivePickupDetail: String = ""
    var currentActiveRecipientName: String = ""
    var currentActiveRecipientContact: String = ""
    var currentActiveDropOffDetail: String = ""
    var currentActiveItems: String = ""
    var currentActiveRecipientName2: String = ""
    var currentActiveRecipientContact2: String = ""
    var currentActiveDropOff2Detail: String = ""
    var currentActiveItems2: String = ""
    /**
     * Holds the size of the pending list during a check, then totalOrder before the new-order
     * step. A value of 0 or less ends that step.
     */
    private var intOrder = 0
    /**
     * The last notification id and status that were handled. A notification message is built only
     * when the current entry differs from them in either value.
     */
    private var strPrevNotifyRECID: String? = ""
    private var strPrevNotifyStatus: String? = ""
    /**
     * Cleared at the start of each notification step and set only when a popup is started from
     * notifyList. Afterwards it is copied to isNotification.
     */
    private var blnIsNotification = false
    var isNotification: Boolean
        get() = blnIsNotification
        set(value) {
            blnIsNotification = value
        }
    /**
     * Set when the last pass found a pending order that has not rung yet, which decides whether
     * viewNewOrder is called.
     */
    private var blnIsAlert = false
    private var alertDialog: AlertDialog? = null
    /**
     * Allows only one internet dialog at a time through showInternetDialog. Only the dialog's
     * positive button clears it.
     */
    private var blnInternetDialog = false
    /**
     * Only ever set to true in this class, so the news popup is shown at most once per service
     * instance, even after LogReadNews clears the news fields.
     */
    private var blnNewsLoaded = false
    private var intSDK = 0
    private var interruptTime = 0
    /**
     * Counts consecutive passes with GPS off and decides when the no-GPS toast repeats.
     */
    private var interruptGPSTime = 0
    /**
     * Counts consecutive passes without a region state. It can be changed only inside this class.
     */
    var interruptZoneTime = 0
        private set
    /**
     * Copied from ClsLogin before each order check and sent as text.
     */
    private var blnOnlineStatus = false
    private var mIsActiveInternet = false
    private var mblnIsCurrentActiveOrder = false
    private var mintIsGetOrderStatus = 0

    /**
     * Set when a popup is started from notifyList. It is cleared by ReadNotification, or right
     * away when the first entry is already read, so the same entry does not open a second popup
     * while one is pending.
     */
    var notifyCreated = false
    var notifyRECID : String? = null
    /**
     * Only the first entry is ever used: for the popup message, for the cancel check, and for the
     * cancel popup's remarks.
     */
    var notifyList: ArrayList<ObjNotify>? = null
    
    var serverDate: String? = null

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder() {

        /**
         * Returns the enclosing service itself, so a bound client calls its methods and reads its
         * fields directly, with no IPC involved.
         */
        val alarmServiceInstance: ClsAlarmService
            get() = this@ClsAlarmService
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * Interrupting the poll thread ends its loop, either at the loop condition or through the
     * sleep's InterruptedException. Without it, the worker would keep calling runAlarm after the
     * service is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        mPollThread?.interrupt()
        stopService(Intent(this@ClsAlarmService, ClsAlarmService::class.java))
        stopSelf()
        stopForeground(true)
    }

    /**
     * A null intent or action is ignored. The foreground action posts the ongoing notification,
     * sets up the helpers and starts polling; any other action only leaves the foreground state.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onStartCommand(intent: Intent?,   flags: Int, startId: Int): Int {
        val action = intent?.action
        if (intent != null&&action!=null) {

                if (ACTION_FOREGROUND == action) {
                    val notificationIntent = Intent(this@ClsAlarmService, ActMain::class.java)
                    // Tapping the ongoing notification opens ActMain. FLAG_IMMUTABLE is required
                    // for PendingIntents on Android 12 and later.
                    val pendingIntent: PendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        notificationIntent,
                        PendingIntent.FLAG_IMMUTABLE
                    )
                    // From Android 8 a notification needs a channel. The id "EvbeRia" must match
                    // the builder below, and creating a channel that already exists changes
                    // nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val mAppName = "EvbeRia Android"
                        // Low importance keeps the ongoing notification silent and free of
                        // heads-up popups while still showing it.
                        val channel = NotificationChannel(
                            "EvbeRia",
                            mAppName,
                            NotificationManager.IMPORTANCE_LOW
                        )

                        // Configure the notification channel.
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)

                        val notificationManager =
                            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(channel)
                        // Create notification by builder
                        val notification: Notification =
                            Notification.Builder(
                                this,
                                "EvbeRia"
                            )
                                .setContentTitle(getText(R.string.app_name))
                                .setContentText(getText(R.string.service_running))
                                .setSmallIcon(R.drawable.driver_launcher)
                                .setContentIntent(pendingIntent)
                                .build()

                        // Start foreground service.
                        startForeground(ONGOING_NOTIFICATION_ID, notification)
                    } else {
                        val builder = NotificationCompat.Builder(this)
                            .setContentTitle(getText(R.string.app_name))
                            .setContentText(getText(R.string.service_running))
                            .setSmallIcon(R.drawable.driver_launcher)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        val notification: Notification = builder.build()
                        // Start foreground service.
                        startForeground(ONGOING_NOTIFICATION_ID, notification)
                    }

                    // These must be set before the poll thread starts, because runAlarm uses
                    // mobjContext with !! and calls through both helpers.
                    mobjContext = applicationContext

                    // The cast works only when the app's Application class is Global; otherwise it
                    // throws here.
                    mobjGlobal = applicationContext as Global
                    clsCommonFunction = ClsCommonFunction()
                    clsWebService = ClsWebService()
                    // Both helpers get this instance through mAlarm. goToActiveOrder and
                    // gotoBidProcess set clsCommonFunction's reference again before using it.
                    clsCommonFunction?.mAlarm = this
                    clsWebService?.mAlarm = this

                    // The loop runs until the thread is interrupted when the service is destroyed.
                    // runAlarm is skipped on any tick where checkMockUp reports the last known
                    // location as mocked.
                    val myTask = Runnable {
                        while (!Thread.currentThread().isInterrupted) {
                            if (GoogleApiHelper.getInstance() != null) {
                                val isMockLocation = GoogleApiHelper.getInstance()!!
                                    .checkMockUp(
                                        mobjContext!!,
                                        GoogleApiHelper.getInstance()!!.lastKnownLocation
                                    )
                                if (!isMockLocation) {
                                    runAlarm();
                                }
                            }

                            try {
                                // Interrupting a sleeping thread throws InterruptedException and
                                // clears the interrupt flag, so in that case the break, not the
                                // loop condition, is what ends the loop.
                                Thread.sleep(5000)
                            } catch (e: InterruptedException) {
                                FirebaseCrashlytics.getInstance().recordException(e)
                                Log.e(javaClass.name, "" + e.message)
                                break
                            }
                        }
                    }
                    // A repeated start command while the worker is alive reuses that worker
                    // instead of starting a second polling loop.
                    if (mPollThread?.isAlive != true) {
                        mPollThread = Thread(myTask)
                        mPollThread?.start()
                    }
                }
                else {
                    // Removes the ongoing notification and leaves the foreground state; the poll
                    // thread keeps running.
                    stopForeground(true)
                }
        }
            return START_NOT_STICKY
    }

    /**
     * Runs when the app's task is removed from recents. The service asks to be stopped and drops
     * its ongoing notification.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)
        stopService(Intent(this@ClsAlarmService, ClsAlarmService::class.java))
        stopSelf()
        stopForeground(true)
    }


    /**
     * Runs on the poll thread. Counter cycle from 0: the pass adds 5, reaches 5, posts
     * recountTimeBal and continues; the next pass reaches 10, resets to 0 and continues. Time
     * balances therefore drop by 5 on every second pass, while the order check can start on any
     * pass.
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun runAlarm() {
        // Done first on every pass, so the wake lock follows the screen state even when the pass
        // returns early below.
        manageWakeLock(mobjContext)
        intStartGetOrderCounter += 5
        // Posting to the main looper keeps orderList edits on the main thread, where onPostExecute
        // also reads the list.
        if (intStartGetOrderCounter == 5) {
            Handler(Looper.getMainLooper()).post { recountTimeBal() }
        } else if (intStartGetOrderCounter < 5) {
            return
        } else {
            intStartGetOrderCounter = 0
        }

        //check phone status
            if (clsCommonFunction?.isNetworksAvailable(mobjContext!!) != false) {
                mblnPhoneStatus = true
            } else {
                intStartGetOrderCounter = -5
                mblnPhoneStatus = false
                // The no-internet toast runs on the current activity's UI thread and appears only
                // when that activity is a resumed MapsActivity.
                mobjGlobal?.currentActivity?.runOnUiThread {
                    if (mobjGlobal?.currentActivity is MapsActivity) {
                        if ((mobjGlobal?.currentActivity as MapsActivity)
                                .lifecycle
                                .currentState
                            == Lifecycle.State.RESUMED
                        ) {
                            clsCommonFunction?.toastMessage(
                                mobjGlobal!!, mobjContext!!,
                                mobjContext!!.getString(R.string.msg_evberia_no_internet)
                            )
                        }
                    }
                }
                return
            }

        if (GoogleApiHelper.getInstance()!=null){
            val objContext: Context? = mobjContext
            // start new thread to get order list
            if (objContext != null) {
                // mblnStartNewSearch keeps a new check from starting until the previous task has
                // finished or failed. A mock location or a missing phone-state permission also
                // skips the check.
                if (mblnStartNewSearch && !GoogleApiHelper.getInstance()!!.isMock
                    && ContextCompat.checkSelfPermission(objContext, Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    getStatePassToServer()
                }
            }
        }

    }

    /**
     * Runs on the poll thread. It refreshes login and device values, warns about GPS, updates
     * coordinates and region state, then starts a GetOrder task. An empty login id from ClsLogin
     * ends it before any of this, so nothing is sent.
     */
    private fun getStatePassToServer(){
        strLoginID = ClsLogin.getInstance()?.loginID
        strTaxiNo = ClsLogin.getInstance()?.taxiNo
        strDeviceName = clsCommonFunction?.getDeviceName()
        strPlatform = ClsLogin.getInstance()?.platform
        strUUID = clsCommonFunction?.getPhoneUUID(mobjContext)
        strVersion = clsCommonFunction?.getAppVersion(mobjContext)
        strDriverRECID = ClsLogin.getInstance()?.driverRECID

        if (strLoginID.isNullOrEmpty()) {
            return
        }

        // A missing location helper counts as GPS on and clears the counter.
        if (GoogleApiHelper.getInstance()==null){
            interruptGPSTime = 0
        }else{
            if (GoogleApiHelper.getInstance()!!.checkGPS(mobjContext)) {
                interruptGPSTime = 0
            } else {
                ++interruptGPSTime
                // The toast shows on the first pass with GPS off and from the sixth on. After a
                // shown toast the counter resets to 1, so with MapsActivity resumed it repeats
                // every fifth pass: 1 shows, 2 to 5 stay silent, 6 shows and resets.
                if (interruptGPSTime == 1 || interruptGPSTime >= 6) {
                    val strMessage: String? = mobjContext?.resources?.getString(R.string.msg_no_gps_msg)
                    if (mobjGlobal?.currentActivity is MapsActivity) {
                        if ((mobjGlobal?.currentActivity as MapsActivity)
                                .lifecycle
                                .currentState
                            == Lifecycle.State.RESUMED
                        ) {
                            clsCommonFunction?.toastMessage(mobjGlobal, mobjContext, strMessage)
                            if (interruptGPSTime > 1) {
                                interruptGPSTime = 1
                            }
                        }
                    }
                }
            }
        }

        // When the helper has no location, the coordinates from an earlier fix are kept.
        if (GoogleApiHelper.getInstance()!=null) {
            val location: Location? = GoogleApiHelper.getInstance()!!.lastKnownLocation
            if (location!=null) {
                mstrLongitude = location.longitude.toString()
                mstrLatitude = location.latitude.toString()
            }
        }
        mstrCity = "PJ"
        if (mstrLatitude.isNotEmpty()) {
            // Reverse geocoding happens on the first pass with a latitude, on every 60th such pass
            // after that, and on any pass while the state is still empty. Example: after a geocode
            // the counter ends at 1, so the next one comes when it is back at 60, 59 passes later.
            if (intCountdownState == GETSTATE_COUNTDOWN || mstrState == "") {
                val objGeocoder = mobjContext?.let { Geocoder(it, Locale.US) }
                try {

                    // Asks for at most one address. An empty list makes the [0] index throw and a
                    // null result fails the !!; both land in the catch below, which falls back to
                    // GeoAddr's state.
                    val objAddressList = objGeocoder?.getFromLocation(mstrLatitude.toDouble(),
                        mstrLongitude.toDouble(), 1)!!
                    // With no admin area, GeoAddr's state is kept if it has one and GeoAddr is
                    // asked to geocode again. Otherwise the admin area becomes the state and the
                    // first address line is stored on GeoAddr.
                    if (objAddressList[0].adminArea == null || objAddressList[0].adminArea!!.isEmpty()) {
                            if (!GeoAddr.getInstance()?.driverState.isNullOrEmpty()) {
                                mstrState = GeoAddr.getInstance()?.driverState!!
                            }
                            GeoAddr.getInstance()?.getGeocoderAddress()
                    } else {
                        mstrState = objAddressList[0].adminArea!!
                        if (!objAddressList[0].getAddressLine(0).isNullOrEmpty()) {
                            GeoAddr.getInstance()?.driverAddress = objAddressList[0].getAddressLine(0)?:""
                        }
                    }
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    if (!GeoAddr.getInstance()?.driverState.isNullOrEmpty()) {
                        mstrState = GeoAddr.getInstance()?.driverState!!
                    }
                    GeoAddr.getInstance()?.getGeocoderAddress()
                }
                // Resetting here, then incrementing below, leaves the counter at 1 after every
                // geocode attempt, whether it worked or failed.
                intCountdownState = 0
            }
            ++intCountdownState
        }

        // A state still empty after the geocode step falls back to GeoAddr and counts towards the
        // no-zone toast, which shows on the fourth consecutive pass and from the sixth on. A known
        // state clears the count.
        if (mstrState.isEmpty()) {
            if (!GeoAddr.getInstance()?.driverState.isNullOrEmpty()) {
                mstrState = GeoAddr.getInstance()?.driverState?:""
            }
            ++interruptZoneTime
            if (interruptZoneTime == 4 || interruptZoneTime >= 6) {
                if (mobjGlobal?.currentActivity is MapsActivity) {
                    if ((mobjGlobal?.currentActivity as MapsActivity)
                            .lifecycle
                            .currentState
                        == Lifecycle.State.RESUMED
                    ) {
                        (mobjGlobal?.currentActivity as MapsActivity).runOnUiThread(Runnable {
                            clsCommonFunction?.toastMessage(
                                mobjGlobal, mobjContext,
                                mobjContext?.resources?.getString(R.string.msg_no_zone)
                            )
                        })
                    }
                    if (interruptGPSTime > 1) {
                        interruptZoneTime = 1
                    }
                }
            }
        } else {
            interruptZoneTime = 0
        }

        // A new task object is needed on every call, since an AsyncTask can run only once. It
        // holds the service through a WeakReference.
        GetOrder(this).execute()
    }

    /**
     * Because it holds the service weakly, a task that outlives the service finds null and does
     * nothing. doInBackground only fills shared fields; onPostExecute runs on the main thread,
     * acts on those fields, and first sets both guard flags back.
     */
    private class GetOrder(alarmService: ClsAlarmService) :
        AsyncTask<String, Void?, String?>() {
        private val mAlarmService: WeakReference<ClsAlarmService>
        protected override fun doInBackground(vararg placesURL: String): String? {
            try {
                val mAlarmService = mAlarmService.get()
                if (mAlarmService != null) {

                    // These early returns still lead to onPostExecute, which frees both guards
                    // again.
                    if (!mAlarmService.mblnPhoneStatus) {
                        return ""
                    }

                    if (!mAlarmService.mblnIsGetOrder) {
                        // if previous thread still running, do not run again.
                        return ""
                    }

                    val mobjContext = mAlarmService.mobjContext

                    // Snapshot step. Values that screens may change while the request runs are
                    // copied first, and onPostExecute works from the copies.
                    mAlarmService.mobjPendingOrderList = mAlarmService.orderList
                    // Claimed before any network work starts; only onPostExecute releases it.
                    mAlarmService.mblnIsGetOrder = false
                    mAlarmService.mobjOrderStatusRet = ObjWebServiceReturn()
                    mAlarmService.mblnStartNewSearch = false
                    mAlarmService.mintIsGetOrderStatus = mAlarmService.isGetOrderStatus
                    mAlarmService.mblnIsCurrentActiveOrder = mAlarmService.isCurrentActiveOrder
                    mAlarmService.mstrCurrentActiveOrderRECID = mAlarmService.currentActiveOrderRECID
                    mAlarmService.mstrOrderRECID = mAlarmService.mstrCurrentActiveOrderRECID
                    if (mAlarmService.mobjPendingOrderList != null) {
                        mAlarmService.intOrder = mAlarmService.mobjPendingOrderList!!.size
                    }

                    //Database handler open
                    var strPass: String? = mAlarmService.clsCommonFunction?.getPhoneUUID(mAlarmService.mobjContext)
                    val objDBHandler = ClsDatabaseHandler(mAlarmService.mobjContext!!)
                    // The device pass key from the local profile is used when the phone UUID is
                    // null or empty. The database handler is closed right after the profile has
                    // been read.
                    if (strPass == null) {
                        strPass = objDBHandler.profile.devicePassKey
                    }
                    if (strPass != null) {
                        if (strPass.isEmpty()) {
                            strPass = objDBHandler.profile.devicePassKey
                        }
                    }
                    objDBHandler.close()

                    // Without a known location the task stops here, before both the order check
                    // and the status request, and onPostExecute still runs.
                    val location = GoogleApiHelper.getInstance()?.lastKnownLocation?:return null

                    mAlarmService.mstrLongitude = location.longitude.toString()
                    mAlarmService.mstrLatitude = location.latitude.toString()

                    if (mobjContext !is ActWait && mobjContext !is ActReceipt && mobjContext !is ActRating){

                        val strOSVersion = mAlarmService.clsCommonFunction?.getDeviceVersion()
                        mAlarmService.mstrBearing = GoogleApiHelper.getInstance()?.azimut.toString()
                        var objLogin: ClsLogin? = ClsLogin.getInstance()
                        if (objLogin != null) {
                            mAlarmService.blnOnlineStatus = objLogin.onlineStatus
                        }

                        // A null taxi number or driver id ends the task before the server call and
                        // before the status request.
                        if (mAlarmService.strTaxiNo== null || mAlarmService.strDriverRECID == null) {
                            return null
                        }

                        var strLocale = ""
                        if (mobjContext!=null) {
                            // The device's default locale is applied to the context and sent with
                            // the request.
                            strLocale = Locale.getDefault().toString()
                            LocaleHelper.setLocale(mobjContext, strLocale)
                        }
                        var dblSpeed = GoogleApiHelper.getInstance()?.speed

                        // The previous list goes in and the server's list comes back. orderList is
                        // replaced only when that list has at least one order, so an empty reply
                        // leaves the old orders in place for recountTimeBal to age out.
                        mAlarmService.mobjPendingOrderList = mAlarmService.clsWebService?.taxiCheckOrder(
                            mAlarmService.mobjContext!!,
                            strPass,
                            mAlarmService.strTaxiNo,
                            mAlarmService.strDriverRECID,
                            mAlarmService.mstrLongitude,
                            mAlarmService.mstrLatitude,
                            mAlarmService.strDeviceName,
                            mAlarmService.strPlatform,
                            mAlarmService.strUUID,
                            strOSVersion,
                            mAlarmService.mstrState,
                            mAlarmService.strIsShowBanner,
                            mAlarmService.mstrIsShowTotalNews,
                            mAlarmService.mstrOrderRECID,
                            mAlarmService.mstrBearing,
                            mAlarmService.mdblShowDistanceWithin,
                            mAlarmService.mobjPendingOrderList,
                            mAlarmService.blnOnlineStatus.toString(), strLocale, dblSpeed.toString()
                        )
                        if (mAlarmService.mobjPendingOrderList != null) {
                            if (mAlarmService.mobjPendingOrderList!!.size > 0) {
                                mAlarmService.intOrder = mAlarmService.mobjPendingOrderList!!.size
                                mAlarmService.orderList = mAlarmService.mobjPendingOrderList
                            }
                        }
                    }

                    // check order status
                    if (mAlarmService.mintIsGetOrderStatus == 1) {
                        //GET ORDER STATUS
                        mAlarmService.mobjOrderStatusRet = mAlarmService.clsWebService?.getOrderStatus(
                            mAlarmService.mstrCurrentActiveOrderRECID,
                            mAlarmService.strLoginID,
                            mAlarmService.mstrLongitude,
                            mAlarmService.mstrLatitude,
                            mAlarmService.strDeviceName,
                            mAlarmService.strPlatform,
                            mAlarmService.strUUID,
                            mAlarmService.strVersion,
                            mAlarmService.mstrCity,
                            mAlarmService.mstrState,
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception here, including a failed !! or a web service error, frees
                // mblnStartNewSearch at once. mblnIsGetOrder stays claimed until onPostExecute.
                FirebaseCrashlytics.getInstance().recordException(e)
                val mAlarmService = mAlarmService.get()
                if (mAlarmService != null) {
                    mAlarmService.mblnStartNewSearch = true
                }
                Log.e(javaClass.simpleName, "" + e.message)
            }
            return null
        }

        /**
         * Runs on the main thread after every doInBackground, including early returns. Order
         * matters: the news popup and a decided bid each return before the notification step, and
         * order-status mode returns right after that step.
         */
        override fun onPostExecute(result: String?) {
            try {
                val mAlarmService = mAlarmService.get()
                if (mAlarmService != null) {
                    // Released first, so the next pass can start a check even if a later step here
                    // throws.
                    mAlarmService.mblnStartNewSearch = true
                    mAlarmService.mblnIsGetOrder = true

                    mAlarmService.bidErrMessage = ""
                    mAlarmService.bidOrderStatus = ""
                    mAlarmService.bidLogStatus = ""
                    mAlarmService.bidOrderID = ""
                    mAlarmService.bidDateConfirm = ""
                    mAlarmService.winnerTaxiNo = ""
                    mAlarmService.winnerRadioCode = ""
                    val mobjCurrentActivity = mAlarmService.mobjGlobal?.currentActivity
                    if (mobjCurrentActivity is MapsActivity && !mobjCurrentActivity.isFinishing) {
                        // An empty bottom section on the map screen is refreshed once a check has
                        // completed.
                        if (mobjCurrentActivity.isBottomSectionEmpty) {
                            mobjCurrentActivity.updateBottomSections()
                        }
                        // Showing the news popup ends this pass before the status and notification
                        // steps.
                        if (mAlarmService.newsRECID != null  && !mAlarmService.blnNewsLoaded){
                            mAlarmService.blnNewsLoaded = true
                            DialogHelper.showPopUpNews(mAlarmService.mobjGlobal!!,mAlarmService)
                            return
                        }
                    }

                    if (mAlarmService.mintIsGetOrderStatus == 1) {
                        if (mAlarmService.mobjOrderStatusRet != null && mAlarmService.mobjOrderStatusRet?.value1 != null) {
                            // Only a reply whose value1 is "1" is copied into the bid fields. A
                            // bid log status of "F" or "S" then ends status polling for the order.
                            if (mAlarmService.mobjOrderStatusRet?.value1 == "1") {
                                mAlarmService.bidErrMessage = mAlarmService.mobjOrderStatusRet?.value2
                                mAlarmService.bidOrderStatus = mAlarmService.mobjOrderStatusRet?.value3
                                mAlarmService.bidLogStatus = mAlarmService.mobjOrderStatusRet?.value4
                                mAlarmService.bidOrderID = mAlarmService.mobjOrderStatusRet?.value5
                                mAlarmService.bidDateConfirm = mAlarmService.mobjOrderStatusRet?.value6
                                mAlarmService.winnerTaxiNo = mAlarmService.mobjOrderStatusRet?.value7
                                mAlarmService.winnerRadioCode = mAlarmService.mobjOrderStatusRet?.value8
                                if (mAlarmService.bidLogStatus != null) {
                                    // On "F" there is no active order and no further status
                                    // request. If ActWait is the current screen, its goToLose is
                                    // called, or the current activity is finished when Global
                                    // holds no ActWait.
                                    if (mAlarmService.bidLogStatus == "F") {
                                        mAlarmService.isCurrentActiveOrder = false
                                        mAlarmService.isGetOrderStatus = 0
                                        if (mAlarmService.mobjGlobal?.currentActivityClass == "ActWait") {
                                            val actWait = mAlarmService.mobjGlobal?.actWait

                                            if (actWait != null) {
                                                actWait.goToLose()
                                            } else {
                                                mAlarmService.mobjGlobal?.currentActivity?.finish()
                                            }
                                        }
                                        return
                                    } else if (mAlarmService.bidLogStatus == "S") {
                                        // On "S" the active-order flag is set before goToConfirm
                                        // runs, and status polling stops afterwards.
                                        mAlarmService.isCurrentActiveOrder = true
                                        mAlarmService.goToConfirm()
                                        mAlarmService.isGetOrderStatus = 0
                                        return
                                    }
                                }
                            }
                        }
                    }

                    //Alert Notification pop up
                    mAlarmService.blnIsNotification = false
                    // Only the first entry of notifyList is examined, and only when no popup from
                    // it is pending. A read flag other than "FALSE" in any case clears
                    // notifyCreated at once, so a read entry never holds the guard.
                    if (mAlarmService.notifyList != null) {
                        if (mAlarmService.notifyList!!.size > 0 && !mAlarmService.notifyCreated) {
                            mAlarmService.notifyCreated = true
                            mAlarmService.blnIsNotification = true
                            mAlarmService.notifyRECID = mAlarmService.notifyList!!.get(0).notifyRECID
                            var strStatus = mAlarmService.notifyList!!.get(0).notifyStatus
                            var strIsNotifyMsgRead = mAlarmService.notifyList!!.get(0).isNotifyMsgRead
                            var strMsg = ""

                            if (strIsNotifyMsgRead?.uppercase(Locale.getDefault()) == "FALSE"){
                                // Statuses "PC" and "DC" post a system notification and open the
                                // cancel popup with the entry's remarks. The entry's id is
                                // recorded as the previous one.
                                if (strStatus == "PC" || strStatus == "DC") {
                                    mAlarmService.strPrevNotifyRECID = mAlarmService.notifyRECID
                                    var objNotificationHandler = NotificationHandler()
                                    objNotificationHandler.sendNotification(
                                        mAlarmService.mobjContext!!,
                                        mAlarmService.getString(R.string.order_cancel_notification), false)

                                    mAlarmService.cancelOrder()
                                }
                                else {
                                    // Other statuses build a message only when the entry's id or
                                    // status differs from the recorded ones, so an unchanged entry
                                    // does not alert again.
                                    if ((mAlarmService.strPrevNotifyRECID != mAlarmService.notifyRECID) || (mAlarmService.strPrevNotifyStatus != strStatus)) {
                                        mAlarmService.strPrevNotifyStatus = strStatus
                                        strMsg = ""
                                        if (mAlarmService.notifyList!!.get(0).notifyStatus!!.isNotEmpty()) {
                                            // For "WAIT" the message gets a wait line, plus a tips
                                            // line when tips are set and not "0.00". "UNABLE" and
                                            // "ONBOARD" each add their own line, lines are joined
                                            // by newlines, and matching ignores case. Example:
                                            // status "Wait", wait "10" and tips "5.00" give two
                                            // lines.
                                            if (mAlarmService.notifyList!!.get(0).notifyStatus!!.uppercase(Locale.getDefault()) == "WAIT") {
                                                if (mAlarmService.notifyList!!.get(0).passengerRequestWait!!.isNotEmpty()) {
                                                    strMsg = mAlarmService.mobjContext!!.getString(R.string.msg_request_wait_for,mAlarmService.notifyList!!.get(0).passengerRequestWait)
                                                }
                                                else {
                                                    strMsg = mAlarmService.mobjContext!!.getString(R.string.msg_request_wait)
                                                }

                                                if (mAlarmService.notifyList!!.get(0).passengerExtraTips!!.isNotEmpty() && mAlarmService.notifyList!!.get(0).passengerExtraTips != "0.00") {
                                                    if (strMsg.isNotEmpty()) {
                                                        strMsg += "\n" + mAlarmService.mobjContext!!.getString(R.string.msg_request_tips,mAlarmService.notifyList!!.get(0).passengerExtraTips)
                                                    }
                                                    else {
                                                        strMsg = mAlarmService.mobjContext!!.getString(R.string.msg_request_tips,mAlarmService.notifyList!!.get(0).passengerExtraTips)
                                                    }
                                                }
                                            }

                                            if (mAlarmService.notifyList!!.get(0).notifyStatus?.uppercase(Locale.getDefault()) == "UNABLE") {
                                                if (strMsg.isNotEmpty()) {
                                                    strMsg += "\n" + mAlarmService.mobjContext!!.getString(R.string.msg_notify_unable)
                                                }
                                                else {
                                                    strMsg = mAlarmService.mobjContext!!.getString(R.string.msg_notify_unable)
                                                }
                                            }
                                            if (mAlarmService.notifyList!!.get(0).notifyStatus!!.uppercase(Locale.getDefault()) == "ONBOARD") {
                                                if (strMsg.isNotEmpty()) {
                                                    strMsg += "\n" + mAlarmService.mobjContext!!.getString(R.string.msg_notify_onboard)
                                                }
                                                else {
                                                    strMsg = mAlarmService.mobjContext!!.getString(R.string.msg_notify_onboard)
                                                }
                                            }
                                        }
                                    }

                                    // A non-empty message plays the alert sound and opens an alert
                                    // dialog that is handed this service.
                                    if (strMsg.isNotEmpty()) {
                                        if (mAlarmService.mobjContext !is ActReceipt) {
                                            mAlarmService.clsCommonFunction?.alertSound(mAlarmService.mobjContext)
                                            DialogHelper.showNotifyMessage(
                                                mAlarmService.mobjGlobal!!,
                                                mAlarmService.mobjContext!!,
                                                mAlarmService.mobjContext!!.getString(R.string.alert),
                                                strMsg, mAlarmService
                                            )
                                        }
                                    }
                                }
                            }
                            else{
                                mAlarmService.notifyCreated = false
                            }
                        }
                    }
                    // Published after the whole notification step, so readers see a single value
                    // per pass.
                    mAlarmService.isNotification = mAlarmService.blnIsNotification

                    if (mAlarmService.clsCommonFunction != null) {
                        mAlarmService.intSDK = mAlarmService.clsCommonFunction!!.getDeviceSDK()
                    }

                    // In order-status mode the pass ends here, after the notifications but before
                    // the bid, active-order and new-order steps.
                    if (mAlarmService.mintIsGetOrderStatus == 1) {
                        return
                    }

                    if (mAlarmService.clsWebService != null) {
                        // A bid order flagged by the web service opens the wait screen for the
                        // first order in the reply.
                        if (mAlarmService.clsWebService!!.blnIsBidOrder) {
                            if (mAlarmService.mobjPendingOrderList != null) {
                                mAlarmService.gotoBidProcess(mAlarmService.mobjPendingOrderList!![0])
                                return
                            }
                        }
                    }

                    // With an active order, the first order that matches the active id, or is
                    // assigned to this driver, opens its screen. Any non-empty reply ends the pass
                    // here, whether or not an order matched.
                    if (mAlarmService.mblnIsCurrentActiveOrder) {
                        if (mAlarmService.mobjPendingOrderList != null) {
                            if (mAlarmService.mobjPendingOrderList!!.size > 0) {
                                for (objOrder: ObjOrder in mAlarmService.mobjPendingOrderList!!) {
                                    if (objOrder.orderRECID == mAlarmService.mstrCurrentActiveOrderRECID
                                        || (objOrder.driverRECID!=null && objOrder.driverRECID == ClsLogin.getInstance()?.driverRECID)) {
                                        mAlarmService.goToActiveOrder(objOrder)
                                        break
                                    }
                                }
                                return
                            }
                        }
                    }

                    // From here on only new orders matter. totalOrder counts pending orders that
                    // are not declined, and a count of 0 means there is nothing to show.
                    mAlarmService.intOrder = mAlarmService.totalOrder
                    if (mAlarmService.intOrder <= 0) {
                        return
                    }

                    mAlarmService.mobjPendingOrderList = mAlarmService.orderList
                    if (mAlarmService.mobjPendingOrderList != null) {
                        if (mAlarmService.mobjPendingOrderList!!.size == 0) {
                            return
                        } else {
                            val objOrder = mAlarmService.mobjPendingOrderList!![0]
                            if (objOrder.status != "P") {
                                return
                            } else {
                                // The first order must have status "P" and a time balance above 3.
                                // A non-numeric balance throws, and the outer catch logs it.
                                if (Integer.parseInt(objOrder.orderTimeBal!!) > 3) {
                                    // Alerts fire only on the map or the new-order screen. An
                                    // order with isNew false and isRead true is passed over. The
                                    // first other order not yet sounded is marked isAlertSound so
                                    // it rings only once, and finding it leads to viewNewOrder.
                                    if (mobjCurrentActivity is MapsActivity || mobjCurrentActivity is ActOrderNew) {
                                        mAlarmService.blnIsAlert = false
                                        for (i in mAlarmService.mobjPendingOrderList!!.indices) {
                                            if (!mAlarmService.mobjPendingOrderList!![i].isNew) {
                                                if (mAlarmService.mobjPendingOrderList!![i].isNew) {
                                                    mAlarmService.blnIsAlert = false
                                                    continue
                                                } else if (mAlarmService.mobjPendingOrderList!![i].isRead) {
                                                    mAlarmService.blnIsAlert = false
                                                    continue
                                                }
                                            }
                                            if (!mAlarmService.mobjPendingOrderList!![i].isAlertSound) {
                                                mAlarmService.mobjPendingOrderList!![i].isAlertSound =
                                                    true
                                                mAlarmService.blnIsAlert = true
                                                break
                                            }
                                        }
                                        if (mAlarmService.blnIsAlert) {
                                            mAlarmService.viewNewOrder(true)
                                        } else {
                                            mAlarmService.blnIsAlert = false
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.simpleName, "" + e.message)
            }
        }

        init {
            mAlarmService = WeakReference<ClsAlarmService>(alarmService)
        }
    }

    /**
     * Plays the alert when asked, then brings ActOrderNew to the front. FLAG_ACTIVITY_NEW_TASK is
     * needed because the start comes from the application context. Nothing happens when orderList
     * has no pending, undeclined order.
     */
    private fun viewNewOrder(blnSound: Boolean?) {
        try {
            val mobjCurrentActivity = mobjGlobal?.currentActivity
            if (orderList != null && orderList!!.isNotEmpty()) {
                if (totalOrder == 0) {
                    return
                }
                if (blnSound!!) {
                    clsCommonFunction?.alertSound(mobjContext)
                }
                Log.e("objCurrentActivity", "" + mobjCurrentActivity)
                if (mobjCurrentActivity is ActOrderNew) {
                    if (mobjCurrentActivity is MapsActivity &&
                        (mobjCurrentActivity as MapsActivity?)?.isForeground == true
                    ) {
                        return
                    }
                }
                val order =
                    Intent(mobjContext, ActOrderNew::class.java)
                order.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                mobjContext?.startActivity(order)
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, strTag + e)
        }
    }

    /**
     * Runs on the main thread, posted by runAlarm. Each order's time balance drops by 5, and
     * orders that reach 0 or less are removed. Example: balances 12, 4, 8 become 7 and 3, with the
     * middle order removed.
     */
    private fun recountTimeBal() {
        if (orderList == null) {
            return
        }
        if (orderList!!.isEmpty()) {
            return
        }
        // The loop runs from the last index down, so removeAt never shifts an order that is still
        // to be visited.
        for (i in orderList!!.indices.reversed()) {
            if (i >= orderList!!.size) {
                continue
            }
            var intTimeBal: Int =
                Integer.parseInt(orderList!![i].orderTimeBal!!)
            intTimeBal -= 5
            if (intTimeBal > 0) {
                if (i < orderList!!.size) {
                    orderList!![i].orderTimeBal = intTimeBal.toString()
                }
            }
            if (intTimeBal<=0) {
                if (i < orderList!!.size) {
                    orderList!!.removeAt(i)
                }
            }
        }
        totalOrder = orderList!!.size
    }

    /**
     * Called from onPostExecute after a "S" bid log status. With the app in the background, the
     * pickup screen is started with BROUGHT_TO_FRONT; in the foreground, ActWait switches itself
     * through goToPickUp, or the pickup screen is started. Both starts pass "Type" as "PickUp".
     */
    private fun goToConfirm() {
        try {
            mobjContext?:return

            if (mobjContext is ActPickUpAndDropOff
                || mobjContext is ActReceipt
                || mobjContext is ActRating){
                return
            }
            if (bidLogStatus =="S"){
                alertSound()
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK, which is why both starts below set it.
                if (!MyLifecycleHandler.isApplicationInForeground()) {
                    val objIntent = Intent(
                        mobjContext,
                        ActPickUpAndDropOff::class.java
                    )
                    objIntent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    objIntent.putExtra("Type", "PickUp")
                    mobjContext?.startActivity(objIntent)
                } else {
                    if (mobjContext is ActWait) {
                        val actWait = mobjGlobal?.actWait
                        actWait?.goToPickUp()
                    } else {
                        val objIntent = Intent(
                            mobjContext,
                            ActPickUpAndDropOff::class.java
                        )
                        objIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        objIntent.putExtra("Type", "PickUp")
                        mobjContext?.startActivity(objIntent)
                    }
                }
            }
        }
        catch(e:Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "" + e.message)
        }

    }

    /**
     * Plays the raw resource named in the URI once through a Ringtone, separately from
     * clsCommonFunction's alertSound.
     */
    private fun alertSound(){
        val uri: Uri =
            Uri.parse("android.resource://my.com.evberia/raw/tada")
        val r = RingtoneManager.getRingtone(mobjContext, uri)
        r.play()
    }

    /**
     * Copies the order into the global order info, then opens the pickup and drop-off screen at
     * the step chosen by checkDropOffState. It does nothing while any of the listed screens is
     * current.
     */
    private fun goToActiveOrder(objActiveOrder: ObjOrder) {
        try {
            var type = ""

            val mObjCurrentActivity = mobjGlobal?.currentActivity
            if (mObjCurrentActivity is ActPickUpAndDropOff
                || mObjCurrentActivity is ActReceipt
                || mObjCurrentActivity is ActRating
                ||mObjCurrentActivity is ActMain
                || mObjCurrentActivity is ActScanQR
                || mObjCurrentActivity is ActTakeItemPhoto || mObjCurrentActivity is ActChatPopup
            ) {
                return
            }
            clsCommonFunction?.mAlarm = this
            clsCommonFunction?.setOrderInfoGlobal(objActiveOrder)
            type = checkDropOffState(objActiveOrder)

            val pickUpIntent = Intent(mobjContext, ActPickUpAndDropOff::class.java)
            pickUpIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            pickUpIntent.putExtra("Type", type)
            mobjContext?.startActivity(pickUpIntent)
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "" + e.message)
        }
    }

    /**
     * Opens the wait screen unless it or the pickup screen is already current. The order id extra
     * comes from currentActiveOrderRECID, the passed order only fills the global order info, and
     * the time balance extra is "0".
     */
    private fun gotoBidProcess(objActiveOrder: ObjOrder) {
        try {
            val mObjCurrentActivity = mobjGlobal?.currentActivity
            if (mObjCurrentActivity is ActPickUpAndDropOff || mObjCurrentActivity is ActWait) {
                return
            }

            clsCommonFunction?.mAlarm = this
            clsCommonFunction?.setOrderInfoGlobal(objActiveOrder)

            val objIntent = Intent(mobjContext, ActWait::class.java)
            objIntent.putExtra("com.evberia.evberia.ORDERRECID", currentActiveOrderRECID)
            objIntent.putExtra("com.evberia.evberia.TIMEBAL", "0")
            objIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            mobjContext?.startActivity(objIntent)
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "" + e.message)
        }
    }

    /**
     * Started from the service itself, so FLAG_ACTIVITY_NEW_TASK is required. The popup receives
     * the first notification's remarks under "strNotifyRemarks"; a null or empty list starts
     * nothing.
     */
    private fun cancelOrder() {
        if (notifyList!=null) {
            if (notifyList!!.isNotEmpty()) {
                val canceldrop =
                Intent(mobjContext, ActCancelPopup::class.java)
                canceldrop.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    canceldrop.putExtra(
                        "strNotifyRemarks",
                        notifyList!![0].notifyRemarks
                    )
                this.startActivity(canceldrop)
            }
        }
    }

    /**
     * The context must be an Activity, since it is cast before use. blnInternetDialog is cleared
     * only by the positive button's listener.
     */
    fun showInternetDialog(context: Context) {
        // alart dialog is showing before when internet is not connected
        if (!blnInternetDialog && !(context as Activity).isFinishing) {
            blnInternetDialog = true
            var strMessage = context.getString(R.string.msg_error_title)
            alertDialog = DialogHelper.showAlertMessage(context, strMessage, context.getString(R.string.msg_evberia_no_internet))
            // Setting a click listener on the positive button replaces the dialog's own dismiss on
            // click, so the listener dismisses the dialog itself.
            alertDialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                alertDialog?.dismiss()
                blnInternetDialog = false
            }
        }
    }


    /**
     * Reports notifyRECID as read for the current active order, with the last location or empty
     * coordinates. Afterwards notifyCreated is cleared so the next notification can pop up, and
     * with isCancel set the global bid values are reset as well.
     */
    class ReadNotification(alarmService: ClsAlarmService, private val isCancel:Boolean) :
        AsyncTask<String, Void?, String?>() {
        private val mAlarmService: WeakReference<ClsAlarmService>
        private var strRet: String? = ""
        protected override fun doInBackground(vararg placesURL: String): String? {
            try {
                val mAlarmService = mAlarmService.get()
                if (mAlarmService != null) {
                    val strOrderRECID = mAlarmService.currentActiveOrderRECID
                    val strNotifyRecID = mAlarmService.notifyRECID


                    val location = GoogleApiHelper.getInstance()?.lastKnownLocation
                    var strLatitude: String? = ""
                    var strLongitude: String? = ""
                    if (location!=null){
                        strLatitude = location.latitude.toString()
                        strLongitude = location.longitude.toString()
                    }


                    strRet = mAlarmService.clsWebService?.readNotification(
                        strOrderRECID,
                        mAlarmService.strLoginID,
                        strLongitude,
                        strLatitude,
                        mAlarmService.strDeviceName,
                        mAlarmService.strPlatform,
                        mAlarmService.strUUID,
                        mAlarmService.strVersion,
                        strNotifyRecID
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.simpleName, "" + e.message)
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            val mAlarmService = mAlarmService.get()
            if (mAlarmService != null){
                // Runs whether or not the server call succeeded, so a failed read still frees the
                // popup guard.
                if (isCancel) {
                    mAlarmService.clsCommonFunction?.resetGlobalBidValue()
                }
                mAlarmService.notifyCreated = false
            }
        }

        init {
            mAlarmService = WeakReference<ClsAlarmService>(alarmService)
        }
    }

    /**
     * Does nothing without newsRECID. Otherwise it stores the id in the local database, then logs
     * it to the server with login, device and location data; a failure while storing skips the
     * server call. onPostExecute then clears the news id, title, description, image and date.
     */
    class LogReadNews(alarmService: ClsAlarmService) : AsyncTask<String, Void?, String?>() {
        private val mAlarmService: WeakReference<ClsAlarmService>
        override fun doInBackground(vararg placesURL: String): String? {
            try {
                val mAlarmService = mAlarmService.get()
                if (mAlarmService != null) {
                    if (mAlarmService.newsRECID == null) {
                        return null
                    }

                    // Get location
                    val lastLocation = GoogleApiHelper.getInstance()?.lastKnownLocation
                    var current_latitude = ""
                    var current_longitude = ""
                    if (lastLocation != null) {
                        current_latitude = lastLocation.latitude.toString()
                        current_longitude = lastLocation.longitude.toString()
                    }
                    //Database
                    val driverID = ClsLogin.getInstance()?.driverRECID
                    val deviceName = mAlarmService.clsCommonFunction?.getDeviceName()
                    val platform = ClsLogin.getInstance()?.platform
                    val loginID = ClsLogin.getInstance()?.loginID
                    val taxiNo = ClsLogin.getInstance()?.taxiNo
                    val deviceUUID = mAlarmService.clsCommonFunction?.getPhoneUUID(mAlarmService.mobjContext)
                    val appVersion = mAlarmService.clsCommonFunction?.getAppVersion(mAlarmService.mobjContext)


                    // Add news id to sqlite
                    var objDBHandler = ClsDatabaseHandler(mAlarmService.mobjContext!!)
                    objDBHandler.addNews(mAlarmService.newsRECID!!)
                    objDBHandler.close()

                    // Update news id to server
                    mAlarmService.clsWebService?.logNewsRead(
                        loginID, taxiNo, driverID,
                        mAlarmService.newsRECID, current_longitude, current_latitude,
                        deviceName, platform, deviceUUID, appVersion
                    )
                }
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(javaClass.simpleName, "" + ex.message)
            }
            return null
        }

        override fun onPostExecute(result: String?) {
            val mAlarmService = mAlarmService.get()
            if (mAlarmService != null) {
                mAlarmService.newsRECID = null
                mAlarmService.newsTitle = null
                mAlarmService.newsDesc = null
                mAlarmService.newsImg = null
                mAlarmService.newsDate = null
            }
        }

        init {
            mAlarmService = WeakReference<ClsAlarmService>(alarmService)
        }
    }

    /**
     * Called at the start of every poll pass. While the screen is off (isInteractive from API 20,
     * isScreenOn before that), a partial wake lock keeps the CPU running for the poll thread;
     * while the screen is on, the lock is released.
     */
    private fun manageWakeLock(context: Context?) {
        try {
            val pm = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (!pm.isInteractive) {
                    startWakeLock(pm)
                } else {
                    endWakeLock()
                }
            } else {
                if (!pm.isScreenOn) {
                    startWakeLock(pm)
                } else {
                    endWakeLock()
                }
            }
        }
        catch(e:Exception){
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.name, ""+e.message)
        }
    }

    private fun startWakeLock(pm: PowerManager) {
        if (wl == null) wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG)
        if (wl != null) {
            if (wl!!.isHeld == false) {
                // The 10-minute timeout lets the lock lapse on its own. Once it has, isHeld is
                // false and the next screen-off pass acquires it again.
                wl!!.acquire(600000L /* 10 minutes */)
                Log.e("wake lock", "wake lock on, screen off")
            }
        }
    }

    private fun endWakeLock() {
        if (wl != null) {
            if (wl!!.isHeld == true) {
                wl!!.release()
                Log.e("wake lock", "wake lock off, screen on")
            }
        }
    }

    /**
     * Picks the step for the pickup screen from the service's isDriverPickup and the order's data.
     * Example: picked up with one drop-off gives "DropOff"; picked up with two drop-offs and
     * isDriverReachMid "TRUE" gives "ReachMid"; not picked up gives "PickUp" whatever the order
     * says.
     */
    private fun checkDropOffState(objOrder: ObjOrder): String {
        return if(isDriverPickup){
                if (objOrder.dropOffCount==1) "DropOff"
                else{
                    if(objOrder.isDriverReachMid?.lowercase(Locale.getDefault()) == "true") "ReachMid"
                    else "GoMid"
                }
            }
            else "PickUp"
    }

    fun setIsIncentive(strIsIncentive: String) {
        val value = strIsIncentive.uppercase(Locale.getDefault())
        isIncentive = value == "TRUE"
    }

    /**
     * Same effect as assigning state; the property's setter calls this function.
     */
    fun setState(strState: String) {
        mstrState = strState
    }

    companion object {
        /**
         * startForeground needs a non-zero id, and both builder branches use this one.
         */
        private const val ONGOING_NOTIFICATION_ID = 101
        var ACTION_FOREGROUND = "my.com.evberia.cls.ClsAlarmService.FOREGROUND"
        private const val WAKELOCK_TAG = "EvbeRia::EvbeRiaWakeLock"
        private const val INCOMING_ORDER = 999
        /**
         * Number of passes with a known latitude between two reverse geocodes; intCountdownState
         * also starts at this value.
         */
        private const val GETSTATE_COUNTDOWN = 60
        private const val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 101
    }
}
