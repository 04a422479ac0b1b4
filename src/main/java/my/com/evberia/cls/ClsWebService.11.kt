package my.com.evberia.cls

import android.util.Log
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjReferralDetail
import my.com.evberia.obj.ObjReminder
import my.com.evberia.obj.ObjTaxiServices
import my.com.evberia.obj.ObjWebServiceReturn
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Each method makes one blocking SOAP call and never throws. Failures are logged and turned into a
 * default result. Call these methods off the main thread: Android rejects network access there,
 * and the exception would only show up as that default result.
 */
class ClsWebService {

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
            strOrderRECID: String,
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

        // dotNet makes ksoap2 write the request in the form a .NET service expects. Every method
        // here sets it the same way.
        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            // The SOAPAction must equal the namespace plus the method name given to the
            // SoapObject. If one is renamed, the other must change with it.
            objHTTP.call("http://tempuri.org/DriverRate2", objSoapEnvelope)
            var objResult = objSoapEnvelope.response

            // The cast and getProperty throw if the response is not an object or lacks strReturn.
            // Both cases land in the catch and yield "0".
            objReturn.setStrReturn((objResult as SoapObject).getProperty("strReturn").toString())
        } catch (ex: Exception) {
            // Transport, cast and missing-property failures all become "0", the same value the
            // server returns for an error. Callers cannot tell them apart.
            objReturn.setStrReturn("0")
            // The "" prefix keeps the argument a String even when the message is null, in which
            // case "null" is logged.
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
            strDriverRECID: String,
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

        objPI = PropertyInfo()
        // The value goes out under the name blnIsAvailable, not the parameter's own name.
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

            objReturn.setValue1(strReturn)

            // strErrMessage is read only when the server itself returns "0".
            if (strReturn == "0") {
                objReturn.setValue2(objResult.getProperty("strErrMessage").toString())
            }
        } catch (ex: Exception) {
            // After a caught exception, Value1 is "0" and Value2 is left unset. No message is
            // available to the caller.
            objReturn.setValue1("0")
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
            strOrderRECID: String,
            strPaymentType: String,
            strToll: String,
            strFare: String,
            strTips: String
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

            // As in driverRate, any failure in the call or in reading strReturn yields "0".
            objReturn.setStrReturn((objResult as SoapObject).getProperty("strReturn").toString())
        } catch (ex: Exception) {
            // Fare, toll and tip updates report failure only through "0". No error text is set.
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
    fun driverRequestReferralDetail(strDriverRECID: String): ObjReferralDetail {
        val objRequest = SoapObject("http://tempuri.org/", "GetDriverReferralDetail")
        // The object is created before the call so that it is returned even when the call fails.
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

            // ToggleShow is set only for an explicit "0". Other codes, and a caught exception,
            // return the object with no field set.
            if (strOutVal == "0") {
                objReturn.setToggleShow(true)
            }

            // A field missing from the response keeps ObjReferralDetail's own default. A field
            // that is present but empty gets "0" or "-".
            if (strOutVal == "1") {
                if (objResult.hasProperty("strTotalReferral")) {
                    // "anyType{}" is the text ksoap2 gives for an element sent with no content, so
                    // it is treated like "". Count fields such as this one fall back to "0", and
                    // text fields fall back to "-".
                    if (objResult.getProperty("strTotalReferral").toString() != "anyType{}" && objResult.getProperty("strTotalReferral").toString() != "") {
                        objReturn.setTotalReferral(objResult.getProperty("strTotalReferral").toString())
                    } else {
                        objReturn.setTotalReferral("0")
                    }
                }

                if (objResult.hasProperty("strTotalEarning")) {
                    if (objResult.getProperty("strTotalEarning").toString() != "anyType{}" && objResult.getProperty("strTotalEarning").toString() != "") {
                        objReturn.setTotalEarning(objResult.getProperty("strTotalEarning").toString())
                    } else {
                        objReturn.setTotalEarning("0")
                    }
                }

                if (objResult.hasProperty("strReferralCode")) {
                    if (objResult.getProperty("strReferralCode").toString() != "anyType{}" && objResult.getProperty("strReferralCode").toString() != "") {
                        objReturn.setReferralCode(objResult.getProperty("strReferralCode").toString())
                    } else {
                        objReturn.setReferralCode("-")
                    }
                }

                if (objResult.hasProperty("strLastUpdate")) {
                    if (objResult.getProperty("strLastUpdate").toString() != "anyType{}" && objResult.getProperty("strLastUpdate").toString() != "") {
                        objReturn.setLastUpdated(objResult.getProperty("strLastUpdate").toString())
                    } else {
                        objReturn.setLastUpdated("-")
                    }
                }

                if (objResult.hasProperty("strWeeklyTrip")) {
                    if (objResult.getProperty("strWeeklyTrip").toString() != "anyType{}" && objResult.getProperty("strWeeklyTrip").toString() != "") {
                        objReturn.setTotalTrip(objResult.getProperty("strWeeklyTrip").toString())
                    } else {
                        objReturn.setTotalTrip("-")
                    }
                }

                if (objResult.hasProperty("strWeeklyProfit")) {
                    if (objResult.getProperty("strWeeklyProfit").toString() != "anyType{}" && objResult.getProperty("strWeeklyProfit").toString() != "") {
                        objReturn.setWeeklyEarning(objResult.getProperty("strWeeklyProfit").toString())
                    } else {
                        objReturn.setWeeklyEarning("-")
                    }
                }

                if (objResult.hasProperty("strWeeklyReferral")) {
                    if (objResult.getProperty("strWeeklyReferral").toString() != "anyType{}" && objResult.getProperty("strWeeklyReferral").toString() != "") {
                        objReturn.setWeeklyReferral(objResult.getProperty("strWeeklyReferral").toString())
                    } else {
                        objReturn.setWeeklyReferral("-")
                    }
                }
            }
        } catch (ex: Exception) {
            // Any failure, including a missing strReturn, returns the object exactly as
            // constructed.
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
    fun taxiGetReminder(strDriverRECID: String, strLanguage: String): ArrayList<ObjReminder> {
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

        // The list is created before the call, so every failure path still returns a list, either
        // empty or holding the rows parsed so far.
        var objReturn : ArrayList<ObjReminder> = ArrayList<ObjReminder>()

        try {
            objHTTP.call("http://tempuri.org/TaxiGetReminder", objSoapEnvelope)
            var objResult = objSoapEnvelope.response as SoapObject

            // The result is a serialized .NET DataSet, and each child of NewDataSet is one table
            // row. If any level is absent or not a SoapObject, the cast or lookup throws and the
            // list comes back empty.
            var objDT = objResult.getProperty("objDT") as SoapObject
            var objDiffGram = objDT.getProperty("diffgram") as SoapObject
            var objNewDataSet = objDiffGram.getProperty("NewDataSet") as SoapObject

            var objRows = objNewDataSet
            var intPropertyCount = objNewDataSet.propertyCount

            // When there are zero rows, the range 0..-1 is empty and no element is read.
            for(i in 0..(intPropertyCount - 1))
            {
                var objOrder : ObjReminder = ObjReminder()
                var objReminder = objRows.getProperty(i) as SoapObject

                // Each field is copied only when present and non-empty. Otherwise ObjReminder
                // keeps its own default for it.
                if(objReminder.hasProperty("ReminderDate") && objReminder.getProperty("ReminderDate").toString() != "anyType{}")
                {
                    objOrder.setReminderDate(objReminder.getProperty("ReminderDate").toString())
                }

                if(objReminder.hasProperty("Status") && objReminder.getProperty("Status").toString() != "anyType{}")
                {
                    // toInt throws on a non-numeric Status such as "1.0". The catch then returns
                    // the reminders already added, so the list can be partial rather than empty.
                    objOrder.setStatus(objReminder.getProperty("Status").toString().toInt())
                }

                if(objReminder.hasProperty("remindertype") && objReminder.getProperty("remindertype").toString() != "anyType{}")
                {
                    objOrder.setReminderType(objReminder.getProperty("remindertype").toString())
                }

                if(objReminder.hasProperty("ReminderTitle") && objReminder.getProperty("ReminderTitle").toString() != "anyType{}")
                {
                    objOrder.setReminderTitle(objReminder.getProperty("ReminderTitle").toString())
                }

                if(objReminder.hasProperty("ReminderDesc") && objReminder.getProperty("ReminderDesc").toString() != "anyType{}")
                {
                    objOrder.setReminderDesc(objReminder.getProperty("ReminderDesc").toString())
                }

                objReturn.add(objOrder)
            }
        }
        catch (ex : Exception)
        {
            // Rows parsed before the failure stay in the returned list.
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
    fun taxiGetServices(strDriverRECID: String): ArrayList<ObjTaxiServices> {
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

        // The list is created before the call, so every failure path still returns a list, either
        // empty or holding the rows parsed so far.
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

                // Each field is copied only when present and non-empty. Otherwise ObjTaxiServices
                // keeps its own default for it.
                if(objReminder.hasProperty("TaxiProductType") && objReminder.getProperty("TaxiProductType").toString() != "anyType{}")
                {
                    objOrder.setStrTaxiTitle(objReminder.getProperty("TaxiProductType").toString())
                }

                if(objReminder.hasProperty("IsDriverEnable") && objReminder.getProperty("IsDriverEnable").toString() != "anyType{}")
                {
                    // toBoolean gives true only for "true" in any letter case. So "True" becomes
                    // true, but "1" becomes false.
                    objOrder.setDriverEnable(objReminder.getProperty("IsDriverEnable").toString().toBoolean())
                }

                if(objReminder.hasProperty("Icon") && objReminder.getProperty("Icon").toString() != "anyType{}")
                {
                    objOrder.setIcon(objReminder.getProperty("Icon").toString())
                }

                objReturn.add(objOrder)
            }
        }
        catch (ex : Exception)
        {
            // Rows parsed before the failure stay in the returned list.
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
        objPI.value = blnIsEnable
        objPI.type = String::class.java
        objRequest.addProperty(objPI)

        var objSoapEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11)

        objSoapEnvelope.dotNet = true
        objSoapEnvelope.setOutputSoapObject(objRequest)

        var objHTTP = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        // The object is created before the call so that the catch can still fill it.
        var objReturn = ObjErrMsg()

        try {
            objHTTP.call("http://tempuri.org/TaxiUpdateProductType", objSoapEnvelope)
            var objResult = objSoapEnvelope.response as SoapObject

            objReturn.setStrReturn(objResult.getProperty("strReturn").toString())

            // strMessage is copied only when present and non-empty. Otherwise strErrMsg keeps its
            // default.
            if(objResult.hasProperty("strMessage") && objResult.getProperty("strMessage").toString() != "anyType{}")
            {
                objReturn.setStrErrMsg(objResult.getProperty("strMessage").toString())
            }
        } catch (ex: Exception) {
            // After a caught exception, only strReturn is set. strErrMsg is not filled, even
            // though strReturn is "0".
            objReturn.setStrReturn("0")
            Log.e(this.javaClass.simpleName, "" + ex.message)
        }

        return objReturn
    }
}
