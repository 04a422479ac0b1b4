package my.com.evberia.cls

import android.util.Log
import my.com.evberia.obj.ObjAdvanceBooking
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjTopUpSummary
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Wraps SOAP 1.1 calls to the .NET web service at ClsCommonUtilities.SOAP_ADDRESS. Each call
 * blocks on the network, so it must run off the main thread, where Android rejects network access.
 * No method throws: failures are logged and the default or partly filled result is returned.
 */
class ClsWebService {

    //region Wallet Group
    fun taxiGetPaymentSummary(strDriverRECID: String?,
                              strTaxiNo: String?,
                              strTopupAmt: String?,
                              strChannel: String?): ObjTopUpSummary{

        // Fields keep their ObjTopUpSummary defaults when the call fails or the service leaves
        // them out, so callers always get an object back.
        var obj = ObjTopUpSummary()

        // The operation invoked here is TaxiAddPayment2. Its name must match the one used in the
        // SOAPAction below.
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
        // Serializes the parameters in the namespace-qualified form .NET services expect. Without
        // it the server can receive the values as null.
        envelope.dotNet = true


        envelope.outputSoapObject = request
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            // The SOAPAction is the namespace followed by the operation name. The .NET service
            // dispatches on it.
            httpTransportSE.call("http://tempuri.org/" + "TaxiAddPayment2", envelope)
            val result = envelope.response as SoapObject

            // The result is a serialized .NET DataSet, with its rows under objDS > diffgram >
            // NewDataSet.
            val objDS = result.getProperty("objDS") as SoapObject
            val diffgram = objDS.getProperty("diffgram") as SoapObject
            val NewDataSet = diffgram.getProperty("NewDataSet") as SoapObject



            // Does nothing when NewDataSet has no rows. Every row is read in turn, so if several
            // rows carry the same column, the last non-empty value wins.
            for (i in 0..NewDataSet.propertyCount-1) {
                val objDetails = NewDataSet.getProperty(i) as SoapObject

                if (objDetails.hasProperty("ErrCode")) {
                    // ksoap2 returns an empty element as an object whose text is "anyType{}".
                    // Skipping it keeps the previous or default value instead of storing that
                    // text.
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
            // Network, cast and missing-property errors all end here. Fields set before the
            // failure are kept.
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

        // strReturn, strErrMsg, errCode and errMsg stay at their ObjErrMsg defaults for whatever
        // the response fails to supply.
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


        envelope.outputSoapObject = request
        // Only this call sets a timeout, 10000 ms (10 s). The other calls use the transport
        // default.
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS, 10000)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiGetPaymentRet", envelope)
            val result = envelope.response as SoapObject

            // These top-level values are read before the DataSet. If either is missing,
            // getProperty throws and no DataSet fields are read.
            val strReturn = result.getProperty("strReturn").toString()
            val strErrMsg = result.getProperty("strErrMsg").toString()

            obj.strReturn = strReturn
            obj.strErrMsg = strErrMsg


            val objDS = result.getProperty("objDS") as SoapObject
            val diffgram = objDS.getProperty("diffgram") as SoapObject
            val NewDataSet = diffgram.getProperty("NewDataSet") as SoapObject



            for (i in 0..NewDataSet.propertyCount-1) {
                val objDetails = NewDataSet.getProperty(i) as SoapObject

                if (objDetails.hasProperty("strReturn")) {
                    // A row's strReturn replaces the top-level one. It is taken as-is, "anyType{}"
                    // included.
                    obj.strReturn = objDetails.getProperty("strReturn").toString()
                }
                // Either name triggers reading both. A row that has only one of them throws on the
                // other, and parsing stops through the catch.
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

        // Stays empty unless the service reports strReturn "1" and a positive intCnt, or when any
        // failure occurs.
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

        envelope.outputSoapObject = request
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiGetAdvanceBooking", envelope)
            val result = envelope.response as SoapObject

            val strReturn = result.getProperty("strReturn").toString()
            // A non-numeric intCnt throws here, and the method returns the empty list.
            val intCnt = Integer.parseInt(result.getProperty("intCnt").toString())

            if(strReturn == "1" && intCnt > 0){
                val objDT = result.getProperty("objDT") as SoapObject
                val diffgram = objDT.getProperty("diffgram") as SoapObject
                val NewDataSet = diffgram.getProperty("NewDataSet") as SoapObject

                for (i in 0..NewDataSet.propertyCount-1) {
                    val objDetails = NewDataSet.getProperty(i) as SoapObject

                    val obj = ObjAdvanceBooking()

                    // These columns are read without hasProperty, so every row must carry them. A
                    // row lacking one ends the loop, and only the rows added before it are
                    // returned. Empty values are stored as the text "anyType{}".
                    obj.bookDate= objDetails.getProperty("BookDate").toString()
                    obj.bookTime=objDetails.getProperty("BookTime").toString()
                    // Only TaxiProductType, AddMid and IsFixFare keep their ObjAdvanceBooking
                    // defaults when the element is empty.
                    if(objDetails.getProperty("TaxiProductType").toString() != "anyType{}")
                        obj.taxiProductType=objDetails.getProperty("TaxiProductType").toString()
                    obj.fare1=objDetails.getProperty("Fare").toString()
                    obj.fare2=objDetails.getProperty("Fare2").toString()
                    obj.addFrom=objDetails.getProperty("AddFrom").toString()
                    obj.addTo=objDetails.getProperty("AddTo").toString()
                    if(objDetails.getProperty("AddMid").toString() != "anyType{}") obj.addMid=objDetails.getProperty("AddMid").toString()
                    if(objDetails.getProperty("IsFixFare").toString() != "anyType{}") obj.isFixFare=objDetails.getProperty("IsFixFare").toString()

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

        // Stays "" when the call fails or strReturn is not "1", so an empty string covers both
        // cases.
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

        envelope.outputSoapObject = request
        val httpTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            httpTransportSE.call("http://tempuri.org/" + "TaxiGetState", envelope)
            val result = envelope.response as SoapObject

            if(result.getProperty("strReturn").toString() == "1"){

                jobState = result.getProperty("strState").toString()
            }

        } catch (e: Exception) {
            Log.e(this.javaClass.simpleName, "" + e.message)
        }
        return jobState
    }


}
