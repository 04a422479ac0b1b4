/*
 * Binds to ClsAlarmService, and once it connects, loadContent draws the current step from the
 * service's currentActive* fields and the step held in strType. A successful pick-up or mid-stop
 * call updates the service's flags and its order-list entry, then changes strType and redraws. The
 * screen is not restarted for a new step. When a step needs an item photo or a sender payment, the
 * action goes out through startActivityForResult, and onActivityResult resumes the same call when
 * the result is OK. The drop-off step opens ActReceipt and closes this screen, while a successful
 * cancel returns to MapsActivity. Chat pushes arrive through a broadcast receiver registered in
 * onResume and open either a PopupService overlay or ActChatPopup.
 */
package my.com.evberia.activity

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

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
import my.com.evberia.notification.PopupService
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjMidStop
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper
import my.com.evberia.widget.CancelDeliveryOrderDialog
import my.com.evberia.widget.CancelOrderDialog

/**
 * The current order, read from ClsAlarmService's currentActive* fields, in one of four steps given
 * by the "Type" extra: "PickUp" (to the pick-up), "GoMid" (picked up, to the mid stop), "ReachMid"
 * (mid stop reached, to the drop-off) and "DropOff" (picked up, to the only drop-off). The action
 * button moves the order on a step; from the drop-off it opens the receipt.
 */
class ActPickUpAndDropOff : AppCompatActivity() {
    /**
     * Set before each web call and dismissed in that call's onPostExecute, or in onDestroy.
     */
    private var progressDialog: AlertDialog? = null
    var clsCommonFunction: ClsCommonFunction? = null
    var global: Global? = null

    // alarm
    var mAlarm: ClsAlarmService? = null
    private var mBounded: Boolean = false
    private var mBindRequested: Boolean = false

    // web service
    var clsWebService: ClsWebService? = ClsWebService()

    /**
     * Any value other than "PickUp" or "GoMid", null included, is drawn and handled as the
     * drop-off step. The value changes in place when a pick-up or mid-stop call succeeds.
     */
    private var strType: String? = null

    /**
     * True while an "I'm here" notification is being sent, so a second tap sends nothing.
     * ResetImHereAction clears it when the call ends.
     */
    var blnImHereButtonCheck = false
    /**
     * Increased before the call, so the first tap sends 1, the second 2, and so on. The count is
     * sent both as a number and as text, and starts again at 0 when the screen is recreated.
     */
    private var intNoNotify = 0
    /**
     * Filled by loadContent and dialled by the call button; before content loads, the dial intent
     * carries "tel:" with no number.
     */
    private var strContact = ""

    // chat popup
    private var blnIsRegistered = false
    /**
     * True only while chatConnection is bound to PopupService, so unbindService is called at most
     * once per binding.
     */
    private var blnChatBound = false

    /**
     * As with the order, content waits for the service binding. Here only the step is read from
     * the intent and the buttons are wired.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        global = applicationContext as Global
        global?.currentActivity = this
        global?.currentActivityClass = "ActPickUpAndDropOff"
        setContentView(R.layout.activity_pick_up_and_drop_off)
        clsCommonFunction = ClsCommonFunction()
        mBounded = false
        LocaleHelper.setLocale(this, Locale.getDefault().toString())

        strType = intent.getStringExtra("Type")
        loadClickEvents()
    }

    /**
     * Runs once the service is bound, and again after each step. For a delivery the contact is
     * the sender at the pick-up and the recipient of the stop being driven to after it.
     */
    private fun loadContent() {
        // Returns before the service is bound, so the screen keeps its layout's defaults until
        // onServiceConnected calls this.
        val alarm = mAlarm ?: return
        val blnIsDelivery = alarm.currentActiveServiceType == "D"
        // For example, "ReachMid" or "DropOff" with dropOffCount 2 gives true and shows recipient
        // 2. "GoMid" gives false, so the mid stop shows recipient 1, and any step with one
        // drop-off gives false.
        val blnSecondDrop = strType != "PickUp" && strType != "GoMid" && alarm.dropOffCount > 1

        findViewById<TextView>(R.id.lblStatus)?.text = when (strType) {
            "PickUp" -> "Pick up"
            "GoMid" -> "Go to stop"
            else -> "Drop off"
        }
        findViewById<TextView>(R.id.txtAddress)?.text = when (strType) {
            "PickUp" -> alarm.currentActiveAddFrom
            "GoMid" -> alarm.currentActiveAddMid
            else -> alarm.currentActiveAddTo
        }

        var strName = alarm.currentActivePassengerName
        // The passenger's contact is the default; only a delivery swaps in the sender or a
        // recipient.
        strContact = alarm.passengerContact ?: ""
        var strDetail = ""
        if (blnIsDelivery) {
            if (strType == "PickUp") {
                strName = alarm.currentActiveSenderName
                strContact = alarm.currentActiveSenderContact
                strDetail = alarm.currentActivePickupDetail
            } else if (blnSecondDrop) {
                strName = alarm.currentActiveRecipientName2
                strContact = alarm.currentActiveRecipientContact2
                strDetail = alarm.currentActiveDropOff2Detail + "\n" + alarm.currentActiveItems2
            } else {
                strName = alarm.currentActiveRecipientName
                strContact = alarm.currentActiveRecipientContact
                strDetail = alarm.currentActiveDropOffDetail + "\n" + alarm.currentActiveItems
            }
        }
        findViewById<TextView>(R.id.txtName)?.text = strName
        findViewById<TextView>(R.id.txtContact)?.text = strContact
        findViewById<TextView>(R.id.txtDetail)?.text = strDetail
        findViewById<TextView>(R.id.txtMessage)?.text = alarm.currentActiveMessageDisplay
        findViewById<TextView>(R.id.txtEstFare)?.text = alarm.currentActiveEstFare
        findViewById<TextView>(R.id.txtPaymentType)?.text = alarm.currentActivePaymentType
        // An empty discount clears the promo label, so a value left from an earlier order does not
        // stay on screen.
        findViewById<TextView>(R.id.txtPromo)?.text =
            if (alarm.currentActiveDiscount.isNotEmpty()) "PROMO: " + alarm.currentActiveDiscount else ""

        findViewById<Button>(R.id.btnCall)?.visibility =
            if (alarm.isCallPassenger) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnChat)?.visibility =
            if (alarm.isChat) View.VISIBLE else View.GONE
        // A count of 0 or less shows nothing instead of "0".
        findViewById<TextView>(R.id.txtUnreadChat)?.text =
            if (alarm.unreadChat > 0) alarm.unreadChat.toString() else ""
        findViewById<Button>(R.id.btnImHere)?.visibility =
            if (strType == "PickUp") View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnCancel)?.visibility =
            if (alarm.isCancelable) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnAction)?.text = when (strType) {
            "PickUp" -> "Picked up"
            "GoMid" -> "Reached stop"
            else -> "Drop off"
        }

        // The drop-off address floats over the screen while the driver is not yet heading to it.
        findViewById<TextView>(R.id.txtFloatDropoffAddress)?.text = alarm.currentActiveAddTo
        val rlFloat = findViewById<RelativeLayout>(R.id.rl_float_dropoff_address)
        // At "PickUp" or "GoMid" the float is reset to transparent and faded in; at a drop-off
        // step it fades out from whatever alpha it has.
        if (strType == "PickUp" || strType == "GoMid") {
            rlFloat?.alpha = 0f
            rlFloat?.animate()?.alpha(1f)?.setListener(DropoffAddressShowListener(this))?.start()
        } else {
            rlFloat?.animate()?.alpha(0f)?.setListener(DropoffAddressHideListener(this))?.start()
        }
    }

    private fun loadClickEvents() {
        // The same button runs a different step; anything other than "PickUp" or "GoMid" falls
        // through to dropOff.
        findViewById<Button>(R.id.btnAction)?.setOnClickListener {
            when (strType) {
                "PickUp" -> pickUp()
                "GoMid" -> reachMidStop()
                else -> dropOff()
            }
        }

        findViewById<Button>(R.id.btnImHere)?.setOnClickListener {
            // Further taps are dropped until the call ends and ResetImHereAction clears the flag.
            if (!blnImHereButtonCheck) {
                blnImHereButtonCheck = true
                intNoNotify++
                SendNotification(this, ResetImHereAction(this)).execute()
            }
        }

        findViewById<Button>(R.id.btnCancel)?.setOnClickListener {
            // A delivery ("D") gets its own cancel dialog; both dialogs call back into
            // cancelOrder.
            if (mAlarm?.currentActiveServiceType == "D") CancelDeliveryOrderDialog(this).show()
            else CancelOrderDialog(this).show()
        }

        findViewById<Button>(R.id.btnCall)?.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in; the driver still places
            // the call.
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$strContact")))
        }

        findViewById<Button>(R.id.btnChat)?.setOnClickListener {
            val mIntent = Intent(this, ActMessaging::class.java)
            mIntent.putExtra("orderRECID", mAlarm?.currentActiveOrderRECID)
            mIntent.putExtra("passenger", mAlarm?.currentActivePassengerName)
            startActivity(mIntent)
        }

        findViewById<Button>(R.id.btnNavigate)?.setOnClickListener {
            // The list position is what navigate receives: 0 opens Google Maps and 1 opens Waze.
            val items = arrayOf("Google Maps", "Waze")
            val icons = intArrayOf(android.R.drawable.ic_dialog_map, android.R.drawable.ic_menu_directions)
            AlertDialog.Builder(this)
                .setAdapter(NavigateWithOtherMapsAdapter(items, icons, this)) { _, which -> navigate(which) }
                .show()
        }
    }

    /**
     * Opens the chosen map app on the point of the current step.
     */
    private fun navigate(which: Int) {
        val alarm = mAlarm ?: return
        // For example, a latitude of "3.15" and a longitude of "101.71" give "3.15,101.71", the
        // form both map URIs take.
        val strLatLng = when (strType) {
            "PickUp" -> alarm.currentActiveAddFromLat + "," + alarm.currentActiveAddFromLng
            "GoMid" -> alarm.currentActiveAddMidLat + "," + alarm.currentActiveAddMidLng
            else -> alarm.currentActiveAddToLat + "," + alarm.currentActiveAddToLng
        }
        val uri = if (which == 0) Uri.parse("google.navigation:q=$strLatLng")
        else Uri.parse("https://waze.com/ul?ll=$strLatLng&navigate=yes")
        // If no installed app handles the URI, the ActivityNotFoundException is only logged, and
        // the tap does nothing visible.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (ex: ActivityNotFoundException) {
            Log.e(TAG, "" + ex.message)
        }
    }

    /**
     * A delivery that asks for a pick-up photo takes it first; it comes back through
     * onActivityResult.
     */
    private fun pickUp() {
        val alarm = mAlarm ?: return
        // The pick-up photo is sequence "0". The call itself is made in onActivityResult once the
        // photo screen returns OK.
        if (alarm.currentActiveIsPickupImage) {
            takeItemPhoto("0", REQUEST_PICKUP_PHOTO)
            return
        }
        progressDialog = DialogHelper.showProgressDialog(this)
        OrderPickUp(this).execute()
    }

    /**
     * A sender-paid delivery not yet paid is paid on the receipt once its item is picked up.
     * ActReceipt hands it back with RESULT_OK instead of dropping it off.
     */
    private fun paySender() {
        // Runs right after a successful pick-up. It opens the receipt only for a delivery ("D")
        // paid by the sender ("S") and not yet paid, and otherwise does nothing.
        val alarm = mAlarm ?: return
        if (alarm.currentActiveServiceType == "D" && alarm.currentActivePayBy == "S" && !alarm.currentActivePaymentStatus)
            startActivityForResult(receiptIntent(alarm, alarm.currentActivePayBy), REQUEST_PICKUP_PAYMENT)
    }

    private fun reachMidStop() {
        val alarm = mAlarm ?: return
        // The mid stop uses the first drop-off's photo flag and sequence "1".
        if (alarm.currentActiveIsDropOffImage) {
            takeItemPhoto("1", REQUEST_MID_PHOTO)
            return
        }
        progressDialog = DialogHelper.showProgressDialog(this)
        ReachMidStop(this).execute()
    }

    /**
     * With two drop-offs the last one is the second, which has its own photo flag and number.
     */
    private fun dropOff() {
        val alarm = mAlarm ?: return
        // With dropOffCount 1 the first flag and sequence "1" are used; with any other count the
        // second flag and sequence "2" are used.
        val blnImage = if (alarm.dropOffCount == 1) alarm.currentActiveIsDropOffImage else alarm.currentActiveIsDropOff2Image
        if (blnImage) {
            takeItemPhoto(if (alarm.dropOffCount == 1) "1" else "2", REQUEST_DROPOFF_PHOTO)
            return
        }
        goToReceipt()
    }

    /**
     * The request code tells onActivityResult which step to resume once the photo is taken.
     */
    private fun takeItemPhoto(strSeqNo: String, requestCode: Int) {
        val mIntent = Intent(this, ActTakeItemPhoto::class.java)
        mIntent.putExtra("SEQ_NO", strSeqNo)
        mIntent.putExtra("ORDER_ID", mAlarm?.currentActiveOrderID)
        startActivityForResult(mIntent, requestCode)
    }

    /**
     * Once a sender-paid delivery is paid, its drop-off receipt is sent without pay_by so that it
     * drops off.
     */
    private fun goToReceipt() {
        val alarm = mAlarm ?: return
        // For example, a sender-paid delivery paid at pick-up has status true, so pay_by goes as
        // ""; if still unpaid, pay_by goes as "S", and other orders send their own pay-by value.
        startActivity(receiptIntent(alarm, if (alarm.currentActivePaymentStatus) "" else alarm.currentActivePayBy))
        // The screen closes after the drop-off receipt, unlike the sender-payment receipt, which
        // returns a result here.
        finish()
    }

    /**
     * Both the sender-payment receipt and the drop-off receipt are built here; only the pay_by
     * value differs.
     */
    private fun receiptIntent(alarm: ClsAlarmService, strPayBy: String): Intent {
        val mIntent = Intent(this, ActReceipt::class.java)
        mIntent.putExtra("strFare", alarm.currentActiveEstFare)
        mIntent.putExtra("strPaymentType", alarm.currentActivePaymentType)
        mIntent.putExtra("strPaymentTypeImg", alarm.currentActivePaymentTypeImg)
        // The discount comes as "RM 5.00"; ActReceipt strips the "PROMO: RM " of the promo label.
        if (alarm.currentActiveDiscount.isNotEmpty())
            mIntent.putExtra("strDiscount", "PROMO: " + alarm.currentActiveDiscount)
        mIntent.putExtra("strPromoPaymentType", alarm.currentActivePromoPaymentType)
        mIntent.putExtra("blnIsFixFare", alarm.currentActiveIsFixFare)
        mIntent.putExtra("strOrderRECID", alarm.currentActiveOrderRECID)
        mIntent.putExtra("payment_status", alarm.currentActivePaymentStatus)
        mIntent.putExtra("service_type", alarm.currentActiveServiceType)
        mIntent.putExtra("pay_by", strPayBy)
        return mIntent
    }

    /**
     * The photo and receipt screens were in front, so currentActivity is claimed back before any
     * result is handled.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        global?.currentActivity = this
        global?.currentActivityClass = "ActPickUpAndDropOff"
        // A cancelled photo or payment changes nothing; the step stays as it was and the driver
        // can tap again.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            // Only the flag changes, and the screen stays on its step. The later drop-off receipt
            // then sends an empty pay_by.
            REQUEST_PICKUP_PAYMENT -> mAlarm?.currentActivePaymentStatus = true
            REQUEST_PICKUP_PHOTO -> {
                progressDialog = DialogHelper.showProgressDialog(this)
                OrderPickUp(this).execute()
            }
            REQUEST_MID_PHOTO -> {
                progressDialog = DialogHelper.showProgressDialog(this)
                ReachMidStop(this).execute()
            }
            REQUEST_DROPOFF_PHOTO -> goToReceipt()
        }
    }

    /**
     * Called by the cancel dialogs with the chosen or typed reason.
     */
    fun cancelOrder(strCancelReason: String) {
        // The progress dialog stays up until DriverCancelOrder's onPostExecute dismisses it.
        progressDialog = DialogHelper.showProgressDialog(this)
        DriverCancelOrder(this, strCancelReason).execute()
    }

    /**
     * Listens for chat pushes that IncomingChat passes on. PopupService calls this again when its
     * popup is closed.
     */
    fun registerBroadcast() {
        if (!blnIsRegistered) {
            // RECEIVER_NOT_EXPORTED lets only broadcasts from inside this app reach the receiver.
            ContextCompat.registerReceiver(this, chatReceiver, IntentFilter("IncomingChat"), ContextCompat.RECEIVER_NOT_EXPORTED)
            blnIsRegistered = true
        }
    }

    private fun unregisterBroadcast() {
        if (blnIsRegistered) {
            unregisterReceiver(chatReceiver)
            blnIsRegistered = false
        }
    }

    /**
     * Releases the binding to PopupService.
     */
    fun unregisterChatConnection() {
        // Called from onDestroy, and also from outside, since the method is public.
        if (blnChatBound) {
            unbindService(chatConnection)
            blnChatBound = false
        }
    }

    /**
     * A chat for this order shows as PopupService's overlay, which needs the draw-over-other-apps
     * permission, or else as ActChatPopup. The receiver stays off while the overlay is up.
     */
    private val chatReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Until the service is bound, and for pushes about any other order, nothing happens.
            val alarm = mAlarm ?: return
            if (intent.getStringExtra("orderRECID") != alarm.currentActiveOrderRECID) return
            // When the permission is missing, the push opens ActChatPopup as an activity instead
            // of the overlay.
            val blnOverlay = Settings.canDrawOverlays(this@ActPickUpAndDropOff)
            val popup = Intent(this@ActPickUpAndDropOff,
                if (blnOverlay) PopupService::class.java else ActChatPopup::class.java)
            popup.putExtra("message", intent.getStringExtra("message"))
            popup.putExtra("orderRECID", intent.getStringExtra("orderRECID"))
            popup.putExtra("sound", intent.getStringExtra("sound"))
            popup.putExtra("passenger", alarm.currentActivePassengerName)
            if (blnOverlay) {
                // Unregistering first keeps further pushes from starting a second overlay while
                // one is up.
                unregisterBroadcast()
                startService(popup)
                // startService runs before bindService, so the bind (flags 0, no auto-create)
                // attaches to a service that already exists. The bind is made only so the popup
                // gets this screen as its context.
                bindService(popup, chatConnection, 0)
            } else startActivity(popup)
        }
    }

    private val chatConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The popup keeps this screen as its context, which lets it call back into
            // registerBroadcast and unregisterChatConnection.
            blnChatBound = true
            (service as PopupService.LocalBinder).popupInstance.mContext = this@ActPickUpAndDropOff
        }

        override fun onServiceDisconnected(name: ComponentName) {
            blnChatBound = false
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * As with the order screen, the service is bound on each start while no connection is up, and
     * content appears only once it connects.
     */
    override fun onStart() {
        super.onStart()
        // mBounded becomes true only in onServiceConnected.
        if (!mBounded) {
            val mIntent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            mIntent.setClass(this, ClsAlarmService::class.java)
            bindService(mIntent, mConnection, Context.BIND_IMPORTANT)
            mBindRequested = true
        }
    }

    override fun onResume() {
        super.onResume()
        global?.currentActivity = this
        global?.currentActivityClass = "ActPickUpAndDropOff"
        // Back from the receipt or the photo screens, the service reports to this screen again.
        mAlarm?.mobjContext = this
        registerBroadcast()
    }

    /**
     * The receiver and the chat binding are released before the alarm binding, and the fields are
     * nulled, so a pending task skips its web call.
     */
    override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        unregisterBroadcast()
        unregisterChatConnection()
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
    }

    private class OrderPickUp(activity: ActPickUpAndDropOff) :
        AsyncTask<String, Void, ObjWebServiceReturn?>() {
        private val mActivityRef: WeakReference<ActPickUpAndDropOff> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): ObjWebServiceReturn? {
            val activity = mActivityRef.get() ?: return null
            try {
                // With no known location, both coordinates go as the string "null".
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.orderPickup(
                    activity.mAlarm?.currentActiveOrderRECID,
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
                    ClsLogin.instance?.driverRECID
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }

        /**
         * After pick-up the next step is the only drop-off, or the mid stop when there are two,
         * as ClsAlarmService works it out when it reopens this screen.
         */
        override fun onPostExecute(result: ObjWebServiceReturn?) {
            val activity = mActivityRef.get() ?: return
            activity.progressDialog?.dismiss()
            // On success the service flag and the list entry's string flag are both set to true.
            // strType becomes "DropOff" when there is one drop-off, and "GoMid" for any other
            // count (for example, 2).
            if (result?.value1 == "1") {
                activity.mAlarm?.isDriverPickup = true
                activity.mAlarm?.orderList?.find { it.orderRECID == activity.mAlarm?.currentActiveOrderRECID }?.isPickup = "true"
                activity.strType = if (activity.mAlarm?.dropOffCount == 1) "DropOff" else "GoMid"
                activity.loadContent()
                // loadContent runs first, so the new step is on screen before any sender-payment
                // receipt opens over it.
                activity.paySender()
            } else activity.clsCommonFunction?.toastMessage(
                activity.global, activity, activity.getString(R.string.msg_try_again)
            )
        }
    }

    private class ReachMidStop(activity: ActPickUpAndDropOff) :
        AsyncTask<String, Void, ObjMidStop?>() {
        private val mActivityRef: WeakReference<ActPickUpAndDropOff> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): ObjMidStop? {
            val activity = mActivityRef.get() ?: return null
            try {
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.taxiReachMidStop(
                    activity.mAlarm?.currentActiveOrderRECID,
                    ClsLogin.instance?.loginID,
                    currentLocation?.latitude.toString(),
                    currentLocation?.longitude.toString(),
                    activity.clsCommonFunction?.getDeviceName(),
                    ClsLogin.instance?.platform,
                    activity.clsCommonFunction?.getPhoneUUID(activity),
                    activity.clsCommonFunction?.getAppVersion(activity),
                    GeoAddr.instance?.driverCity,
                    GeoAddr.instance?.driverState,
                    ClsLogin.instance?.taxiNo,
                    ClsLogin.instance?.driverRECID
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }

        /**
         * The mid-stop answer is an ObjMidStop, and success is its `return` field equal to "1".
         */
        override fun onPostExecute(result: ObjMidStop?) {
            val activity = mActivityRef.get() ?: return
            activity.progressDialog?.dismiss()
            if (result?.`return` == "1") {
                activity.mAlarm?.isDriverReachMid = true
                activity.mAlarm?.orderList?.find { it.orderRECID == activity.mAlarm?.currentActiveOrderRECID }?.isDriverReachMid = "true"
                // "ReachMid" is drawn as a drop-off step, and with two drop-offs loadContent shows
                // recipient 2.
                activity.strType = "ReachMid"
                activity.loadContent()
            } else activity.clsCommonFunction?.toastMessage(
                activity.global, activity, activity.getString(R.string.msg_try_again)
            )
        }
    }

    /**
     * Tells the passenger the driver has arrived. intNoNotify counts the taps on this screen.
     */
    private class SendNotification(activity: ActPickUpAndDropOff, private val onDone: () -> Unit) :
        AsyncTask<String, Void, ObjWebServiceReturn?>() {
        private val mActivityRef: WeakReference<ActPickUpAndDropOff> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): ObjWebServiceReturn? {
            val activity = mActivityRef.get() ?: return null
            try {
                val currentLocation = GoogleApiHelper.instance?.lastKnownLocation
                return activity.clsWebService?.sendNotification(
                    activity.mAlarm?.currentActiveOrderRECID,
                    ClsLogin.instance?.driverRECID,
                    ClsLogin.instance?.loginID,
                    currentLocation?.longitude.toString(),
                    currentLocation?.latitude.toString(),
                    activity.clsCommonFunction?.getDeviceName(),
                    ClsLogin.instance?.platform,
                    activity.clsCommonFunction?.getPhoneUUID(activity),
                    activity.clsCommonFunction?.getAppVersion(activity),
                    activity.intNoNotify,
                    false,
                    activity.intNoNotify.toString(),
                    ""
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }

        override fun onPostExecute(result: ObjWebServiceReturn?) {
            // onDone runs before the activity check and whatever the result, so the button becomes
            // usable again even after a failed call.
            onDone()
            val activity = mActivityRef.get() ?: return
            // The server's text is shown only on success and when it is not empty; a failure shows
            // nothing.
            if (result?.value1 == "1" && !result.value2.isNullOrEmpty())
                activity.clsCommonFunction?.toastMessage(activity.global, activity, result.value2)
        }
    }

    /**
     * A cancelled order is cleared from the service and the map comes back; on failure the
     * server's message shows.
     */
    private class DriverCancelOrder(activity: ActPickUpAndDropOff, private val strCancelReason: String) :
        AsyncTask<String, Void, ObjErrMsg?>() {
        private val mActivityRef: WeakReference<ActPickUpAndDropOff> = WeakReference(activity)

        override fun doInBackground(vararg params: String?): ObjErrMsg? {
            val activity = mActivityRef.get() ?: return null
            try {
                // Missing driver or order IDs are sent as empty strings, so the call still goes
                // out and the server decides.
                return activity.clsWebService?.driverCancelOrder(
                    ClsLogin.instance?.driverRECID ?: "",
                    activity.mAlarm?.currentActiveOrderRECID ?: "",
                    strCancelReason
                )
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(TAG, "" + ex.message)
            }
            return null
        }

        override fun onPostExecute(result: ObjErrMsg?) {
            val activity = mActivityRef.get() ?: return
            activity.progressDialog?.dismiss()
            // On success the pick-up flag and the bid values are reset. FLAG_ACTIVITY_CLEAR_TOP
            // then closes every activity above an existing MapsActivity and brings it to the
            // front.
            if (result?.strReturn == "1") {
                activity.mAlarm?.isDriverPickup = false
                activity.clsCommonFunction?.resetGlobalBidValue()
                val mIntent = Intent(activity, MapsActivity::class.java)
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                activity.startActivity(mIntent)
                activity.finish()
            } else DialogHelper.showAlertMessage(
                activity, "",
                if (result?.strErrMsg.isNullOrEmpty()) activity.getString(R.string.msg_try_again) else result?.strErrMsg
            )
        }
    }

    /*
    Connect to mAlarm.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        // The service is pointed at this screen and handed to clsCommonFunction before the content
        // is drawn.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBounded = true
            val mLocalBinder = service as ClsAlarmService.LocalBinder
            mAlarm = mLocalBinder.alarmServiceInstance

            val alarm = mAlarm
            if (alarm != null) {
                alarm.mobjContext = this@ActPickUpAndDropOff
                clsCommonFunction?.mAlarm = alarm
            }
            loadContent()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // After a disconnect, loadContent, navigate and the step methods all return early
            // until the service connects again.
            mBounded = false
            mAlarm = null
        }
    }

    companion object {
        private const val TAG = "ActPickUpAndDropOff"
        /**
         * Each startActivityForResult call uses one of these four distinct codes, which
         * onActivityResult uses to choose the step to resume.
         */
        private const val REQUEST_PICKUP_PAYMENT = 100
        private const val REQUEST_PICKUP_PHOTO = 101
        private const val REQUEST_MID_PHOTO = 102
        private const val REQUEST_DROPOFF_PHOTO = 103
    }
}
