package my.com.evberia.cls

import android.util.Log
import my.com.evberia.obj.ObjWebServiceReturn
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Wraps the SOAP calls the driver app makes. Every method blocks on HTTP, so on Android it has to
 * run off the main thread.
 */
class ClsWebService {

    /**
     * Reports a drop-off with fare, toll and payment type. value1 carries strReturn. value2 and
     * value3 both carry strOrderRECID, value4 carries strStatus and value5 carries strMessage,
     * filled only when strReturn is "1".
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
        // The method name must match the one in the SOAPAction on the call below, or the service
        // will not dispatch the request.
        val request = SoapObject("http://tempuri.org/", "TaxiBookingDropOff4")
        pi = PropertyInfo()
        // ksoap2 writes properties in the order they are added, so reordering these blocks changes
        // the request XML.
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
        // Makes ksoap2 serialize parameters in the form .NET ASMX services expect.
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val httpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransport.call("http://tempuri.org/TaxiBookingDropOff4", envelope)
            // A SOAP fault or a response that is not a SoapObject throws here and lands in the
            // catch below.
            val result = envelope.response as SoapObject
            // A null strReturn is recorded as "0", the same code the other methods use for
            // failure.
            if (result.getProperty("strReturn") == null) {
                owsr.setValue1("0")
            } else {
                owsr.setValue1(result.getProperty("strReturn").toString())
            }
            // The remaining fields are copied only on "1". On any other code, only value1 is set.
            if (result.getProperty("strReturn").toString() == "1") {
                // ksoap2 prints an empty element as "anyType{}". Skipping it leaves the field at
                // its default instead of storing that text.
                if (result.getProperty("strOrderRECID").toString() != "anyType{}") {
                    owsr.setValue2(result.getProperty("strOrderRECID").toString())
                }
                if (result.getProperty("strOrderRECID").toString() != "anyType{}") {
                    owsr.setValue3(result.getProperty("strOrderRECID").toString())
                }
                // strStatus is checked for presence first because getProperty throws on an absent
                // name. The other fields are read without this check.
                if (result.hasProperty("strStatus")) {
                    if (result.getProperty("strStatus").toString() != "anyType{}") {
                        owsr.setValue4(result.getProperty("strStatus").toString())
                    }
                }
                if (result.getProperty("strMessage").toString() != "anyType{}") {
                    owsr.setValue5(result.getProperty("strMessage").toString())
                }
            }
        } catch (e: Exception) {
            // Network errors, faults and casting errors are only logged, so the caller sees
            // whatever was set before the failure. Concatenating with "" keeps a null message from
            // reaching Log.e; it logs "null".
            Log.e(javaClass.simpleName, "" + e.message)
        }
        // If the exception came before value1 was set, value1 keeps ObjWebServiceReturn's own
        // default.
        return owsr
    }

    /**
     * Sends or cancels a notification for an order. value1 carries strReturn, and on "1" value2
     * carries strMsg and value3 carries strStatus.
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
        pi = PropertyInfo()
        // The wire name here is "strLogin", not "strLoginID" as in orderDropOff. It must stay as
        // the service names it.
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
        // The Int goes under a String-typed property, so the service gets it as text.
        pi.setName("strNoNotify")
        pi.setValue(intNoNotify)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        // The Boolean is sent the same way, under a String-typed property.
        pi.setName("strIsCancel")
        pi.setValue(blnIsCancel)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        // strDriverNotifyNo goes out under the name strDriverRequestNo.
        pi.setName("strDriverRequestNo")
        pi.setValue(strDriverNotifyNo)
        pi.setType(String::class.java)
        request.addProperty(pi)
        pi = PropertyInfo()
        // The cancel reason goes out under the name strDriverRequestRemarks.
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
            // A null strReturn becomes "0", as in orderDropOff.
            if (result.getProperty("strReturn") == null) {
                owsr.setValue1("0")
            } else {
                owsr.setValue1(result.getProperty("strReturn").toString())
            }
            // strMsg and strStatus are read only on "1", and "anyType{}" (an empty element) leaves
            // them unset.
            if (result.getProperty("strReturn").toString() == "1") {
                if (result.getProperty("strMsg").toString() != "anyType{}") {
                    owsr.setValue2(result.getProperty("strMsg").toString())
                }
                if (result.getProperty("strStatus").toString() != "anyType{}") {
                    owsr.setValue3(result.getProperty("strStatus").toString())
                }
            }
        } catch (e: Exception) {
            // Failures are logged only, so the returned object may be partly filled.
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return owsr
    }

    /**
     * Marks a notification as read and returns the raw strReturn text. It returns "0" if the call
     * or parsing fails.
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
        // Starts at "0" so a failed call returns the same code as a server-side failure.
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
        // The wire name here is "strLogin", as in sendNotification.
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
            // Any returned value is passed through as text, with no check against "1".
            strReturn = result.getProperty("strReturn").toString()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return strReturn
    }

    /**
     * Logs that the driver read an order, together with the estimates and display settings. It
     * returns strReturn as text, or "" if the call fails.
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
        // Starts at "" rather than "0", so callers of this method must treat an empty string as
        // failure.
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
            // The value is passed on unchanged. An empty element would come back as "anyType{}".
            strReturn = result.getProperty("strReturn").toString()
        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }
        return strReturn
    }
}
