package my.com.evberia.cls

import android.util.Log
import my.com.evberia.obj.ObjProfile
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE
import java.util.Locale

/**
 * Each call builds its own request, envelope and transport and blocks until the HTTP exchange
 * ends, so callers must stay off the Android main thread. The two fields below keep values from
 * the last successful login on this instance.
 */
class ClsWebService {

    private val NAMESPACE = "http://tempuri.org/"

    private var distanceWithin: String? = null
    private var strCashBalance: String? = null

    /**
     * Returns a profile filled only when strReturn is "1". On any failure it returns the profile
     * as far as it was filled, and the error is only logged.
     */
    fun taxiLoginRequest(strImei: String?, strLongitude: String?, strLatitude: String?,
                         strDeviceName: String?, strPlatform: String?, strUUID: String?,
                         strVersion: String?, strState: String?, strIP: String?,
                         strAppVersion: String?, strPassKey: String?, strIsAutoLogin:String?, strRegID:String?,
                         strVehicleColor:String?, strBankAccountName:String?): ObjProfile {

        val METHOD_NAME = "TaxiLoginRequestByImei"
        // The namespace already ends in a slash, so the action is the namespace and the method
        // name joined with nothing between them.
        val SOAP_ACTION = NAMESPACE + METHOD_NAME
        val request = SoapObject(NAMESPACE, METHOD_NAME)

        val drv = ObjProfile()
        var property = PropertyInfo()

        // Properties are serialized in the order they are added. The auth token therefore always
        // goes first.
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
        // The server reads this value under the name strRegKey. The wire name must match the
        // service even though the Kotlin parameter is strRegID.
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

        // SOAP 1.1 envelope. The dotNet flag makes ksoap2 format the body the way .NET ASMX
        // services expect.
        val soapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope.dotNet = true
        soapEnvelope.setOutputSoapObject(request)

        // The endpoint comes from ClsCommonUtilities, and a new transport is made for every call.
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope)

            // A SOAP fault, a cast failure or a missing property throws here or below. Because
            // parsing runs inside the try, fields read before the throw stay set and ret may
            // already be "1".
            val response = soapEnvelope.response as SoapObject
            drv.ret = response.getProperty("strReturn").toString()

            // "anyType{}" is how ksoap2 renders an empty element
            if (drv.ret == "1") {

                // Only properties guarded by hasProperty may be missing from the reply. In ksoap2,
                // getProperty on an absent name throws, which would end parsing at that field.
                if (response.hasProperty("strTaxiNo")) {
                    if ((response.getProperty("strTaxiNo").toString() != "anyType{}")) {
                        drv.taxiNo = response.getProperty("strTaxiNo").toString()
                    }
                }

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
                    drv.noLimitToken = response.getProperty("strIsNoLimitToken").toString()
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

                // Only the exact text "false" gives false. An empty element ("anyType{}"), "False"
                // or any other text all give true.
                drv.newDeviceKey = response.getProperty("blnNewDeviceKey").toString() != "false"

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
                    drv.monthlyCreditBal = response.getProperty("strTopUpCreditBal").toString()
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

                // Stored on this instance, not on the returned profile. A later call on the same
                // instance still sees it.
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

                // The balance goes both to this instance and to the profile's wallet balance.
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

                if (response.getProperty("intDropOffCount").toString() != "anyType{}") {
                    // Non-numeric text makes parseInt throw. The outer catch then skips every
                    // field after this one, and so does toInt further down.
                    drv.dropOffCount =
                         Integer.parseInt(response.getProperty("intDropOffCount").toString())
                }

                if (response.hasProperty("blnIsPrivate")) {
                    if (response.getProperty("blnIsPrivate").toString() != "anyType{}") {
                        drv.isPrivate =
                            response.getProperty("blnIsPrivate").toString().uppercase(Locale.getDefault()) == "TRUE"
                    }
                }

                if (response.hasProperty("strVehicleColor")) {
                    if (response.getProperty("strVehicleColor").toString() != "anyType{}") {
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
                        drv.intReminderCount =
                             response.getProperty("intReminderCount").toString().toInt()

                    }
                }

                if (response.hasProperty("blnIsForceUpdate")) {
                    if (response.getProperty("blnIsForceUpdate").toString() != "anyType{}") {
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
            // Failures are swallowed, so callers must judge success from the returned profile. A
            // parse failure after strReturn was read still shows ret = "1".
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return drv
    }

    /**
     * Returns the raw response text. Any exception returns "0", so a server reply of "0" and a
     * transport failure look the same to the caller.
     */
    fun taxiCreateSOS(strTaxiNo: String?, strLoginID: String?, strAddress: String?,
                      strMessage: String?, strLongitude: String?, strLatitude: String?,
                      strDeviceName: String?, strPlatform: String?,
                      strUUID: String?, strVersion: String?): String {

        val METHOD_NAME = "TaxiSOSCreate2"
        val SOAP_ACTION = NAMESPACE + METHOD_NAME
        val request = SoapObject(NAMESPACE, METHOD_NAME)

        // "0" is also the result if the call never completes.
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
            // The whole response is taken as text without being checked.
            respText = soapEnvelope.response.toString()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
            respText = "0"
        }

        return respText
    }

}
