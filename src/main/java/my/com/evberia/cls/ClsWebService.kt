package my.com.evberia.cls

import android.app.Activity
import android.util.Log
import my.com.evberia.Global
import my.com.evberia.activity.IMapsActivity
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjPaymentType
import my.com.evberia.obj.ObjSOS
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class ClsWebService {
    private var strCashBalance: String? = null
    private var strTopupCreditBal: String? = null
    private var strMonthlyCreditBal: String? = null
    private var strRewardCreditBal: String? = null
    private var strRewardPoint: String? = null
    private var strDriverStatus: String? = null
    private var strTotalNews: String? = null
    var strCredit: String? = null
    private var global: Global? = null
    private var currentClass: String? = null
    private var currentActivity: Activity? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    private var mapsActivity: IMapsActivity? = null
    private var SOSList: ArrayList<ObjSOS>? = null
    private var mustPickDistance = 0
    private var blnCreatedDialog = true
    var distanceWithin: String? = null
    var totalAdvanceBooking: String? = null
    @get:JvmName("isBidOrder")
    @set:JvmName("setBidOrder")
    var blnIsBidOrder = false


    var strTotalAcceptance = "0"
    var strTotalRating = "0.0"

    var isLowCredit = false

    var strWeeklyTrip = "0"
    var mAlarm: ClsAlarmService? = null

    /**
     * Fetches the payment types for one order. The network call is blocking, so on Android it must
     * run off the main thread. On the main thread the platform throws, the catch below swallows
     * it, and the result is an empty list. An empty result therefore covers failure, a non-"1"
     * reply and an order with no payment types alike.
     */
    fun requestPaymentType(strOrderRECID: String?): ArrayList<ObjPaymentType> {
        val webMethName = "TaxiGetOrderPaymentType3"
        val request = SoapObject("http://tempuri.org/", webMethName)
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

        // dotNet = true makes ksoap2 encode the parameters the way a .NET ASMX service expects;
        // without it the server sees them as missing.
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true

        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            // The SOAPAction header is the namespace plus the method name and must match the name
            // given to the request object.
            androidHttpTransport.call("http://tempuri.org/" + webMethName, envelope)

            val response = envelope.getResponse() as SoapObject
            val strReturn = response.getProperty("strReturn").toString()

            // Only "1" is treated as success; any other code leaves the list empty.
            if (strReturn == "1") {
                // The table arrives as a .NET DataSet diffgram, so the rows sit under objDT, then
                // diffgram, then NewDataSet. If any level is missing, the cast or lookup fails
                // before a row is added, and the catch returns the empty list.
                val objDT = response.getProperty("objDT") as SoapObject
                val diffgram = objDT.getProperty("diffgram") as SoapObject
                val newDataSet = diffgram.getProperty("NewDataSet") as SoapObject
                val nRowCount = newDataSet.getPropertyCount()

                for (i in 0..<nRowCount) {
                    val eossDataRow = newDataSet.getProperty(i) as SoapObject
                    val strPaymentType = eossDataRow.getProperty("PaymentType").toString()
                    val strPaymentName = eossDataRow.getProperty("Title").toString()
                    // ksoap2 renders an empty or nil element as the text "anyType{}"; that is
                    // mapped to "" so callers never see it as a link.
                    val strPaymentURL: String =
                        if (eossDataRow.getProperty("PaymentLink").toString() != "anyType{}") eossDataRow.getProperty(
                            "PaymentLink"
                        ).toString() else ""
                    // The comparison ignores case, and any value other than "true" counts as
                    // false.
                    val strScanQR = eossDataRow.getProperty("ScanQR").toString().uppercase()
                    val blnScanQR = strScanQR == "TRUE"
                    val strImgURL = eossDataRow.getProperty("ImgURL").toString()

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
            Log.e(this.javaClass.simpleName, "" + e.message)
        }

        // Never null; callers only need to check for an empty list.
        return objPaymentType
    }

    /**
     * Submits a wallet payment for an order. Every argument is sent as a string element whose name
     * must match the server's parameter name exactly. A null result means the call or the reply
     * parsing threw. A non-null result always carries strReturn, and carries an error message only
     * when the server sent a non-empty one.
     */
    fun passWalletPay(
        strOrderRECID: String?, strDriverRECID: String?,
        strAmount: String?,
        strRemarks: String?,
        strBarcode: String?,
        strProdDesc: String?,
        strLoginId: String?,
        strLongitude: String?,
        strLatitude: String?,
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
        // Starts non-null and is set to null only in the catch, which keeps the !! below from
        // failing.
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

        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true

        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + webMethName, envelope)

            val response = envelope.getResponse() as SoapObject
            ret_value!!.setStrReturn(response.getProperty("strReturn").toString())

            // "anyType{}" marks an empty strErrMessage, so the message is left unset instead of
            // being stored as that literal.
            if (response.getProperty("strErrMessage").toString() != "anyType{}") {
                ret_value.setErrMsg(response.getProperty("strErrMessage").toString())
            }
        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
            // A null return tells the caller no server reply was obtained, as distinct from a
            // reply carrying an error code.
            ret_value = null
        }

        return ret_value
    }
}
