/*
 * Gathers helpers that a driver app calls from many screens: a blocking distance-and-duration
 * lookup against a distance matrix JSON service, device and app identity readers, a single
 * reusable custom toast and notification sound, text formatters, network reachability checks,
 * shared-preference persistence, bitmap cropping and permission checks. Many methods catch their
 * own exceptions, log them and return an empty or false value instead of throwing. Two pieces of
 * state link the calls: the per-instance mAlarm, which setOrderInfoGlobal fills from an order and
 * resetGlobalBidValue clears, and the companion's SERVERIP and PORTNO, which isInternetConnected
 * overwrites and which then persist for later calls from every instance. Preferences live in two
 * separate files, one for the login snapshot and one for agreement flags, so clearing one leaves
 * the other intact.
 */
package my.com.evberia.cls

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap

import my.com.evberia.ActMain
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.jackson.DistanceMatrixResult
import my.com.evberia.obj.ObjDistanceInfo
import my.com.evberia.obj.ObjOrder

class ClsCommonFunction {

    /**
     * Receives the active-order fields; when it is null, every assignment in setOrderInfoGlobal
     * and resetGlobalBidValue is skipped through the safe calls, so both become silent no-ops.
     */
    var mAlarm : ClsAlarmService? = null
    var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * Returns an ObjDistanceInfo whose duration1 holds the service's duration text and whose
     * distance1 holds kilometres, or the object as constructed on any failure. A non-null
     * distanceMatrixURL is used verbatim and the coordinate and address arguments are then
     * ignored; otherwise the URL is built from them with driving mode and the companion key.
     * readValue opens the URL and blocks on the network, so a call on Android's main thread gets
     * NetworkOnMainThreadException, which lands in the catch.
     */
    fun getETA(strLat: String?, strLng: String?, strLat2 : String?, strLng2 : String?, destinationAddress : String?, distanceMatrixURL: String?) : ObjDistanceInfo {
        var mResult: DistanceMatrixResult? = null
        val url : StringBuilder
        var mDistanceInfo = ObjDistanceInfo()
        var mResultDistance : DistanceMatrixResult.Distance? = null
        var mDistanceMeter = ""
        var mDuration = ""
        var dblDistance = 0.0
        try {
            if(distanceMatrixURL != null){
                url = StringBuilder(distanceMatrixURL)
            }else {
                url = StringBuilder("$GOOGLE_API_BASE$TYPE_DISTANCEMATRIX$OUT_JSON")
                url.append("?origins=$strLat,$strLng")
                // Coordinates are used when strLat2 is non-null; destinationAddress is used only
                // otherwise, inserted as given.
                if(strLat2 != null) url.append("&destinations=$strLat2,$strLng2") else url.append("&destinations=$destinationAddress")
                url.append("&language=en&mode=driving")
                url.append("&key=$API_KEY")
            }
            val jsonMapper = ObjectMapper()
            // Lets the mapper ignore JSON fields that DistanceMatrixResult does not declare,
            // instead of failing the whole parse.
            jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mResult = jsonMapper.readValue(URL(url.toString()), DistanceMatrixResult::class.java)
            // With no rows, the object is returned with neither field set.
            if(mResult == null || mResult.rows == null || mResult.rows.isEmpty()){
                return mDistanceInfo
            }
            // Only the first row's first element is read, which fits one origin and one
            // destination. The template turns a null anywhere in the chain into the text "null",
            // while an empty elements list makes get(0) throw into the catch.
            mDuration = "${(mResult.rows[0]).elements?.get(0)?.duration?.text}"
            mResultDistance = (mResult.rows[0]).elements?.get(0)?.distance
            mDistanceInfo.duration1 = mDuration
            if(mResultDistance == null){
                return mDistanceInfo
            }
            // The distance value arrives as text in metres; a value such as "12.5" is not an
            // integer, so toInt throws and the catch returns with only duration1 set.
            mDistanceMeter = mResultDistance.value ?: ""
            // Zero or negative metres set distance1 to 0.0 explicitly rather than leaving it as
            // constructed.
            if(mDistanceMeter.isEmpty() || mDistanceMeter.toInt() <= 0){
                mDistanceInfo.distance1 = 0.0
                return mDistanceInfo
            }
            dblDistance = mDistanceMeter.toDouble()
        }catch (e : Exception){
            Log.e(javaClass.name, "" + e.message)
            return mDistanceInfo
        }
        try {
            Log.e("distance", "" + dblDistance/1000)
            dblDistance = mDistanceMeter.toDouble()
        }catch (e : Exception){
            Log.e(javaClass.name, "" + e.message)
            return mDistanceInfo
        }
        try {
            // Converts metres to kilometres, e.g. "12500" becomes 12500.0 and then 12.5.
            mDistanceInfo.distance1 = dblDistance/1000
        }catch (e : Exception){
            Log.e(javaClass.name, "" + e.message)
            return mDistanceInfo
        }
        return mDistanceInfo
    }

    /**
     * Picks the identifier by platform level: from Android 10 the settings ANDROID_ID, on 8 and 9
     * the IMEI, and below that the telephony device id or an empty string. With no
     * TelephonyManager the result stays empty. A SecurityException from a missing phone-state
     * permission is recorded and also yields the empty string, while other exceptions propagate.
     */
    fun getPhoneUUID(objContext: Context?): String {
        var identifier = ""
        try {
            val tm = objContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            if (tm != null) {
                identifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Settings.Secure.getString(objContext?.contentResolver, Settings.Secure.ANDROID_ID)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    tm.imei
                } else {
                    if (tm.deviceId != null) tm.deviceId else ""
                }
            }
        }catch (ex: SecurityException){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.simpleName,""+ex.message)
        }
        return identifier
    }

    fun getDeviceName(): String {
        return Build.MODEL
    }

    fun getDeviceVersion(): String {
        return Build.VERSION.RELEASE
    }

    /**
     * Property forms of getDeviceName and getDeviceVersion, for the callers written that way.
     */
    val deviceName: String
        @JvmName("deviceName") get() = getDeviceName()

    val deviceVersion: String
        @JvmName("deviceVersion") get() = getDeviceVersion()

    /**
     * A null context returns an empty string before the package manager is touched; nothing else
     * is caught, so a failure from getPackageInfo reaches the caller.
     */
    fun getAppVersion(objContext : Context?): String {
        var versionName = ""
        val manager = objContext ?: return ""
        val info = manager.packageManager.getPackageInfo(manager.packageName, 0)
        versionName = info.versionName
        return versionName
    }

    /**
     * Returns the integer versionCode of the app's own package; failures are not caught.
     */
    fun getAppBuild(objContext: Context): Int {
        val manager = objContext.packageManager
        val info = manager.getPackageInfo(objContext.packageName, 0)
        return  info.versionCode
    }

    /**
     * From Android 8 the serial needs READ_PHONE_STATE: without the grant, or if getSerial still
     * throws SecurityException, the result is an empty string. Earlier versions read the static
     * Build.SERIAL field with no check.
     */
    fun getDeviceID(objContext: Context): String {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return if(ContextCompat.checkSelfPermission(objContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
                try { android.os.Build.getSerial() } catch (ex: SecurityException) { "" }
            }else{
                ""
            }
        }else{
            return Build.SERIAL
        }
    }

    fun getDeviceSDK(): Int {
        return Build.VERSION.SDK_INT
    }

    /**
     * Holds the last toast shown by this instance, so the next call or removeToastMessage can
     * cancel it.
     */
    private var toast: Toast? = null
    /**
     * Shows strMessage in the toast_view layout, centred and long, replacing any toast from this
     * instance still on screen. The layout is inflated through the current activity held by
     * global, so with no global or no current activity the toast gets a null view. Any exception
     * thrown while building or showing the toast is recorded and swallowed.
     */
    fun toastMessage(global: Global?, objContext: Context?, strMessage: String?) {
        try {
            val inflater = if(global == null || global.getCurrentActivity() == null) null else global.getCurrentActivity()!!.layoutInflater
            val layout = inflater?.inflate(R.layout.toast_view, global?.getCurrentActivity()?.findViewById(R.id.toast_layout))
            val textView = layout?.findViewById<View>(R.id.toast_message) as TextView?
            textView?.text = strMessage
            // Cancelling before replacing keeps at most one toast from this instance pending;
            // without it, repeated calls would queue long toasts one after another.
            toast?.cancel()
            toast = Toast(objContext)
            toast?.duration = Toast.LENGTH_LONG
            toast?.setGravity(Gravity.CENTER, 0, 0)
            toast?.view = layout
            toast?.show()
        }catch (ex: Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.name, "" + ex.message)
        }
    }

    fun removeToastMessage() {
        toast?.cancel()
    }

    /**
     * The ringtone from the previous alertSound call, kept so that a new alert can stop it first.
     */
    private var ringtone : Ringtone? = null
    /**
     * Plays the default notification sound, or the default alarm sound when no notification
     * default is set; a still-playing earlier sound is stopped first, so alerts from this instance
     * never overlap. A null ringtone, e.g. when the URI cannot be resolved, ends the call quietly.
     */
    fun alertSound(objContext: Context?){
        try{
            if (ringtone != null && ringtone!!.isPlaying) ringtone!!.stop()
            var notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (notification == null) notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ringtone = RingtoneManager.getRingtone(objContext, notification)
            if (ringtone == null) return
            ringtone!!.play()
        } catch (ex: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.simpleName, "" + ex.message)
        }
    }

    /**
     * Reads the date from characters 0 to 9 and the time from 11 to 15, ignoring seconds and
     * anything after; e.g. a time part of "21:30" gives "09:30 PM". A string shorter than 16
     * characters, or parts that do not parse, throw into the catch and return an empty string.
     */
    fun formatTime(strDate : String): String {
        try {
            // Input such as "yyyy-MM-ddTHH:mm:ss"
            val strDateFormat = strDate.substring(0, 10).replace("-", "/")
            val strTimeFormat = strDate.substring(11, 16)
            val objDate: Date = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).parse("$strDateFormat $strTimeFormat")
            // Output such as "hh:mm AM"
            return SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(objDate)
        }catch (ex : Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.simpleName, "" + ex.message)
        }
        return ""
    }

    /**
     * Reports true only when an active network exists and is both available and connected; a null
     * active network or any exception, such as a SecurityException without the network-state
     * permission, gives false.
     */
    fun isNetworksAvailable(objContext: Context): Boolean {
        var result = false
        try {
            val cm = objContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.isAvailable && activeNetwork.isConnected) {
                result = true // Internet present
            }
        } catch (ex: Exception) {
            Log.e(javaClass.simpleName, "" + ex.message)
        }
        return result
    }

    /**
     * Checks real reachability by opening a TCP connection, but only after isNetworksAvailable
     * passes. A non-empty strIP and a positive intPortNo are stored in the companion and stay in
     * force for later calls, even from other instances; otherwise the stored or default host and
     * port apply. A timeout of zero or less falls back to TIMEOUT_VALUE. Refused connections,
     * timeouts and unresolved hosts all surface as IOException and return false.
     */
    fun isInternetConnected(objContext: Context, strIP : String, intPortNo : Int, intTimeOut : Int): Boolean {
        if (isNetworksAvailable(objContext)) {
            val sock = Socket()
            try {
                if(strIP.isNotEmpty())SERVERIP = strIP
                if (intPortNo > 0)PORTNO = intPortNo
                val sockaddr: SocketAddress = InetSocketAddress(SERVERIP, PORTNO)
                if(intTimeOut > 0){
                    sock.connect(sockaddr, intTimeOut)
                }else {
                    sock.connect(sockaddr, TIMEOUT_VALUE)
                }
                // The finally block closes the socket again on every path; closing an already
                // closed Socket has no effect.
                sock.close()
                return true
            } catch (e: SocketTimeoutException) {
                Log.e(
                    javaClass.simpleName,
                    "Error Connecting to Internet"
                )
                return false
            }
            catch (e: IOException) {
                Log.e(
                        javaClass.simpleName,
                        "Error Connecting to Internet"
                )
                return false
            } finally {
                sock.close()
            }
        } else {
            Log.e(javaClass.simpleName,"No network available!")
        }
        return false
    }

    /**
     * Splits a driver message on pipes into three slots: slot 0 gets the first segment when it
     * contains "TIPS:", slot 2 gets the last segment containing "PROMO :", and slot 1 gets
     * whatever text remains, with pipes turned into newlines. Case is ignored by upper-casing each
     * segment. E.g. "Tips: bring cash|Call on arrival|Promo : 10 off" yields the tips text, "Call
     * on arrival\n" and the promo text, because only the promo segment is removed, not the pipe
     * before it.
     */
    fun formatDriverMsg(strMessage: String?) : Array<String> {
        val message = arrayOf("", "", "")
        if(strMessage == null) return message
        try {
            if (strMessage.isEmpty()) return message
            var strDriverMsg: String = strMessage
            // Trailing empty segments are dropped, so a message made only of pipes leaves an empty
            // array; strArray[0] then throws into the catch and all three slots stay empty.
            val strList =  strDriverMsg.split("\\|".toRegex())
            val strArray = strList.dropLastWhile { it.isEmpty() }.toTypedArray()
            if(strArray[0].toUpperCase(Locale.getDefault()).contains("TIPS:")){
                message[0] = strArray[0]
                // The segment is escaped so that regex characters in it match literally, and its
                // trailing pipe is removed with it, so no empty line is left at the front.
                val strTips = Regex.escape(strArray[0]) + "\\|?"
                strDriverMsg = strDriverMsg.replace(strTips.toRegex(), "")
            }
            // Every segment is scanned, so with several promo segments each is removed from the
            // remaining text, but only the last stays in slot 2.
            for (strMessagePair in strArray){
                if(strMessagePair.toUpperCase(Locale.getDefault()).contains("PROMO :")) {
                    message[2] = strMessagePair
                    strDriverMsg = strDriverMsg.replace((Regex.escape(strMessagePair) + "\\|?").toRegex(), "")
                }
            }
            message[1] = strDriverMsg.replace("|", "\n")
        }catch (ex: Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.simpleName, "" + ex.message)
        }
        return message
    }

    /**
     * Copies an order into mAlarm in one pass. Fields guarded by a null check keep their previous
     * value when the order's field is null, while unguarded string fields are written through
     * templates, so a null becomes the text "null". An exception midway is recorded and leaves
     * mAlarm partly updated.
     */
    fun setOrderInfoGlobal(order : ObjOrder){
        try {
            if(order.orderRECID != null) mAlarm?.currentActiveOrderRECID = order.orderRECID!!
            if(order.orderID != null) mAlarm?.currentActiveOrderID = order.orderID!!
            // Longitudes follow their latitudes: a pickup or drop-off longitude is written only
            // when the matching latitude is non-null, and the mid-point coordinates only when the
            // mid address is.
            if(order.orderAddFromLat != null) { mAlarm?.currentActiveAddFromLat = order.orderAddFromLat!!
                                                mAlarm?.currentActiveAddFromLng = "${order.orderAddFromLng}" }
            if(order.orderAddMid != null) { mAlarm?.currentActiveAddMid = order.orderAddMid!!
                                            mAlarm?.currentActiveAddMidLat = "${order.orderAddMidLat}"
                                            mAlarm?.currentActiveAddMidLng = "${order.orderAddMidLng}"}
            if(order.orderAddToLat != null) { mAlarm?.currentActiveAddToLat = order.orderAddToLat!!
                                              mAlarm?.currentActiveAddToLng = "${order.orderAddToLng}" }
            // Stored upper-cased with the default locale, so readers need to compare against only
            // one casing.
            if(order.isAdvanceBooking != null) mAlarm?.currentActiveIsAdvance = order.isAdvanceBooking!!.toUpperCase(Locale.getDefault())
            if(order.orderMessage != null) mAlarm?.currentActiveMessage = order.orderMessage!!
            if(order.orderMessageDisplay != null) mAlarm?.currentActiveMessageDisplay = order.orderMessageDisplay!!
            if(order.orderBookingDate != null) mAlarm?.currentActiveBookingTime = order.orderBookingDate!!
            if(order.passengerContact != null) mAlarm?.passengerContact = order.passengerContact!!
            if(order.discount != null) mAlarm?.currentActiveDiscount = order.discount!!
            if(order.duration != null){
                mAlarm?.currentActiveDuration = order.duration!!
                Log.e("ActPickUpAndDropOff", "CLS " + mAlarm?.currentActiveDuration)
            }
            if(order.promoPaymentType != null)  mAlarm?.currentActivePromoPaymentType = order.promoPaymentType!!
            mAlarm?.isCurrentActiveOrder = true
            mAlarm?.currentActiveAddFrom = "${order.orderAddFrom}"
            mAlarm?.currentActiveAddTo = "${order.orderAddTo}"
            mAlarm?.currentActiveStatus = "${order.status}"
            mAlarm?.isCallPassenger = order.isCallPassenger
            mAlarm?.isChat = order.isChat
            mAlarm?.isHighFare = order.isHighFare
            mAlarm?.unreadChat = order.unreadChat
            mAlarm?.currentActiveCreditToDeduct = "${order.creditToDeduct}"
            mAlarm?.currentActiveEstFare = "${order.estimateFare}"
            mAlarm?.currentActivePassengerName = "${order.orderPassengerName}"
            // Both flags are cleared for each order; isDriverPickup is set back to true at the end
            // only when the order says so.
            mAlarm?.isDriverPickup = false
            mAlarm?.isDriverReachMid = false
            mAlarm?.currentActiveTaxiProductType = "${order.taxiProductType}"
            mAlarm?.currentActivePaymentType = "${order.paymentType}"
            mAlarm?.currentActiveIsFixFare = order.isFixedFare
            mAlarm?.dropOffCount = order.dropOffCount
            // isOperator is the inverse of the order's isEzCab flag.
            mAlarm?.isOperator = !order.isEzCab
            mAlarm?.isCancelable = order.isCancelable
            mAlarm?.currentActivePassengerRating = "${order.passengerRate}"
            mAlarm?.currentActivePaymentTypeImg = "${order.paymentTypeImg}"
            mAlarm?.currentActiveServiceType = "${order.serviceType}"
            mAlarm?.currentActivePayBy = "${order.payBy}"
            mAlarm?.currentActiveSenderName = "${order.senderName}"
            mAlarm?.currentActiveSenderContact = "${order.senderContact}"
            mAlarm?.currentActivePickupDetail = "${order.pickupDetail}"
            mAlarm?.currentActiveIsPickupImage = order.isPickupImage
            mAlarm?.currentActiveRecipientName = "${order.recipientName}"
            mAlarm?.currentActiveRecipientContact = "${order.recipientContact}"
            mAlarm?.currentActiveDropOffDetail = "${order.dropOffDetail}"
            mAlarm?.currentActiveItems = "${order.items}"
            mAlarm?.currentActiveIsDropOffImage = order.isDropOffImage
            mAlarm?.currentActiveRecipientName2 = "${order.recipientName2}"
            mAlarm?.currentActiveRecipientContact2 = "${order.recipientContact2}"
            mAlarm?.currentActiveDropOff2Detail = "${order.dropOff2Detail}"
            mAlarm?.currentActiveItems2 = "${order.items2}"
            mAlarm?.currentActiveIsDropOff2Image = order.isDropOff2Image
            mAlarm?.currentActivePaymentStatus = order.paymentStatus

            // This runs after isDriverPickup was cleared above, so the order of steps matters: an
            // isPickup of "true" in any casing, e.g. "True", ends as true, and anything else,
            // including null, leaves it false.
            if (order.isPickup != null) if ((order.isPickup?.uppercase(Locale.getDefault())) == "TRUE") mAlarm?.isDriverPickup = true
        } catch (ex: java.lang.Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.simpleName, "" + ex.message)
        }
    }

    /**
     * Clears what setOrderInfoGlobal writes, plus bidOrderRECID and isGetOrderStatus, which that
     * method never sets. dropOffCount returns to 1 rather than 0, and isDriverPickup is left as it
     * is; setOrderInfoGlobal clears it when the next order arrives.
     */
    fun resetGlobalBidValue(){
        mAlarm?.bidOrderRECID = ""
        mAlarm?.currentActiveOrderRECID = ""
        mAlarm?.isCurrentActiveOrder = false
        mAlarm?.currentActiveOrderID = ""
        mAlarm?.currentActiveAddFrom = ""
        mAlarm?.currentActiveAddMid = ""
        mAlarm?.currentActiveAddTo = ""
        mAlarm?.currentActiveIsAdvance = ""
        mAlarm?.currentActiveMessage = ""
        mAlarm?.currentActiveBookingTime = ""
        mAlarm?.currentActiveAddFromLat = ""
        mAlarm?.currentActiveAddFromLng= ""
        mAlarm?.currentActiveAddMidLat = ""
        mAlarm?.currentActiveAddMidLng = ""
        mAlarm?.currentActiveAddToLat = ""
        mAlarm?.currentActiveAddToLng = ""
        mAlarm?.currentActiveMessageDisplay = ""
        mAlarm?.isCallPassenger = false
        mAlarm?.isChat = false
        mAlarm?.isHighFare = false
        mAlarm?.unreadChat = 0
        mAlarm?.passengerContact = ""
        mAlarm?.isGetOrderStatus = 0
        mAlarm?.currentActiveCreditToDeduct = ""
        mAlarm?.currentActiveEstFare = ""
        mAlarm?.currentActiveDiscount = ""
        mAlarm?.currentActiveTaxiProductType = ""
        mAlarm?.currentActivePaymentType = ""
        mAlarm?.currentActiveIsFixFare = false
        mAlarm?.currentActiveDuration = ""
        mAlarm?.dropOffCount = 1
        mAlarm?.isDriverReachMid = false
        mAlarm?.isOperator = false
        mAlarm?.isCancelable = false
        mAlarm?.currentActivePassengerRating = ""
        mAlarm?.currentActivePromoPaymentType = ""
        mAlarm?.currentActivePaymentTypeImg = ""
        mAlarm?.currentActiveServiceType = ""
        mAlarm?.currentActivePayBy = ""
        mAlarm?.currentActiveSenderName = ""
        mAlarm?.currentActiveSenderContact = ""
        mAlarm?.currentActivePickupDetail = ""
        mAlarm?.currentActiveIsPickupImage = false
        mAlarm?.currentActiveRecipientName = ""
        mAlarm?.currentActiveRecipientContact = ""
        mAlarm?.currentActiveDropOffDetail = ""
        mAlarm?.currentActiveItems = ""
        mAlarm?.currentActiveIsDropOffImage = false
        mAlarm?.currentActiveRecipientName2 = ""
        mAlarm?.currentActiveRecipientContact2 = ""
        mAlarm?.currentActiveDropOff2Detail = ""
        mAlarm?.currentActiveItems2 = ""
        mAlarm?.currentActiveIsDropOff2Image = false
        mAlarm?.currentActivePaymentStatus = false
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline in float before rounding; e.g. 10 dp at 420
     * dpi gives 10 × 2.625 = 26.25, rounded to 26 px.
     */
    fun convertDpToPixel(context: Context, dp: Int): Int {
        val displayMetrics = context.resources.displayMetrics
        return Math.round(dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))
    }

    /**
     * Only an ActMain can be passed here, unlike the other setters, which take any Context; the
     * flag lives in the agreement file, and apply writes it in the background.
     */
    fun setAgreePolicyPreferences(context : ActMain, boolAgreement: Boolean){
        val settings = context.getSharedPreferences(PREFS_NAME_AGREEMENT, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("key_agree_policy", boolAgreement)
        editor.apply()
    }

    fun setAgreeLocationPreferences(context : Context, boolAgreement: Boolean){
        val settings = context.getSharedPreferences(PREFS_NAME_AGREEMENT, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putBoolean("key_agree_location", boolAgreement)
        editor.apply()
    }

    /**
     * Returns false when the key has never been written or when reading the preferences fails.
     */
    fun getAgreePolicyPreferences(context : Context): Boolean {
        try {
            return context.getSharedPreferences(PREFS_NAME_AGREEMENT, Context.MODE_PRIVATE).getBoolean("key_agree_policy", false)
        }catch (ex: java.lang.Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.name, "" + ex.message)
        }
        return false
    }

    fun getAgreeLocationPreferences(context : Context): Boolean {
        try{
            return context.getSharedPreferences(PREFS_NAME_AGREEMENT, Context.MODE_PRIVATE).getBoolean("key_agree_location", false)
        }catch (ex: java.lang.Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.name, "" + ex.message)
        }
        return false
    }

    /**
     * Snapshots the logged-in driver into the login preference file. The file is cleared first, so
     * any key not written below is dropped, and apply commits in the background. Nothing happens
     * while ClsLogin.instance is null.
     */
    fun setSharedPreferences(context : Context){
        if(ClsLogin.instance == null) return
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.clear()
        editor.putBoolean("key_online_status", ClsLogin.instance!!.onlineStatus)
        editor.putBoolean("key_unlimited", ClsLogin.instance!!.isUnlimitedBalance)
        editor.putString("key_driver_rec_id", ClsLogin.instance!!.driverRECID)
        editor.putString("key_login_id", ClsLogin.instance!!.loginID)
        editor.putString("key_driver_name", ClsLogin.instance!!.driverName)
        editor.putString("key_taxi_no", ClsLogin.instance!!.taxiNo)
        editor.putString("key_taxi_type", ClsLogin.instance!!.taxiProductType)
        editor.putString("key_email", ClsLogin.instance!!.driverEmail)
        editor.putString("key_contact_no", ClsLogin.instance!!.driverContact)
        editor.putString("key_bank_acc", ClsLogin.instance!!.driverBankAccount)
        editor.putString("key_bank_name", ClsLogin.instance!!.driverBankName)
        editor.putString("key_sos_contact", ClsLogin.instance!!.sosContact)
        editor.putString("key_min_top_up", ClsLogin.instance!!.minWalletTopUp)
        editor.putString("key_min_cash_out", ClsLogin.instance!!.minWalletCashOut)
        editor.apply()
    }

    /**
     * Restores the snapshot into ClsLogin.instance, using each current value as the default when a
     * key is missing, except onlineStatus, which defaults to false. Fields are assigned in order,
     * so if either of the two non-null-asserted reads finds both the stored and the current value
     * null, the exception is recorded and the later fields are not restored.
     */
    fun  getSharedPreferences(context : Context){
        try {
            val sPref = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE)
            if (ClsLogin.instance == null) return
            ClsLogin.instance!!.onlineStatus =  sPref.getBoolean("key_online_status", false)
            ClsLogin.instance!!.isUnlimitedBalance =  sPref.getBoolean("key_unlimited", ClsLogin.instance!!.isUnlimitedBalance)
            ClsLogin.instance!!.loginID = sPref.getString("key_login_id", ClsLogin.instance!!.loginID)
            ClsLogin.instance!!.driverRECID = sPref.getString("key_driver_rec_id", ClsLogin.instance!!.driverRECID)
            ClsLogin.instance!!.driverName=sPref.getString("key_driver_name",ClsLogin.instance!!.driverName)
            ClsLogin.instance!!.taxiNo=sPref.getString("key_taxi_no",ClsLogin.instance!!.taxiNo)
            ClsLogin.instance!!.taxiProductType=sPref.getString("key_taxi_type",ClsLogin.instance!!.taxiProductType)!!
            ClsLogin.instance!!.driverEmail=sPref.getString("key_email",ClsLogin.instance!!.driverEmail)
            ClsLogin.instance!!.driverContact=sPref.getString("key_contact_no",ClsLogin.instance!!.driverContact)
            ClsLogin.instance!!.driverBankAccount=sPref.getString("key_bank_acc",ClsLogin.instance!!.driverBankAccount)
            ClsLogin.instance!!.driverBankName=sPref.getString("key_bank_name",ClsLogin.instance!!.driverBankName)
            ClsLogin.instance!!.sosContact=sPref.getString("key_sos_contact",ClsLogin.instance!!.sosContact)!!
            ClsLogin.instance!!.minWalletTopUp=sPref.getString("key_min_top_up",ClsLogin.instance!!.minWalletTopUp)
            ClsLogin.instance!!.minWalletCashOut=sPref.getString("key_min_cash_out",ClsLogin.instance!!.minWalletCashOut)
        }catch (ex: java.lang.Exception){
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.name, "" + ex.message)
        }
    }

    /**
     * Removes only the login snapshot; the agreement flags survive because they live in
     * PREFS_NAME_AGREEMENT.
     */
    fun  deleteSharedPreferences(context : Context){
        val settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Clears the agreement flags, so both agreement getters return false until the flags are set
     * again.
     */
    fun deletePolicySharedPreferences(context : Context){
        val settings = context.getSharedPreferences(PREFS_NAME_AGREEMENT, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Crops to a square whose side is the shorter edge and masks it with a circle. The source is
     * drawn at 1:1 from the top-left corner, so for a 200×100 bitmap the output is 100×100 with
     * radius 50, and only the left 100×100 part shows. Odd sides round the radius down, e.g. a
     * width of 101 gives radius 50 in a 101-pixel output.
     */
    fun getCircleBitmap(bitmap: Bitmap): Bitmap {
        val output: Bitmap = if (bitmap.width > bitmap.height) {
            Bitmap.createBitmap(bitmap.height, bitmap.height, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(bitmap.width, bitmap.width, Bitmap.Config.ARGB_8888)
        }
        val xRadius: Float = if (bitmap.width > bitmap.height){
            (bitmap.height / 2).toFloat()
        } else{
            (bitmap.width / 2).toFloat()
        }
        val yRadius: Float = xRadius
        val canvas = Canvas(output)
        val color = -0x1
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        paint.isAntiAlias = true
        // Starts from a fully transparent canvas, so everything outside the circle stays clear.
        canvas.drawARGB(0, 0, 0, 0)
        paint.color = color
        canvas.drawCircle(xRadius, yRadius, xRadius, paint)
        // SRC_IN keeps source pixels only where the circle has already painted, so the circle acts
        // as the mask; this is why the circle must be drawn before the bitmap.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * Returns true when either fine or coarse location is granted; it never requests anything.
     */
    fun checkLocationPermission(activity: Activity, context: Context): Boolean {
        val gps = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val network = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        return network == PackageManager.PERMISSION_GRANTED || gps == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Requests whichever of phone-state and camera are missing in a single dialog and returns
     * false; the outcome arrives later in the activity's onRequestPermissionsResult with
     * REQUEST_ID_MULTIPLE_PERMISSIONS. True means both were already granted.
     */
    fun checkAndRequestPermissions(activity: Activity, context: Context): Boolean {
        val telephoneRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        val cameraRead = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        if (telephoneRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (cameraRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        return true
    }
    fun requestLocationPermission(activity: Activity, context: Context) {
    }

    /**
     * Returns false when the hard-coded package name, the parent of this code's own package,
     * belongs to the most recently used app in the last minute (Android 5.1 and up) or to a
     * running process (older versions), and true otherwise.
     */
    fun isAppRunning(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val manager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val currentTime = System.currentTimeMillis()
            // The window covers the last 60 seconds (1000 × 60 ms). An empty result, which is what
            // the system returns without usage access, opens the usage access settings screen and
            // returns true.
            var stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - 1000 * 60, currentTime)
            if (stats != null) {
                if(stats.isNotEmpty()){
                    // Keyed by lastTimeUsed, so lastKey is the most recent app; two apps with the
                    // same timestamp collapse into whichever comes later in the list.
                    val mySortedMap: SortedMap<Long, UsageStats> = TreeMap<Long, UsageStats>()
                    for (usageStats in stats) {
                        mySortedMap[usageStats.lastTimeUsed] = usageStats
                    }
                    Log.e("running", "" + mySortedMap[mySortedMap.lastKey()]?.packageName)
                    if (mySortedMap[mySortedMap.lastKey()]?.packageName == "my.com.evberia") return false
                }else{
                    val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    context.startActivity(intent)
                }
            }
            return true
        } else {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val procInfos = am.runningAppProcesses
            if (procInfos != null) {
                for (processInfo in procInfos) {
                    if (processInfo.processName == "my.com.evberia") return false
                }
            }
            return true
        }
    }

    /**
     * The ISO language code of the default locale, e.g. "en", read again on each access.
     */
    val language: String
        get() = Locale.getDefault().language

    companion object {
        private const val PREFS_NAME = "EvbeRiaSharedPreference"
        private const val PREFS_NAME_AGREEMENT = "FirstTimeAgreement"
        /**
         * Read through a getter, so each access picks up ClsCommonUtilities' current value,
         * whereas API_KEY is copied once when the companion is initialised.
         */
        private val GOOGLE_API_BASE get() = ClsCommonUtilities.GOOGLE_API_BASE
        private const val TYPE_DISTANCEMATRIX = "/distancematrix"
        private const val OUT_JSON = "/json"
        /**
         * Empty until isInternetConnected receives a host; while the field is empty, the getter
         * falls back to ClsCommonUtilities.SERVER_HOST.
         */
        private var SERVERIP = ""
            get() = field.ifEmpty { ClsCommonUtilities.SERVER_HOST }
        /**
         * Zero until a positive port is passed in; for zero or less, the getter substitutes
         * ClsCommonUtilities.SERVER_PORT.
         */
        private var PORTNO = 0
            get() = if (field > 0) field else ClsCommonUtilities.SERVER_PORT
        private const val TIMEOUT_VALUE = 2000 //2 seconds timeout time
        private val API_KEY = ClsCommonUtilities.GOOGLE_API_KEY
        private const val REQUEST_ID_MULTIPLE_PERMISSIONS = 1111
        private const val REQUEST_ID_LOCATION_PERMISSION = 1112
    }
}
