/*
 * Binds to ClsAlarmService in onStart, and only once the connection arrives does loadOrder pick
 * the offer, fill the views, log it and start the countdown. The accept and decline buttons stop
 * the countdown, show a progress dialog and run a background web call. Each call's onPostExecute
 * moves the screen on: confirm opens the next activity, and decline reloads, which shows the next
 * offer or closes. Every web call is an AsyncTask that holds the activity only through a
 * WeakReference and reads its clsWebService and clsCommonFunction. onDestroy unbinds and nulls
 * those fields, so a call still pending afterwards finds them empty.
 */
package my.com.evberia.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsAlarmService
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.googleapi.GeoAddr
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.obj.ObjOrder
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper

/**
 * Shows the first pending offer in ClsAlarmService's order list, the same orders its totalOrder
 * counts. Accepting confirms it and opens the bid wait or the pick-up screen; declining marks it
 * declined and shows the next pending offer, or closes when there is none.
 */
class ActOrderNew : AppCompatActivity() {
    /**
     * Set by each button press and dismissed by the task's onPostExecute, or by onDestroy if the
     * screen goes first.
     */
    private var progressDialog: AlertDialog? = null
    /**
     * The nested tasks read the device name, phone UUID and app version from it, and
     * onServiceConnected hands it the bound service.
     */
    var clsCommonFunction: ClsCommonFunction? = null
    var global: Global? = null

    // alarm
    var mAlarm: ClsAlarmService? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStart binds again only
     * while it is false.
     */
    private var mBounded: Boolean = false
    /**
     * Records that bindService was called, so onDestroy unbinds once; calling unbindService for a
     * connection that was never bound throws IllegalArgumentException.
     */
    private var mBindRequested: Boolean = false

    // web service
    var clsWebService: ClsWebService? = ClsWebService()

    /**
     * Stays null until loadOrder finds an offer, so a button tapped before the service connects
     * does nothing.
     */
    private var objOrder: ObjOrder? = null
    /**
     * Only one countdown may run at a time; loadOrder, both buttons and onDestroy each cancel it
     * before anything else.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Order content is not read here, because the order list lives in the service and is loaded
     * only once the binding connects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        // Registering as the current activity here, and again in onResume, lets the rest of the
        // app find the screen in front.
        global = applicationContext as Global
        global?.currentActivity = this
        global?.currentActivityClass = "ActOrderNew"
        setContentView(R.layout.activity_order_new)
        clsCommonFunction = ClsCommonFunction()
        mBounded = false
        LocaleHelper.setLocale(this, Locale.getDefault().toString())

        loadClickEvents()
    }

    /**
     * Cancelling the countdown first stops onFinish from closing the screen, or marking the driver
     * idle, while the call is still running.
     */
    private fun loadClickEvents() {
        findViewById<Button>(R.id.btnAccept)?.setOnClickListener {
            val order = objOrder ?: return@setOnClickListener
            countDownTimer?.cancel()
            progressDialog = DialogHelper.showProgressDialog(this)
            ConfirmOrder(this, order).execute()
        }
        findViewById<Button>(R.id.btnDecline)?.setOnClickListener {
            val order = objOrder ?: return@setOnClickListener
            countDownTimer?.cancel()
            progressDialog = DialogHelper.showProgressDialog(this)
            DeclineOrder(this, order).execute()
        }
    }

    /**
     * Runs once the service is bound, because the offers live in its order list. An order is
     * logged as read the first time it shows; ClsAlarmService then no longer alerts for it.
     */
    private fun loadOrder() {
        // After a decline the old timer must stop; otherwise its onFinish would close the screen
        // while the next offer is showing.
        countDownTimer?.cancel()
        // The list order decides which offer shows. For example, with [A declined, B status "P", C
        // status "P"] B shows, and after B is declined C shows. With no service bound the result
        // is null.
        objOrder = mAlarm?.orderList?.firstOrNull { !it.isDecline && it.status == "P" }
        val order = objOrder
        // With no pending offer left, whether at first or after the last decline, the screen just
        // closes.
        if (order == null) {
            finish()
            return
        }

        findViewById<TextView>(R.id.txtPassengerName)?.text = order.orderPassengerName
        findViewById<TextView>(R.id.txtProductType)?.text = order.taxiProductType
        findViewById<TextView>(R.id.txtPickupAddress)?.text = order.addFromDisplay
        findViewById<TextView>(R.id.txtDropoffAddress)?.text = order.addToDisplay
        findViewById<LinearLayout>(R.id.pnlMidAddress)?.visibility =
            if (order.orderAddMid.isNullOrEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.txtMidAddress)?.text = order.orderAddMid
        findViewById<TextView>(R.id.txtDistance)?.text = order.distance
        findViewById<TextView>(R.id.txtDuration)?.text = order.duration
        findViewById<TextView>(R.id.txtEstFare)?.text = order.estimateFare
        findViewById<TextView>(R.id.txtPaymentType)?.text = order.paymentType
        findViewById<TextView>(R.id.txtMessage)?.text = order.orderMessageDisplay
        // The booking time is shown only for an advance booking.
        findViewById<TextView>(R.id.txtBookingDate)?.text =
            if (order.isAdvanceBooking?.uppercase(Locale.getDefault()) == "TRUE") order.orderBookingDate else ""

        // The flag is set before the call and whatever the call returns, so reloading after a
        // decline never logs the same order twice.
        if (!order.isRead) {
            order.isRead = true
            LogOrderRead(this, order).execute()
        }
        // Unlike the read log, the screen-show log goes out on every load, once for each offer
        // shown.
        LogScreenShow(this, order).execute()

        // The offer closes when its time balance, in seconds, runs out.
        val intTimeBal = order.orderTimeBal?.toIntOrNull() ?: 0
        countDownTimer = object : CountDownTimer(intTimeBal * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division shows whole seconds left; for example, 29 600 ms shows as 29.
                findViewById<TextView>(R.id.txtOrderTimer)?.text = (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                // An offer left to run out with auto-lock on makes the driver idle: back on the map,
                // the idle block (DriverIdle) shows until it is slid away.
                if (ClsLogin.getInstance()?.blnEnableAutoLock == true) global?.setDriverIdle(true)
                finish()
            }
        }.start()
    }

    /**
     * Wrapping the base context through LocaleHelper before anything else makes this screen's
     * resources follow the app's language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onStart() {
        super.onStart()
        // mBounded becomes true only in onServiceConnected.
        if (!mBounded) {
            val mIntent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            mIntent.setClass(this, ClsAlarmService::class.java)
            // BIND_IMPORTANT is given without BIND_AUTO_CREATE, so the connection arrives only
            // once the service is running, and nothing loads until then.
            bindService(mIntent, mConnection, Context.BIND_IMPORTANT)
            mBindRequested = true
        }
    }

    /**
     * Another screen may have taken over currentActivity while this one was in the background, so
     * it is claimed again here.
     */
    override fun onResume() {
        super.onResume()
        global?.currentActivity = this
        global?.currentActivityClass = "ActOrderNew"
    }

    /**
     * The timer is cancelled so its onFinish cannot run on a destroyed screen. The fields are then
     * nulled, so a task still pending finds null and skips its web call.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        progressDialog?.dismiss()
        if (mBindRequested) {
            unbindService(mConnection)
            mBindRequested = false
            mBounded = false
        }
        global = null
        progressDialog = null
        clsCommonFunction = null
        clsWebService = null
        mAlarm = null
        objOrder = null
        countDownTimer = null
    }

    /**
     * A successful confirm copies the order into the service's current order. A positive
     * strTotalTimeBal (value4) is the bid's time left, so the bid wait opens with it and the
     * service polls the order status; otherwise the order is the driver's and pick-up opens.
     */
    private class ConfirmOrder(activity: ActOrderNew, private val order: ObjOrder) :
        AsyncTask<String, Void, ObjWebServiceReturn?>() {
        /**
         * Through the WeakReference a running task does not keep the activity alive; if it is
         * gone, both methods return without work.
         */
        private val mActivityRef: WeakReference<ActOrderNew> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): ObjWebServiceReturn? {
            val activity = mActivityRef.get() ?: return null
            try {
                // With no known location, longitude and latitude become the string "null", because
                // calling toString on a null value in Kotlin yields "null".
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.confirmOrder(
                    order.orderRECID,
                    ClsLogin.instance?.loginID,
                    currentLocation?.longitude.toString(),
                    currentLocation?.latitude.toString(),
                    activity.clsCommonFunction?.getDeviceName(),
                    ClsLogin.instance?.platform,
                    activity.clsCommonFunction?.getPhoneUUID(activity),
                    activity.clsCommonFunction?.getAppVersion(activity),
                    GeoAddr.instance?.driverCity,
                    GeoAddr.instance?.driverState,
                    ClsLogin.instance?.taxiNo,
                    ClsLogin.instance?.driverRECID,
                    order.distance1,
                    order.duration1,
                    order.distance2,
                    order.duration2
                )
            } catch (ex: Exception) {
                // Any exception is reported to Crashlytics and the task returns null, which
                // onPostExecute treats like a failed confirm.
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }

        override fun onPostExecute(result: ObjWebServiceReturn?) {
            val activity = mActivityRef.get() ?: return
            activity.progressDialog?.dismiss()
            // Only value1 "1" counts as success. A null result or any other code shows "try again"
            // and closes the screen; there is no retry here.
            if (result?.value1 != "1") {
                activity.clsCommonFunction?.toastMessage(
                    activity.global, activity, activity.getString(R.string.msg_try_again)
                )
                activity.finish()
                return
            }
            // The bound service is handed over before setOrderInfoGlobal, so the order is copied
            // into the same service this screen uses.
            activity.clsCommonFunction?.mAlarm = activity.mAlarm
            activity.clsCommonFunction?.setOrderInfoGlobal(order)

            // For example, value4 "45" opens the bid wait with "45"; null, "0", "-3" or a
            // non-number opens pick-up.
            val strTimeBal = result.value4 ?: "0"
            val mIntent: Intent
            if ((strTimeBal.toIntOrNull() ?: 0) > 0) {
                activity.mAlarm?.isGetOrderStatus = 1
                mIntent = Intent(activity, ActWait::class.java)
                mIntent.putExtra("com.evberia.evberia.ORDERRECID", order.orderRECID)
                mIntent.putExtra("com.evberia.evberia.TIMEBAL", strTimeBal)
            } else {
                mIntent = Intent(activity, ActPickUpAndDropOff::class.java)
                mIntent.putExtra("Type", "PickUp")
            }
            activity.startActivity(mIntent)
            // The offer screen closes, so Back does not return to an order that has already been
            // accepted.
            activity.finish()
        }
    }

    /**
     * The order is marked declined whatever the server answers, so ClsAlarmService stops counting
     * it, and the next pending offer shows.
     */
    private class DeclineOrder(activity: ActOrderNew, private val order: ObjOrder) :
        AsyncTask<String, Void, String?>() {
        private val mActivityRef: WeakReference<ActOrderNew> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): String? {
            val activity = mActivityRef.get() ?: return null
            try {
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.declineOrder(
                    order.orderRECID,
                    ClsLogin.instance?.driverRECID,
                    ClsLogin.instance?.loginID,
                    ClsLogin.instance?.taxiNo,
                    currentLocation?.longitude.toString(),
                    currentLocation?.latitude.toString(),
                    activity.clsCommonFunction?.getDeviceName(),
                    ClsLogin.instance?.platform,
                    activity.clsCommonFunction?.getPhoneUUID(activity),
                    activity.clsCommonFunction?.getAppVersion(activity),
                    GeoAddr.instance?.driverCity,
                    GeoAddr.instance?.driverState
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }

        /**
         * The result is ignored. Even a failed or null decline marks the order and moves on.
         */
        override fun onPostExecute(result: String?) {
            val activity = mActivityRef.get() ?: return
            activity.progressDialog?.dismiss()
            order.isDecline = true
            // loadOrder starts the next offer's countdown, or closes the screen if no offer is
            // left.
            activity.loadOrder()
        }
    }

    /**
     * A log call with no onPostExecute: its result is dropped, and a failure is only reported to
     * Crashlytics.
     */
    private class LogOrderRead(activity: ActOrderNew, private val order: ObjOrder) :
        AsyncTask<String, Void, String?>() {
        private val mActivityRef: WeakReference<ActOrderNew> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): String? {
            val activity = mActivityRef.get() ?: return null
            try {
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.logOrderRead(
                    ClsLogin.instance?.loginID,
                    ClsLogin.instance?.taxiNo,
                    ClsLogin.instance?.driverRECID,
                    order.orderRECID,
                    currentLocation?.longitude.toString(),
                    currentLocation?.latitude.toString(),
                    activity.clsCommonFunction?.getDeviceName(),
                    ClsLogin.instance?.platform,
                    activity.clsCommonFunction?.getPhoneUUID(activity),
                    activity.clsCommonFunction?.getAppVersion(activity),
                    GeoAddr.instance?.driverCity,
                    GeoAddr.instance?.driverState,
                    activity.mAlarm?.clsWebService?.distanceWithin,
                    Locale.getDefault().toString(),
                    "",
                    order.distance1,
                    order.duration1
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }
    }

    /**
     * Null login, order and device values are sent as empty strings here, unlike in the other
     * calls from this screen.
     */
    private class LogScreenShow(activity: ActOrderNew, private val order: ObjOrder) :
        AsyncTask<String, Void, String?>() {
        private val mActivityRef: WeakReference<ActOrderNew> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): String? {
            val activity = mActivityRef.get() ?: return null
            try {
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.logScreenShow(
                    ClsLogin.instance?.loginID ?: "",
                    ClsLogin.instance?.taxiNo ?: "",
                    ClsLogin.instance?.driverRECID ?: "",
                    order.orderRECID ?: "",
                    SCREEN_NO,
                    currentLocation?.longitude.toString(),
                    currentLocation?.latitude.toString(),
                    activity.clsCommonFunction?.getDeviceName() ?: "",
                    ClsLogin.instance?.platform ?: "",
                    activity.clsCommonFunction?.getPhoneUUID(activity) ?: "",
                    activity.clsCommonFunction?.getAppVersion(activity) ?: ""
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }
    }

    /*
    Connect to mAlarm.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        // The cast holds only for a binder from this app's own process, which ClsAlarmService's
        // LocalBinder is. The service is then pointed at this screen before the offer loads.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBounded = true
            val mLocalBinder = service as ClsAlarmService.LocalBinder
            mAlarm = mLocalBinder.alarmServiceInstance

            val alarm = mAlarm
            if (alarm != null) {
                alarm.mobjContext = this@ActOrderNew
                clsCommonFunction?.mAlarm = alarm
            }
            loadOrder()
        }

        // Once mAlarm is null, a later loadOrder finds no offer, so a decline after a disconnect
        // closes the screen.
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            mAlarm = null
        }
    }

    companion object {
        private const val TAG = "ActOrderNew"

        /**
         * The number this screen is logged under by TaxiLogScreenShow.
         */
        private const val SCREEN_NO = "1"
    }
}
