package my.com.evberia.cls

import android.util.Log

import java.util.ArrayList
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjIncentiveData
import my.com.evberia.obj.ObjPromoCode
import my.com.evberia.obj.ObjQualifiedRide
import my.com.evberia.obj.ObjStreetHailing
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Each call here does blocking network I/O through HttpTransportSE.call, so it has to run off the
 * Android main thread. Every method sends the same strAuthToken property first, then its own
 * arguments, all typed as strings.
 */
class ClsWebService {

    /**
     * Parses one ObjIncentiveData per table row. strLanguage is sent as given for the service to
     * choose the text language.
     */
    public fun taxiGetIncentiveMaster(strDriverRECID : String, strLanguage : String): ArrayList<ObjIncentiveData>? {
        // A null return means strReturn was not "1" or the call failed before the list was
        // created. An empty list means the service answered "1" with no rows.
        val request = SoapObject("http://tempuri.org/", "TaxiGetIncentiveMaster")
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

        // SOAP 1.1 with dotNet = true so that parameters are written in the form an ASMX-style
        // service expects. Without the dotNet flag the service does not bind the named arguments.
        val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            // The SOAP action must equal the namespace given to SoapObject plus the method name.
            // If either side is renamed without the other, the request no longer matches the
            // operation.
            androidHttpTransport.call("http://tempuri.org/TaxiGetIncentiveMaster", envelope)
            // The response fields are read by exact name from the result object, so renaming any
            // of them on the service side breaks parsing here. A missing name makes getProperty
            // throw into the catch below.
            val soapObject = envelope.response as SoapObject
            val strReturn = soapObject.getProperty("strReturn").toString()

            if(strReturn == "1") {

                val objDT = soapObject.getProperty("objDT") as SoapObject
                val diffGram = objDT.getProperty("diffgram") as SoapObject
                arlIncentiveData = ArrayList()

                // An empty .NET DataSet arrives as a diffgram with no children, which ksoap2
                // prints as "anyType{}". Reading NewDataSet from it would fail, so the list is
                // returned empty instead.
                if(diffGram.toString() != "anyType{}") {

                    val newDataSet: SoapObject =
                        diffGram.getProperty("NewDataSet") as SoapObject

                    for (i in 0 until newDataSet.propertyCount) {
                        val arlSoapObject = newDataSet.getProperty(i) as SoapObject
                        // Each child of NewDataSet is one table row. A column sent as an empty
                        // element also prints as "anyType{}", so it maps to "" for text and 0 for
                        // counts. TotalTrip, TotalQualifyTrip, MinTrip and TotalComplete must hold
                        // integer text, because toInt() throws on anything else, such as "3.5".
                        arlIncentiveData.add(
                            ObjIncentiveData(
                                RECID = if(arlSoapObject.getProperty("RECID").toString() != "anyType{}")
                                    arlSoapObject.getProperty("RECID").toString() else "",
                                Title = if(arlSoapObject.getProperty("Title").toString() != "anyType{}")
                                    arlSoapObject.getProperty("Title").toString() else "",
                                strStartDate = if(arlSoapObject.getProperty("strStartDate").toString() != "anyType{}")
                                    arlSoapObject.getProperty("strStartDate").toString() else "",
                                strEndDate = if(arlSoapObject.getProperty("strEndDate").toString() != "anyType{}")
                                    arlSoapObject.getProperty("strEndDate").toString() else "",
                                IncentiveMonth = if(arlSoapObject.getProperty("IncentiveMonth").toString() != "anyType{}")
                                    arlSoapObject.getProperty("IncentiveMonth").toString() else "",
                                ShortTitle = if(arlSoapObject.getProperty("ShortTitle").toString() != "anyType{}")
                                    arlSoapObject.getProperty("ShortTitle").toString() else "",
                                RideDescription = if(arlSoapObject.getProperty("RideDescription").toString() != "anyType{}")
                                    arlSoapObject.getProperty("RideDescription").toString() else "",
                                Description = if(arlSoapObject.getProperty("Description").toString() != "anyType{}")
                                    arlSoapObject.getProperty("Description").toString() else "",
                                Description2 = if(arlSoapObject.getProperty("Description2").toString() != "anyType{}")
                                    arlSoapObject.getProperty("Description2").toString() else "",
                                TNCURL = if(arlSoapObject.getProperty("TNCURL").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TNCURL").toString() else "",
                                TotalTrip = if(arlSoapObject.getProperty("TotalTrip").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TotalTrip").toString().toInt() else 0,
                                TotalQualifyTrip = if(arlSoapObject.getProperty("TotalQualifyTrip").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TotalQualifyTrip").toString().toInt() else 0,
                                TotalQualifyFare = if(arlSoapObject.getProperty("TotalQualifyFare").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TotalQualifyFare").toString() else "",
                                TotalRebate = if(arlSoapObject.getProperty("TotalRebate").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TotalRebate").toString() else "",
                                MinTrip = if(arlSoapObject.getProperty("MinTrip").toString() != "anyType{}")
                                    arlSoapObject.getProperty("MinTrip").toString().toInt() else 0,
                                MinFare = if(arlSoapObject.getProperty("MinFare").toString() != "anyType{}")
                                    arlSoapObject.getProperty("MinFare").toString() else "",
                                RebatePercentage = if(arlSoapObject.getProperty("RebatePercentage").toString() != "anyType{}")
                                    arlSoapObject.getProperty("RebatePercentage").toString() else "",
                                TotalTarget = if(arlSoapObject.hasProperty("TotalTarget") && arlSoapObject.getProperty("TotalTarget").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TotalTarget").toString() else "",
                                RebateType = if(arlSoapObject.hasProperty("RebateType") &&  arlSoapObject.getProperty("RebateType").toString() != "anyType{}")
                                    arlSoapObject.getProperty("RebateType").toString() else "",
                                CompleteDesc = if(arlSoapObject.hasProperty("CompleteDesc") && arlSoapObject.getProperty("CompleteDesc").toString() != "anyType{}")
                                    arlSoapObject.getProperty("CompleteDesc").toString() else "",
                                TotalComplete = if(arlSoapObject.hasProperty("TotalComplete") && arlSoapObject.getProperty("TotalComplete").toString() != "anyType{}")
                                    arlSoapObject.getProperty("TotalComplete").toString().toInt() else 0,
                                IsCurrentActive = if(arlSoapObject.hasProperty("IsCurrentActive") && arlSoapObject.getProperty("IsCurrentActive").toString() != "anyType{}")
                                    arlSoapObject.getProperty("IsCurrentActive").toString()=="1" else false
                            )
                        )
                    }
                }
            } else {
                arlIncentiveData = null
            }

        } catch (e: Exception) {
            // Any transport, cast or parse failure ends up here. The return value then stays at
            // whatever it held when the exception was raised.
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return arlIncentiveData
    }

    /**
     * Returns the rides counted toward one incentive for one driver, one ObjQualifiedRide per row
     * of the returned table. Empty columns become "".
     */
    public fun taxiGetIncentiveQualifiedRide(strIncentiveRECID : String, strDriverRECID : String): ArrayList<ObjQualifiedRide>? {

        val request = SoapObject("http://tempuri.org/", "TaxiGetIncentiveQualifiedRide")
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

            // Unlike the incentive master call there is no else branch, because arlQualifiedRide
            // is already null when the service does not answer "1".
            if (strReturn=="1") {

                val objDT = soapObject.getProperty("objDT") as SoapObject
                val diffGram = objDT.getProperty("diffgram") as SoapObject
                arlQualifiedRide = ArrayList()

                // An empty diffgram means the incentive has no qualified rides, so an empty list
                // is returned instead of null.
                if(diffGram.toString() != "anyType{}") {

                    val newDataSet: SoapObject =
                        diffGram.getProperty("NewDataSet") as SoapObject

                    for (i in 0 until newDataSet.propertyCount) {
                        val arlSoapObject = newDataSet.getProperty(i) as SoapObject
                        arlQualifiedRide.add(
                            ObjQualifiedRide(
                                RECID = if(arlSoapObject.getProperty("RECID").toString() != "anyType{}")
                                    arlSoapObject.getProperty("RECID").toString() else "",
                                BookingDate = if(arlSoapObject.getProperty("BookingDate").toString() != "anyType{}")
                                    arlSoapObject.getProperty("BookingDate").toString() else "",
                                AddFrom = if(arlSoapObject.getProperty("AddFrom").toString() != "anyType{}")
                                    arlSoapObject.getProperty("AddFrom").toString() else "",
                                AddTo = if(arlSoapObject.getProperty("AddTo").toString() != "anyType{}")
                                    arlSoapObject.getProperty("AddTo").toString() else "",
                                Fare = if(arlSoapObject.getProperty("Fare").toString() != "anyType{}")
                                    arlSoapObject.getProperty("Fare").toString() else ""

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


    /**
     * Returns an ObjStreetHailing in every case, never null. Callers check getStrReturn-style
     * state on it rather than testing for null.
     */
    public fun createStreetHailing(
        strDriverRECID: String, strPromoCodeRECID: String,
        strFare: String,strToll: String, strDiscount: String, strTotalFare : String,strPaymentType: String): ObjStreetHailing {

        val request = SoapObject("http://tempuri.org/", "CreateStreetHailing")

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

        // Fare, toll, discount and total are passed through as text exactly as given. No
        // arithmetic or formatting is done on them here.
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
            // All four output fields are read before any setter runs. If one is missing, none are
            // stored, and the catch marks the result as failed.
            val strStreetRECID = soapObject.getProperty("strStreetRECID").toString()
            val strOrderID = soapObject.getProperty("strOrderID").toString()
            val strErrMessage = soapObject.getProperty("strErrMessage").toString()

            objStreetHailing.setStrReturn(strReturn)
            objStreetHailing.setStrStreetRECID(strStreetRECID)
            objStreetHailing.setStrOrderID(strOrderID)
            objStreetHailing.setStrErrMessage(strErrMessage)

        } catch (e: Exception) {
            // "0" is the failure code callers see when the call or parsing throws. The other
            // fields keep whatever ObjStreetHailing() starts with.
            objStreetHailing.setStrReturn("0")
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return objStreetHailing
    }

    /**
     * Always returns an ObjPromoCode, whether the call succeeds or fails. Success and failure are
     * both carried in its strReturn field.
     */
    public fun getPromoCode(
        strPromoCode: String, strState: String,
        strPaymentType: String
    ): ObjPromoCode {

        val request = SoapObject("http://tempuri.org/", "GetPromoCode")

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
            // The service labels amounts with "MYR ", which is rewritten to "RM " for display; for
            // example, "MYR 5.00" becomes "RM 5.00". Text without that exact prefix, including a
            // trailing space, is left unchanged.
            val strDiscount = soapObject.getProperty("strDiscount").toString().replace("MYR ", "RM ")
            val strIsAliPayPromotion =
                soapObject.getProperty("strIsAliPayPromotion").toString()


            objPromoCode.setStrReturn(strReturn)
            objPromoCode.setStrPromoCodeRECID(strPromoCodeRECID)
            objPromoCode.setStrErrMessage(strErrMessage)
            objPromoCode.setStrDiscount(strDiscount)
            objPromoCode.setStrIsAliPayPromotion(strIsAliPayPromotion)

        } catch (e: Exception) {
            // As in the other calls, "0" signals that the request or parsing failed rather than
            // the service rejecting the code. strErrMessage is then not filled from the response.
            objPromoCode.setStrReturn("0")
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return objPromoCode
    }

    /**
     * Always returns an ObjErrMsg carrying strReturn and the service's message, or "0" when the
     * call throws.
     */
    public fun driverCancelOrder(strDriverRECID: String, strOrderRECID: String,
                                 strCancelReason:String): ObjErrMsg {

        val request = SoapObject("http://tempuri.org/", "DriverCancelOrder")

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
            // A thrown exception is reported to the caller as strReturn "0". strErrMsg is then
            // left as ObjErrMsg() starts it.
            objErrMsg.setStrReturn("0")
            Log.e(this::class.java.simpleName, e.message.toString())
        }

        return objErrMsg

    }

}
