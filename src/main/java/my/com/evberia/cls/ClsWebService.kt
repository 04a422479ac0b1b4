/*
 * Wraps the backend calls the driver app makes. Most methods build a ksoap2 SOAP 1.1 request: a
 * fixed auth token first, then text parameters. They post it synchronously to
 * ClsCommonUtilities.SOAP_ADDRESS and copy named reply fields into a model, treating "anyType{}"
 * as absent. Any exception becomes a logged default or a partly filled result. taxiCheckOrder is
 * the polling hub: it walks DRIVER, ORDER, NOTIFY, SOS, NEWS and POPUP rows into this instance's
 * fields, ClsLogin, mAlarm, the profile database and whichever screen Global reports as current.
 * The last methods post form fields through one shared Volley queue and answer through listener
 * callbacks.
 */
package my.com.evberia.cls

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActCashOut
import my.com.evberia.activity.ActCheckout
import my.com.evberia.activity.ActTopUp
import my.com.evberia.activity.IMapsActivity
import my.com.evberia.activity.MapsActivity
import my.com.evberia.fragment.EzWallet
import my.com.evberia.listener.MonthlyReportListener
import my.com.evberia.listener.PayRentalListener
import my.com.evberia.listener.RentalInfoListener
import my.com.evberia.listener.RequestAdsKeyListener
import my.com.evberia.listener.ResponseListener
import my.com.evberia.listener.WeeklyReportListener
import my.com.evberia.model.GoogleAdsKey
import my.com.evberia.model.ObjPaymentMethod
import my.com.evberia.model.ResponseAdsKey
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.model.ResponseRentalInfo
import my.com.evberia.model.ResponseRequestPayRental
import my.com.evberia.model.ResponseWeeklyReport
import my.com.evberia.obj.ObjAdvanceBooking
import my.com.evberia.obj.ObjChatBox
import my.com.evberia.obj.ObjDistanceInfo
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjHistory
import my.com.evberia.obj.ObjHistoryDetail
import my.com.evberia.obj.ObjIncentiveData
import my.com.evberia.obj.ObjMidStop
import my.com.evberia.obj.ObjNews
import my.com.evberia.obj.ObjNotify
import my.com.evberia.obj.ObjOrder
import my.com.evberia.obj.ObjPaymentType
import my.com.evberia.obj.ObjProfile
import my.com.evberia.obj.ObjPromoCode
import my.com.evberia.obj.ObjQualifiedRide
import my.com.evberia.obj.ObjRating
import my.com.evberia.obj.ObjReferralDetail
import my.com.evberia.obj.ObjReminder
import my.com.evberia.obj.ObjSOS
import my.com.evberia.obj.ObjStreetHailing
import my.com.evberia.obj.ObjSuggestion
import my.com.evberia.obj.ObjTaxiServices
import my.com.evberia.obj.ObjTopUpSummary
import my.com.evberia.obj.ObjWalletHistory
import my.com.evberia.obj.ObjWalletHistoryDetail
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.DialogHelper
import org.json.JSONException
import org.json.JSONObject
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import java.util.ArrayList
import java.util.Locale

/**
 * Holds state between calls. Values such as distanceWithin, strCredit, totalAdvanceBooking,
 * strTotalAcceptance and blnIsBidOrder only mean something on the same instance that ran
 * taxiLoginRequest or taxiCheckOrder. A fresh instance reports the defaults declared here. No
 * request, envelope or transport object is shared between methods. Only these fields, mAlarm and
 * the Volley queue in the companion outlive a single call, so two threads polling through one
 * instance write the same fields.
 */
class ClsWebService {
    /**
     * Holds the last wallet balance seen. taxiLoginRequest seeds it and taxiCheckOrder compares
     * against it. A DRIVER row fires the balance callbacks only when its CashBalance text differs
     * from this value. While it is still null, the first row that carries a balance always fires
     * them. Comparison is plain text equality, so "12.0" and "12.00" count as a change.
     */
    private var strCashBalance: String? = null
    /**
     * The top-up, monthly and reward credit balances and the reward point text (this field and the
     * three below) are written from DRIVER rows in taxiCheckOrder. Each is written only when the
     * row carries a non-empty value, so a poll that omits one keeps the previous text rather than
     * resetting it to "0" as the profile object does.
     */
    private var strTopupCreditBal: String? = null
    private var strMonthlyCreditBal: String? = null
    private var strRewardCreditBal: String? = null
    private var strRewardPoint: String? = null
    /**
     * Status letter from the latest DRIVER row that carried DriverStatus. taxiCheckOrder compares
     * it with "R" to show or hide the penalty screen, and checkTaxiOrderStatus switches on it to
     * pick a close-app dialog. It keeps its value across polls that omit the field.
     */
    private var strDriverStatus: String? = null
    /**
     * Set only while the caller asks for news (strIsShowNews "1") and a NEWS row carries a
     * non-empty TotalNews; otherwise it keeps the previous count.
     */
    private var strTotalNews: String? = null
    /**
     * Credit text from the latest DRIVER row. It is updated only while MapsActivity is the current
     * activity and its bottom section is empty; the same text then goes to ClsLogin.creditBalance,
     * the top-up fragment and the profile written to the database.
     */
    var strCredit: String? = null
    /**
     * Taken from the Context passed to taxiCheckOrder. checkTaxiOrderStatus dereferences it with
     * !!, so that method needs an earlier taxiCheckOrder call on this same instance or it throws.
     */
    private var global: Global? = null
    /**
     * currentClass, currentActivity and mapsActivity are refreshed from Global at each DRIVER row.
     * They then decide which screen receives that row's updates. A reply with no DRIVER row leaves
     * them pointing at whatever screen was current during the previous poll.
     */
    private var currentClass: String? = null
    private var currentActivity: Activity? = null
    /**
     * Recreated at the start of every taxiCheckOrder call and used there only for pickup ETA
     * lookups on new orders with status "P".
     */
    private var clsCommonFunction: ClsCommonFunction? = null
    private var mapsActivity: IMapsActivity? = null
    /**
     * Replaced with the SOS rows of the latest poll that reached the end of its reply loop. A poll
     * that throws earlier leaves the previous list in place.
     */
    private var SOSList: ArrayList<ObjSOS>? = null
    private var mustPickDistance = 0
    /**
     * Starts true and is set to false each time checkTaxiOrderStatus shows one of its close-app
     * dialogs. Nothing shown here sets it back to true.
     */
    private var blnCreatedDialog = true
    /**
     * Distance limit text. It comes first from the login reply's strDistanceWithin, then from each
     * DRIVER row's DistanceWithin. taxiCheckOrder also parses the row value as the number that new
     * orders are checked against.
     */
    var distanceWithin: String? = null
    /**
     * Advance booking count as text. A DRIVER row without TotalAdvanceBooking resets it to "0"
     * instead of keeping the previous count, unlike most fields here.
     */
    var totalAdvanceBooking: String? = null
    /**
     * Exposed to Java callers as isBidOrder and setBidOrder. taxiCheckOrder sets it to false for
     * every newly accepted order, then to true when that order's IsBidOrder is exactly "true".
     * After a poll it therefore reflects the last new order read. Orders matched from the previous
     * list do not change it.
     */
    @get:JvmName("isBidOrder")
    @set:JvmName("setBidOrder")
    var blnIsBidOrder = false


    /**
     * Acceptance count and rating shown on the map. They keep these defaults until a DRIVER row
     * with TotalAcceptance, TotalRating and Credit arrives while MapsActivity is current with an
     * empty bottom section.
     */
    var strTotalAcceptance = "0"
    var strTotalRating = "0.0"

    /**
     * Changed only when a DRIVER row carries IsLowCredit. It becomes true only for the exact text
     * "true" and false for any other non-empty text.
     */
    var isLowCredit = false

    /**
     * Weekly trip count from DRIVER rows. It is passed to updateRatingDetails along with the
     * rating values and also copied into ClsLogin.
     */
    var strWeeklyTrip = "0"
    /**
     * Receiver for suspend dates, warnings, news popups, notifications and the active-order flag
     * from taxiCheckOrder. While it is null, all of those updates are skipped without an error,
     * and the poll still returns its orders.
     */
    var mAlarm: ClsAlarmService? = null

    /**
     * Namespace used by the login and SOS calls. The other methods spell the same literal inline.
     * The SOAP action of every call is this namespace followed by the method name, so a renamed
     * method needs both parts changed.
     */
    private val NAMESPACE = "http://tempuri.org/"

    /**
     * Fetches the payment types the server allows for one order, built from the rows of the
     * reply's table. Returns an empty list when strReturn is not "1". On an exception it returns
     * whatever rows were added before the failure, so a partial list is possible.
     */
    fun requestPaymentType(strOrderRECID: String?): ArrayList<ObjPaymentType> {
        val webMethName = "TaxiGetOrderPaymentType3"
        val request = SoapObject("http://tempuri.org/", webMethName)
        // Created before the request is sent so that every path, including the catch, returns a
        // non-null list.
        val objPaymentType = ArrayList<ObjPaymentType>()

        val pi1 = PropertyInfo()
        pi1.name = "strAuthToken"
        pi1.value = "YOUR_AUTH_TOKEN"
        pi1.type = String::class.java
        request.addProperty(pi1)

        val pi2 = PropertyInfo()
        pi2.name = "strOrderRECID"
        pi2.value = strOrderRECID
        pi2.type = String::class.java
        request.addProperty(pi2)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        // dotNet makes ksoap2 encode the body the way a .NET web service expects. Every SOAP call
        // in this class sets it, so a new call should set it too.
        envelope.dotNet = true

        envelope.setOutputSoapObject(request)
        // No timeout argument is given, so the transport's own default applies. taxiCheckOrder and
        // taxiUpdatePaymentSummary pass 10000 ms, and the comment and chat list calls pass 3000
        // ms.
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            // Blocks until the reply arrives or the transport throws. The action string is
            // namespace plus method name and must agree with the method named in the SoapObject
            // above.
            androidHttpTransport.call("http://tempuri.org/" + webMethName, envelope)

            val response = envelope.getResponse() as SoapObject
            // strReturn "1" marks success. Any other value leaves the list empty without reading
            // the table.
            val strReturn = response.getProperty("strReturn").toString()

            if (strReturn == "1") {
                // Rows sit under objDT, then diffgram, then NewDataSet. Each child of NewDataSet
                // is one row whose columns are read by name. A failed cast on any level ends in
                // the catch.
                val objDT = response.getProperty("objDT") as SoapObject
                val diffgram = objDT.getProperty("diffgram") as SoapObject
                val newDataSet = diffgram.getProperty("NewDataSet") as SoapObject
                val nRowCount = newDataSet.getPropertyCount()

                // Bounded by the number of row elements actually present, so an empty NewDataSet
                // gives zero iterations.
                for (i in 0..<nRowCount) {
                    val paymentTypeRow = newDataSet.getProperty(i) as SoapObject
                    val strPaymentType = paymentTypeRow.getProperty("PaymentType").toString()
                    val strPaymentName = paymentTypeRow.getProperty("Title").toString()
                    // An empty PaymentLink element becomes "", so callers can test for a blank
                    // link instead of the marker text. The other text columns are copied as they
                    // are.
                    val strPaymentURL: String =
                        if (paymentTypeRow.getProperty("PaymentLink").toString() != "anyType{}") paymentTypeRow.getProperty(
                            "PaymentLink"
                        ).toString() else ""
                    // Compared after uppercasing, so "true", "True" and "TRUE" all give blnScanQR
                    // true. Anything else, including the empty marker, gives false.
                    val strScanQR = paymentTypeRow.getProperty("ScanQR").toString().uppercase()
                    val blnScanQR = strScanQR == "TRUE"
                    val strImgURL = paymentTypeRow.getProperty("ImgURL").toString()

                    objPaymentType.add(
                        ObjPaymentType(
                            strPaymentType,
                            blnScanQR,
                            strPaymentName,
                            strImgURL,
                            strPaymentURL
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // The empty-string prefix turns a null exception message into the text "null" instead
            // of passing null to Log.e; the other methods use the same idiom.
            Log.e(this.javaClass.simpleName, "" + e.message)
        }

        return objPaymentType
    }

    /**
     * Sends a wallet payment for an order. Returns an ObjErrMsg carrying the server's strReturn
     * and, when non-empty, strErrMessage. Returns null when the call or the parsing throws, so
     * callers must tell a transport failure (null) from a rejected payment (non-"1" strReturn).
     */
    fun passWalletPay(
        strOrderRECID: String?, strDriverRECID: String?,
        strAmount: String?,
        strRemarks: String?,
        strBarcode: String?,
        strProdDesc: String?,
        strLoginId: String?,
        strLatitude: String?,
        strLongitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strCity: String?,
        strState: String?,
        strTaxiNo: String?,
        strFare: String?,
        strToll: String?,
        strDiscount: String?,
        strChannel: String?
    ): ObjErrMsg? {
        val webMethName = "PassWalletPay3"
        val request = SoapObject("http://tempuri.org/", webMethName)
        // Declared nullable because the catch replaces it with null. It starts as a fresh
        // ObjErrMsg so that the success path can fill it.
        var ret_value: ObjErrMsg? = ObjErrMsg()

        val pi1 = PropertyInfo()
        pi1.name = "strAuthToken"
        pi1.value = "YOUR_AUTH_TOKEN"
        pi1.type = String::class.java
        request.addProperty(pi1)

        val pi2 = PropertyInfo()
        pi2.name = "strOrderRECID"
        pi2.value = strOrderRECID
        pi2.type = String::class.java
        request.addProperty(pi2)

        val pi3 = PropertyInfo()
        pi3.name = "strDriverRECID"
        pi3.value = strDriverRECID
        pi3.type = String::class.java
        request.addProperty(pi3)

        val pi4 = PropertyInfo()
        pi4.name = "strAmount"
        pi4.value = strAmount
        pi4.type = String::class.java
        request.addProperty(pi4)

        val pi5 = PropertyInfo()
        pi5.name = "strRemarks"
        pi5.value = strRemarks
        pi5.type = String::class.java
        request.addProperty(pi5)

        val pi6 = PropertyInfo()
        pi6.name = "strBarcode"
        pi6.value = strBarcode
        pi6.type = String::class.java
        request.addProperty(pi6)

        val pi7 = PropertyInfo()
        pi7.name = "strProdDesc"
        pi7.value = strProdDesc
        pi7.type = String::class.java
        request.addProperty(pi7)

        val pi8 = PropertyInfo()
        pi8.name = "strLoginId"
        pi8.value = strLoginId
        pi8.type = String::class.java
        request.addProperty(pi8)

        val pi9 = PropertyInfo()
        pi9.name = "strLongitude"
        pi9.value = strLongitude
        pi9.type = String::class.java
        request.addProperty(pi9)

        val pi10 = PropertyInfo()
        pi10.name = "strLatitude"
        pi10.value = strLatitude
        pi10.type = String::class.java
        request.addProperty(pi10)

        val pi11 = PropertyInfo()
        pi11.name = "strDeviceName"
        pi11.value = strDeviceName
        pi11.type = String::class.java
        request.addProperty(pi11)

        val pi12 = PropertyInfo()
        pi12.name = "strPlatform"
        pi12.value = strPlatform
        pi12.type = String::class.java
        request.addProperty(pi12)

        val pi13 = PropertyInfo()
        pi13.name = "strUUID"
        pi13.value = strUUID
        pi13.type = String::class.java
        request.addProperty(pi13)

        val pi14 = PropertyInfo()
        pi14.name = "strVersion"
        pi14.value = strVersion
        pi14.type = String::class.java
        request.addProperty(pi14)

        val pi15 = PropertyInfo()
        pi15.name = "strCity"
        pi15.value = strCity
        pi15.type = String::class.java
        request.addProperty(pi15)

        val pi16 = PropertyInfo()
        pi16.name = "strState"
        pi16.value = strState
        pi16.type = String::class.java
        request.addProperty(pi16)

        val pi17 = PropertyInfo()
        pi17.name = "strTaxiNo"
        pi17.value = strTaxiNo
        pi17.type = String::class.java
        request.addProperty(pi17)

        val pi18 = PropertyInfo()
        pi18.name = "strFare"
        pi18.value = strFare
        pi18.type = String::class.java
        request.addProperty(pi18)

        val pi19 = PropertyInfo()
        pi19.name = "strToll"
        pi19.value = strToll
        pi19.type = String::class.java
        request.addProperty(pi19)

        val pi20 = PropertyInfo()
        pi20.name = "strDiscount"
        pi20.value = strDiscount
        pi20.type = String::class.java
        request.addProperty(pi20)

        val pi21 = PropertyInfo()
        pi21.name = "strChannel"
        pi21.value = strChannel
        pi21.type = String::class.java
        request.addProperty(pi21)

        // Twenty-one properties, the auth token first and then the arguments, go out as String
        // elements inside this envelope.
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true

        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + webMethName, envelope)

            val response = envelope.getResponse() as SoapObject
            // ret_value was just created, so the !! cannot fail here. Any exception while reading
            // the reply ends in the catch, which returns null.
            ret_value!!.setStrReturn(response.getProperty("strReturn").toString())

            // The error text is copied only when the element is not empty, so a success reply
            // leaves ObjErrMsg's own default message.
            if (response.getProperty("strErrMessage").toString() != "anyType{}") {
                ret_value.setErrMsg(response.getProperty("strErrMessage").toString())
            }
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
            // Returns null rather than a partly filled object, even when strReturn had already
            // been copied before the failure.
            ret_value = null
        }

        return ret_value
    }

    /**
     * Each call builds its own request, envelope and transport and blocks until the HTTP exchange
     * ends, so callers must stay off the Android main thread. distanceWithin and strCashBalance keep
     * values from the last successful login on this instance.
     */

    fun taxiLoginRequest(strImei: String?, strLongitude: String?, strLatitude: String?,
                         strDeviceName: String?, strPlatform: String?, strUUID: String?,
                         strVersion: String?, strState: String?, strIP: String?,
                         strAppVersion: String?, strPassKey: String?, strIsAutoLogin:String?, strRegID:String?,
                         strVehicleColor:String?, strBankAccountName:String?): ObjProfile {

        // Logs the driver in by IMEI and device details. drv is returned in every case. On success
        // its ret is "1" and it holds whichever profile fields the reply filled. On a non-"1"
        // reply only ret is set. On an exception it holds whatever was copied before the throw.
        // The login also seeds distanceWithin and strCashBalance on this instance.
        val METHOD_NAME = "TaxiLoginRequestByImei"
        val SOAP_ACTION = NAMESPACE + METHOD_NAME
        val request = SoapObject(NAMESPACE, METHOD_NAME)

        val drv = ObjProfile()
        // One PropertyInfo variable is reassigned for each parameter. Each addProperty call keeps
        // the object it was given, so reusing the variable name does not overwrite earlier
        // parameters.
        var property = PropertyInfo()

        property.name = "strAuthToken"
        property.value = "YOUR_AUTH_TOKEN"
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strImei"
        property.value = strImei
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strLongitude"
        property.value = strLongitude
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strLatitude"
        property.value = strLatitude
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strPlatform"
        property.value = strPlatform
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strDeviceName"
        property.value = strDeviceName
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strUUID"
        property.value = strUUID
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strVersion"
        property.value = strVersion
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strState"
        property.value = strState
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strIP"
        property.value = strIP
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strAppVersion"
        property.value = strAppVersion
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strPassKey"
        property.value = strPassKey
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strIsAutoLogin"
        property.value = strIsAutoLogin
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        // The server's parameter is named strRegKey; it carries the strRegID argument.
        property.name = "strRegKey"
        property.value = strRegID
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strVehicleColor"
        property.value = strVehicleColor
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strBankAccountName"
        property.value = strBankAccountName
        property.type = String::class.java
        request.addProperty(property)

        val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope.dotNet = true
        soapEnvelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)

            // The reply must be a SoapObject. Any other reply type makes the cast throw, and drv
            // comes back with no fields set.
            val response = soapEnvelope.response as SoapObject
            drv.ret = response.getProperty("strReturn").toString()

            // "anyType{}" is how ksoap2 renders an empty element
            if (drv.ret == "1") {

                // strTaxiNo and the last few fields are guarded with hasProperty because the reply
                // may omit them. The other fields are read as if every success reply contains
                // them. Any exception from a read stops the copy, leaving later fields unset.
                if (response.hasProperty("strTaxiNo")) {
                    if ((response.getProperty("strTaxiNo").toString() != "anyType{}")) {
                        drv.taxiNo = response.getProperty("strTaxiNo").toString()
                    }
                }

                // Each field below is copied only when non-empty, so ObjProfile's own defaults
                // remain for empty elements.
                if (response.getProperty("strStatus").toString() != "anyType{}") {
                    drv.status = response.getProperty("strStatus").toString()
                }

                if (response.getProperty("strDriverName").toString() != "anyType{}") {
                    drv.driverName = response.getProperty("strDriverName").toString()
                }

                if (response.getProperty("strCredit").toString() != "anyType{}") {
                    drv.credit = response.getProperty("strCredit").toString()
                }

                if (response.getProperty("strDriverRECID").toString() != "anyType{}") {
                    drv.driverRECID = response.getProperty("strDriverRECID").toString()
                }

                if (response.getProperty("strRegMobile").toString() != "anyType{}") {
                    drv.regMobile = response.getProperty("strRegMobile").toString()
                }

                if (response.getProperty("strIsNoLimitToken").toString() != "anyType{}") {
                    drv.isNoLimitToken = response.getProperty("strIsNoLimitToken").toString()
                }

                if (response.getProperty("strAppVersion").toString() != "anyType{}") {
                    drv.appVersion = response.getProperty("strAppVersion").toString()
                }

                if (response.getProperty("strDevicePassKey").toString() != "anyType{}") {
                    drv.devicePassKey = response.getProperty("strDevicePassKey").toString()
                }

                if (response.getProperty("strPaymentReminder").toString() != "anyType{}") {
                    drv.paymentReminder = response.getProperty("strPaymentReminder").toString()
                }

                if (response.getProperty("strServerDate").toString() != "anyType{}") {
                    drv.serverDate = response.getProperty("strServerDate").toString()
                }

                // Any text other than exactly "false" counts as a new device key: "true", "False"
                // and the empty marker all give true.
                drv.isNewDeviceKey = response.getProperty("blnNewDeviceKey").toString() != "false"

                if (response.getProperty("strDriverImage").toString() != "anyType{}") {
                    drv.driverImage = response.getProperty("strDriverImage").toString()
                }

                if (response.getProperty("strEhailingLic").toString() != "anyType{}") {
                    drv.driverEVPNo = response.getProperty("strEhailingLic").toString()
                }

                if (response.getProperty("strRewardPoint").toString() != "anyType{}") {
                    drv.rewardPoint = response.getProperty("strRewardPoint").toString()
                }

                if (response.getProperty("strMonthlyCreditBal").toString() != "anyType{}") {
                    drv.monthlyCreditBal = response.getProperty("strMonthlyCreditBal").toString()
                }

                if (response.getProperty("strTopUpCreditBal").toString() != "anyType{}") {
                    drv.topupCreditBal = response.getProperty("strTopUpCreditBal").toString()
                }

                if (response.getProperty("strRewardCreditBal").toString() != "anyType{}") {
                    drv.rewardCreditBal = response.getProperty("strRewardCreditBal").toString()
                }

                if (response.getProperty("strLoginID").toString() != "anyType{}") {
                    drv.loginID = response.getProperty("strLoginID").toString()
                }

                if (response.getProperty("strRewardPointPercent").toString() != "anyType{}") {
                    drv.rewardPointPercent =
                        response.getProperty("strRewardPointPercent").toString()
                }

                if (response.getProperty("strTaxiModel").toString() != "anyType{}") {
                    drv.taxiModel = response.getProperty("strTaxiModel").toString()
                }

                if (response.getProperty("strTaxiType").toString() != "anyType{}") {
                    drv.taxiType = response.getProperty("strTaxiType").toString()
                }

                if (response.getProperty("strTotalAcceptance").toString() != "anyType{}") {
                    drv.totalAcceptance = response.getProperty("strTotalAcceptance").toString()
                }

                if (response.getProperty("strTotalRating").toString() != "anyType{}") {
                    drv.totalRating = response.getProperty("strTotalRating").toString()
                }

                if (response.getProperty("strTaxiProductType").toString() != "anyType{}") {
                    drv.taxiProductType = response.getProperty("strTaxiProductType").toString()
                }

                if (response.getProperty("strSOSContact").toString() != "anyType{}") {
                    drv.sosContact = response.getProperty("strSOSContact").toString()
                }

                // Stored on this instance instead of drv. taxiCheckOrder later replaces it from
                // DRIVER rows and uses it for the map label.
                if (response.getProperty("strDistanceWithin").toString() != "anyType{}") {
                    distanceWithin = response.getProperty("strDistanceWithin").toString()
                }

                if (response.getProperty("strDriverEmail").toString() != "anyType{}") {
                    drv.driverEmail = response.getProperty("strDriverEmail").toString()
                }

                if (response.getProperty("strDriverContact").toString() != "anyType{}") {
                    drv.driverContact = response.getProperty("strDriverContact").toString()
                }

                if (response.getProperty("strBankAccount").toString() != "anyType{}") {
                    drv.bankAccount = response.getProperty("strBankAccount").toString()
                }

                if (response.getProperty("strBankName").toString() != "anyType{}") {
                    drv.bankName = response.getProperty("strBankName").toString()
                }

                // The balance goes to both drv and strCashBalance. The first taxiCheckOrder poll
                // then fires wallet callbacks only when the balance has changed since login.
                if (response.getProperty("strCashBalance").toString() != "anyType{}") {
                    strCashBalance = response.getProperty("strCashBalance").toString()
                    drv.walletBalance = response.getProperty("strCashBalance").toString()
                }

                if (response.getProperty("strMinWalletTopUp").toString() != "anyType{}") {
                    drv.minWalletTopUp = response.getProperty("strMinWalletTopUp").toString()
                }

                if (response.getProperty("strMinWalletCashout").toString() != "anyType{}") {
                    drv.minWalletCashOut = response.getProperty("strMinWalletCashout").toString()
                }

                // parseInt throws on non-numeric text. The catch then returns drv with every field
                // after this one left unset, while ret already reads "1".
                if (response.getProperty("intDropOffCount").toString() != "anyType{}") {
                    drv.dropOffCount =
                         Integer.parseInt(response.getProperty("intDropOffCount").toString())
                }

                if (response.hasProperty("blnIsPrivate")) {
                    if (response.getProperty("blnIsPrivate").toString() != "anyType{}") {
                        // True only for "true" in any letter case; other non-empty text gives
                        // false.
                        drv.isPrivate =
                            response.getProperty("blnIsPrivate").toString().uppercase(Locale.getDefault()) == "TRUE"
                    }
                }

                if (response.hasProperty("strVehicleColor")) {
                    if (response.getProperty("strVehicleColor").toString() != "anyType{}") {
                        // The reply's strVehicleColor is stored in driverVehicleOwner, and
                        // strBankAccountName below in bankAccountOwner.
                        drv.driverVehicleOwner = response.getProperty("strVehicleColor").toString()
                    }
                }

                if (response.hasProperty("strBankAccountName")) {
                    if (response.getProperty("strBankAccountName").toString() != "anyType{}") {
                        drv.bankAccountOwner =
                            response.getProperty("strBankAccountName").toString()
                    }
                }

                if (response.hasProperty("intReminderCount")) {
                    if (response.getProperty("intReminderCount").toString() != "anyType{}") {
                        // toInt throws on non-integer text and ends the copy, the same way as the
                        // drop-off count parse.
                        drv.intReminderCount =
                             response.getProperty("intReminderCount").toString().toInt()

                    }
                }

                if (response.hasProperty("blnIsForceUpdate")) {
                    if (response.getProperty("blnIsForceUpdate").toString() != "anyType{}") {
                        // Kotlin's toBoolean is true only for "true" ignoring case, so text such
                        // as "1" or "yes" gives false. The same applies to blnAutoLock below.
                        drv.blnIsForceUpdate =
                             response.getProperty("blnIsForceUpdate").toString().toBoolean()
                    }
                }

                if (response.hasProperty("blnAutoLock")) {
                    if (response.getProperty("blnAutoLock").toString() != "anyType{}") {
                        drv.enableAutoLock =
                            response.getProperty("blnAutoLock").toString().toBoolean()
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only logged. A failure after ret was set still returns ret "1" with a
            // partly filled profile, so callers cannot rely on ret alone to know every field
            // arrived.
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return drv
    }

    fun taxiCreateSOS(strTaxiNo: String?, strLoginID: String?, strAddress: String?,
                      strMessage: String?, strLongitude: String?, strLatitude: String?,
                      strDeviceName: String?, strPlatform: String?,
                      strUUID: String?, strVersion: String?): String {

        // Creates an SOS report and returns the reply as text, or "0" when the call fails.
        val METHOD_NAME = "TaxiSOSCreate2"
        val SOAP_ACTION = NAMESPACE + METHOD_NAME
        val request = SoapObject(NAMESPACE, METHOD_NAME)

        // Starts at "0" so that a failure before the call completes returns the same value as the
        // catch sets.
        var respText="0"
        var property = PropertyInfo()

        property.name = "strAuthToken"
        property.value = "YOUR_AUTH_TOKEN"
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strTaxiNo"
        property.value = strTaxiNo
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strLoginID"
        property.value = strLoginID
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strAddress"
        property.value = strAddress
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strMessage"
        property.value = strMessage
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strLongitude"
        property.value = strLongitude
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strLatitude"
        property.value = strLatitude
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strDeviceName"
        property.value = strDeviceName
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strUUID"
        property.value = strUUID
        property.type = String::class.java
        request.addProperty(property)

        property = PropertyInfo()
        property.name = "strVersion"
        property.value = strVersion
        property.type = String::class.java
        request.addProperty(property)

        val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope.dotNet = true
        soapEnvelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)
            // The reply here is a single value, so its text form is returned as it is rather than
            // read as named fields.
            respText = soapEnvelope.response.toString()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
            respText = "0"
        }

        return respText
    }


    //Method to get order history from server
    fun getOrderHistory(strDriverRECID: String?, strLongitude: String?,
                        strLatitude: String?, strDeviceName: String?, strPlatform: String?,
                        strUUID: String?, strVersion: String?, strDateFrom: String?,
                        strDateTo: String?): ObjHistory {
        // The result starts as a fresh ObjHistory. On a failure or a non-"1" reply it is returned
        // without rows or totals.
        var objHistory = ObjHistory()
        val method_name = "TaxiBookingHistory6"
        val soap_action = "http://tempuri.org/" + method_name

        var request = SoapObject("http://tempuri.org/", method_name)

        var prop1 = PropertyInfo()
        prop1.name = "strAuthToken"
        prop1.setValue("<AUTH_TOKEN>")
        prop1.type = String::class.java
        request.addProperty(prop1)

        var prop2 = PropertyInfo()
        prop2.name = "strDriverRECID"
        prop2.setValue(strDriverRECID)
        prop2.type = String::class.java
        request.addProperty(prop2)

        var prop3 = PropertyInfo()
        prop3.name = "strLongitude"
        prop3.setValue(strLongitude)
        prop3.type = String::class.java
        request.addProperty(prop3)

        var prop4 = PropertyInfo()
        prop4.name = "strLatitude"
        prop4.setValue(strLatitude)
        prop4.type = String::class.java
        request.addProperty(prop4)

        var prop5 = PropertyInfo()
        prop5.name = "strDeviceName"
        prop5.setValue(strDeviceName)
        prop5.type = String::class.java
        request.addProperty(prop5)

        var prop6 = PropertyInfo()
        prop6.name = "strPlatform"
        prop6.setValue(strPlatform)
        prop6.type = String::class.java
        request.addProperty(prop6)

        var prop7 = PropertyInfo()
        prop7.name = "strUUID"
        prop7.setValue(strUUID)
        prop7.type = String::class.java
        request.addProperty(prop7)

        var prop8 = PropertyInfo()
        prop8.name = "strVersion"
        prop8.setValue(strVersion)
        prop8.type = String::class.java
        request.addProperty(prop8)

        var prop9 = PropertyInfo()
        prop9.name = "strDateFrom"
        prop9.setValue(strDateFrom)
        prop9.type = String::class.java
        request.addProperty(prop9)

        var prop10 = PropertyInfo()
        prop10.name = "strDateTo"
        prop10.setValue(strDateTo)
        prop10.type = String::class.java
        request.addProperty(prop10)

        var envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        var transport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {

            transport.call(soap_action, envelope)

            var response = envelope.response as SoapObject

            // strReturn and intCnt are both read before any check, so a reply missing either ends
            // in the catch.
            var strReturn = response.getProperty("strReturn").toString()
            /* if success, result will be 1 */
            var strTotalCount = response.getProperty("intCnt").toString()
            // intCnt is parsed before strReturn is checked. Non-numeric text there throws, and the
            // catch returns the empty ObjHistory even for a reply that reported success.
            var iTotalCount = Integer.parseInt(strTotalCount)

            if(strReturn == "1"){

                // Rows are read only when the count is positive. The totals below are read for any
                // "1" reply, so a period with no trips still gets its totals.
                if(iTotalCount > 0){
                    var objDTResult = response.getProperty("objDT") as SoapObject
                    var objDiffgram = objDTResult.getProperty("diffgram") as SoapObject
                    var objNewDataSet = objDiffgram.getProperty("NewDataSet") as SoapObject

                    var arrOrderHistory = ArrayList<ObjHistoryDetail>()
                    // propertyCount, not intCnt, bounds the loop, so the list holds as many rows
                    // as the reply actually contains even if the two numbers disagree.
                    var iLoop = objNewDataSet.propertyCount

                    for (i in 0..iLoop-1) {
                        var objNewOrder = objNewDataSet.getProperty(i) as SoapObject

                        // This local hides the outer objHistory for the rest of the loop body.
                        // After the loop, the name in the historyDetailList assignment again
                        // refers to the ObjHistory being returned.
                        var objHistory = ObjHistoryDetail()

                        var strOrderID = objNewOrder.getProperty("OrderID").toString()
                        objHistory.orderID = strOrderID
                        var strDate = objNewOrder.getProperty("OrderDate").toString()
                        objHistory.orderDate = strDate

                        /* "anyType{}" marks an empty value in the reply */
                        var gojekProductType = objNewOrder.getProperty("TaxiProductType").toString()
                        var strProductType = ""
                        // The product type is set only when non-empty. Otherwise the detail keeps
                        // its default while the local stays "".
                        if(gojekProductType != "anyType{}") {
                            strProductType = objNewOrder.getProperty("TaxiProductType").toString()
                            objHistory.taxiProductType = strProductType
                        }

                        // The credit, booking, discount, location, status, unlimited-token,
                        // fixed-fare and payment-type fields are copied without the empty check.
                        // An empty element reaches the model as the text "anyType{}".
                        var strDeductCredit = objNewOrder.getProperty("CreditDeduct").toString()
                        objHistory.creditDeduct = strDeductCredit
                        var strBalanceCredit = objNewOrder.getProperty("CreditAfter").toString()
                        objHistory.creditAfter = strBalanceCredit
                        var strBookingDate = objNewOrder.getProperty("BookingDate").toString()
                        objHistory.bookingDate = strBookingDate
                        var strBookingTime = objNewOrder.getProperty("BookingTime").toString()
                        objHistory.bookingTime = strBookingTime

                        var strInitialCredit = objNewOrder.getProperty("CreditBefore").toString()
                        objHistory.creditBefore = strInitialCredit
                        var strCreditForUsePlatform = objNewOrder.getProperty("CreditRefund").toString()
                        objHistory.creditRefund = strCreditForUsePlatform
                        var strDiscount = objNewOrder.getProperty("Discount").toString()
                        objHistory.discount = strDiscount

                        var strLocationFrom = objNewOrder.getProperty("AddFrom").toString()
                        objHistory.addFrom = strLocationFrom
                        var strLocationTo = objNewOrder.getProperty("AddTo").toString()
                        objHistory.addTo = strLocationTo

                        var strMidwayLocation = objNewOrder.getProperty("AddMid").toString()
                        // The middle stop is optional and set only when present, so most rows keep
                        // the model's default.
                        if(strMidwayLocation != "anyType{}"){
                            objHistory.addMid = strMidwayLocation
                        }

                        var strStatus = objNewOrder.getProperty("Status").toString()
                        objHistory.status = strStatus

                        var strIsUnlimited = objNewOrder.getProperty("UnlimitedToken").toString()
                        objHistory.unlimitedToken = strIsUnlimited

                        var strIsFixFare = objNewOrder.getProperty("IsFixFare").toString()
                        objHistory.isFixFare = strIsFixFare

                        var strTotalFare = objNewOrder.getProperty("TotalFare").toString()
                        // Fare, second fare, toll and tips are kept only when non-empty; otherwise
                        // the detail's own defaults remain.
                        if(strTotalFare != "anyType{}") {
                            strTotalFare = objNewOrder.getProperty("TotalFare").toString()
                            objHistory.fare = strTotalFare
                        }

                        var strTotalFare2 = objNewOrder.getProperty("TotalFare2").toString()
                        if(strTotalFare2 != "anyType{}"){
                            strTotalFare2 = objNewOrder.getProperty("TotalFare2").toString()
                            objHistory.fare2 = strTotalFare2
                        }

                        var strToll = objNewOrder.getProperty("Toll").toString()
                        if(strToll != "anyType{}"){
                            strToll = objNewOrder.getProperty("Toll").toString()
                            objHistory.toll = strToll
                        }

                        var strTips = objNewOrder.getProperty("Tips").toString()
                        if(strTips != "anyType{}")
                        {
                            strTips = objNewOrder.getProperty("Tips").toString()
                            objHistory.tips = strTips
                        }

                        /* The PaymentTypeImg field may be missing from the reply */
                        var strHasPaymentTypeImgField = objNewOrder.hasProperty("PaymentTypeImg")
                        // PaymentTypeImg is the only row column checked with hasProperty, so rows
                        // without it still parse.
                        if(strHasPaymentTypeImgField){
                            var strPaymentTypeImg = objNewOrder.getProperty("PaymentTypeImg").toString()
                            if(strPaymentTypeImg != "anyType{}"){
                                strPaymentTypeImg = objNewOrder.getProperty("PaymentTypeImg").toString()
                                objHistory.paymentTypeImg = strPaymentTypeImg
                            }
                        }

                        var strPaymentType = objNewOrder.getProperty("PaymentType").toString()
                        objHistory.paymentType = strPaymentType

                        // add into array list
                        arrOrderHistory.add(objHistory)
                    }
                    // Attached only when the count is positive; otherwise historyDetailList keeps
                    // ObjHistory's default.
                    objHistory.historyDetailList = arrOrderHistory
                }

                // The summary totals come from the top level of the reply, outside the row set.
                // Each is set only when non-empty.
                var strTotalFare = response.getProperty("strTotalFare").toString()
                if(strTotalFare != "anyType{}"){
                    strTotalFare = response.getProperty("strTotalFare").toString()
                    objHistory.totalFare = strTotalFare
                }

                var strTotalFixedFare = response.getProperty("strTotalFixedFare").toString()
                if(strTotalFixedFare != "anyType{}"){
                    strTotalFixedFare = response.getProperty("strTotalFixedFare").toString()
                    objHistory.fixFare = strTotalFixedFare
                }

                var strTotalJob = response.getProperty("strTotalJob").toString()
                if(strTotalJob != "anyType{}"){
                    strTotalJob = response.getProperty("strTotalJob").toString()
                    objHistory.totalJobs = strTotalJob
                }

                var strTotalMonthlyJob = response.getProperty("strTotalMonthlyJob").toString()
                if(strTotalMonthlyJob != "anyType{}"){
                    strTotalMonthlyJob = response.getProperty("strTotalMonthlyJob").toString()
                    objHistory.totalJobsMonthly = strTotalMonthlyJob
                }
            }


        }catch(error: Exception){
            // message can be null, and toString then logs the text "null".
            Log.e(this.javaClass.simpleName, error.message.toString())
        }
        return objHistory
    }


    /**
     * Checks the server for the driver status, orders, notifications and SOS,
     * and calculates ETA and distance of pending orders.
     *
     * @param strLongitude            my longitude.
     * @param strLatitude             my latitude.
     * @param strDeviceName           my strDeviceName.
     * @param strPlatform             m platform.
     * @param strUUID                 m UUID.
     * @param strVersion              m version.
     * @param strState                m state.
     * @param strIsShowBanner         m Is Show Banner.
     * @param strIsOnline             m is Online.
     * @param strLanguage             mLanguage.
     * @param strOrderRECID           order detail.
     * @param dblDistanceWithin       within distance.
     */
    fun taxiCheckOrder(
        context: Context,
        strImeiNo: String?,
        strTaxiNo: String?,
        strDriverRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strState: String?,
        strIsShowBanner: String?,
        strIsShowNews: String?,
        strOrderRECID: String?,
        strBearing: String?,
        dblDistanceWithin: Double?,
        odrList: ArrayList<ObjOrder>?,
        strIsOnline: String?,
        strLanguage: String?,
        strSpeed: String?,
        ): ArrayList<ObjOrder> {


        // This method makes a blocking network call, so it must be called off the main thread,
        // where Android rejects network access.
        var dblPickupDistance: Double? = 0.0
        // The application object must be a Global, or this cast throws before the request is
        // built. That exception is outside the try below and reaches the caller.
        global = context.applicationContext as Global

        // The method name TaxiCheckOrder12 is also spelled out in the action string of the call
        // below, so both must change together.
        val request = SoapObject("http://tempuri.org/", "TaxiCheckOrder12")

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strImeiNo"
        pi.value = strImeiNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strTaxiNo"
        pi.value = strTaxiNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strState"
        pi.value = strState
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strIsShowBanner"
        pi.value = strIsShowBanner
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        // These two parameters are named IsShowNews and IsOnline, without the str prefix the
        // others use.
        pi.name = "IsShowNews"
        pi.value = strIsShowNews
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strOrderRECID"
        pi.value = strOrderRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strBearing"
        pi.value = strBearing
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "IsOnline"
        pi.value = strIsOnline
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLanguage"
        pi.value = strLanguage
        pi.type = String::class.java
        request.addProperty(pi)

        // The app version and source sent here are fixed literals, separate from the strVersion
        // argument sent above.
        pi = PropertyInfo()
        pi.name = "strAppVer"
        pi.value = "3.0.49"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strAppSrc"
        pi.value = "EvbeRia"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strSpeed"
        pi.value = strSpeed
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        // The timeout is 10000 ms. When it expires, the exception is logged and an empty order
        // list is returned, since nothing was parsed yet.
        val httpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS, 10000)
        // Result of the poll: orders within the distance limit plus existing orders matched by
        // RECID, in reply order. It is always a new list, even when odrList was passed in.
        val orderList = ArrayList<ObjOrder>()
        var order: ObjOrder
        val notifyList = ArrayList<ObjNotify>()
        var notify: ObjNotify
        var findOrder: Boolean
        // Collects the DRIVER row's profile values for the database update at the end of the loop.
        // With several DRIVER rows, later rows overwrite earlier values.
        val objProfile = ObjProfile()

        clsCommonFunction = ClsCommonFunction()
        var eta: ObjDistanceInfo
        // The limit starts from the argument and is replaced by each DRIVER row's DistanceWithin,
        // so row order matters. A DRIVER row before the orders sets their limit. One after them
        // only reaches the next poll through distanceWithin. The !! at the comparison needs one of
        // the two to be non-null.
        var dblDistanceLimit = dblDistanceWithin

        var objSOS: ObjSOS
        // SOS rows are gathered here and published to SOSList only after the whole reply has been
        // read.
        val sosListBuffer = ArrayList<ObjSOS>()

        try {
            httpTransport.call("http://tempuri.org/TaxiCheckOrder12", envelope)
            val resultsRequestSOAP = envelope.response as SoapObject
            // This reply names the table ObjDT with a capital O, unlike objDT in the other
            // methods.
            val result0 = resultsRequestSOAP.getProperty("ObjDT") as SoapObject
            val result1 = result0.getProperty("diffgram") as SoapObject
            val result2 = result1.getProperty("NewDataSet") as SoapObject
            val soapChild = result2
            // Rows are handled strictly in reply order. An ORDER beyond the distance limit breaks
            // out of this loop, so any later row of any type is skipped for this poll.
            for (l in 0 until soapChild.getPropertyCount()) {

                val obj = soapChild.getProperty(l) as SoapObject
                val strRecordType = obj.getProperty("RecordType").toString()

                // A new ObjNotify and ObjSOS are built for every row but kept only by the NOTIFY
                // and SOS branches.
                notify = ObjNotify()
                objSOS = ObjSOS()

                // Reset for each row so that a match for an earlier order cannot skip the ETA and
                // field work for this one.
                findOrder = false
                if (strRecordType == "DRIVER") {
                    // The map screen and the current activity are re-read at each DRIVER row, so
                    // UI updates target whatever screen is current at that moment.
                    mapsActivity = global?.mapActivity as IMapsActivity?
                    currentActivity = global?.currentActivity
                    currentClass = global?.currentActivityClass

                    // The suspend start and end dates are overwritten on every DRIVER row, with ""
                    // when the element is empty. A lifted suspension therefore also clears
                    // mAlarm's dates.
                    if (mAlarm != null) {
                        mAlarm!!.suspendStartDate =
                            if (obj.getProperty("SuspendStartDate")
                                    .toString() != "anyType{}"
                            ) obj.getProperty("SuspendStartDate").toString() else ""
                    }
                    if (mAlarm != null) {
                        mAlarm!!.suspendEndDate =
                            if (obj.getProperty("SuspendEndDate")
                                    .toString() != "anyType{}"
                            ) obj.getProperty("SuspendEndDate").toString() else ""
                    }

                    // Unlike the dates, the suspend reason is set only when present, so an absent
                    // or empty field keeps the previous reason.
                    if (obj.hasProperty("SuspendReason") && obj.getProperty("SuspendReason")
                            .toString() != "anyType{}"
                    ) {
                        if (mAlarm != null) mAlarm!!.suspendReason =
                            obj.getProperty("SuspendReason").toString()
                    }

                    // The zone warning is shown only when its text differs from the stored one and
                    // the map is current. For example, the same warning on two polls calls
                    // showZoneWarning(true) once, and a new warning text shows it again.
                    if (obj.getProperty("SuspendWarning").toString() != "anyType{}") {
                        if (mapsActivity != null) {
                            if (currentActivity is MapsActivity) {
                                if (mAlarm?.suspendWarning != obj.getProperty("SuspendWarning")
                                        .toString()
                                ) {
                                    mAlarm?.suspendWarning = (
                                        obj.getProperty("SuspendWarning")
                                            .toString()
                                    )
                                    mapsActivity!!.showZoneWarning(true)
                                }
                            }
                        }
                    } else {
                        // An empty warning hides the banner once, when the stored warning was not
                        // already "". It then stores "", so later empty polls do nothing.
                        if (mapsActivity != null) {
                            if (currentActivity is MapsActivity) {
                                if (mAlarm?.suspendWarning != "") {
                                    mAlarm?.suspendWarning = ""
                                    mapsActivity!!.showZoneWarning(false)
                                }
                            }
                        }
                    }

                    // The server date is kept on mAlarm, with "" when the element is empty.
                    if (mAlarm != null) mAlarm!!.serverDate =
                        if (obj.getProperty("ServerDate")
                                .toString() != "anyType{}"
                        ) obj.getProperty("ServerDate").toString() else ""

                    // Stored on the profile for the database update and in strDriverStatus for
                    // later status checks. An empty element leaves both unchanged.
                    if (obj.getProperty("DriverStatus").toString() != "anyType{}") {
                        objProfile.status = obj.getProperty("DriverStatus").toString()
                        strDriverStatus = obj.getProperty("DriverStatus").toString()

                        // Status "R" opens the penalty screen unless currentClass already reports
                        // "Penalty". Any other status closes it only while that screen is current,
                        // so repeated polls neither reopen nor reclose it.
                        if (strDriverStatus == "R") {
                            if (mapsActivity != null) {
                                if (currentActivity is MapsActivity) {
                                    if (currentClass != "Penalty") {
                                        mapsActivity!!.showPenalty(true)
                                    }
                                }
                            }
                        } else {
                            if (mapsActivity != null) {
                                if (currentActivity is MapsActivity) {
                                    if (currentClass == "Penalty") {
                                        mapsActivity!!.showPenalty(false)
                                    }
                                }

                            }
                        }
                    }

                    if (obj.getProperty("DistanceWithin").toString() != "anyType{}") {
                        distanceWithin = obj.getProperty("DistanceWithin").toString()

                        if (mapsActivity != null && currentActivity != null) {
                            if (currentActivity is MapsActivity) {
                                if (obj.getProperty("DistanceWithin").toString().isNotEmpty()) {
                                    mapsActivity!!.updateDistance(
                                        obj.getProperty("DistanceWithin").toString()
                                    )
                                }
                            }
                        }
                        dblDistanceLimit = obj.getProperty("DistanceWithin").toString().toDouble()
                    }

                    // Each balance defaults to "0" before the row is read. The database receives
                    // "0" for a balance this row omits, while the matching instance field keeps
                    // its previous text.
                    objProfile.rewardPoint = "0"
                    if (obj.getProperty("RewardPoint").toString() != "anyType{}") {
                        objProfile.rewardPoint = obj.getProperty("RewardPoint").toString()
                        strRewardPoint = obj.getProperty("RewardPoint").toString()
                    }

                    // Taxi model and type go only to the profile object. They have no instance
                    // field and no "0" default.
                    if (obj.getProperty("TaxiModel").toString() != "anyType{}") {
                        objProfile.taxiModel = obj.getProperty("TaxiModel").toString()
                    }

                    if (obj.getProperty("TaxiType").toString() != "anyType{}") {
                        objProfile.taxiType = obj.getProperty("TaxiType").toString()
                    }

                    objProfile.monthlyCreditBal = "0"
                    if (obj.getProperty("MonthlyCreditBal").toString() != "anyType{}") {
                        objProfile.monthlyCreditBal = obj.getProperty("MonthlyCreditBal").toString()
                        strMonthlyCreditBal = obj.getProperty("MonthlyCreditBal").toString()
                    }

                    objProfile.topupCreditBal = "0"
                    if (obj.getProperty("TopUpCreditBal").toString() != "anyType{}") {
                        objProfile.topupCreditBal = obj.getProperty("TopUpCreditBal").toString()
                        strTopupCreditBal = obj.getProperty("TopUpCreditBal").toString()
                    }

                    objProfile.rewardCreditBal = "0"
                    if (obj.getProperty("RewardCreditBal").toString() != "anyType{}") {
                        objProfile.rewardCreditBal = obj.getProperty("RewardCreditBal").toString()
                        strRewardCreditBal = obj.getProperty("RewardCreditBal").toString()
                    }

                    // Weekly trips also go to the ClsLogin singleton. That step is skipped when
                    // getInstance returns null.
                    objProfile.weeklyTrip = "0"
                    if (obj.getProperty("WeeklyTrip").toString() != "anyType{}") {
                        objProfile.weeklyTrip = obj.getProperty("WeeklyTrip").toString()
                        ClsLogin.getInstance()
                            ?.weeklyTrip = obj.getProperty("WeeklyTrip").toString()
                        strWeeklyTrip = obj.getProperty("WeeklyTrip").toString()
                    }

                    // Checked only when the row has a non-empty IsLowCredit. The flag is then true
                    // only for the exact text "true". Any other text, such as "True", sets false
                    // on the profile, ClsLogin and this instance alike.
                    if (obj.hasProperty("IsLowCredit") && obj.getProperty("IsLowCredit").toString() != "anyType{}") {
                        if (obj.getProperty("IsLowCredit").toString()
                                .uppercase() == "TRUE"
                        ) {
                            objProfile.isLowCredit = (
                                obj.getProperty("IsLowCredit")
                                    .toString() == "true"
                            )
                            ClsLogin.getInstance()
                                ?.isLowCredit = obj.getProperty("IsLowCredit").toString() == "true"
                            isLowCredit =
                                obj.getProperty("IsLowCredit").toString() == "true"
                        } else {
                            objProfile.isLowCredit = false
                            ClsLogin.getInstance()?.isLowCredit = false
                            isLowCredit = false
                        }
                    }

                    // The advance booking count also drives the map's menu badge. toInt throws on
                    // non-integer text and ends the poll.
                    if (obj.getProperty("TotalAdvanceBooking").toString() != "anyType{}") {
                        totalAdvanceBooking =
                            obj.getProperty("TotalAdvanceBooking").toString()
                        if (mapsActivity != null && currentActivity != null) {
                            if (currentActivity is MapsActivity) {

                                if (obj.getProperty("TotalAdvanceBooking").toString()
                                        .isNotEmpty()
                                ) {
                                    mapsActivity!!.setMenuCounter(
                                        R.id.nav_booking, obj.getProperty(
                                            "TotalAdvanceBooking"
                                        ).toString().toInt()
                                    )
                                }
                            }
                        }
                    } else {
                        totalAdvanceBooking = "0"
                    }

                    // Rating and credit updates need all three of TotalAcceptance, TotalRating and
                    // Credit. If any one is empty, none of them change on this poll.
                    if (obj.getProperty("TotalAcceptance").toString() != "anyType{}" && obj.getProperty(
                            "TotalRating"
                        ).toString() != "anyType{}"
                        && obj.getProperty("Credit").toString() != "anyType{}"
                    ) {
                        // Only the map and checkout screens take the credit data; it is ignored
                        // while any other screen is current.
                        if (currentActivity != null) {
                            // Only the map screen and the checkout activity take these values. On
                            // the checkout screen the raw Credit text goes straight to its
                            // balanceCallBack, without updating strCredit, ClsLogin or the rating
                            // fields.
                            if (currentActivity is MapsActivity) {
                                // While the map's bottom section is not empty, these values are
                                // left alone and refresh on a later poll.
                                if ((currentActivity as MapsActivity?)!!.isBottomSectionEmpty) {
                                    strTotalAcceptance = (
                                        obj.getProperty("TotalAcceptance").toString()
                                    )
                                    strTotalRating = (
                                        obj.getProperty("TotalRating").toString()
                                    )
                                    // strCredit is set before the callbacks below, so each of them
                                    // receives the same text.
                                    strCredit = obj.getProperty("Credit").toString()
                                    // Keep the credit balance in the login
                                    ClsLogin.getInstance()?.creditBalance = strCredit
                                    objProfile.credit = strCredit

                                    // The top-up fragment's balance is refreshed only while
                                    // currentClass is "TopUp" and the credit text is non-empty.
                                    if (global != null && global?.topUp != null) {
                                        val topup = global?.topUp
                                        if (strCredit != null) {
                                            //Update topup screen ewallet credit balance
                                            if (currentClass == "TopUp") {
                                                if (strCredit!!.isNotEmpty()) {
                                                    topup!!.balanceCallBack(strCredit)
                                                }
                                            }
                                        }
                                    }

                                    if (mapsActivity != null) {
                                        val credit = strCredit
                                        if (credit != null) {
                                            // updateRatingDetails is skipped only when acceptance,
                                            // rating and credit are all empty strings.
                                            if (!strTotalAcceptance.isEmpty() ||
                                                !strTotalRating.isEmpty() ||
                                                !credit.isEmpty()
                                            ) {
                                                mapsActivity?.updateRatingDetails(
                                                    strTotalAcceptance, strTotalRating,
                                                    credit, strWeeklyTrip, isLowCredit
                                                )
                                            }
                                        }
                                    } else {
                                        if (currentActivity is ActCheckout) {
                                            (currentActivity as ActCheckout?)!!.balanceCallBack(strCredit)
                                        }
                                    }
                                }
                            } else if (currentActivity is ActCheckout) {
                                (currentActivity as ActCheckout?)!!.balanceCallBack(obj.getProperty("Credit").toString())
                            }
                        }
                    }

                    // Callbacks fire only on change. With a stored "12.00", a row with "12.00"
                    // does nothing, while "15.50" updates strCashBalance, ClsLogin.walletBalance
                    // and the screen that shows the wallet.
                    if (obj.getProperty("CashBalance").toString() != "anyType{}") {
                        if (strCashBalance == null || strCashBalance != obj.getProperty(
                                "CashBalance"
                            ).toString()
                        ) {
                            strCashBalance = obj.getProperty("CashBalance").toString()
                            //Store the wallet balance in the login
                            ClsLogin.getInstance()?.walletBalance = strCashBalance

                            //Call back from ezwallet fragment (update ewallet screen balance)
                            val ezWallet: EzWallet?
                            ezWallet = if (global != null && global?.ezWallet != null) {
                                // The wallet fragment is refreshed only while currentClass is
                                // "EzWallet", even if Global still holds the fragment.
                                global?.ezWallet
                            } else {
                                null
                            }

                            if (ezWallet != null) {
                                if (currentClass == "EzWallet") {
                                    ezWallet.balanceCallBack(strCashBalance)
                                }
                            }

                            //Update mapsactivity home screen ewallet balance
                            if (currentActivity != null) {
                                // The map screen takes the balance when it is current. Otherwise
                                // the cash-out or top-up activity takes it if it is the current
                                // one, and any other screen gets nothing until the balance changes
                                // again.
                                if (mapsActivity != null && currentActivity is MapsActivity) {
                                    if (mapsActivity != null) {
                                        mapsActivity!!.updateEzWalletBalance(strCashBalance)
                                    }
                                } else {
                                    if (currentActivity is ActCashOut) {
                                        (currentActivity as ActCashOut?)!!.balanceCallBack(
                                            strCashBalance
                                        )
                                    } else {
                                        if (currentActivity is ActTopUp) {
                                            (currentActivity as ActTopUp?)!!.balanceCallBack(
                                                strCashBalance
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (strRecordType == "ORDER") {
                    // strStatus and strOrderRECID stay "" when the row leaves them empty.
                    var strStatus = ""
                    var strOrderRECID = ""
                    if (obj.getProperty("OrderRECID").toString() != "anyType{}") {
                        strOrderRECID = obj.getProperty("OrderRECID").toString()
                    }

                    // Defaults for a new order. They are discarded if the row matches an order
                    // from odrList.
                    order = ObjOrder()

                    order.isDropOff = "false"
                    order.isPickup = "false"
                    order.isDriverReachMid = "false"
                    order.dropOffCount = 0
                    order.isRead = false
                    order.isDecline = false
                    order.isNew = true
                    order.isAlertSound = false
                    order.isCallPassenger = false
                    order.isCancelable = false

                    if (obj.getProperty("Status").toString() != "anyType{}") {
                        order.status = obj.getProperty("Status").toString()
                        strStatus = obj.getProperty("Status").toString()
                    }

                    // odrList is the caller's list from the previous poll. A row with the same
                    // RECID reuses that object, so local flags such as isRead and isDecline
                    // survive. Only the alert flag, server date and isNew change.
                    if (odrList != null && !odrList.isEmpty()) {
                        for (loop in odrList.indices) {

                            if (strOrderRECID == odrList[loop].orderRECID.toString()) {

                                //reuse the existing order
                                order = odrList[loop]

                                if (odrList[loop].isDecline) {
                                    order.isDecline = true
                                }

                                //Update existing order here
                                order.isAlertSound = true
                                if (obj.getProperty("ServerDate").toString() != "anyType{}") {
                                    order.orderServerDate = (
                                        obj.getProperty("ServerDate").toString()
                                    )
                                }
                                // isNew false tells callers that this order was already shown in
                                // an earlier poll.
                                order.isNew = false

                                orderList.add(order)
                                findOrder = true
                                // Stops at the first match. The row's other fields are not re-read
                                // for an existing order, and no distance check applies to it.
                                break
                            }
                        }
                    }

                    if (!findOrder) {
                        eta = ObjDistanceInfo()

                        // Reset for each new order. A status other than "P" skips the ETA lookup
                        // and keeps distance 0, which always passes the limit check.
                        dblPickupDistance = 0.0

                        // The server's estimate is what non-"P" orders keep. For "P" it is
                        // overwritten by the ETA result below.
                        if (obj.getProperty("EstimatedTimeToPickup")
                                .toString() != "anyType{}"
                        ) {
                            order.duration = (
                                obj.getProperty("EstimatedTimeToPickup")
                                    .toString()
                            )
                        }
                        // For status "P" the ETA source is chosen in this order: the row's
                        // DistanceMatrixUrl if present, else the pickup coordinates, else the
                        // pickup address text.
                        if (strStatus == "P") {
                            if (obj.hasProperty("DistanceMatrixUrl") && obj.getProperty("DistanceMatrixUrl")
                                    .toString() != "anyType{}"
                            ) {
                                // The !! turns a null from getETA into an exception. The poll then
                                // ends in the catch with the orders gathered so far.
                                eta = clsCommonFunction?.getETA(
                                    strLatitude, strLongitude,
                                    obj.getProperty("AddFromLat")
                                        .toString(), obj.getProperty(
                                        "AddFromLng"
                                    ).toString(), null,
                                    obj.getProperty("DistanceMatrixUrl")
                                        .toString()
                                )!!
                            } else {
                                if (obj.getProperty("AddFromLat")
                                        .toString() != "anyType{}"
                                ) {
                                    // With no driver latitude the lookup is skipped, and eta stays
                                    // the freshly constructed ObjDistanceInfo whose values are
                                    // copied below.
                                    if (strLatitude != null) {
                                        //update ETA
                                        eta = clsCommonFunction?.getETA(
                                            strLatitude, strLongitude!!,
                                            obj.getProperty("AddFromLat")
                                                .toString(),
                                            obj.getProperty("AddFromLng")
                                                .toString(), null, null
                                        )!!
                                    }
                                } else {
                                    // The address text is the last fallback, used only when the
                                    // pickup coordinates are empty.
                                    if (obj.getProperty("AddFrom")
                                            .toString() != "anyType{}"
                                    ) {
                                        if (strLatitude != null) {
                                            //update ETA
                                            eta = clsCommonFunction?.getETA(
                                                strLatitude, strLongitude!!, null,
                                                null,
                                                obj.getProperty("AddFrom")
                                                    .toString(), null
                                            )!!
                                        }
                                    }
                                }
                            }
                            // distance1 is the value checked against the limit. The text forms and
                            // both legs are what the order screen receives.
                            dblPickupDistance = eta.distance1
                            order.distance = eta.strDistance
                            order.duration = eta.strDuration
                            order.distance1 = eta.distance1.toString()
                            order.distance2 = eta.distance2.toString()
                            order.duration1 = eta.duration1
                            order.duration2 = eta.duration2
                        }

                        order.longitude = strLongitude
                        order.latitude = strLatitude

                        order.isIgnoreDistance = false

                        // For example, with a limit of 5.0 and distance1 of 3.2 the order is
                        // accepted. With distance1 of 7.5 it takes the else branch and breaks out
                        // of the row loop, so this order and every row after it are dropped for
                        // this poll.
                        if (dblPickupDistance!! <= dblDistanceLimit!!) {
                            order.longitude = strLongitude
                            order.latitude = strLatitude

                            // The row fields below are copied only for an accepted order. Each is
                            // skipped when its element is empty, so ObjOrder's defaults remain.
                            if (obj.getProperty("IsMustPick")
                                    .toString() != "anyType{}"
                            ) {
                                order.setIsMustPick(
                                    obj.getProperty("IsMustPick").toString())
                            }

                            // True unless the text is "false" in any case. An empty element
                            // becomes "ANYTYPE{}" after uppercasing, so it also counts as true.
                            order.isEzCab = obj.getProperty("IsEzCab")
                                .toString().uppercase() != "FALSE"

                            if (obj.getProperty("OrderRECID")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderRECID = (
                                    obj.getProperty("OrderRECID").toString()
                                )
                            }

                            if (obj.getProperty("OrderID")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderID = obj.getProperty("OrderID").toString()
                            }

                            if (obj.getProperty("AddFrom")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddFrom = (
                                    obj.getProperty("AddFrom").toString()
                                )
                            }

                            if (obj.getProperty("AddTo")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddTo = obj.getProperty("AddTo").toString()
                            }

                            if (obj.getProperty("AddMid")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddMid = (
                                    obj.getProperty("AddMid").toString()
                                )
                            }

                            if (obj.getProperty("AddFromLat")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddFromLat = (
                                    obj.getProperty("AddFromLat").toString()
                                )
                            }

                            if (obj.getProperty("AddFromLng")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddFromLng = (
                                    obj.getProperty("AddFromLng").toString()
                                )
                            }

                            if (obj.getProperty("AddMidLat")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddMidLat = (
                                    obj.getProperty("AddMidLat").toString()
                                )
                            }

                            if (obj.getProperty("AddMidLng")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddMidLng = (
                                    obj.getProperty("AddMidLng").toString()
                                )
                            }

                            if (obj.getProperty("AddToLat")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddToLat = (
                                    obj.getProperty("AddToLat").toString()
                                )
                            }

                            if (obj.getProperty("AddToLng")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderAddToLng = (
                                    obj.getProperty("AddToLng").toString()
                                )
                            }

                            if (obj.getProperty("PassengerName")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderPassengerName = (
                                    obj.getProperty("PassengerName").toString()
                                )
                            }

                            if (obj.getProperty("Message")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderMessage = (
                                    obj.getProperty("Message").toString()
                                )
                            }

                            if (obj.getProperty("BookingDate")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderBookingDate = (
                                    obj.getProperty("BookingDate").toString()
                                )
                            }

                            if (obj.getProperty("IsAdvanceBooking")
                                    .toString() != "anyType{}"
                            ) {
                                order.isAdvanceBooking = (
                                    obj.getProperty("IsAdvanceBooking").toString()
                                )
                            }

                            if (obj.getProperty("IsPickup")
                                    .toString() != "anyType{}"
                            ) {
                                order.isPickup = obj.getProperty("IsPickup").toString()
                            }

                            if (obj.getProperty("IsDropOff")
                                    .toString() != "anyType{}"
                            ) {
                                order.isDropOff = obj.getProperty("IsDropOff").toString()
                            }

                            if (obj.getProperty("IsDriverReachMid")
                                    .toString() != "anyType{}"
                            ) {
                                order.isDriverReachMid = (
                                    obj.getProperty("IsDriverReachMid").toString()
                                )
                            }

                            if (obj.getProperty("AppVersion")
                                    .toString() != "anyType{}"
                            ) {
                                order.appVersion = (
                                    obj.getProperty("AppVersion").toString()
                                )
                            }

                            if (obj.getProperty("AddFromDisplay")
                                    .toString() != "anyType{}"
                            ) {
                                order.addFromDisplay = (
                                    obj.getProperty("AddFromDisplay")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("AddToDisplay")
                                    .toString() != "anyType{}"
                            ) {
                                order.addToDisplay = (
                                    obj.getProperty("AddToDisplay").toString()
                                )
                            }

                            if (obj.getProperty("ServerDate")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderServerDate = (
                                    obj.getProperty("ServerDate").toString()
                                )
                            }

                            if (obj.getProperty("OrderTimeBal")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderTimeBal = (
                                    obj.getProperty("OrderTimeBal")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("EstimatedFare")
                                    .toString() != "anyType{}"
                            ) {
                                order.estimateFare = (
                                    obj.getProperty("EstimatedFare")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("MessageDisplay")
                                    .toString() != "anyType{}"
                            ) {
                                order.orderMessageDisplay = (
                                    obj.getProperty("MessageDisplay")
                                        .toString()
                                )
                            }

                            if (obj.getProperty("CreditToDeduct")
                                    .toString() != "anyType{}"
                            ) {
                                order.creditToDeduct = (
                                    obj.getProperty("CreditToDeduct").toString()
                                )
                            }

                            // toInt throws on non-integer text and ends the poll.
                            if (obj.getProperty("DropOffCount")
                                    .toString() != "anyType{}"
                            ) {
                                order.dropOffCount = (
                                    obj.getProperty("DropOffCount")
                                        .toString().toInt()
                                )
                            }

                            if (obj.hasProperty("IsHighFare")) {
                                if (obj.getProperty("IsHighFare")
                                        .toString() != "anyType{}"
                                ) {
                                    order.setIsHighFare(
                                        obj.getProperty("IsHighFare")
                                            .toString()
                                    )
                                }
                            }

                            // Reset for every accepted new order, then set back to true only by
                            // IsCurrentOrder "true". The last new order in the reply therefore
                            // decides the flag; matched existing orders leave it alone.
                            if (mAlarm != null) {
                                mAlarm!!.isCurrentActiveOrder = false
                            }

                            if (obj.getProperty("IsCurrentOrder").toString() == "true") {
                                if (mAlarm != null) {
                                    mAlarm!!.isCurrentActiveOrder = true
                                }
                            }

                            //set default
                            blnIsBidOrder = false

                            //Check if is bid
                            if (obj.getProperty("IsBidOrder")
                                    .toString() == "true"
                            ) {
                                blnIsBidOrder = true
                            }

                            if (obj.getProperty("PassengerContact")
                                    .toString() != "anyType{}"
                            ) {
                                order.passengerContact = (
                                    obj.getProperty("PassengerContact")
                                        .toString()
                                )
                            }

                            // The call flag stays false unless the row says exactly "true"; the
                            // cancelable and chat flags below follow the same rule.
                            if (obj.getProperty("IsCallPassenger")
                                    .toString() != "anyType{}"
                            ) {
                                if (obj.getProperty("IsCallPassenger")
                                        .toString() == "true"
                                ) {
                                    order.isCallPassenger = true
                                }
                            }

                            if (obj.getProperty("AppSource")
                                    .toString() != "anyType{}"
                            ) {
                                order.appSource = (
                                    obj.getProperty("AppSource").toString()
                                )
                            }

                            // Product type and the fixed-fare flag get explicit defaults before
                            // the row is read, unlike most fields.
                            order.taxiProductType = ""
                            if (obj.getProperty("TaxiProductType")
                                    .toString() != "anyType{}"
                            ) {
                                order.taxiProductType = (
                                    obj.getProperty("TaxiProductType")
                                        .toString()
                                )
                            }

                            order.isFixedFare = false
                            if (obj.getProperty("IsFixedFare")
                                    .toString() != "anyType{}"
                            ) {
                                if (obj.getProperty("IsFixedFare")
                                        .toString() == "true"
                                ) {
                                    order.isFixedFare = true
                                }
                            }

                            if (obj.getProperty("PaymentType")
                                    .toString() != "anyType{}"
                            ) {
                                order.paymentType = (
                                    obj.getProperty("PaymentType").toString()
                                )
                            }

                            if (obj.getProperty("Discount")
                                    .toString() != "anyType{}"
                            ) {
                                var disc =
                                    obj.getProperty("Discount").toString()
                                // Only the "MYR " prefix is rewritten. For example, "MYR 5.00"
                                // becomes "RM 5.00", and other text is kept as it is.
                                disc = disc.replace("MYR ", "RM ")
                                order.discount = disc
                            }

                            if (obj.getProperty("IsCancelable")
                                    .toString() != "anyType{}"
                            ) {
                                if (obj.getProperty("IsCancelable")
                                        .toString() == "true"
                                ) {
                                    order.isCancelable = true
                                }
                            }

                            //PaymentTypeImg
                            if (obj.hasProperty("PaymentTypeImg")) {
                                if (obj.getProperty("PaymentTypeImg")
                                        .toString() != "anyType{}"
                                ) {
                                    order.paymentTypeImg = (
                                        obj.getProperty("PaymentTypeImg")
                                            .toString()
                                    )
                                }
                            }

                            //PassengerRate
                            if (obj.hasProperty("PassengerRate")) {
                                if (obj.getProperty("PassengerRate")
                                        .toString() != "anyType{}"
                                ) {
                                    order.passengerRate =
                                        obj.getProperty("PassengerRate").toString()
                                }
                            }

                            //PromoPaymentType
                            if (obj.hasProperty("PromoPaymentType")) {
                                if (obj.getProperty("PromoPaymentType")
                                        .toString() != "anyType{}"
                                ) {
                                    order.promoPaymentType =
                                        obj.getProperty("PromoPaymentType")
                                            .toString()
                                }
                            }

                            //Chat Status
                            if (obj.hasProperty("IsChat")) {
                                if (obj.getProperty("IsChat")
                                        .toString() != "anyType{}"
                                ) {
                                    if (obj.getProperty("IsChat")
                                            .toString() == "true"
                                    ) {
                                        order.isChat = true
                                    }
                                }
                            }

                            //Unread Chat
                            if (obj.hasProperty("UnreadChat")) {
                                if (obj.getProperty("UnreadChat")
                                        .toString() != "anyType{}"
                                ) {
                                    // toInt throws on non-integer text and ends the poll, dropping
                                    // this order and every later row.
                                    order.unreadChat = (
                                        obj.getProperty("UnreadChat")
                                            .toString().toInt()
                                    )
                                }
                            }

                            //DriverRECID
                            if (obj.hasProperty("DriverRECID")) {
                                if (obj.getProperty("DriverRECID")
                                        .toString() != "anyType{}"
                                ) {
                                    order.driverRECID = (
                                        obj.getProperty("DriverRECID")
                                            .toString()
                                    )
                                }
                            }

                            //ServiceType
                            if (obj.hasProperty("ServiceType")) {
                                if (obj.getProperty("ServiceType")
                                        .toString() != "anyType{}"
                                ) {
                                    order.serviceType = (
                                        obj.getProperty("ServiceType")
                                            .toString()
                                    )
                                }
                            }

                            //PayBy
                            if (obj.hasProperty("PayBy")) {
                                if (obj.getProperty("PayBy")
                                        .toString() != "anyType{}"
                                ) {
                                    order.payBy = (
                                        obj.getProperty("PayBy").toString()
                                    )
                                }
                            }

                            //SenderName
                            if (obj.hasProperty("SenderName")) {
                                if (obj.getProperty("SenderName")
                                        .toString() != "anyType{}"
                                ) {
                                    order.senderName = (
                                        obj.getProperty("SenderName").toString()
                                    )
                                }
                            }

                            //SenderContact
                            if (obj.hasProperty("SenderContact")) {
                                if (obj.getProperty("SenderContact")
                                        .toString() != "anyType{}"
                                ) {
                                    order.senderContact = (
                                        obj.getProperty("SenderContact").toString()
                                    )
                                }
                            }

                            //SenderContact
                            if (obj.hasProperty("SenderContact")) {
                                if (obj.getProperty("SenderContact")
                                        .toString() != "anyType{}"
                                ) {
                                    order.senderContact = (
                                        obj.getProperty("SenderContact").toString()
                                    )
                                }
                            }

                            //PickupDetail
                            if (obj.hasProperty("PickupDetail")) {
                                if (obj.getProperty("PickupDetail")
                                        .toString() != "anyType{}"
                                ) {
                                    order.pickupDetail = (
                                        obj.getProperty("PickupDetail").toString()
                                    )
                                }
                            }

                            //PickupImage
                            if (obj.hasProperty("IsPickupImage")) {
                                if (obj.getProperty("IsPickupImage")
                                        .toString() != "anyType{}"
                                ) {
                                    // The pickup image flag is true only for "true" in any case;
                                    // the drop-off image flags and the payment status below use
                                    // the same test.
                                    order.isPickupImage = (
                                        obj.getProperty("IsPickupImage")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            //RecipientName
                            if (obj.hasProperty("RecipientName")) {
                                if (obj.getProperty("RecipientName")
                                        .toString() != "anyType{}"
                                ) {
                                    order.recipientName = (
                                        obj.getProperty("RecipientName")
                                            .toString()
                                    )
                                }
                            }

                            //RecipientContact
                            if (obj.hasProperty("RecipientContact")) {
                                if (obj.getProperty("RecipientContact")
                                        .toString() != "anyType{}"
                                ) {
                                    order.recipientContact = (
                                        obj.getProperty("RecipientContact")
                                            .toString()
                                    )
                                }
                            }

                            //DropOffDetail
                            if (obj.hasProperty("DropOffDetail")) {
                                if (obj.getProperty("DropOffDetail")
                                        .toString() != "anyType{}"
                                ) {
                                    order.dropOffDetail = (
                                        obj.getProperty("DropOffDetail").toString()
                                    )
                                }
                            }

                            //Item
                            if (obj.hasProperty("Item")) {
                                if (obj.getProperty("Item")
                                        .toString() != "anyType{}"
                                ) {
                                    order.items = obj.getProperty("Item").toString()
                                }
                            }

                            //DropOffImage
                            if (obj.hasProperty("IsDropOffImage")) {
                                if (obj.getProperty("IsDropOffImage")
                                        .toString() != "anyType{}"
                                ) {
                                    order.isDropOffImage = (
                                        obj.getProperty("IsDropOffImage")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            //RecipientName2
                            if (obj.hasProperty("RecipientName2")) {
                                if (obj.getProperty("RecipientName2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.recipientName2 = (
                                        obj.getProperty("RecipientName2")
                                            .toString()
                                    )
                                }
                            }

                            //RecipientContact2
                            if (obj.hasProperty("RecipientContact2")) {
                                if (obj.getProperty("RecipientContact2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.recipientContact2 = (
                                        obj.getProperty("RecipientContact2")
                                            .toString()
                                    )
                                }
                            }

                            //DropOffDetail2
                            if (obj.hasProperty("DropOffDetail2")) {
                                if (obj.getProperty("DropOffDetail2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.dropOff2Detail = (
                                        obj.getProperty("DropOffDetail2").toString()
                                    )
                                }
                            }

                            //Item2
                            if (obj.hasProperty("Item2")) {
                                if (obj.getProperty("Item2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.items2 = obj.getProperty("Item2").toString()
                                }
                            }

                            //DropOffImage2
                            if (obj.hasProperty("IsDropOffImage2")) {
                                if (obj.getProperty("IsDropOffImage2")
                                        .toString() != "anyType{}"
                                ) {
                                    order.isDropOff2Image = (
                                        obj.getProperty("IsDropOffImage2")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            //PaymentStatus
                            if (obj.hasProperty("PaymentStatus")) {
                                if (obj.getProperty("PaymentStatus")
                                        .toString() != "anyType{}"
                                ) {
                                    order.paymentStatus = (
                                        obj.getProperty("PaymentStatus")
                                            .toString().uppercase() == "TRUE"
                                    )
                                }
                            }

                            // Only accepted new orders reach this add; matched ones were already
                            // added in the loop above.
                            orderList.add(order)
                        } else {
                            // an order beyond the allowed distance ends reading the reply
                            break
                        }
                    }
                } else if (strRecordType == "NOTIFY") {
                    // Each NOTIFY field is optional. TimeBalAllowNotify must be an integer or the
                    // poll ends. IsAllowNotify is true only for "true" ignoring case.
                    if (obj.getProperty("NotifyRECID").toString() != "anyType{}") {
                        notify.notifyRECID = obj.getProperty("NotifyRECID").toString()
                    }
                    if (obj.getProperty("NotifyStatus").toString() != "anyType{}") {
                        notify.notifyStatus = obj.getProperty("NotifyStatus").toString()
                    }
                    if (obj.getProperty("NotifyNo").toString() != "anyType{}") {
                        notify.notifyNo = obj.getProperty("NotifyNo").toString()
                    }
                    if (obj.getProperty("IsNotifyMsgRead").toString() != "anyType{}") {
                        notify.isNotifyMsgRead = obj.getProperty("IsNotifyMsgRead").toString()
                    }
                    if (obj.getProperty("NotifyMsgReadDate").toString() != "anyType{}") {
                        notify.notifyMsgReadDate = obj.getProperty("NotifyMsgReadDate").toString()
                    }
                    if (obj.getProperty("PassengerRequestWait").toString() != "anyType{}") {
                        notify.passengerRequestWait = obj.getProperty("PassengerRequestWait").toString()
                    }
                    if (obj.getProperty("PassengerExtraTips").toString() != "anyType{}") {
                        notify.passengerExtraTips = obj.getProperty("PassengerExtraTips").toString()
                    }
                    if (obj.getProperty("TimeBalAllowNotify").toString() != "anyType{}") {
                        notify.timeBalAllowNotify = obj.getProperty("TimeBalAllowNotify").toString().toInt()
                    }
                    if (obj.getProperty("IsAllowNotify").toString() != "anyType{}") {
                        notify.isAllowNotify = obj.getProperty("IsAllowNotify").toString().toBoolean()
                    }
                    if (obj.getProperty("NotifyRemarks").toString() != "anyType{}") {
                        notify.notifyRemarks = obj.getProperty("NotifyRemarks").toString()
                    }

                    // Added even if every field was empty.
                    notifyList.add(notify)
                }else if (strRecordType == "SOS"){

                    // SOS fields are optional and copied as text; the record is kept even when all
                    // of them are empty.
                    if (obj.getProperty("SOSRECID").toString() != "anyType{}") {
                        objSOS.recid = obj.getProperty("SOSRECID").toString()
                    }
                    if (obj.getProperty("SOSDate").toString() != "anyType{}") {
                        objSOS.sosDate = obj.getProperty("SOSDate").toString()
                    }
                    if (obj.getProperty("SOSTaxiNo").toString() != "anyType{}") {
                        objSOS.sosTaxiNo = obj.getProperty("SOSTaxiNo").toString()
                    }
                    if (obj.getProperty("SOSAddress").toString() != "anyType{}") {
                        objSOS.sosAddress = obj.getProperty("SOSAddress").toString()
                    }
                    if (obj.getProperty("SOSMsg").toString() != "anyType{}") {
                        objSOS.sosMsg = obj.getProperty("SOSMsg").toString()
                    }

                    sosListBuffer.add(objSOS)
                }

                // News counts and popups are read only when the caller asked for news. Otherwise
                // NEWS and POPUP rows pass through the loop unused.
                if (strIsShowNews == "1") {
                    if (strRecordType == "NEWS") {
                        if (obj.getProperty("TotalNews").toString() != "anyType{}") {
                            strTotalNews = obj.getProperty("TotalNews").toString()
                        }
                    }
                    if (strRecordType == "POPUP") {
                        // Each popup field is written to mAlarm only when present, so a popup
                        // without an image keeps the image text of an earlier popup.
                        if (obj.getProperty("PopUpNewsRECID").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsRECID =
                                obj.getProperty("PopUpNewsRECID").toString()
                        }
                        if (obj.getProperty("PopUpNewsTitle").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsTitle =
                                obj.getProperty("PopUpNewsTitle").toString()
                        }
                        if (obj.getProperty("PopUpNewsDesc").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsDesc =
                                obj.getProperty("PopUpNewsDesc").toString()
                        }
                        if (obj.getProperty("PopUpNewsImg").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsImg =
                                obj.getProperty("PopUpNewsImg").toString()
                        }
                        if (obj.getProperty("PopUpNewsURL").toString() != "anyType{}") {
                            if (mAlarm != null) mAlarm!!.newsURL =
                                obj.getProperty("PopUpNewsURL").toString()
                        }
                        if (obj.hasProperty("PopUpIsIncentive") && obj.getProperty("PopUpIsIncentive")
                                .toString() != "anyType{}"
                        ) {
                            if (mAlarm != null) {
                                mAlarm!!.setIsIncentive(obj.getProperty("PopUpIsIncentive").toString())
                            }
                        }
                        if (obj.hasProperty("PopUpImage") && obj.getProperty("PopUpImage")
                                .toString() != "anyType{}"
                        ) {
                            if (mAlarm != null) {
                                mAlarm!!.newsContentImgURL =
                                    obj.getProperty("PopUpImage").toString()
                            }
                        }
                        if (obj.hasProperty("PopUpNewsDate") && obj.getProperty("PopUpNewsDate")
                                .toString() != "anyType{}"
                        ) {
                            if (mAlarm != null) {
                                mAlarm!!.newsDate = obj.getProperty("PopUpNewsDate").toString()
                            }
                        }
                    }
                }
            }

            //update database profile status
            val db = ClsDatabaseHandler(context)
            // Runs after the loop completes or breaks. If objProfile.status is still null here
            // because no DRIVER row carried DriverStatus, the !! throws. The catch then skips this
            // write, the notify list and the SOS list.
            db.updateProfileStatus(
                objProfile.status!!,
                objProfile.credit, objProfile.rewardPoint,
                objProfile.rewardPointPercent, objProfile.monthlyCreditBal,
                objProfile.topupCreditBal, objProfile.rewardCreditBal
            )
            // Closed right after the single update.
            db.close()

            //update notifyList
            if (mAlarm != null) {
                // Replaced rather than merged, so a poll without NOTIFY rows clears mAlarm's
                // notifications.
                mAlarm!!.notifyList = notifyList
            }

            // Likewise replaced, so an SOS that is absent from this reply drops out of SOSList.
            SOSList = sosListBuffer

        } catch (e: Exception) {
            // The caller still gets the orders collected before the failure, and instance fields
            // set before it keep their new values.
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return orderList
    }

    // SOAP web service calls for the driver's taxi bookings.

    // Shows a close-app message when the driver account is suspended, inactive or not registered.
    private fun checkTaxiOrderStatus(context: Context) {
        // There is no else branch: any other status letter, including null, shows nothing and
        // leaves blnCreatedDialog as it was. Each case needs global to have been set by an earlier
        // taxiCheckOrder call.
        when (strDriverStatus) {
            "M" -> {
                blnCreatedDialog = false
                DialogHelper.showCloseAppMessage(global!!,context,context.getString(R.string.unable_proceed_title), context.getString(R.string.msg_temp_suspend_account), false)
            }
            "I" -> {
                blnCreatedDialog = false
                DialogHelper.showCloseAppMessage(global!!,context,context.getString(R.string.unable_proceed_title), context.getString(R.string.msg_inactive_account), false)
            }
            "X" -> {
                blnCreatedDialog = false
                DialogHelper.showCloseAppMessage(global!!,context,context.getString(R.string.msg_no_register), context.getString(R.string.msg_no_register_message), false)
            }
        }
    }

    /**
     * Declines an order and returns the server's strReturn. It returns "" when the call fails, so
     * callers can tell a transport failure from a server "0".
     */
    fun declineOrder(strOrderRECID: String?,strDriverRECID: String?,strLoginID: String?,strTaxiNo: String?,strLongitude: String?,strLatitude: String?,strDeviceName: String?,strPlatform: String?,strUUID: String?,strVersion: String?,strCity: String?,strState: String?): String {
        val SOAP_ACTION = "http://tempuri.org/TaxiBookingDecline"
        val OPERATION_NAME = "TaxiBookingDecline"
        val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
        var strReturn = ""
        val soapRequest = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
        val paramAuthToken = PropertyInfo()
        paramAuthToken.name = "strAuthToken"
        paramAuthToken.value = "YOUR_AUTH_TOKEN"
        paramAuthToken.type = String::class.java
        soapRequest.addProperty(paramAuthToken);
        val paramOrderRECID = PropertyInfo()
        paramOrderRECID.name = "strOrderRECID "
        paramOrderRECID.value = strOrderRECID
        paramOrderRECID.type = String::class.java
        soapRequest.addProperty(paramOrderRECID);
        val paramDriverRECID = PropertyInfo()
        paramDriverRECID.name = "strDriverRECID "
        paramDriverRECID.value = strDriverRECID
        paramDriverRECID.type = String::class.java
        soapRequest.addProperty(paramDriverRECID);
        val paramLoginID = PropertyInfo()
        paramLoginID.name = "strLoginID"
        paramLoginID.value = strLoginID
        paramLoginID.type = String::class.java
        soapRequest.addProperty(paramLoginID);
        val paramTaxiNo = PropertyInfo()
        paramTaxiNo.name = "strTaxiNo"
        paramTaxiNo.value = strTaxiNo
        paramTaxiNo.type = String::class.java
        soapRequest.addProperty(paramTaxiNo);
        val paramLongitude = PropertyInfo()
        paramLongitude.name = "strLongitude"
        paramLongitude.value = strLongitude
        paramLongitude.type = String::class.java
        soapRequest.addProperty(paramLongitude);
        val paramLatitude = PropertyInfo()
        paramLatitude.name = "strLatitude"
        paramLatitude.value = strLatitude
        paramLatitude.type = String::class.java
        soapRequest.addProperty(paramLatitude);
        val paramDeviceName = PropertyInfo()
        paramDeviceName.name = "strDeviceName"
        paramDeviceName.value = strDeviceName
        paramDeviceName.type = String::class.java
        soapRequest.addProperty(paramDeviceName);
        val paramPlatform = PropertyInfo()
        paramPlatform.name = "strPlatform"
        paramPlatform.value = strPlatform
        paramPlatform.type = String::class.java
        soapRequest.addProperty(paramPlatform);
        val paramUUID = PropertyInfo()
        paramUUID.name = "strUUID"
        paramUUID.value = strUUID
        paramUUID.type = String::class.java
        soapRequest.addProperty(paramUUID);
        val paramVersion = PropertyInfo()
        paramVersion.name = "strVersion"
        paramVersion.value = strVersion
        paramVersion.type = String::class.java
        soapRequest.addProperty(paramVersion);
        val paramCity = PropertyInfo()
        paramCity.name = "strCity"
        paramCity.value = strCity
        paramCity.type = String::class.java
        soapRequest.addProperty(paramCity);
        val paramState = PropertyInfo()
        paramState.name = "strState"
        paramState.value = strState
        paramState.type = String::class.java
        soapRequest.addProperty(paramState);
        val soapEnvelope1 = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope1.dotNet = true
        soapEnvelope1.setOutputSoapObject(soapRequest)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransportSE.call(SOAP_ACTION, soapEnvelope1)
            val soapResult = soapEnvelope1.getResponse() as SoapObject
            // Only strReturn is read from the reply.
            strReturn = soapResult.getProperty("strReturn").toString()
        } catch (e1: Exception) {
            Log.e(ClsWebService::class.java.simpleName, "" + e1.message)
        }
        return strReturn
    }

    /**
     * Confirms an order. value1 is strReturn, or "0" when the element is null. On "1", value2 to
     * value5 hold strOrderRECID, strMessage, strTotalTimeBal and strStatus, each only when
     * non-empty. On an exception value1 keeps ObjWebServiceReturn's default.
     */
    fun confirmOrder(strOrderRECID: String?,strLoginID: String?,strLongitude: String?,strLatitude: String?,strDeviceName: String?,strPlatform: String?,strUUID: String?,strVersion: String?,strCity: String?,strState: String?,strTaxiNo: String?,strDriverRECID: String?,strEstDistance: String?,strEstTime: String?,strEstDistance2: String?,strEstTime2: String?,): ObjWebServiceReturn {
        val owsr = ObjWebServiceReturn()
        val SOAP_ACTION = "http://tempuri.org/TaxiBookingConfirm2"
        val OPERATION_NAME = "TaxiBookingConfirm2"
        val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
        val soapRequest = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
        val paramAuthToken = PropertyInfo()
        paramAuthToken.name = "strAuthToken"
        paramAuthToken.value = "YOUR_AUTH_TOKEN"
        paramAuthToken.type = String::class.java
        soapRequest.addProperty(paramAuthToken);
        val paramOrderRECID = PropertyInfo()
        paramOrderRECID.name = "strOrderRECID"
        paramOrderRECID.value = strOrderRECID
        paramOrderRECID.type = String::class.java
        soapRequest.addProperty(paramOrderRECID);
        val paramLoginID= PropertyInfo()
        paramLoginID.name = "strLoginID"
        paramLoginID.value = strLoginID
        paramLoginID.type = String::class.java
        soapRequest.addProperty(paramLoginID);
        val paramLongitude = PropertyInfo()
        paramLongitude.name = "strLongitude"
        paramLongitude.value = strLongitude
        paramLongitude.type = String::class.java
        soapRequest.addProperty(paramLongitude);
        val paramLatitude = PropertyInfo()
        paramLatitude.name = "strLatitude"
        paramLatitude.value = strLatitude
        paramLatitude.type = String::class.java
        soapRequest.addProperty(paramLatitude);
        val paramDeviceName = PropertyInfo()
        paramDeviceName.name = "strDeviceName"
        paramDeviceName.value = strDeviceName
        paramDeviceName.type = String::class.java
        soapRequest.addProperty(paramDeviceName);
        val paramPlatform = PropertyInfo()
        paramPlatform.name = "strPlatform"
        paramPlatform.value = strPlatform
        paramPlatform.type = String::class.java
        soapRequest.addProperty(paramPlatform);
        val paramUUID = PropertyInfo()
        paramUUID.name = "strUUID"
        paramUUID.value = strUUID
        paramUUID.type = String::class.java
        soapRequest.addProperty(paramUUID);
        val paramVersion = PropertyInfo()
        paramVersion.name = "strVersion"
        paramVersion.value = strVersion
        paramVersion.type = String::class.java
        soapRequest.addProperty(paramVersion);
        val paramCity = PropertyInfo()
        paramCity.name = "strCity"
        paramCity.value = strCity
        paramCity.type = String::class.java
        soapRequest.addProperty(paramCity);
        val paramState = PropertyInfo()
        paramState.name = "strState"
        paramState.value = strState
        paramState.type = String::class.java
        soapRequest.addProperty(paramState);
        val paramTaxiNo = PropertyInfo()
        paramTaxiNo.name = "strTaxiNo"
        paramTaxiNo.value = strTaxiNo
        paramTaxiNo.type = String::class.java
        soapRequest.addProperty(paramTaxiNo);
		val paramDriverRECID = PropertyInfo()
        paramDriverRECID.name = "strDriverRECID"
        paramDriverRECID.value = strDriverRECID
        paramDriverRECID.type = String::class.java
        soapRequest.addProperty(paramDriverRECID);
        val paramEstDistance = PropertyInfo()
        paramEstDistance.name = "strEstDistance"
        paramEstDistance.value = strEstDistance
        paramEstDistance.type = String::class.java
        soapRequest.addProperty(paramEstDistance);
        val paramEstTime = PropertyInfo()
        paramEstTime.name = "strEstTime"
        paramEstTime.value = strEstTime
        paramEstTime.type = String::class.java
        soapRequest.addProperty(paramEstTime);
        val paramEstDistance2 = PropertyInfo()
        paramEstDistance2.name = "strEstDistance2"
        paramEstDistance2.value = strEstDistance2
        paramEstDistance2.type = String::class.java
        soapRequest.addProperty(paramEstDistance2);
        val paramEstTime2 = PropertyInfo()
        paramEstTime2.name = "strEstTime2"
        paramEstTime2.value = strEstTime2
        paramEstTime2.type = String::class.java
        soapRequest.addProperty(paramEstTime2);
        val soapEnvelope1 = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope1.dotNet = true
        soapEnvelope1.setOutputSoapObject(soapRequest)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransportSE.call(SOAP_ACTION, soapEnvelope1)
            val soapResult = soapEnvelope1.getResponse() as SoapObject
            if (soapResult.getProperty("strReturn")==null) owsr.value1="0" else owsr.value1=soapResult.getProperty("strReturn").toString()
			if (soapResult.getProperty("strReturn").toString()=="1"){
				if (soapResult.getProperty("strOrderRECID").toString()!="anyType{}") owsr.value2 = soapResult.getProperty("strOrderRECID").toString()
				if (soapResult.getProperty("strMessage").toString()!="anyType{}") owsr.value3 = soapResult.getProperty("strMessage").toString()
				if (soapResult.getProperty("strTotalTimeBal").toString()!="anyType{}") owsr.value4 = soapResult.getProperty("strTotalTimeBal").toString()
				if (soapResult.getProperty("strStatus").toString()!="anyType{}") owsr.value5 = soapResult.getProperty("strStatus").toString()
			}
        } catch (e1: Exception) {Log.e(ClsWebService::class.java.simpleName, "" + e1.message)}
		return owsr
    }

    /**
     * Reads an order's status. value1 is strReturn. On "1", value2 to value8 hold strErrMsg,
     * strStatus, strLogStatus, strOrderID, strDateConfirmed, strTaxiNo and strRadioCode, each only
     * when non-empty.
     */
    fun getOrderStatus(strOrderRECID: String?,strLoginID: String?,strLongitude: String?,strLatitude: String?,strDeviceName: String?,strPlatform: String?,strUUID: String?,strVersion: String?,strCity: String?,strState: String?): ObjWebServiceReturn {
        val owsr = ObjWebServiceReturn()
        val SOAP_ACTION = "http://tempuri.org/TaxiBookingStatus2"
        val OPERATION_NAME = "TaxiBookingStatus2"
        val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
        val soapRequest = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
        val paramAuthToken = PropertyInfo()
        paramAuthToken.name = "strAuthToken"
        paramAuthToken.value = "YOUR_AUTH_TOKEN"
        paramAuthToken.type = String::class.java
        soapRequest.addProperty(paramAuthToken);
        val paramOrderRECID = PropertyInfo()
        paramOrderRECID.name = "strOrderRECID"
        paramOrderRECID.value = strOrderRECID
        paramOrderRECID.type = String::class.java
        soapRequest.addProperty(paramOrderRECID);
        val paramLoginID= PropertyInfo()
        paramLoginID.name = "strLoginID"
        paramLoginID.value = strLoginID
        paramLoginID.type = String::class.java
        soapRequest.addProperty(paramLoginID);
        val paramLongitude = PropertyInfo()
        paramLongitude.name = "strLongitude"
        paramLongitude.value = strLongitude
        paramLongitude.type = String::class.java
        soapRequest.addProperty(paramLongitude);
        val paramLatitude = PropertyInfo()
        paramLatitude.name = "strLatitude"
        paramLatitude.value = strLatitude
        paramLatitude.type = String::class.java
        soapRequest.addProperty(paramLatitude);
        val paramDeviceName = PropertyInfo()
        paramDeviceName.name = "strDeviceName"
        paramDeviceName.value = strDeviceName
        paramDeviceName.type = String::class.java
        soapRequest.addProperty(paramDeviceName);
        val paramPlatform = PropertyInfo()
        paramPlatform.name = "strPlatform"
        paramPlatform.value = strPlatform
        paramPlatform.type = String::class.java
        soapRequest.addProperty(paramPlatform);
        val paramUUID = PropertyInfo()
        paramUUID.name = "strUUID"
        paramUUID.value = strUUID
        paramUUID.type = String::class.java
        soapRequest.addProperty(paramUUID);
        val paramVersion = PropertyInfo()
        paramVersion.name = "strVersion"
        paramVersion.value = strVersion
        paramVersion.type = String::class.java
        soapRequest.addProperty(paramVersion);
        val paramCity = PropertyInfo()
        paramCity.name = "strCity"
        paramCity.value = strCity
        paramCity.type = String::class.java
        soapRequest.addProperty(paramCity);
        val paramState = PropertyInfo()
        paramState.name = "strState"
        paramState.value = strState
        paramState.type = String::class.java
        soapRequest.addProperty(paramState);
        val soapEnvelope1 = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope1.dotNet = true
        soapEnvelope1.setOutputSoapObject(soapRequest)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransportSE.call(SOAP_ACTION, soapEnvelope1)
            val soapResult = soapEnvelope1.getResponse() as SoapObject
            if (soapResult.getProperty("strReturn")==null) owsr.value1="0" else owsr.value1=soapResult.getProperty("strReturn").toString()
            if (soapResult.getProperty("strReturn").toString()=="1"){
                if (soapResult.getProperty("strErrMsg").toString()!="anyType{}") owsr.value2 = soapResult.getProperty("strErrMsg").toString()
                if (soapResult.getProperty("strStatus").toString()!="anyType{}") owsr.value3 = soapResult.getProperty("strStatus").toString()
                if (soapResult.getProperty("strLogStatus").toString()!="anyType{}") owsr.value4 = soapResult.getProperty("strLogStatus").toString()
                if (soapResult.getProperty("strOrderID").toString()!="anyType{}") owsr.value5 = soapResult.getProperty("strOrderID").toString()
                if (soapResult.getProperty("strDateConfirmed").toString()!="anyType{}") owsr.value6 = soapResult.getProperty("strDateConfirmed").toString()
				if (soapResult.getProperty("strTaxiNo").toString()!="anyType{}") owsr.value7 = soapResult.getProperty("strTaxiNo").toString()
				if (soapResult.getProperty("strRadioCode").toString()!="anyType{}") owsr.value8 = soapResult.getProperty("strRadioCode").toString()
            }
        } catch (e1: Exception) {Log.e(ClsWebService::class.java.simpleName, "" + e1.message)}
        return owsr
    }

    /**
     * Marks an order as picked up. value1 is strReturn; on "1", value2 holds strOrderRECID when
     * non-empty.
     */
    fun orderPickup(strOrderRECID: String?,strLoginID: String?,strLongitude: String?,strLatitude: String?,strDeviceName: String?,strPlatform: String?,strUUID: String?,strVersion: String?,strCity: String?,strState: String?,strTaxiNo: String?,strDriverRECID: String?,): ObjWebServiceReturn {
        val owsr = ObjWebServiceReturn()
        val SOAP_ACTION = "http://tempuri.org/TaxiBookingPickUp2"
        val OPERATION_NAME = "TaxiBookingPickUp2"
        val WSDL_TARGET_NAMESPACE = "http://tempuri.org/"
        val soapRequest = SoapObject(WSDL_TARGET_NAMESPACE, OPERATION_NAME)
        val paramAuthToken = PropertyInfo()
        paramAuthToken.name = "strAuthToken"
        paramAuthToken.value = "YOUR_AUTH_TOKEN"
        paramAuthToken.type = String::class.java
        soapRequest.addProperty(paramAuthToken);
        val paramOrderRECID = PropertyInfo()
        paramOrderRECID.name = "strOrderRECID"
        paramOrderRECID.value = strOrderRECID
        paramOrderRECID.type = String::class.java
        soapRequest.addProperty(paramOrderRECID);
        val paramLoginID= PropertyInfo()
        paramLoginID.name = "strLoginID"
        paramLoginID.value = strLoginID
        paramLoginID.type = String::class.java
        soapRequest.addProperty(paramLoginID);
        val paramLongitude = PropertyInfo()
        paramLongitude.name = "strLongitude"
        paramLongitude.value = strLongitude
        paramLongitude.type = String::class.java
        soapRequest.addProperty(paramLongitude);
        val paramLatitude = PropertyInfo()
        paramLatitude.name = "strLatitude"
        paramLatitude.value = strLatitude
        paramLatitude.type = String::class.java
        soapRequest.addProperty(paramLatitude);
        val paramDeviceName = PropertyInfo()
        paramDeviceName.name = "strDeviceName"
        paramDeviceName.value = strDeviceName
        paramDeviceName.type = String::class.java
        soapRequest.addProperty(paramDeviceName);
        val paramPlatform = PropertyInfo()
        paramPlatform.name = "strPlatform"
        paramPlatform.value = strPlatform
        paramPlatform.type = String::class.java
        soapRequest.addProperty(paramPlatform);
        val paramUUID = PropertyInfo()
        paramUUID.name = "strUUID"
        paramUUID.value = strUUID
        paramUUID.type = String::class.java
        soapRequest.addProperty(paramUUID);
        val paramVersion = PropertyInfo()
        paramVersion.name = "strVersion"
        paramVersion.value = strVersion
        paramVersion.type = String::class.java
        soapRequest.addProperty(paramVersion);
        val paramCity = PropertyInfo()
        paramCity.name = "strCity"
        paramCity.value = strCity
        paramCity.type = String::class.java
        soapRequest.addProperty(paramCity);
        val paramState = PropertyInfo()
        paramState.name = "strState"
        paramState.value = strState
        paramState.type = String::class.java
        soapRequest.addProperty(paramState);
		val paramTaxiNo = PropertyInfo()
        paramTaxiNo.name = "strTaxiNo"
        paramTaxiNo.value = strTaxiNo
        paramTaxiNo.type = String::class.java
        soapRequest.addProperty(paramTaxiNo);
		val paramDriverRECID = PropertyInfo()
        paramDriverRECID.name = "strDriverRECID"
        paramDriverRECID.value = strDriverRECID
        paramDriverRECID.type = String::class.java
        soapRequest.addProperty(paramDriverRECID);
        val soapEnvelope1 = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope1.dotNet = true
        soapEnvelope1.setOutputSoapObject(soapRequest)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransportSE.call(SOAP_ACTION, soapEnvelope1)
            val soapResult = soapEnvelope1.getResponse() as SoapObject
            if (soapResult.getProperty("strReturn")==null) owsr.value1="0" else owsr.value1=soapResult.getProperty("strReturn").toString()
            if (soapResult.getProperty("strReturn").toString()=="1"){
                if (soapResult.getProperty("strOrderRECID").toString()!="anyType{}") owsr.value2 = soapResult.getProperty("strOrderRECID").toString()
            }
        } catch (e1: Exception) {Log.e(ClsWebService::class.java.simpleName, "" + e1.message)}
        return owsr
    }


    /**
     * Marks an order as dropped off, sending payment type, toll and fare. value1 is strReturn. On
     * "1", value2 and value3 both hold strOrderRECID, value4 holds strStatus if the reply has it,
     * and value5 holds strMessage.
     */
    fun orderDropOff(
        strOrderRECID: String?,
        strLoginID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strCity: String?,
        strState: String?,
        strTaxiNo: String?,
        strDriverRECID: String?,
        strPaymentType: String?,
        strToll: String?,
        strFare: String?
    ): ObjWebServiceReturn {
        val owsr = ObjWebServiceReturn()
        var pi: PropertyInfo
        val request = SoapObject("http://tempuri.org/", "TaxiBookingDropOff4")
        pi = PropertyInfo()
        pi.setName("strAuthToken")
        pi.setValue("YOUR_AUTH_TOKEN")
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strOrderRECID")
        pi.setValue(strOrderRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLoginID")
        pi.setValue(strLoginID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLongitude")
        pi.setValue(strLongitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLatitude")
        pi.setValue(strLatitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDeviceName")
        pi.setValue(strDeviceName)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strPlatform")
        pi.setValue(strPlatform)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strUUID")
        pi.setValue(strUUID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strVersion")
        pi.setValue(strVersion)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strCity")
        pi.setValue(strCity)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strState")
        pi.setValue(strState)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strTaxiNo")
        pi.setValue(strTaxiNo)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDriverRECID")
        pi.setValue(strDriverRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strPaymentType")
        pi.setValue(strPaymentType)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strToll")
        pi.setValue(strToll)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strFare")
        pi.setValue(strFare)
        pi.setType(String::class.java)
        request.addProperty(pi)
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val httpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransport.call("http://tempuri.org/TaxiBookingDropOff4", envelope)
            val result = envelope.response as SoapObject
            // A null strReturn is reported as "0" in value1.
            if (result.getProperty("strReturn") == null) {
                owsr.value1 = "0"
            } else {
                owsr.value1 = result.getProperty("strReturn").toString()
            }
            if (result.getProperty("strReturn").toString() == "1") {
                if (result.getProperty("strOrderRECID").toString() != "anyType{}") {
                    owsr.value2 = result.getProperty("strOrderRECID").toString()
                }
                if (result.getProperty("strOrderRECID").toString() != "anyType{}") {
                    owsr.value3 = result.getProperty("strOrderRECID").toString()
                }
                // strStatus is checked with hasProperty, so replies without it still fill value5.
                if (result.hasProperty("strStatus")) {
                    if (result.getProperty("strStatus").toString() != "anyType{}") {
                        owsr.value4 = result.getProperty("strStatus").toString()
                    }
                }
                if (result.getProperty("strMessage").toString() != "anyType{}") {
                    owsr.value5 = result.getProperty("strMessage").toString()
                }
            }
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return owsr
    }

    /**
     * Sends or cancels a passenger notification for an order. value1 is strReturn; on "1", value2
     * holds strMsg and value3 holds strStatus.
     */
    fun sendNotification(
        strOrderRECID: String?,
        strDriverRECID: String?,
        strLoginID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        intNoNotify: Int,
        blnIsCancel: Boolean,
        strDriverNotifyNo: String?,
        strCancelReason: String?
    ): ObjWebServiceReturn {
        val owsr = ObjWebServiceReturn()
        var pi: PropertyInfo
        val request = SoapObject("http://tempuri.org/", "TaxiSendNotification2")
        pi = PropertyInfo()
        pi.setName("strAuthToken")
        pi.setValue("YOUR_AUTH_TOKEN")
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strOrderRECID")
        pi.setValue(strOrderRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDriverRECID")
        pi.setValue(strDriverRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        // The login goes out under the name strLogin here and in readNotification, not strLoginID.
        pi = PropertyInfo()
        pi.setName("strLogin")
        pi.setValue(strLoginID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLongitude")
        pi.setValue(strLongitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLatitude")
        pi.setValue(strLatitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDeviceName")
        pi.setValue(strDeviceName)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strPlatform")
        pi.setValue(strPlatform)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strUUID")
        pi.setValue(strUUID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strVersion")
        pi.setValue(strVersion)
        pi.setType(String::class.java)
        request.addProperty(pi)
        // The count and the cancel flag are declared as String properties, so they go out as their
        // text forms, for example "2" and "true".
        pi = PropertyInfo()
        pi.setName("strNoNotify")
        pi.setValue(intNoNotify)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strIsCancel")
        pi.setValue(blnIsCancel)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        // The notify number and the cancel reason are sent as strDriverRequestNo and
        // strDriverRequestRemarks.
        pi.setName("strDriverRequestNo")
        pi.setValue(strDriverNotifyNo)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDriverRequestRemarks")
        pi.setValue(strCancelReason)
        pi.setType(String::class.java)
        request.addProperty(pi)
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val httpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransport.call("http://tempuri.org/TaxiSendNotification2", envelope)
            val result = envelope.response as SoapObject
            if (result.getProperty("strReturn") == null) {
                owsr.value1 = "0"
            } else {
                owsr.value1 = result.getProperty("strReturn").toString()
            }
            if (result.getProperty("strReturn").toString() == "1") {
                if (result.getProperty("strMsg").toString() != "anyType{}") {
                    owsr.value2 = result.getProperty("strMsg").toString()
                }
                if (result.getProperty("strStatus").toString() != "anyType{}") {
                    owsr.value3 = result.getProperty("strStatus").toString()
                }
            }
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return owsr
    }

    /**
     * Marks a notification as read and returns strReturn, or "0" when the call fails.
     */
    fun readNotification(
        strOrderRECID: String?,
        strLoginID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strNotifyRECID: String?
    ): String {
        var strReturn: String = "0"
        var pi: PropertyInfo
        val request = SoapObject("http://tempuri.org/", "TaxiNotificationReadMsg2")
        pi = PropertyInfo()
        pi.setName("strAuthToken")
        pi.setValue("YOUR_AUTH_TOKEN")
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strOrderRECID")
        pi.setValue(strOrderRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLogin")
        pi.setValue(strLoginID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLongitude")
        pi.setValue(strLongitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLatitude")
        pi.setValue(strLatitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDeviceName")
        pi.setValue(strDeviceName)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strPlatform")
        pi.setValue(strPlatform)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strUUID")
        pi.setValue(strUUID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strVersion")
        pi.setValue(strVersion)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strNotifyRECID")
        pi.setValue(strNotifyRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val httpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransport.call("http://tempuri.org/TaxiNotificationReadMsg2", envelope)
            val result = envelope.response as SoapObject
            strReturn = result.getProperty("strReturn").toString()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return strReturn
    }

    /**
     * Logs that the driver has seen an order, along with the driver's distance, language and theme
     * settings and the estimate. Returns strReturn, or "" when the call fails.
     */
    fun logOrderRead(
        strLoginID: String?,
        strTaxiNo: String?,
        strDriverRECID: String?,
        strOrderRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strCity: String?,
        strState: String?,
        strDistanceSetup: String?,
        strLanguageSetup: String?,
        strThemeSetup: String?,
        strEstDistance: String?,
        strEstTime: String?
    ): String {
        var strReturn: String = ""
        var pi: PropertyInfo
        val request = SoapObject("http://tempuri.org/", "TaxiLogOrderRead")
        pi = PropertyInfo()
        pi.setName("strAuthToken")
        pi.setValue("YOUR_AUTH_TOKEN")
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLoginID")
        pi.setValue(strLoginID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strTaxiNo")
        pi.setValue(strTaxiNo)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDriverRECID")
        pi.setValue(strDriverRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strOrderRECID")
        pi.setValue(strOrderRECID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLongitude")
        pi.setValue(strLongitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLatitude")
        pi.setValue(strLatitude)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDeviceName")
        pi.setValue(strDeviceName)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strPlatform")
        pi.setValue(strPlatform)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strUUID")
        pi.setValue(strUUID)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strVersion")
        pi.setValue(strVersion)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strCity")
        pi.setValue(strCity)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strState")
        pi.setValue(strState)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strDistanceSetup")
        pi.setValue(strDistanceSetup)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strLanguageSetup")
        pi.setValue(strLanguageSetup)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strThemeSetup")
        pi.setValue(strThemeSetup)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strEstDistance")
        pi.setValue(strEstDistance)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        pi.setName("strEstTime")
        pi.setValue(strEstTime)
        pi.setType(String::class.java)
        request.addProperty(pi)
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val httpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransport.call("http://tempuri.org/TaxiLogOrderRead", envelope)
            val result = envelope.response as SoapObject
            strReturn = result.getProperty("strReturn").toString()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return strReturn
    }

    /**
     * SOAP calls that fetch and log news and screen views for the driver app.
     */

    fun taxiGetNews(
        strDriverRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?,
        strCode: String?
    ): ArrayList<ObjNews> {
        // Fetches news items for the driver in the language given by strCode. Returns an empty
        // list on a non-"1" reply, an empty table or an exception before any row; otherwise it
        // returns the rows read before any failure.
        val strRetMsg: String
        val method = "TaxiGetNews2"
        val url = ClsCommonUtilities.SOAP_ADDRESS
        val namespace = "http://tempuri.org/"
        val soapAction = namespace + method

        // Create a new web service request
        val request = SoapObject(namespace, method)

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        // The language code argument strCode is sent as strLanguage.
        pi = PropertyInfo()
        pi.name = "strLanguage"
        pi.value = strCode
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val transport = HttpTransportSE(url)
        val subModel = java.util.ArrayList<ObjNews>()

        try {
            transport.call(soapAction, envelope)
            val response = envelope.response as SoapObject

            strRetMsg = response.getProperty("strReturn").toString()

            var itemObjNewses: ObjNews

            if (strRetMsg == "1") {

                val objDataSet = response.getProperty("objDT") as SoapObject
                val diffgram = objDataSet.getProperty("diffgram") as SoapObject
                // An empty result set makes the diffgram print as the empty marker, and the list
                // then stays empty.
                if (diffgram.toString() != "anyType{}") {
                    val newDS = diffgram.getProperty("NewDataSet") as SoapObject
                    val propertySize = newDS.propertyCount

                    for (i in 0 until propertySize) {
                        itemObjNewses = ObjNews()
                        val objNewses = newDS.getProperty(i) as SoapObject

                        if (objNewses.getProperty("PublishDate").toString() != "anyType{}") {
                            itemObjNewses.newsDate = objNewses.getProperty("PublishDate").toString()
                        }

                        if (objNewses.getProperty("NewsTitle").toString() != "anyType{}") {
                            itemObjNewses.newsTitle = objNewses.getProperty("NewsTitle").toString()
                        }

                        if (objNewses.getProperty("NewsDesc").toString() != "anyType{}") {
                            itemObjNewses.newsDesc = objNewses.getProperty("NewsDesc").toString()
                        }

                        if (objNewses.getProperty("NewsType").toString() != "anyType{}") {
                            itemObjNewses.newsType = objNewses.getProperty("NewsType").toString()
                        }

                        // When getProperty returns null for NewsURL, the URL is set to ""; an
                        // empty element leaves the model's default.
                        if (objNewses.getProperty("NewsURL") != null && objNewses.getProperty(
                                "NewsURL"
                            ).toString() != "anyType{}"
                        ) {
                            itemObjNewses.newsUrl = objNewses.getProperty("NewsURL").toString()
                        }

                        if (objNewses.getProperty("NewsURL") == null) {
                            itemObjNewses.newsUrl = ""
                        }

                        if (objNewses.getProperty("RECID").toString() != "anyType{}") {
                            itemObjNewses.newsRECID = objNewses.getProperty("RECID").toString()
                        }

                        if (objNewses.getProperty("NewsImage").toString() != "anyType{}") {
                            itemObjNewses.newsImage =
                                objNewses.getProperty("NewsImage").toString()
                        }

                        // Every row is added, even one whose fields were all empty.
                        subModel.add(itemObjNewses)

                    }
                }
            }
        } catch (e: Exception) {
            Log.e(this@ClsWebService.javaClass.simpleName, "" + e.message)
        }
        return subModel
    }

    fun logNewsRead(
        strLoginID: String?,
        strTaxiNo: String?,
        strDriverRECID: String?,
        strNewsRECID: String?,
        strLongitude: String?,
        strLatitude: String?,
        strDeviceName: String?,
        strPlatform: String?,
        strUUID: String?,
        strVersion: String?
    ): String {
        // Logs that a news item was read and returns strReturn, or "" when the call fails.
        var strRetMsg = ""
        val method = "TaxiLogNewsRead"
        val url = ClsCommonUtilities.SOAP_ADDRESS
        val namespace = "http://tempuri.org/"
        val soapAction = namespace + method

        // Create a new web service request
        val request = SoapObject(namespace, method)

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLoginID"
        pi.value = strLoginID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strTaxiNo"
        pi.value = strTaxiNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strNewsRECID"
        pi.value = strNewsRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val transport = HttpTransportSE(url)

        try {
            transport.call(soapAction, envelope)
            val response = envelope.response as SoapObject

            strRetMsg = response.getProperty("strReturn").toString()

        } catch (e: Exception) {
            Log.e(this@ClsWebService.javaClass.simpleName, "" + e.message)
        }
        return strRetMsg
    }

    fun logScreenShow(
        strLoginID: String,
        strTaxiNo: String,
        strDriverRECID: String,
        strOrderRECID: String,
        strScreenNo: String,
        strLongitude: String,
        strLatitude: String,
        strDeviceName: String,
        strPlatform: String,
        strUUID: String,
        strVersion: String
    ): String {
        // Logs which screen was shown for an order. All parameters are non-null here, unlike the
        // other logging calls. Returns strReturn, or "" when the call fails.
        var strRetMsg = ""
        val method = "TaxiLogScreenShow"
        val url = ClsCommonUtilities.SOAP_ADDRESS
        val namespace = "http://tempuri.org/"
        val soapAction = namespace + method

        // Create a new web service request
        val request = SoapObject(namespace, method)

        var pi = PropertyInfo()
        pi.name = "strAuthToken"
        pi.value = "YOUR_AUTH_TOKEN"
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLoginID"
        pi.value = strLoginID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strTaxiNo"
        pi.value = strTaxiNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDriverRECID"
        pi.value = strDriverRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strOrderRECID"
        pi.value = strOrderRECID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strScreenNo"
        pi.value = strScreenNo
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLongitude"
        pi.value = strLongitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strLatitude"
        pi.value = strLatitude
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strDeviceName"
        pi.value = strDeviceName
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strPlatform"
        pi.value = strPlatform
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strUUID"
        pi.value = strUUID
        pi.type = String::class.java
        request.addProperty(pi)

        pi = PropertyInfo()
        pi.name = "strVersion"
        pi.value = strVersion
        pi.type = String::class.java
        request.addProperty(pi)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val transport = HttpTransportSE(url)

        try {
            transport.call(soapAction, envelope)
            val response = envelope.response as SoapObject

            strRetMsg = response.getProperty("strReturn").toString()

        } catch (e: Exception) {
            Log.e(this@ClsWebService.javaClass.simpleName, ":" + e.message)
            strRetMsg = ""
        }
        return strRetMsg
    }


    //region Wallet Group
    fun taxiGetPaymentSummary(strDriverRECID: String?,
                              strTaxiNo: String?,
                              strTopupAmt: String?,
                              strChannel: String?): ObjTopUpSummary{

        // Requests a top-up payment summary. There is no strReturn check: fields come from the
        // objDS rows. With several rows, later rows overwrite earlier ones field by field. Any
        // failure returns the object with whatever was copied.
        var obj = ObjTopUpSummary()

        val request = SoapObject("http://tempuri.org/", "TaxiAddPayment2")

        val p3 = PropertyInfo()
        p3.name = "strAuthToken"
        p3.value = "YOUR_AUTH_TOKEN"
        p3.type = String::class.java
        request.addProperty(p3)

        val p = PropertyInfo()
        p.name = "strDriverRECID"
        p.value = strDriverRECID
        p.type = String::class.java
        request.addProperty(p)


        val p2 = PropertyInfo()
        p2.name = "strTaxiNo"
        p2.value = strTaxiNo
        p2.type = String::class.java
        request.addProperty(p2)

        val p5 = PropertyInfo()
        p5.name = "strTopupAmt"
        p5.value = strTopupAmt
        p5.type = String::class.java
        request.addProperty(p5)

        val p6 = PropertyInfo()
        p6.name = "strChannel"
        p6.value = strChannel
        p6.type = String::class.java
        request.addProperty(p6)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true


        envelope.setOutputSoapObject(request)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiAddPayment2", envelope)
            val result = envelope.response as SoapObject

            // The table here is objDS, not objDT, and is read through the same diffgram and
            // NewDataSet levels.
            val objDS = result.getProperty("objDS") as SoapObject
            val diffgram = objDS.getProperty("diffgram") as SoapObject
            val NewDataSet = diffgram.getProperty("NewDataSet") as SoapObject



            for (i in 0..NewDataSet.propertyCount-1) {
                val objDetails = NewDataSet.getProperty(i) as SoapObject

                // Every column is guarded with hasProperty and the empty check, so a missing
                // column keeps ObjTopUpSummary's default.
                if (objDetails.hasProperty("ErrCode")) {
                    if(objDetails.getProperty("ErrCode").toString() != "anyType{}")
                        obj.errCode = objDetails.getProperty("ErrCode").toString()
                }
                if (objDetails.hasProperty("ErrMsg")) {
                    if(objDetails.getProperty("ErrMsg").toString() != "anyType{}")
                        obj.errMsg = objDetails.getProperty("ErrMsg").toString()
                }
                if (objDetails.hasProperty("OrderID")) {
                    if(objDetails.getProperty("OrderID").toString() != "anyType{}")
                        obj.orderID = objDetails.getProperty("OrderID").toString()
                }
                if (objDetails.hasProperty("TotalTopUpWithGST")) {
                    if(objDetails.getProperty("TotalTopUpWithGST").toString() != "anyType{}")
                        obj.totalTopupWithGST = objDetails.getProperty("TotalTopUpWithGST").toString()
                }
                if (objDetails.hasProperty("GSTLabel")) {
                    if(objDetails.getProperty("GSTLabel").toString() != "anyType{}")
                        obj.titleGST = objDetails.getProperty("GSTLabel").toString()
                }
                if (objDetails.hasProperty("TotalGST")) {
                    if(objDetails.getProperty("TotalGST").toString() != "anyType{}")
                        obj.totalGST = objDetails.getProperty("TotalGST").toString()
                }
                if (objDetails.hasProperty("TotalServiceCharge")) {
                    if(objDetails.getProperty("TotalServiceCharge").toString() != "anyType{}")
                        obj.totalServiceCharge = objDetails.getProperty("TotalServiceCharge").toString()
                }
                if (objDetails.hasProperty("GrandTotal")) {
                    if(objDetails.getProperty("GrandTotal").toString() != "anyType{}")
                        obj.grandTotal = objDetails.getProperty("GrandTotal").toString()
                }

                // The payment gateway settings travel in the same row as the totals and are copied
                // as text.
                if (objDetails.hasProperty("MOLUserName")) {
                    if(objDetails.getProperty("MOLUserName").toString() != "anyType{}")
                        obj.username = objDetails.getProperty("MOLUserName").toString()
                }
                if (objDetails.hasProperty("MOLPasswd")) {
                    if(objDetails.getProperty("MOLPasswd").toString() != "anyType{}")
                        obj.password = objDetails.getProperty("MOLPasswd").toString()
                }
                if (objDetails.hasProperty("MOLMerchantID")) {
                    if(objDetails.getProperty("MOLMerchantID").toString() != "anyType{}")
                        obj.merchantID = objDetails.getProperty("MOLMerchantID").toString()
                }
                if (objDetails.hasProperty("MOLAppName")) {
                    if(objDetails.getProperty("MOLAppName").toString() != "anyType{}")
                        obj.appName = objDetails.getProperty("MOLAppName").toString()
                }
                if (objDetails.hasProperty("MOLCurrency")) {
                    if(objDetails.getProperty("MOLCurrency").toString() != "anyType{}")
                        obj.currency = objDetails.getProperty("MOLCurrency").toString()
                }
                if (objDetails.hasProperty("MOLCountry")) {
                    if(objDetails.getProperty("MOLCountry").toString() != "anyType{}")
                        obj.country = objDetails.getProperty("MOLCountry").toString()
                }
                if (objDetails.hasProperty("MOLVerifyKey")) {
                    if(objDetails.getProperty("MOLVerifyKey").toString() != "anyType{}")
                        obj.verificationKey = objDetails.getProperty("MOLVerifyKey").toString()
                }
                if (objDetails.hasProperty("MOLBillDesc")) {
                    if(objDetails.getProperty("MOLBillDesc").toString() != "anyType{}")
                        obj.billDesc = objDetails.getProperty("MOLBillDesc").toString()
                }
                if (objDetails.hasProperty("MOLBillName")) {
                    if(objDetails.getProperty("MOLBillName").toString() != "anyType{}")
                        obj.billName = objDetails.getProperty("MOLBillName").toString()
                }

                if (objDetails.hasProperty("TopupAmt")) {
                    if(objDetails.getProperty("TopupAmt").toString() != "anyType{}")
                        obj.topUpAmt = objDetails.getProperty("TopupAmt").toString()
                }
                if (objDetails.hasProperty("BackendURL")) {
                    if(objDetails.getProperty("BackendURL").toString() != "anyType{}")
                        obj.backendURL = objDetails.getProperty("BackendURL").toString()
                }
                if (objDetails.hasProperty("ReturnURL")) {
                    if(objDetails.getProperty("ReturnURL").toString() != "anyType{}")
                        obj.returnURL = objDetails.getProperty("ReturnURL").toString()
                }
            }
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
        return obj
    }

    fun taxiUpdatePaymentSummary(strDriverRECID: String?,
                                 strTaxiNo: String?,
                                 paymentChannel: String?,
                                 orderID: String?,
                                 appcode: String?,
                                 statuscode: String?,
                                 errmsg: String?,
                                 transactionID: String?,
                                 paydate: String?,
                                 channel: String?,
                                 chksum: String?,
                                 pinstruction: String?,
                                 msgtype: String?,
                                 extra: String?,
                                 amount: String?,
                                 currency: String?): ObjErrMsg {

        // Reports a payment result back to the server and returns its strReturn and strErrMsg,
        // possibly overridden by row values. On an exception the object holds whatever was set
        // before it.
        var obj = ObjErrMsg()

        val request = SoapObject("http://tempuri.org/", "TaxiGetPaymentRet")

        val p5 = PropertyInfo()
        p5.name = "strAuthToken"
        p5.value = "YOUR_AUTH_TOKEN"
        p5.type = String::class.java
        request.addProperty(p5)

        val p = PropertyInfo()
        p.name = "strDriverRECID"
        p.value = strDriverRECID
        p.type = String::class.java
        request.addProperty(p)


        val p1 = PropertyInfo()
        p1.name = "strTaxiNo"
        p1.value = strTaxiNo
        p1.type = String::class.java
        request.addProperty(p1)

        // paymentChannel is sent as strChannel and channel as strRetChannel.
        val p2 = PropertyInfo()
        p2.name = "strChannel"
        p2.value = paymentChannel
        p2.type = String::class.java
        request.addProperty(p2)

        val p3 = PropertyInfo()
        p3.name = "strOrderID"
        p3.value = orderID
        p3.type = String::class.java
        request.addProperty(p3)

        val p4 = PropertyInfo()
        p4.name = "strAppCode"
        p4.value = appcode
        p4.type = String::class.java
        request.addProperty(p4)

        val p6 = PropertyInfo()
        p6.name = "strStatus"
        p6.value = statuscode
        p6.type = String::class.java
        request.addProperty(p6)

        val p7 = PropertyInfo()
        p7.name = "strErrMsg"
        p7.value = errmsg
        p7.type = String::class.java
        request.addProperty(p7)

        val p8 = PropertyInfo()
        p8.name = "strTransID"
        p8.value = transactionID
        p8.type = String::class.java
        request.addProperty(p8)

        val p9 = PropertyInfo()
        p9.name = "strRetChannel"
        p9.value = channel
        p9.type = String::class.java
        request.addProperty(p9)

        val p10 = PropertyInfo()
        p10.name = "strCHKSum"
        p10.value = chksum
        p10.type = String::class.java
        request.addProperty(p10)

        val p11 = PropertyInfo()
        p11.name = "strPInstruct"
        p11.value = pinstruction
        p11.type = String::class.java
        request.addProperty(p11)

        val p12 = PropertyInfo()
        p12.name = "strMsgType"
        p12.value = msgtype
        p12.type = String::class.java
        request.addProperty(p12)

        val p13 = PropertyInfo()
        p13.name = "strPaymentDate"
        p13.value = paydate
        p13.type = String::class.java
        request.addProperty(p13)

        val p15 = PropertyInfo()
        p15.name = "strAmt"
        p15.value = amount
        p15.type = String::class.java
        request.addProperty(p15)

        val p16 = PropertyInfo()
        p16.name = "strCurrency"
        p16.value = currency
        p16.type = String::class.java
        request.addProperty(p16)




        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true


        envelope.setOutputSoapObject(request)
        // The timeout is 10000 ms, like the order poll.
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS, 10000)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiGetPaymentRet", envelope)
            val result = envelope.response as SoapObject

            val strReturn = result.getProperty("strReturn").toString()
            val strErrMsg = result.getProperty("strErrMsg").toString()

            // Top-level values are stored before the row set is read, so they survive a failure
            // while reading objDS.
            obj.strReturn = strReturn
            obj.strErrMsg = strErrMsg


            val objDS = result.getProperty("objDS") as SoapObject
            val diffgram = objDS.getProperty("diffgram") as SoapObject
            val NewDataSet = diffgram.getProperty("NewDataSet") as SoapObject



            for (i in 0..NewDataSet.propertyCount-1) {
                val objDetails = NewDataSet.getProperty(i) as SoapObject

                // A row's strReturn overrides the top-level one, and with several rows the last
                // one wins.
                if (objDetails.hasProperty("strReturn")) {
                    obj.strReturn = objDetails.getProperty("strReturn").toString()
                }
                // If either error column is present, both are read.
                if (objDetails.hasProperty("ErrCode") || objDetails.hasProperty("ErrMsg")) {
                    obj.errCode = objDetails.getProperty("ErrCode").toString()
                    obj.errMsg = objDetails.getProperty("ErrMsg").toString()
                }
            }
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
        return obj
    }

    //endregion





    //region Advance Booking group


    fun getAdvanceBooking(strDriverRECID: String?,
                          strLongitude: String?,
                          strLatitude: String?,
                          strDeviceName: String?,
                          strPlatform: String?,
                          strUUID: String?,
                          strVersion: String?): ArrayList<ObjAdvanceBooking>{

        // Lists the driver's advance bookings. Returns an empty list unless strReturn is "1" and
        // intCnt is positive; on an exception it returns the rows read before it.
        val listObj = ArrayList<ObjAdvanceBooking>()

        val request = SoapObject("http://tempuri.org/", "TaxiGetAdvanceBooking")

        val p5 = PropertyInfo()
        p5.name = "strAuthToken"
        p5.value = "YOUR_AUTH_TOKEN"
        p5.type = String::class.java
        request.addProperty(p5)

        val p = PropertyInfo()
        p.name = "strDriverRECID"
        p.value = strDriverRECID
        p.type = String::class.java
        request.addProperty(p)

        val p1 = PropertyInfo()
        p1.name = "strLongitude"
        p1.value = strLongitude
        p1.type = String::class.java
        request.addProperty(p1)

        val p2 = PropertyInfo()
        p2.name = "strLatitude"
        p2.value = strLatitude
        p2.type = String::class.java
        request.addProperty(p2)

        val p10 = PropertyInfo()
        p10.name = "strDeviceName"
        p10.value = strDeviceName
        p10.type = String::class.java
        request.addProperty(p10)

        val p11 = PropertyInfo()
        p11.name = "strPlatform"
        p11.value = strPlatform
        p11.type = String::class.java
        request.addProperty(p11)

        val p12 = PropertyInfo()
        p12.name = "strUUID"
        p12.value = strUUID
        p12.type = String::class.java
        request.addProperty(p12)

        val p13 = PropertyInfo()
        p13.name = "strVersion"
        p13.value = strVersion
        p13.type = String::class.java
        request.addProperty(p13)


        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true

        envelope.setOutputSoapObject(request)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiGetAdvanceBooking", envelope)
            val result = envelope.response as SoapObject

            val strReturn = result.getProperty("strReturn").toString()
            // parseInt runs before the strReturn check. Non-numeric text ends in the catch with an
            // empty list.
            val intCnt = Integer.parseInt(result.getProperty("intCnt").toString())

            if(strReturn == "1" && intCnt > 0){
                val objDT = result.getProperty("objDT") as SoapObject
                val diffgram = objDT.getProperty("diffgram") as SoapObject
                val NewDataSet = diffgram.getProperty("NewDataSet") as SoapObject

                for (i in 0..NewDataSet.propertyCount-1) {
                    val objDetails = NewDataSet.getProperty(i) as SoapObject

                    val obj = ObjAdvanceBooking()

                    // Date, time, fares and addresses are copied without the empty check. Product
                    // type, middle stop and the fixed-fare flag are copied only when non-empty.
                    obj.bookDate= objDetails.getProperty("BookDate").toString()
                    obj.bookTime=objDetails.getProperty("BookTime").toString()
                    if(objDetails.getProperty("TaxiProductType").toString() != "anyType{}")
                        obj.taxiProductType=objDetails.getProperty("TaxiProductType").toString()
                    obj.fare1=objDetails.getProperty("Fare").toString()
                    obj.fare2=objDetails.getProperty("Fare2").toString()
                    obj.addFrom=objDetails.getProperty("AddFrom").toString()
                    obj.addTo=objDetails.getProperty("AddTo").toString()
                    if(objDetails.getProperty("AddMid").toString() != "anyType{}") obj.addMid=objDetails.getProperty("AddMid").toString()
                    if(objDetails.getProperty("IsFixFare").toString() != "anyType{}") obj.setIsFixFare(objDetails.getProperty("IsFixFare").toString())

                    listObj.add(obj)
                }
            }
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
        return listObj
    }

    //endregion

    fun getState(strLatitude: String, strLongitude: String): String{

        // Returns the state name for a coordinate pair, or "" unless strReturn is "1".
        var jobState = ""

        val request = SoapObject("http://tempuri.org/", "TaxiGetState")

        val p1 = PropertyInfo()
        p1.name = "strAuthToken"
        p1.value = "YOUR_AUTH_TOKEN"
        p1.type = String::class.java
        request.addProperty(p1)

        val p2 = PropertyInfo()
        p2.name = "strLatitude"
        p2.value = strLatitude
        p2.type = String::class.java
        request.addProperty(p2)


        val p3 = PropertyInfo()
        p3.name = "strLongitude"
        p3.value = strLongitude
        p3.type = String::class.java
        request.addProperty(p3)




        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true

        envelope.setOutputSoapObject(request)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiGetState", envelope)
            val result = envelope.response as SoapObject

            if(result.getProperty("strReturn").toString() == "1"){

                // The state text is copied as it is, so an empty element comes back as the empty
                // marker text.
                jobState = result.getProperty("strState").toString()
            }

        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
        return jobState
    }

    fun taxiRequestCashOut(strDriverRECID: String?, strTotalRequestAmount: String?, strTotalTransferAmount: String?, strTotalCharge: String?, strIsTopUp: String?, strBankName: String?, strBankAccount: String?): ObjWebServiceReturn {
        val STR_METHOD_NAME = "TaxiRequestCashout"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        // value1 is strReturn, or "0" on an exception. value2 carries strErrMessage only when
        // strReturn is "0".
        var objWsReturn = ObjWebServiceReturn()

        var value = PropertyInfo()
        value.name = "strAuthToken"
        value.value = "YOUR_AUTH_TOKEN"
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDriverRECID"
        value.value = strDriverRECID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strTotalRequestAmount"
        value.value = strTotalRequestAmount
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strTotalTransferAmount"
        value.value = strTotalTransferAmount
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strTotalCharge"
        value.value = strTotalCharge
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strIsTopUp"
        value.value = strIsTopUp
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strBankName"
        value.value = strBankName
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strBankAccount"
        value.value = strBankAccount
        value.type = String::class.java
        request.addProperty(value)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()

            objWsReturn.value1 = ansStrReturn

            if (ansStrReturn == "0")
                objWsReturn.value2 = result.getProperty("strErrMessage").toString()

        } catch (e: Exception) {
            objWsReturn.value1 = "0"
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objWsReturn
    }

    fun taxiGetTransactions(strDriverRECID: String?, strDateFrom: String?, strDateTo: String?): ObjWalletHistory {
        val STR_METHOD_NAME = "TaxiRequestCashoutTransactions"
        // cashBalance, totalPayout and walletDetailList are filled only on a "1" reply; otherwise
        // the fresh ObjWalletHistory is returned.
        val objWalletHistory = ObjWalletHistory()

        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        var value = PropertyInfo()
        value.name = "strAuthToken"
        value.value = "YOUR_AUTH_TOKEN"
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDriverRECID"
        value.value = strDriverRECID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDateFrom"
        value.value = strDateFrom
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDateTo"
        value.value = strDateTo
        value.type = String::class.java
        request.addProperty(value)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()

            val arrayListWalletHistoryDetail: ArrayList<ObjWalletHistoryDetail>
            val soTransDataTable: SoapObject
            val soTransDiffgram: SoapObject
            val soTransNewDataSet: SoapObject

            if (ansStrReturn == "1") {
                soTransDataTable = result.getProperty("objDT") as SoapObject
                soTransDiffgram = soTransDataTable.getProperty("diffgram") as SoapObject

                // ksoap2 renders an empty element as "anyType{}"
                if (soTransDataTable.getProperty("diffgram").toString() != "anyType{}") {
                    soTransNewDataSet = soTransDiffgram.getProperty("NewDataSet") as SoapObject
                    arrayListWalletHistoryDetail = ArrayList()

                    (0 until soTransNewDataSet.propertyCount).forEach { index ->
                        val soTransAccount = soTransNewDataSet.getProperty(index) as SoapObject
                        val objWalletHistoryDetail = ObjWalletHistoryDetail()
                        objWalletHistoryDetail.recordID = soTransAccount.getProperty("RecordID").toString()
                        objWalletHistoryDetail.previousBalance = soTransAccount.getProperty("PreviousBalance").toString()
                        objWalletHistoryDetail.currentBalance = soTransAccount.getProperty("CurrentBalance").toString()
                        objWalletHistoryDetail.creditAmount = soTransAccount.getProperty("CreditAmount").toString()
                        objWalletHistoryDetail.debitAmount = soTransAccount.getProperty("DebitAmount").toString()
                        objWalletHistoryDetail.productType = soTransAccount.getProperty("Type").toString()
                        objWalletHistoryDetail.createDate = soTransAccount.getProperty("CreateDate").toString()
                        // Status is the only optional column; the others are copied even when
                        // empty.
                        if (soTransAccount.getProperty("Status").toString() != "anyType{}") {
                            objWalletHistoryDetail.status = soTransAccount.getProperty("Status").toString()
                        }
                        arrayListWalletHistoryDetail.add(objWalletHistoryDetail)
                    }

                    objWalletHistory.walletDetailList = arrayListWalletHistoryDetail
                }

                // The totals are read for any "1" reply, even when the row set is empty.
                if (result.getProperty("strTotalCashBalance").toString() != "anyType{}") {
                    objWalletHistory.cashBalance = result.getProperty("strTotalCashBalance").toString()
                }

                if (result.getProperty("strTotalCashout").toString() != "anyType{}") {
                    objWalletHistory.totalPayout = result.getProperty("strTotalCashout").toString()
                }
            }

        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objWalletHistory
    }

    fun taxiRequestCashOutSummary(strDriverRECID: String?, strTotalRequestAmount: String?, strCashoutType: String?): ObjWebServiceReturn {
        val STR_METHOD_NAME = "TaxiRequestCashoutSummary"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        // value1 is strReturn, or "0" on an exception. value3 to value5 hold the transfer amount,
        // charge and request date when non-empty. value2 holds strErrMessage only for "0".
        var objWsReturn = ObjWebServiceReturn()

        var value = PropertyInfo()
        value.name = "strAuthToken"
        value.value = "YOUR_AUTH_TOKEN"
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDriverRECID"
        value.value = strDriverRECID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strTotalRequestAmount"
        value.value = strTotalRequestAmount
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strCashoutType"
        value.value = strCashoutType
        value.type = String::class.java
        request.addProperty(value)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()

            objWsReturn.value1 = ansStrReturn

            if (result.getProperty("strTotalTransferAmount").toString() != "anyType{}") {
                objWsReturn.value3 = result.getProperty("strTotalTransferAmount").toString()
            }

            if (result.getProperty("strTotalCharge").toString() != "anyType{}") {
                objWsReturn.value4 = result.getProperty("strTotalCharge").toString()
            }

            if (result.getProperty("strRequestDate").toString() != "anyType{}") {
                objWsReturn.value5 = result.getProperty("strRequestDate").toString()
            }

            if (ansStrReturn == "0")
                objWsReturn.value2 = result.getProperty("strErrMessage").toString()

        } catch (e: Exception) {
            objWsReturn.value1 = "0"
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objWsReturn
    }

    fun taxiUpdateOnlineStatus(strDriverRECID: String?, onlineStatus: Boolean): ObjWebServiceReturn {
        val STR_METHOD_NAME = "TaxiUpdateOnlineStatus"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        val objWsReturn = ObjWebServiceReturn()

        var value = PropertyInfo()
        value.name = "strAuthToken"
        value.value = "YOUR_AUTH_TOKEN"
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDriverRECID"
        value.value = strDriverRECID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strIsOnline"
        // onlineStatus is a Boolean sent through a String-typed property, so it goes out as "true"
        // or "false".
        value.value = onlineStatus
        value.type = String::class.java
        request.addProperty(value)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()

            objWsReturn.value1 = ansStrReturn

            if (ansStrReturn == "0")
                objWsReturn.value2 = result.getProperty("strErrMessage").toString()

        } catch (e: Exception) {
            objWsReturn.value1 = "0"
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objWsReturn
    }

    fun taxiGetBusyArea(strDriverRECID: String?, strState: String?): List<LatLng> {
        val STR_METHOD_NAME = "TaxiGetBusyArea"

        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        // Returned even on failure, so callers get an empty list rather than null.
        val arrayListLatLng = ArrayList<LatLng>()

        var value = PropertyInfo()
        value.name = "strAuthToken"
        value.value = "YOUR_AUTH_TOKEN"
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDriverRECID"
        value.value = strDriverRECID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strState"
        value.value = strState
        value.type = String::class.java
        request.addProperty(value)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()

            val soDataTable: SoapObject
            val soDiffgram: SoapObject
            val soNewDataSet: SoapObject

            if (ansStrReturn == "1") {
                soDataTable = result.getProperty("objDT") as SoapObject
                soDiffgram = soDataTable.getProperty("diffgram") as SoapObject

                if (soDataTable.getProperty("diffgram").toString() != "anyType{}") {
                    soNewDataSet = soDiffgram.getProperty("NewDataSet") as SoapObject

                    (0 until soNewDataSet.propertyCount).forEach { index ->
                        val soAccount = soNewDataSet.getProperty(index) as SoapObject

                        val latLng = LatLng(soAccount.getProperty("Latitude").toString().toDouble(), soAccount.getProperty("Longitude").toString().toDouble())
                        arrayListLatLng.add(latLng)
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return arrayListLatLng
    }

    fun taxiReachMidStop(strOrderRECID: String?, strLoginID: String?, strLatitude: String?, strLongitude: String?, strDeviceName: String?, strPlatform: String?, strUUID: String?, strVersion: String?, strCity: String?, strState: String?, strTaxiNo: String?, strDriverRECID: String?): ObjMidStop {
        val STR_METHOD_NAME = "TaxiReachMidStop"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        // Holds strReturn and strOrderRECID as copied, empty marker included; on an exception it
        // keeps its defaults.
        val objMidStop = ObjMidStop()

        var value = PropertyInfo()
        value.name = "strAuthToken"
        value.value = "YOUR_AUTH_TOKEN"
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strOrderRECID"
        value.value = strOrderRECID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strLoginID"
        value.value = strLoginID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strLongitude"
        value.value = strLongitude
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strLatitude"
        value.value = strLatitude
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDeviceName"
        value.value = strDeviceName
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strPlatform"
        value.value = strPlatform
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strUUID"
        value.value = strUUID
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strVersion"
        value.value = strVersion
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strCity"
        value.value = strCity
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strState"
        value.value = strState
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strTaxiNo"
        value.value = strTaxiNo
        value.type = String::class.java
        request.addProperty(value)

        value = PropertyInfo()
        value.name = "strDriverRECID"
        value.value = strDriverRECID
        value.type = String::class.java
        request.addProperty(value)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()
            val ansStrOrderRECID = result.getProperty("strOrderRECID").toString()

            // The property is named return, which is a Kotlin keyword, so it needs backticks.
            objMidStop.`return` = ansStrReturn
            objMidStop.orderRECID = ansStrOrderRECID

        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objMidStop
    }


    public fun taxiGetIncentiveMaster(strDriverRECID : String, strLanguage : String): ArrayList<ObjIncentiveData>? {
        val request = SoapObject("http://tempuri.org/", "TaxiGetIncentiveMaster")
        // Stays null on a non-"1" reply or on an exception before the list is created.
        var arlIncentiveData : ArrayList<ObjIncentiveData>? = null

        val strAuthToken = PropertyInfo()
        strAuthToken.name = "strAuthToken"
        strAuthToken.value = "YOUR_AUTH_TOKEN"
        strAuthToken.type = String::class.java
        request.addProperty(strAuthToken)

        val strDriverRECIDInfo = PropertyInfo()
        strDriverRECIDInfo.name = "strDriverRECID"
        strDriverRECIDInfo.value = strDriverRECID
        strDriverRECIDInfo.type = String::class.java
        request.addProperty(strDriverRECIDInfo)

        val strLanguageInfo = PropertyInfo()
        strLanguageInfo.name = "strLanguage"
        strLanguageInfo.value = strLanguage
        strLanguageInfo.type = String::class.java
        request.addProperty(strLanguageInfo)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/TaxiGetIncentiveMaster", envelope)
            val soapObject = envelope.response as SoapObject
            val strReturn = soapObject.getProperty("strReturn").toString()

            if(strReturn == "1") {

                val objDT = soapObject.getProperty("objDT") as SoapObject
                val diffGram = objDT.getProperty("diffgram") as SoapObject
                // The list is created before the row set is checked, so a "1" reply with no rows
                // gives an empty list rather than null.
                arlIncentiveData = ArrayList()

                if(diffGram.toString() != "anyType{}") {

                    val newDataSet: SoapObject =
                        diffGram.getProperty("NewDataSet") as SoapObject

                    for (i in 0 until newDataSet.propertyCount) {
                        val incentiveRow = newDataSet.getProperty(i) as SoapObject
                        // Arguments are positional: text fields default to "", counts to 0, and
                        // IsCurrentActive is true only for "1". The last five columns are checked
                        // with hasProperty because the reply may omit them. toInt throws on
                        // non-integer counts.
                        arlIncentiveData.add(
                            ObjIncentiveData(
                                if(incentiveRow.getProperty("RECID").toString() != "anyType{}")
                                    incentiveRow.getProperty("RECID").toString() else "",
                                if(incentiveRow.getProperty("Title").toString() != "anyType{}")
                                    incentiveRow.getProperty("Title").toString() else "",
                                if(incentiveRow.getProperty("strStartDate").toString() != "anyType{}")
                                    incentiveRow.getProperty("strStartDate").toString() else "",
                                if(incentiveRow.getProperty("strEndDate").toString() != "anyType{}")
                                    incentiveRow.getProperty("strEndDate").toString() else "",
                                if(incentiveRow.getProperty("IncentiveMonth").toString() != "anyType{}")
                                    incentiveRow.getProperty("IncentiveMonth").toString() else "",
                                if(incentiveRow.getProperty("ShortTitle").toString() != "anyType{}")
                                    incentiveRow.getProperty("ShortTitle").toString() else "",
                                if(incentiveRow.getProperty("RideDescription").toString() != "anyType{}")
                                    incentiveRow.getProperty("RideDescription").toString() else "",
                                if(incentiveRow.getProperty("Description").toString() != "anyType{}")
                                    incentiveRow.getProperty("Description").toString() else "",
                                if(incentiveRow.getProperty("Description2").toString() != "anyType{}")
                                    incentiveRow.getProperty("Description2").toString() else "",
                                if(incentiveRow.getProperty("TNCURL").toString() != "anyType{}")
                                    incentiveRow.getProperty("TNCURL").toString() else "",
                                if(incentiveRow.getProperty("TotalTrip").toString() != "anyType{}")
                                    incentiveRow.getProperty("TotalTrip").toString().toInt() else 0,
                                if(incentiveRow.getProperty("TotalQualifyTrip").toString() != "anyType{}")
                                    incentiveRow.getProperty("TotalQualifyTrip").toString().toInt() else 0,
                                if(incentiveRow.getProperty("TotalQualifyFare").toString() != "anyType{}")
                                    incentiveRow.getProperty("TotalQualifyFare").toString() else "",
                                if(incentiveRow.getProperty("TotalRebate").toString() != "anyType{}")
                                    incentiveRow.getProperty("TotalRebate").toString() else "",
                                if(incentiveRow.getProperty("MinTrip").toString() != "anyType{}")
                                    incentiveRow.getProperty("MinTrip").toString().toInt() else 0,
                                if(incentiveRow.getProperty("MinFare").toString() != "anyType{}")
                                    incentiveRow.getProperty("MinFare").toString() else "",
                                if(incentiveRow.getProperty("RebatePercentage").toString() != "anyType{}")
                                    incentiveRow.getProperty("RebatePercentage").toString() else "",
                                if(incentiveRow.hasProperty("TotalTarget") && incentiveRow.getProperty("TotalTarget").toString() != "anyType{}")
                                    incentiveRow.getProperty("TotalTarget").toString() else "",
                                if(incentiveRow.hasProperty("RebateType") &&  incentiveRow.getProperty("RebateType").toString() != "anyType{}")
                                    incentiveRow.getProperty("RebateType").toString() else "",
                                if(incentiveRow.hasProperty("CompleteDesc") && incentiveRow.getProperty("CompleteDesc").toString() != "anyType{}")
                                    incentiveRow.getProperty("CompleteDesc").toString() else "",
                                if(incentiveRow.hasProperty("TotalComplete") && incentiveRow.getProperty("TotalComplete").toString() != "anyType{}")
                                    incentiveRow.getProperty("TotalComplete").toString().toInt() else 0,
                                if(incentiveRow.hasProperty("IsCurrentActive") && incentiveRow.getProperty("IsCurrentActive").toString() != "anyType{}")
                                    incentiveRow.getProperty("IsCurrentActive").toString()=="1" else false
                            )
                        )
                    }
                }
            } else {
                // null means the server did not return "1". After an exception the caller can get
                // null, an empty list or a partial list, depending on where it happened.
                arlIncentiveData = null
            }

        } catch (e: Exception) {
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return arlIncentiveData
    }

    public fun taxiGetIncentiveQualifiedRide(strIncentiveRECID : String?, strDriverRECID : String?): ArrayList<ObjQualifiedRide>? {

        val request = SoapObject("http://tempuri.org/", "TaxiGetIncentiveQualifiedRide")
        // null unless strReturn is "1"; there is no else branch because the starting value already
        // covers that case.
        var arlQualifiedRide : ArrayList<ObjQualifiedRide>? = null

        val strAuthTokenInfo = PropertyInfo()
        strAuthTokenInfo.name = "strAuthToken"
        strAuthTokenInfo.value = "YOUR_AUTH_TOKEN"
        strAuthTokenInfo.type = String::class.java
        request.addProperty(strAuthTokenInfo)

        val strIncentiveRECIDInfo = PropertyInfo()
        strIncentiveRECIDInfo.name = "strIncentiveRECID"
        strIncentiveRECIDInfo.value = strIncentiveRECID
        strIncentiveRECIDInfo.type = String::class.java
        request.addProperty(strIncentiveRECIDInfo)

        val strDriverRECIDInfo = PropertyInfo()
        strDriverRECIDInfo.name = "strDriverRECID"
        strDriverRECIDInfo.value = strDriverRECID
        strDriverRECIDInfo.type = String::class.java
        request.addProperty(strDriverRECIDInfo)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/TaxiGetIncentiveQualifiedRide", envelope)
            val soapObject = envelope.response as SoapObject

            val strReturn = soapObject.getProperty("strReturn").toString()

            if (strReturn=="1") {

                val objDT = soapObject.getProperty("objDT") as SoapObject
                val diffGram = objDT.getProperty("diffgram") as SoapObject
                arlQualifiedRide = ArrayList()

                if(diffGram.toString() != "anyType{}") {

                    val newDataSet: SoapObject =
                        diffGram.getProperty("NewDataSet") as SoapObject

                    for (i in 0 until newDataSet.propertyCount) {
                        val rideRow = newDataSet.getProperty(i) as SoapObject
                        arlQualifiedRide.add(
                            ObjQualifiedRide(
                                if(rideRow.getProperty("RECID").toString() != "anyType{}")
                                    rideRow.getProperty("RECID").toString() else "",
                                if(rideRow.getProperty("BookingDate").toString() != "anyType{}")
                                    rideRow.getProperty("BookingDate").toString() else "",
                                if(rideRow.getProperty("AddFrom").toString() != "anyType{}")
                                    rideRow.getProperty("AddFrom").toString() else "",
                                if(rideRow.getProperty("AddTo").toString() != "anyType{}")
                                    rideRow.getProperty("AddTo").toString() else "",
                                if(rideRow.getProperty("Fare").toString() != "anyType{}")
                                    rideRow.getProperty("Fare").toString() else ""

                            )
                        )
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return arlQualifiedRide
    }


    public fun createStreetHailing(
        strDriverRECID: String?, strPromoCodeRECID: String,
        strFare: String,strToll: String, strDiscount: String, strTotalFare : String,strPaymentType: String): ObjStreetHailing {

        val request = SoapObject("http://tempuri.org/", "CreateStreetHailing")

        // strReturn, strStreetRECID, strOrderID and strErrMessage are copied as they are,
        // including the empty marker text. strReturn is "0" on an exception.
        val objStreetHailing = ObjStreetHailing()

        val strAuthToken = PropertyInfo()
        strAuthToken.name = "strAuthToken"
        strAuthToken.value = "YOUR_AUTH_TOKEN"
        strAuthToken.type = String::class.java
        request.addProperty(strAuthToken)

        val driverRECIDInfo = PropertyInfo()
        driverRECIDInfo.name = "strDriverRECID"
        driverRECIDInfo.value = strDriverRECID
        driverRECIDInfo.type = String::class.java
        request.addProperty(driverRECIDInfo)

        val promoCodeRECIDInfo = PropertyInfo()
        promoCodeRECIDInfo.name = "strPromoCodeRECID"
        promoCodeRECIDInfo.value = strPromoCodeRECID
        promoCodeRECIDInfo.type = String::class.java
        request.addProperty(promoCodeRECIDInfo)

        val strFareInfo = PropertyInfo()
        strFareInfo.name = "strFare"
        strFareInfo.value = strFare
        strFareInfo.type = String::class.java
        request.addProperty(strFareInfo)

        val strTollFeeRECInfo = PropertyInfo()
        strTollFeeRECInfo.name = "strToll"
        strTollFeeRECInfo.value = strToll
        strTollFeeRECInfo.type = String::class.java
        request.addProperty(strTollFeeRECInfo)

        val strDiscountInfo = PropertyInfo()
        strDiscountInfo.name = "strDiscount"
        strDiscountInfo.value = strDiscount
        strDiscountInfo.type = String::class.java
        request.addProperty(strDiscountInfo)

        val strTotalFareInfo = PropertyInfo()
        strTotalFareInfo.name = "strTotalFare"
        strTotalFareInfo.value = strTotalFare
        strTotalFareInfo.type = String::class.java
        request.addProperty(strTotalFareInfo)

        val strPaymentTypeInfo = PropertyInfo()
        strPaymentTypeInfo.name = "strPaymentType"
        strPaymentTypeInfo.value = strPaymentType
        strPaymentTypeInfo.type = String::class.java
        request.addProperty(strPaymentTypeInfo)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/CreateStreetHailing", envelope)
            val soapObject = envelope.response as SoapObject

            val strReturn = soapObject.getProperty("strReturn").toString()
            val strStreetRECID = soapObject.getProperty("strStreetRECID").toString()
            val strOrderID = soapObject.getProperty("strOrderID").toString()
            val strErrMessage = soapObject.getProperty("strErrMessage").toString()

            objStreetHailing.strReturn = strReturn
            objStreetHailing.strStreetRECID = strStreetRECID
            objStreetHailing.strOrderID = strOrderID
            objStreetHailing.strErrMessage = strErrMessage

        } catch (e: Exception) {
            objStreetHailing.strReturn = "0"
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return objStreetHailing
    }

    public fun getPromoCode(
        strPromoCode: String, strState: String?,
        strPaymentType: String
    ): ObjPromoCode {

        val request = SoapObject("http://tempuri.org/", "GetPromoCode")

        // On an exception only strReturn is set, to "0".
        val objPromoCode = ObjPromoCode()

        val strAuthToken = PropertyInfo()
        strAuthToken.name = "strAuthToken"
        strAuthToken.value = "YOUR_AUTH_TOKEN"
        strAuthToken.type = String::class.java
        request.addProperty(strAuthToken)

        val strPromoCodeInfo = PropertyInfo()
        strPromoCodeInfo.name = "strPromoCode"
        strPromoCodeInfo.value = strPromoCode
        strPromoCodeInfo.type = String::class.java
        request.addProperty(strPromoCodeInfo)

        val strStateInfo = PropertyInfo()
        strStateInfo.name = "strState"
        strStateInfo.value = strState
        strStateInfo.type = String::class.java
        request.addProperty(strStateInfo)

        val strPaymentTypeInfo = PropertyInfo()
        strPaymentTypeInfo.name = "strPaymentType"
        strPaymentTypeInfo.value = strPaymentType
        strPaymentTypeInfo.type = String::class.java
        request.addProperty(strPaymentTypeInfo)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/GetPromoCode", envelope)
            val soapObject = envelope.response as SoapObject

            val strReturn = soapObject.getProperty("strReturn").toString()
            val strPromoCodeRECID = soapObject.getProperty("strPromoCodeRECID").toString()
            val strErrMessage = soapObject.getProperty("strErrMessage").toString()
            // The same currency prefix rewrite as in the order poll: "MYR 5.00" becomes "RM 5.00".
            val strDiscount = soapObject.getProperty("strDiscount").toString().replace("MYR ", "RM ")
            val strIsAliPayPromotion =
                soapObject.getProperty("strIsAliPayPromotion").toString()


            objPromoCode.strReturn = strReturn
            objPromoCode.strPromoCodeRECID = strPromoCodeRECID
            objPromoCode.strErrMessage = strErrMessage
            objPromoCode.strDiscount = strDiscount
            objPromoCode.strIsAliPayPromotion = strIsAliPayPromotion

        } catch (e: Exception) {
            objPromoCode.strReturn = "0"
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return objPromoCode
    }

    public fun driverCancelOrder(strDriverRECID: String, strOrderRECID: String,
                                 strCancelReason:String): ObjErrMsg {

        val request = SoapObject("http://tempuri.org/", "DriverCancelOrder")

        // strReturn and strErrMessage are copied as they are. On an exception strReturn is "0" and
        // the message keeps its default.
        val objErrMsg = ObjErrMsg()

        val strAuthToken = PropertyInfo()
        strAuthToken.name = "strAuthToken"
        strAuthToken.value = "YOUR_AUTH_TOKEN"
        strAuthToken.type = String::class.java
        request.addProperty(strAuthToken)

        val strDriverRECIDInfo = PropertyInfo()
        strDriverRECIDInfo.name = "strDriverRECID"
        strDriverRECIDInfo.value = strDriverRECID
        strDriverRECIDInfo.type = String::class.java
        request.addProperty(strDriverRECIDInfo)

        val strOrderRECIDInfo = PropertyInfo()
        strOrderRECIDInfo.name = "strOrderRECID"
        strOrderRECIDInfo.value = strOrderRECID
        strOrderRECIDInfo.type = String::class.java
        request.addProperty(strOrderRECIDInfo)

        val strCancelReasonInfo = PropertyInfo()
        strCancelReasonInfo.name = "strCancelReason"
        strCancelReasonInfo.value = strCancelReason
        strCancelReasonInfo.type = String::class.java
        request.addProperty(strCancelReasonInfo)

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/DriverCancelOrder", envelope)
            val soapObject = envelope.response as SoapObject

            val strReturn = soapObject.getProperty("strReturn").toString()
            val strErrMessage = soapObject.getProperty("strErrMessage").toString()

            objErrMsg.setStrReturn(strReturn)
            objErrMsg.setStrErrMsg(strErrMessage)

        } catch (e: Exception) {
            objErrMsg.setStrReturn("0")
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return objErrMsg

    }


    /**
     * Save comment and rating for the order
     *
     * @param strOrderRECID Unique order identifier
     * @param strRate Rating
     * @param strComment Comments from user
     * @param strPreComment Pre defined comments
     *
     * @return ObjErrMsg Result of the call, strReturn "0" for error
     */
    fun driverRate(
            strOrderRECID: String?,
            strRate: String,
            strComment: String,
            strPreComment: String
    ): ObjErrMsg {
        val objRequest = SoapObject("http://tempuri.org/", "DriverRate2")
        var objReturn = ObjErrMsg()

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strOrderRECID"
        objPI.value = strOrderRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strRate"
        objPI.value = strRate
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strComment"
        objPI.value = strComment
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strPreComment"
        objPI.value = strPreComment
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            objHTTP.call("http://tempuri.org/DriverRate2", objSoapEnvelope)
            var objResult = objSoapEnvelope.response

            // Only strReturn is read; any exception sets "0".
            objReturn.setStrReturn((objResult as SoapObject).getProperty("strReturn").toString())
        } catch (ex: Exception) {
            objReturn.setStrReturn("0")
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return objReturn
    }

    /**
     * Update driver location coordinates
     *
     * @param strDriverRECID Unique driver identifier
     * @param strLatitude Driver current latitude
     * @param strLongitude Driver current longitude
     * @param blnIsGpsAvailable Whether GPS is available
     * @return ObjWebServiceReturn Value1 is the result, "0" for error; Value2 holds the error message
     */
    fun driverRequestLocation(
            strDriverRECID: String?,
            strLatitude: String,
            strLongitude: String,
            blnIsGpsAvailable: Boolean
    ): ObjWebServiceReturn {
        val objRequest = SoapObject("http://tempuri.org/", "TaxiRequestDriverLocation")
        var objReturn = ObjWebServiceReturn()

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strDriverRECID"
        objPI.value = strDriverRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strLatitude"
        objPI.value = strLatitude
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strLongitude"
        objPI.value = strLongitude
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        // The GPS flag goes out as a Boolean through a String-typed property under the name
        // blnIsAvailable.
        objPI = PropertyInfo()
        objPI.name = "blnIsAvailable"
        objPI.value = blnIsGpsAvailable
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            objHTTP.call("http://tempuri.org/TaxiRequestDriverLocation", objSoapEnvelope)
            var objResult = (objSoapEnvelope.response as SoapObject)

            var strReturn = objResult.getProperty("strReturn").toString()

            objReturn.value1 = strReturn

            // The error message is read only for "0", so other non-"1" codes leave value2 unset.
            if (strReturn == "0") {
                objReturn.value2 = objResult.getProperty("strErrMessage").toString()
            }
        } catch (ex: Exception) {
            objReturn.value1 = "0"
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return objReturn;
    }

    /**
     * Update actual fare and total payable by passenger
     *
     * @param strOrderRECID Unique order identifier
     * @param strPaymentType Method of payment
     * @param strToll Actual toll price
     * @param strFare Suggestion price
     * @param strTips Acquired tips from passenger
     *
     * @return ObjErrMsg Result of the call, strReturn "0" for error
     */
    fun driverRequestUpdateFare(
            strOrderRECID: String?,
            strPaymentType: String?,
            strToll: String,
            strFare: String?,
            strTips: String?
    ): ObjErrMsg {
        val objRequest = SoapObject("http://tempuri.org/", "DriverRequestUpdateFare2")
        var objReturn = ObjErrMsg()

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strOrderRECID"
        objPI.value = strOrderRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strPaymentType"
        objPI.value = strPaymentType
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strToll"
        objPI.value = strToll
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        // strTips is added before strFare, in a different order from the method's arguments.
        objPI = PropertyInfo()
        objPI.name = "strTips"
        objPI.value = strTips
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strFare"
        objPI.value = strFare
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            objHTTP.call("http://tempuri.org/DriverRequestUpdateFare2", objSoapEnvelope)
            var objResult = objSoapEnvelope.response

            objReturn.setStrReturn((objResult as SoapObject).getProperty("strReturn").toString())
        } catch (ex: Exception) {
            objReturn.setStrReturn("0")
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return objReturn
    }

    /**
     * Retrieve driver referral detail
     *
     * @param strDriverRECID Unique driver identifier
     *
     * @return ObjReferralDetail Referral detail of the driver
     */
    fun driverRequestReferralDetail(strDriverRECID: String?): ObjReferralDetail {
        val objRequest = SoapObject("http://tempuri.org/", "GetDriverReferralDetail")
        var objReturn = ObjReferralDetail()

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strDriverRECID"
        objPI.value = strDriverRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            objHTTP.call("http://tempuri.org/GetDriverReferralDetail", objSoapEnvelope)
            var objResult = objSoapEnvelope.response as SoapObject

            var strOutVal = objResult.getProperty("strReturn").toString()

            // toggleShow is set only for "0". A "1" reply fills the fields below instead, and any
            // other code leaves the object at its defaults.
            if (strOutVal == "0") {
                objReturn.toggleShow = true
            }

            if (strOutVal == "1") {
                if (objResult.hasProperty("strTotalReferral")) {
                    // Empty or missing values fall back: the referral count and earning become
                    // "0", and the code, last update, weekly trips, profit and referrals become
                    // "-". A field absent from the reply keeps ObjReferralDetail's default.
                    if (objResult.getProperty("strTotalReferral").toString() != "anyType{}" && objResult.getProperty("strTotalReferral").toString() != "") {
                        objReturn.totalReferral = objResult.getProperty("strTotalReferral").toString()
                    } else {
                        objReturn.totalReferral = "0"
                    }
                }

                if (objResult.hasProperty("strTotalEarning")) {
                    if (objResult.getProperty("strTotalEarning").toString() != "anyType{}" && objResult.getProperty("strTotalEarning").toString() != "") {
                        objReturn.totalEarning = objResult.getProperty("strTotalEarning").toString()
                    } else {
                        objReturn.totalEarning = "0"
                    }
                }

                if (objResult.hasProperty("strReferralCode")) {
                    if (objResult.getProperty("strReferralCode").toString() != "anyType{}" && objResult.getProperty("strReferralCode").toString() != "") {
                        objReturn.referralCode = objResult.getProperty("strReferralCode").toString()
                    } else {
                        objReturn.referralCode = "-"
                    }
                }

                if (objResult.hasProperty("strLastUpdate")) {
                    if (objResult.getProperty("strLastUpdate").toString() != "anyType{}" && objResult.getProperty("strLastUpdate").toString() != "") {
                        objReturn.lastUpdated = objResult.getProperty("strLastUpdate").toString()
                    } else {
                        objReturn.lastUpdated = "-"
                    }
                }

                if (objResult.hasProperty("strWeeklyTrip")) {
                    if (objResult.getProperty("strWeeklyTrip").toString() != "anyType{}" && objResult.getProperty("strWeeklyTrip").toString() != "") {
                        objReturn.totalTrip = objResult.getProperty("strWeeklyTrip").toString()
                    } else {
                        objReturn.totalTrip = "-"
                    }
                }

                if (objResult.hasProperty("strWeeklyProfit")) {
                    if (objResult.getProperty("strWeeklyProfit").toString() != "anyType{}" && objResult.getProperty("strWeeklyProfit").toString() != "") {
                        objReturn.weeklyEarning = objResult.getProperty("strWeeklyProfit").toString()
                    } else {
                        objReturn.weeklyEarning = "-"
                    }
                }

                if (objResult.hasProperty("strWeeklyReferral")) {
                    if (objResult.getProperty("strWeeklyReferral").toString() != "anyType{}" && objResult.getProperty("strWeeklyReferral").toString() != "") {
                        objReturn.weeklyReferral = objResult.getProperty("strWeeklyReferral").toString()
                    } else {
                        objReturn.weeklyReferral = "-"
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return objReturn
    }

    /**
     * Retrieve all reminders
     *
     * @param strDriverRECID Unique driver identifier
     * @param strLanguage Language selected by driver
     *
     * @return ArrayList<ObjReminder> Reminders in list format
     */
    fun taxiGetReminder(strDriverRECID: String?, strLanguage: String?): ArrayList<ObjReminder> {
        val objRequest = SoapObject("http://tempuri.org/", "TaxiGetReminder")

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strDriverRECID"
        objPI.value = strDriverRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strLanguage"
        objPI.value = strLanguage
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        // There is no strReturn check here; the list holds every row the table contains, or the
        // rows read before an exception.
        var objReturn : ArrayList<ObjReminder> = ArrayList<ObjReminder>()

        try {
            objHTTP.call("http://tempuri.org/TaxiGetReminder", objSoapEnvelope)
            var objResult = objSoapEnvelope.response as SoapObject

            var objDT = objResult.getProperty("objDT") as SoapObject
            var objDiffGram = objDT.getProperty("diffgram") as SoapObject
            var objNewDataSet = objDiffGram.getProperty("NewDataSet") as SoapObject

            var objRows = objNewDataSet
            var intPropertyCount = objNewDataSet.propertyCount

            for(i in 0..(intPropertyCount - 1))
            {
                var objOrder : ObjReminder = ObjReminder()
                var objReminder = objRows.getProperty(i) as SoapObject

                if(objReminder.hasProperty("ReminderDate") && objReminder.getProperty("ReminderDate").toString() != "anyType{}")
                {
                    objOrder.reminderDate = objReminder.getProperty("ReminderDate").toString()
                }

                if(objReminder.hasProperty("Status") && objReminder.getProperty("Status").toString() != "anyType{}")
                {
                    // toInt throws on non-integer status text and drops this row and all later
                    // ones.
                    objOrder.status = objReminder.getProperty("Status").toString().toInt()
                }

                // The reply spells this column remindertype in lower case.
                if(objReminder.hasProperty("remindertype") && objReminder.getProperty("remindertype").toString() != "anyType{}")
                {
                    objOrder.reminderType = objReminder.getProperty("remindertype").toString()
                }

                if(objReminder.hasProperty("ReminderTitle") && objReminder.getProperty("ReminderTitle").toString() != "anyType{}")
                {
                    objOrder.reminderTitle = objReminder.getProperty("ReminderTitle").toString()
                }

                if(objReminder.hasProperty("ReminderDesc") && objReminder.getProperty("ReminderDesc").toString() != "anyType{}")
                {
                    objOrder.reminderDesc = objReminder.getProperty("ReminderDesc").toString()
                }

                objReturn.add(objOrder)
            }
        }
        catch (ex : Exception)
        {
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return  objReturn
    }

    /**
     * Retrieve all services available for driver
     *
     * @param strDriverRECID Unique driver identifier
     *
     * @return ArrayList<ObjTaxiServices> Taxi services in list format
     */
    fun taxiGetServices(strDriverRECID: String?): ArrayList<ObjTaxiServices> {
        val objRequest = SoapObject("http://tempuri.org/", "TaxiGetProductType")

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strDriverRECID"
        objPI.value = strDriverRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        var objReturn : ArrayList<ObjTaxiServices> = ArrayList<ObjTaxiServices>()

        try {
            objHTTP.call("http://tempuri.org/TaxiGetProductType", objSoapEnvelope)
            var objResult = objSoapEnvelope.response as SoapObject

            var objDT = objResult.getProperty("objDT") as SoapObject
            var objDiffGram = objDT.getProperty("diffgram") as SoapObject
            var objNewDataSet = objDiffGram.getProperty("NewDataSet") as SoapObject

            var objRows = objNewDataSet
            var intPropertyCount = objNewDataSet.propertyCount

            for(i in 0..(intPropertyCount - 1))
            {
                var objOrder : ObjTaxiServices = ObjTaxiServices()
                var objReminder = objRows.getProperty(i) as SoapObject

                if(objReminder.hasProperty("TaxiProductType") && objReminder.getProperty("TaxiProductType").toString() != "anyType{}")
                {
                    objOrder.strTaxiTitle = objReminder.getProperty("TaxiProductType").toString()
                }

                if(objReminder.hasProperty("IsDriverEnable") && objReminder.getProperty("IsDriverEnable").toString() != "anyType{}")
                {
                    // toBoolean is true only for "true" in any case.
                    objOrder.isDriverEnable = objReminder.getProperty("IsDriverEnable").toString().toBoolean()
                }

                if(objReminder.hasProperty("Icon") && objReminder.getProperty("Icon").toString() != "anyType{}")
                {
                    objOrder.icon = objReminder.getProperty("Icon").toString()
                }

                objReturn.add(objOrder)
            }
        }
        catch (ex : Exception)
        {
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return  objReturn
    }

    /**
     * Update new status for the service
     *
     * @param strDriverRECID Unique driver identifier
     * @param strProductType Selected product type
     * @param blnIsEnable Enable/Disable
     *
     * @return ObjErrMsg Result of the call, strReturn "0" for error
     */
    fun taxiUpdateServices(strDriverRECID: String, strProductType: String, blnIsEnable: Int): ObjErrMsg {
        val objRequest = SoapObject("http://tempuri.org/", "TaxiUpdateProductType")

        var objPI = PropertyInfo()
        objPI.name = "strAuthToken"
        objPI.value = "YOUR_AUTH_TOKEN"
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strDriverRECID"
        objPI.value = strDriverRECID
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "strProductType"
        objPI.value = strProductType
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        objPI = PropertyInfo()
        objPI.name = "blnIsEnable"
        // The enable flag is an Int sent through a String-typed property, so it goes out as its
        // digits.
        objPI.value = blnIsEnable
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        var objReturn = ObjErrMsg()

        try {
            objHTTP.call("http://tempuri.org/TaxiUpdateProductType", objSoapEnvelope)
            var objResult = objSoapEnvelope.response as SoapObject

            objReturn.setStrReturn(objResult.getProperty("strReturn").toString())

            // The server's strMessage is stored as the error message, whether or not the call
            // succeeded.
            if(objResult.hasProperty("strMessage") && objResult.getProperty("strMessage").toString() != "anyType{}")
            {
                objReturn.setStrErrMsg(objResult.getProperty("strMessage").toString())
            }
        } catch (ex: Exception) {
            objReturn.setStrReturn("0")
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return objReturn
    }

    // Includes the SOAP calls for chat messages, rating comments and predefined
    // chats, plus the Volley requests that fetch monthly and weekly driver reports.

    fun passSendChat(strOrderRECID: String, strMessage: String): ObjChatBox {
        // Sends a chat message for an order and returns an ObjChatBox whose strReturn is the
        // server's value, or "0" on an exception.
        val objChat = ObjChatBox()
        val objRequest = SoapObject("http://tempuri.org/", "TaxiSendChat")

        objRequest.addProperty(PropertyInfo().apply {
            name = "strAuthToken"
            value = "YOUR_AUTH_TOKEN"
            type = String::class.java
        })

        objRequest.addProperty(PropertyInfo().apply {
            name = "strOrderRECID"
            value = strOrderRECID
            type = String::class.java
        })

        objRequest.addProperty(PropertyInfo().apply {
            name = "strMessage"
            value = strMessage
            type = String::class.java
        })

        val objEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
            dotNet = true
            setOutputSoapObject(objRequest)
        }

        val objTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            objTransportSE.call("http://tempuri.org/TaxiSendChat", objEnvelope)

            val objResponse = objEnvelope.response as SoapObject

            objResponse.apply {
                // strReturn is set only when present and non-empty; otherwise ObjChatBox's default
                // remains, even after a call that did not throw.
                if (objResponse.hasProperty("strReturn") && objResponse.getProperty("strReturn").toString() !="anyType{}") objChat.strReturn = objResponse.getProperty("strReturn").toString()
            }



        } catch (e: Exception) {
            objChat.strReturn = "0"
            Log.e(javaClass.simpleName, e.message.toString())
        }

        return objChat
    }

    fun passGetChat(strOrderRECID: String): ArrayList<ObjChatBox> {
        // Filled only on a "1" reply with a non-empty table.
        val arrChat = ArrayList<ObjChatBox>()
        val objRequest = SoapObject("http://tempuri.org/", "TaxiGetChat")

        objRequest.addProperty(PropertyInfo().apply {
            name = "strAuthToken"
            value = "YOUR_AUTH_TOKEN"
            type = String::class.java
        })

        objRequest.addProperty(PropertyInfo().apply {
            name = "strOrderRECID"
            value = strOrderRECID
            type = String::class.java
        })

        val objEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
            dotNet = true
            setOutputSoapObject(objRequest)
        }

        val objTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            objTransportSE.call("http://tempuri.org/TaxiGetChat", objEnvelope) // Must exactly match web service namespace as per web service

            // as? gives null for a reply that is not an object, which yields an empty list without
            // an exception.
            val objResponse = objEnvelope.response as? SoapObject
            objResponse?.let{
                if (it.getProperty("strReturn").toString()=="1"){
                    if (it.hasProperty("objDT")){
                        // Each level is checked before it is used. An empty table prints as the
                        // empty marker and is skipped.
                        it.getProperty("objDT")?.let{ objDT ->
                            (objDT as SoapObject).getProperty("diffgram")?.let{ objDiffgram ->
                                if ((objDT as SoapObject).getProperty("diffgram").toString() != "anyType{}"){
                                    (objDiffgram as SoapObject).getProperty("NewDataSet")?.let{ objNewDataSet ->
                                        if ((objNewDataSet as SoapObject).propertyCount > 0){
                                            // Every row becomes an ObjChatBox, with each column
                                            // copied only when present and non-empty.
                                            for (i in 0..(objNewDataSet as SoapObject).propertyCount-1){
                                                val objChat = ObjChatBox()
                                                (objNewDataSet as SoapObject).getProperty(i).let{ objLoop ->
                                                    if ((objLoop as SoapObject).hasProperty("RECID") && (objLoop as SoapObject).getProperty("RECID").toString() != "anyType{}"){
                                                        (objLoop as SoapObject).getProperty("RECID")?.let{ strRECID ->
                                                            objChat.strRECID = strRECID.toString()
                                                        }
                                                    }
                                                    if ((objLoop as SoapObject).hasProperty("Message") && (objLoop as SoapObject).getProperty("Message").toString() != "anyType{}"){
                                                        (objLoop as SoapObject).getProperty("Message")?.let{ strMessage ->
                                                            objChat.strMessage = strMessage.toString()
                                                        }
                                                    }
                                                    if ((objLoop as SoapObject).hasProperty("Sender") && (objLoop as SoapObject).getProperty("Sender").toString() != "anyType{}"){
                                                        (objLoop as SoapObject).getProperty("Sender")?.let{ strSender ->
                                                            objChat.strSender = strSender.toString()
                                                        }
                                                    }
                                                    if ((objLoop as SoapObject).hasProperty("SendDate") && (objLoop as SoapObject).getProperty("SendDate").toString() != "anyType{}"){
                                                        (objLoop as SoapObject).getProperty("SendDate")?.let{ strSendDate ->
                                                            objChat.strSendTime = strSendDate.toString()
                                                        }
                                                    }
                                                }
                                                arrChat.add(objChat)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Clearing makes failure all-or-nothing: rows parsed before the exception are
            // discarded.
            arrChat.clear()
            Log.e(javaClass.simpleName, e.message.toString())
        }

        return arrChat
    }


    fun passGetCommentList(ratingList : ArrayList<ObjRating>, strLanguage : String): ArrayList<ObjRating> {
        // Fills the suggestion lists of the ratings passed in and returns that same list. Rows are
        // read straight under objDT, without the diffgram level. Suggestions are appended, not
        // replaced, so a second call on the same list adds them again.
        val objRequest = SoapObject("http://tempuri.org/", "PassGetCommentList")

        objRequest.addProperty(PropertyInfo().apply {
            name = "strAuthToken"
            value = "YOUR_AUTH_TOKEN"
            type = String::class.java
        })

        objRequest.addProperty(PropertyInfo().apply {
            name = "strLanguage"
            value = strLanguage
            type = String::class.java
        })

        val objEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
            dotNet = true
            setOutputSoapObject(objRequest)
        }

        // The timeout is 3000 ms. On expiry the list is returned with whatever suggestions were
        // attached before.
        val objTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS,3000)

        try {
            objTransportSE.call("http://tempuri.org/PassGetCommentList",objEnvelope)//Must exactly match web service namespace as per web service

            val objResponse = objEnvelope.response as SoapObject
            val objNewDataSet = objResponse.getProperty("objDT") as SoapObject

            for (i in 0..objNewDataSet.propertyCount -1) {
                val objLoop = objNewDataSet.getProperty(i) as SoapObject

                // A null or empty Rating becomes 0. Non-integer text throws and stops the loop.
                val intRate = if (objLoop.getProperty("Rating") != null && objLoop.getProperty("Rating").toString() != "anyType{}") objLoop.getProperty("Rating").toString().toInt() else 0
                val strComment = if(objLoop.getProperty("Comment") != null && objLoop.getProperty("Comment").toString() != "anyType{}") objLoop.getProperty("Comment").toString() else ""
                val strCommentID = if(objLoop.getProperty("CommentID") != null && objLoop.getProperty("CommentID").toString() != "anyType{}") objLoop.getProperty("CommentID").toString() else ""

                val objSuggestion = ObjSuggestion(strComment,strCommentID)

                // Each comment goes to every rating whose value equals its Rating. For example, a
                // comment with Rating 4 is added to each ObjRating rated 4, and a comment matching
                // no rating is dropped.
                for (j in ratingList){
                    if (j.rating == null) continue

                    if (j.rating == intRate){
                        j.suggestion.add(objSuggestion)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(javaClass.simpleName,"passGetCommentList:" + e.message)
        }

        return ratingList
    }

    fun getPredefineChatList(strLanguage: String): ArrayList<ObjSuggestion> {
        // Rows are read straight under objDT. Missing Message or ChatID values become "".
        val objRequest = SoapObject("http://tempuri.org/", "TaxiGetPredefineChatList")
        val chatList = ArrayList<ObjSuggestion>()

        objRequest.addProperty(PropertyInfo().apply {
            name = "strAuthToken"
            value = "YOUR_AUTH_TOKEN"
            type = String::class.java
        })

        objRequest.addProperty(PropertyInfo().apply {
            name = "strLanguage"
            value = strLanguage
            type = String::class.java
        })

        val objEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
            dotNet = true
            setOutputSoapObject(objRequest)
        }

        val objTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS,3000)

        try {
            objTransportSE.call("http://tempuri.org/TaxiGetPredefineChatList",objEnvelope)//Must exactly match web service namespace as per web service

            val objResponse = objEnvelope.response as SoapObject
            val objNewDataSet = objResponse.getProperty("objDT") as SoapObject

            for (i in 0..objNewDataSet.propertyCount -1) {
                val objLoop = objNewDataSet.getProperty(i) as SoapObject

                val strMessage = if (objLoop.getProperty("Message") != null && objLoop.getProperty("Message").toString() != "anyType{}") objLoop.getProperty("Message").toString() else ""
                val strChatID = if (objLoop.getProperty("ChatID") != null && objLoop.getProperty("ChatID").toString() != "anyType{}") objLoop.getProperty("ChatID").toString() else ""

                chatList.add(ObjSuggestion(strMessage, strChatID))
            }
        } catch (e: Exception) {
            // Unlike most SOAP calls here, the failure is also recorded with Crashlytics before
            // logging.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "getPredefineChatList:" + e.message)
        }

        return chatList
    }

    fun getMonthlyReport(mContext: Context,strDriverRECID : String, date: String,listener: MonthlyReportListener) {
        // Runs asynchronously. The method returns at once, and exactly one of onResponse,
        // onResponseWithError or onError is called later.
        val endpoint = ClsCommonUtilities.MAIN_API_ADDRESS + "request_monthly_report.aspx"
        val monthlyReport = ResponseMonthlyReport()

        val objListener = Response.Listener<String> {
            try {
                val objResponse = JSONObject(it)

                // Reading status with the index operator throws JSONException when the key is
                // absent, and the catch reports that as onResponseWithError("Error").
                if (objResponse["status"].toString() == "1") {
                    monthlyReport.apply {
                        // Every field is required. One missing key throws, and the listener then
                        // gets onResponseWithError. A JSON null becomes the text "null".
                        totalFare = objResponse["totalFare"].toString()
                        totalTips = objResponse["totalTips"].toString()
                        totalIncentive = objResponse["totalIncentive"].toString()
                        totalMiscellaneous = objResponse["totalMiscellaneous"].toString()
                        totalCreditCharge = objResponse["totalCreditCharge"].toString()
                        totalAdjustment = objResponse["totalAdjustment"].toString()
                        totalRentalFee = objResponse["totalRentalFee"].toString()
                        totalDeduction = objResponse["totalDeduction"].toString()
                        totalEarning = objResponse["totalEarning"].toString()
                        totalEarningBal = objResponse["totalEarningBal"].toString()
                        totalTrips = objResponse["totalTrips"].toString()
                        driverName = objResponse["driverName"].toString()
                        newIC = objResponse["newIC"].toString()
                        taxiNo = objResponse["taxiNo"].toString()
                        bankName = objResponse["bankName"].toString()
                        bankAccount = objResponse["bankAccount"].toString()
                        vehicleModel = objResponse["vehicleModel"].toString()
                        driverImage = objResponse["driverImage"].toString()
                    }

                    listener.onResponse(monthlyReport)
                } else {
                    // A non-"1" status passes errMessage through, or "Error" when the reply has
                    // none.
                    listener.onResponseWithError(if (objResponse.has("errMessage")) objResponse["errMessage"].toString() else "Error")
                }
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
                listener.onResponseWithError("Error")
            }
        }

        // Network and HTTP errors reach onError with the VolleyError after being recorded with
        // Crashlytics.
        val objErrorListener = Response.ErrorListener {
            FirebaseCrashlytics.getInstance().recordException(it)
            listener.onError(it)
        }

        // getParams supplies the form-encoded POST body when Volley builds the request.
        val objRequest = object : StringRequest(Request.Method.POST, endpoint, objListener, objErrorListener) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["strAuthToken"] = "YOUR_AUTH_TOKEN"
                params["strDriverRECID"] = strDriverRECID
                params["date"] = date
                return params
            }
        }

        // Every call uses the shared request queue.
        val objQueue = getRequestQueue(mContext)

        // add returns at once. The listeners run later on Volley's delivery thread, which by
        // default is the main thread.
        objQueue.add(objRequest)
    }

    fun getWeeklyReport(mContext: Context,strDriverRECID: String, date: String,listener : WeeklyReportListener) {
        // The list is built inside the listener and handed over whole, so callers never see a
        // partial list from this method.
        val endpoint = ClsCommonUtilities.MAIN_API_ADDRESS + "request_weekly_report.aspx"
        val weeklyList = ArrayList<ResponseWeeklyReport>()

        val objListener = Response.Listener<String> {
            try {
                val objResponse = JSONObject(it)

                if (objResponse["status"].toString() == "1") {
                    // isNull is true for a missing or null weekly key, and onResponse then still
                    // runs with an empty list.
                    if (!objResponse.isNull("weekly")) {
                        val objArray = objResponse.getJSONArray("weekly")
                        val size = objArray.length()

                        for (i in 0 until size) {
                            val objWeeklyLoop = objArray.getJSONObject(i)
                            val objWeekly = ResponseWeeklyReport().apply {
                                // Every key in a weekly entry is required. One missing key sends
                                // onResponseWithError and drops the whole list.
                                reportDateRange = objWeeklyLoop["reportDate"].toString()
                                tripsOnMonday = objWeeklyLoop["mon"].toString()
                                tripsOnTuesday = objWeeklyLoop["tue"].toString()
                                tripsOnWednesday = objWeeklyLoop["wed"].toString()
                                tripsOnThursday = objWeeklyLoop["thu"].toString()
                                tripsOnFriday = objWeeklyLoop["fri"].toString()
                                tripsOnSaturday = objWeeklyLoop["sat"].toString()
                                tripsOnSunday = objWeeklyLoop["sun"].toString()
                                noOfWeek = objWeeklyLoop["noOfWeek"].toString()
                                totalEarning = objWeeklyLoop["noOfWeek"].toString()
                                totalEarning = objWeeklyLoop["totalEarning"].toString()
                                totalFare = objWeeklyLoop["totalFare"].toString()
                                totalTips = objWeeklyLoop["totalTips"].toString()
                                totalTrips = objWeeklyLoop["totalTrips"].toString()
                                totalIncentive = objWeeklyLoop["totalIncentive"].toString()
                            }

                            weeklyList.add(objWeekly)
                        }
                    }

                    listener.onResponse(weeklyList)
                }
                else {
                    listener.onResponseWithError(if (objResponse.has("errMessage")) objResponse["errMessage"].toString() else "Error")
                }
            } catch (e : JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
                listener.onResponseWithError("Error")
            }
        }

        val objErrorListener = Response.ErrorListener {
            FirebaseCrashlytics.getInstance().recordException(it)
            listener.onError(it)
        }

        val objRequest = object : StringRequest(Request.Method.POST, endpoint, objListener, objErrorListener) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["strAuthToken"] = "YOUR_AUTH_TOKEN"
                params["strDriverRECID"] = strDriverRECID
                params["date"] = date
                return params
            }
        }

        val objQueue = getRequestQueue(mContext)

        objQueue.add(objRequest)
    }

    // Web service calls for history statements, rental information and payment, ewallet payment,
    // delivery photo upload and ads keys. Each call builds a Volley request whose listeners parse the JSON reply.

    companion object {
        /**
         * Sent as OperationID by every form request below, while the two report calls send
         * strAuthToken instead.
         */
        private val operationID: String = "YOUR_OPERATION_ID"

        @Volatile
        private var requestQueue: RequestQueue? = null

        /**
         * Synchronized so that two first calls cannot both create a queue. The queue is built from
         * the application context, so it does not keep an activity alive.
         */
        @Synchronized
        private fun getRequestQueue(context: Context): RequestQueue {
            return requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
        }
    }

    fun sendHistoryStatement(mContext: Context, strDriverRECID: String, date: String, responseListener: ResponseListener) {
        // Asks the server to send the monthly statement. onResponse always gets "1", and a non-"1"
        // status gives errMessage or "".
        val url = ClsCommonUtilities.MAIN_API_ADDRESS + "send_monthly_report.aspx"
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if(obj.get("status").toString() == "1"){
                    responseListener.onResponse("1")
                }else{
                    responseListener.onResponseWithError(if(obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // Malformed JSON is only recorded with Crashlytics, so the listener then gets no
                // callback at all.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            responseListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, url, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["DriverRECID"] = strDriverRECID
                params["Date"] = date
                return params
            }
        }
        // Each call adds its request to the shared request queue.
        getRequestQueue(mContext).add(oRequest)
    }

    fun requestRentalInfo(mContext: Context, strDriverRECID: String, taxiNo: String, totalday: String, rentalListener: RentalInfoListener) {
        // Fetches rental payment details for the number of days given. Both branches fill
        // ResponseRentalInfo, but only the success branch adds payment methods.
        val url = ClsCommonUtilities.MAIN_API_ADDRESS + "request_rental_payment.aspx"
        val rentalInfo = ResponseRentalInfo()
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    // rentalStatus is true only for the integer 1; getInt also accepts numeric
                    // text such as "1".
                    rentalInfo.rentalStatus = obj.getInt("rentalStatus") == 1
                    rentalInfo.icNo = obj.get("icNo").toString()
                    rentalInfo.totalAmount = obj.get("totalAmount").toString()
                    rentalInfo.totalDay = obj.get("totalDay").toString()
                    rentalInfo.dayRate = obj.get("dayRate").toString()
                    rentalInfo.refNo = obj.get("refNo").toString()
                    val paymentTypeList = obj.getJSONArray("paymentTypeList")
                    val arrPaymentMethod = ArrayList<ObjPaymentMethod>()
                    for (i in 0 until paymentTypeList.length()) {
                        val o = paymentTypeList.getJSONObject(i)
                        val pMethod = ObjPaymentMethod()
                        // getBoolean accepts true and false or their string forms. Any other value
                        // throws and ends the parse with no callback.
                        pMethod.enable = o.getBoolean("IsEnable")
                        pMethod.paymentmethod = o.getString("PaymentType")
                        arrPaymentMethod.add(pMethod)
                    }
                    rentalInfo.paymentMethods = arrPaymentMethod
                    rentalListener.onResponse(rentalInfo)
                } else {
                    // The error branch still reads rentalStatus, icNo, amounts and refNo. An error
                    // reply without them ends in the catch, and the listener gets no callback.
                    rentalInfo.message = if (obj.has("errMessage")) obj.get("errMessage").toString() else "Error"
                    rentalInfo.rentalStatus = obj.getInt("rentalStatus") == 1
                    rentalInfo.icNo = obj.get("icNo").toString()
                    rentalInfo.totalAmount = obj.get("totalAmount").toString()
                    rentalInfo.totalDay = obj.get("totalDay").toString()
                    rentalInfo.dayRate = obj.get("dayRate").toString()
                    rentalInfo.refNo = obj.get("refNo").toString()
                    rentalListener.onResponseWithError(rentalInfo)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            rentalListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, url, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["DriverRECID"] = strDriverRECID
                params["TaxiNo"] = taxiNo
                params["TotalDay"] = totalday
                return params
            }
        }
        getRequestQueue(mContext).add(oRequest)
    }

    fun requestPayRental(mContext: Context, strDriverRECID: String, refNo: String, paymentType: String, taxiNo: String, payRentalListener: PayRentalListener) {
        // Requests payment details for a rental reference. Every key below is required on success;
        // a missing one ends in the catch with no callback.
        val requestUrl = ClsCommonUtilities.MAIN_API_ADDRESS + "request_rental_payment_details.aspx"
        val requestPayRental = ResponseRequestPayRental()
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    // status is stored as the text "1", since this branch runs only for that
                    // value.
                    requestPayRental.status = obj.get("status").toString()
                    requestPayRental.orderId = obj.get("orderId").toString()
                    requestPayRental.totalAmtWithGST = obj.get("totalAmtWithGST").toString()
                    requestPayRental.totalGST = obj.get("totalGST").toString()
                    requestPayRental.totalServiceCharge = obj.get("totalServiceCharge").toString()
                    requestPayRental.grandTotal = obj.get("grandTotal").toString()
                    requestPayRental.molUserName = obj.get("MOLUserName").toString()
                    requestPayRental.molPassword = obj.get("MOLPassword").toString()
                    requestPayRental.molMerchantID = obj.get("MOLMerchantID").toString()
                    requestPayRental.molAppName = obj.get("MOLAppName").toString()
                    requestPayRental.molCurrency = obj.get("MOLCurrency").toString()
                    requestPayRental.molCountry = obj.get("MOLCountry").toString()
                    requestPayRental.molVerifyKey = obj.get("MOLVerifyKey").toString()
                    requestPayRental.molBillName = obj.get("MOLBillName").toString()
                    requestPayRental.molBillDesc = obj.get("MOLBillDesc").toString()
                    requestPayRental.driverEmail = obj.get("DriverEmail").toString()
                    requestPayRental.totalAmt = obj.get("TotalAmt").toString()
                    requestPayRental.paymentCode = obj.get("PaymentCode").toString()
                    requestPayRental.driverName = obj.get("DriverName").toString()
                    requestPayRental.backendURL = obj.get("BackendURL").toString()
                    requestPayRental.returnURL = obj.get("ReturnURL").toString()
                    requestPayRental.gstLabel = obj.get("GSTLabel").toString()
                    payRentalListener.onResponse(requestPayRental)
                } else {
                    payRentalListener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            payRentalListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, requestUrl, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["TaxiNo"] = taxiNo
                params["DriverRECID"] = strDriverRECID
                params["RefNo"] = refNo
                params["PaymentType"] = paymentType
                return params
            }
        }
        getRequestQueue(mContext).add(oRequest)
    }

    fun payRentalEzWallet(mContext: Context, strDriverRECID: String, orderid: String , responseListener: ResponseListener) {
        // Pays a rental order from the wallet. onResponse gets "1", and errors pass errMessage or
        // "".
        val requestUrl = ClsCommonUtilities.MAIN_API_ADDRESS + "rental_payment_ezWallet.aspx"
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    responseListener.onResponse("1")
                } else {
                    responseListener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                // There is no printStackTrace here; malformed JSON is only recorded, and no
                // callback follows.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            responseListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, requestUrl, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["DriverRECID"] = strDriverRECID
                params["OrderID"] = orderid
                return params
            }
        }
        getRequestQueue(mContext).add(oRequest)
    }

    fun uploadDeliveryPhoto(mContext: Context, orderId: String, image: String, seqNo: String, responseListener: ResponseListener){
        // Uploads one delivery photo for an order, identified by its sequence number.
        val requestUrl = ClsCommonUtilities.MAIN_API_ADDRESS + "driver_upload_delivery_photo.aspx"
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    responseListener.onResponse("1")
                } else {
                    responseListener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            responseListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, requestUrl, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["OrderID"] = orderId
                // The image goes as a single form field string, in whatever encoding the caller
                // prepared.
                params["Image"] = image
                params["SeqNo"] = seqNo
                return params
            }
        }
        getRequestQueue(mContext).add(oRequest)
    }

    fun requestAdsKeys(mContext: Context, listener: RequestAdsKeyListener){
        // A fixed operation name, sent with the operation id.
        val operationName = "EvbeRia"
        val url = ClsCommonUtilities.MAIN_API_ADDRESS + "request_ads_key.aspx"
        val responseAdsKey = ResponseAdsKey()
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    responseAdsKey.status = obj.getString("status")
                    responseAdsKey.projectKey = obj.getString("projectKey")
                    // errMessage is read with getString even on success, so a success reply
                    // without it ends in the catch with no callback.
                    responseAdsKey.errMessage = obj.getString("errMessage")
                    val googleAdsKeyArr = obj.getJSONArray("googleAdsKey")
                    for (i in 0 until googleAdsKeyArr.length()){
                        val googleAdsKey = GoogleAdsKey()
                        val googleAdsKeysObj = googleAdsKeyArr.getJSONObject(i)
                        googleAdsKey.key = googleAdsKeysObj.getString("key")
                        googleAdsKey.counterNo = googleAdsKeysObj.getString("counterNo")
                        googleAdsKey.status = googleAdsKeysObj.getBoolean("status")
                        // Keys are appended to responseAdsKey.googleAdsKey in reply order. Any key
                        // entry missing key, counterNo or status stops the parse before
                        // onResponse.
                        responseAdsKey.googleAdsKey.add(googleAdsKey)
                    }
                    listener.onResponse(responseAdsKey)
                } else {
                    listener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Log.e("requestAdsKeys", e.message.toString())
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            Log.e("requestAdsKeys", error.message.toString())
            FirebaseCrashlytics.getInstance().recordException(error)
            listener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, url, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["OperationName"] = operationName
                return params
            }
        }
        // Like every Volley call here, it returns before the reply arrives.
        getRequestQueue(mContext).add(oRequest)
    }
}
