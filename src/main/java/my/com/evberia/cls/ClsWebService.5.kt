package my.com.evberia.cls

import android.content.Context
import android.util.Log
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.DialogHelper
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

// SOAP web service calls for the driver's taxi bookings.
class ClsWebService {

    /**
     * Must be set before checkTaxiOrderStatus matches a status code, because it is dereferenced
     * there with !!.
     */
    private var global: Global? = null
    /**
     * Status code read by checkTaxiOrderStatus. "M", "I" and "X" each show a close-app message;
     * null or any other value shows nothing.
     */
    private var strDriverStatus: String? = null
    /**
     * Starts true. It is set to false whenever checkTaxiOrderStatus shows a dialog, and nothing in
     * this class sets it back to true.
     */
    private var blnCreatedDialog: Boolean = true

    // Shows a close-app message when the driver account is suspended, inactive or not registered.
    private fun checkTaxiOrderStatus(context: Context) {
        // Each matched branch clears blnCreatedDialog before showing its dialog. The "X" branch
        // uses the not-registered strings for both title and message, while the others share
        // unable_proceed_title.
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
     * Declines an order and returns the server's strReturn text. It returns "" if the call, the
     * response cast or the property lookup throws. Exceptions are only logged and never rethrown,
     * so "" cannot be told apart from a server that returned an empty value.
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
        // Properties are serialized in the order they are added, so this sequence sets the element
        // order in the request body.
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
        // This is ksoap2's .NET mode. The service binds parameters by element name in the
        // operation namespace, so every property name below must match the server's parameter name
        // exactly.
        soapEnvelope1.dotNet = true
        soapEnvelope1.setOutputSoapObject(soapRequest)
        // Every operation targets the single endpoint ClsCommonUtilities.SOAP_ADDRESS, with a new
        // transport created per call and none reused.
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            // This is a blocking HTTP call. On the Android main thread it throws
            // NetworkOnMainThreadException, which the catch below swallows, so a caller on that
            // thread silently gets the empty result. Callers must run these methods on a
            // background thread.
            httpTransportSE.call(SOAP_ACTION, soapEnvelope1)
            // The cast throws if the response is a primitive rather than a complex object. The
            // catch treats that the same as a network failure, so strReturn stays "".
            val soapResult = soapEnvelope1.getResponse() as SoapObject
            strReturn = soapResult.getProperty("strReturn").toString()
        } catch (e1: Exception) {
            // e1.message may be null. Concatenating it with "" logs the text "null" instead of
            // passing null to Log.e.
            Log.e(ClsWebService::class.java.simpleName, "" + e1.message)
        }
        return strReturn
    }

    /**
     * Confirms an order. Result slots: value1 is strReturn, or "0" if it is absent. Only when
     * value1 is "1": value2 is strOrderRECID, value3 is strMessage, value4 is strTotalTimeBal and
     * value5 is strStatus. Callers read these by slot number, so reordering the assignments
     * changes what callers see. On any exception owsr is returned as constructed.
     */
    fun confirmOrder(strOrderRECID: String?,strLoginID: String?,strLongitude: String?,strLatitude: String?,strDeviceName: String?,strPlatform: String?,strUUID: String?,strVersion: String?,strCity: String?,strState: String?,strTaxiNo: String?,strDriverRECID: String?,strEstDistance: String?,strEstTime: String?,strEstDistance2: String?,strEstTime2: String?,): ObjWebServiceReturn {
        val owsr = ObjWebServiceReturn()
        // The operation name ends in "2", so the SOAP action, the operation name and the response
        // fields read below must all refer to that same operation.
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
		// The driver record id is sent after the taxi number here. The server matches by name, so
		// this order only affects the serialized layout.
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
        // The envelope uses SOAP 1.1, which HttpTransportSE sends with the SOAPAction header built
        // from SOAP_ACTION.
        val soapEnvelope1 = SoapSerializationEnvelope(SoapEnvelope.VER11)
        soapEnvelope1.dotNet = true
        soapEnvelope1.setOutputSoapObject(soapRequest)
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)
        try {
            httpTransportSE.call(SOAP_ACTION, soapEnvelope1)
            val soapResult = soapEnvelope1.getResponse() as SoapObject
            // A missing strReturn is stored as "0". Only the exact string "1" fills value2 to
            // value5; any other code leaves them at their constructed values.
            if (soapResult.getProperty("strReturn")==null) owsr.value1="0" else owsr.value1=soapResult.getProperty("strReturn").toString()
			if (soapResult.getProperty("strReturn").toString()=="1"){
				// ksoap2 renders an empty or nil response element as the text "anyType{}". This
				// check keeps the slot at its constructed value instead of storing that literal.
				if (soapResult.getProperty("strOrderRECID").toString()!="anyType{}") owsr.value2 = soapResult.getProperty("strOrderRECID").toString()
				if (soapResult.getProperty("strMessage").toString()!="anyType{}") owsr.value3 = soapResult.getProperty("strMessage").toString()
				if (soapResult.getProperty("strTotalTimeBal").toString()!="anyType{}") owsr.value4 = soapResult.getProperty("strTotalTimeBal").toString()
				if (soapResult.getProperty("strStatus").toString()!="anyType{}") owsr.value5 = soapResult.getProperty("strStatus").toString()
			}
        } catch (e1: Exception) {Log.e(ClsWebService::class.java.simpleName, "" + e1.message)}
		return owsr
    }

    /**
     * Fetches an order's status. value1 is strReturn, or "0" if absent. When it is "1": value2 is
     * strErrMsg, value3 strStatus, value4 strLogStatus, value5 strOrderID, value6
     * strDateConfirmed, value7 strTaxiNo and value8 strRadioCode. On any exception owsr is
     * returned as constructed.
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
            // The null check covers a missing strReturn. The comparison on the next line reads the
            // property again and relies on the catch if that read throws.
            if (soapResult.getProperty("strReturn")==null) owsr.value1="0" else owsr.value1=soapResult.getProperty("strReturn").toString()
            // As in confirmOrder, value2 to value8 are filled only when strReturn is exactly "1".
            // Any other code leaves them untouched.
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
     * Records pickup for an order. value1 is strReturn, or "0" if absent; value2 is strOrderRECID
     * only when value1 is "1". On any exception owsr is returned as constructed.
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
            // strOrderRECID is copied only when strReturn is "1" and the element is not empty.
            if (soapResult.getProperty("strReturn").toString()=="1"){
                if (soapResult.getProperty("strOrderRECID").toString()!="anyType{}") owsr.value2 = soapResult.getProperty("strOrderRECID").toString()
            }
        } catch (e1: Exception) {Log.e(ClsWebService::class.java.simpleName, "" + e1.message)}
        return owsr
    }

}
