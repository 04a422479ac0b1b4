package my.com.evberia.cls

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import my.com.evberia.obj.ObjMidStop
import my.com.evberia.obj.ObjWalletHistory
import my.com.evberia.obj.ObjWalletHistoryDetail
import my.com.evberia.obj.ObjWebServiceReturn
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

class ClsWebService {

    /**
     * Amounts and flags are sent exactly as given. Nothing here validates, formats or converts
     * them.
     */
    fun taxiRequestCashOut(strDriverRECID: String?, strTotalRequestAmount: String?, strTotalTransferAmount: String?, strTotalCharge: String?, strIsTopUp: String?, strBankName: String?, strBankAccount: String?): ObjWebServiceReturn {
        val STR_METHOD_NAME = "TaxiRequestCashout"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

        var objWsReturn = ObjWebServiceReturn()

        var value = PropertyInfo()
        // Every request sends strAuthToken as its first property, ahead of the call's own
        // parameters.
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
        // This is ksoap2's .NET mode, which gives parameters the encoding an ASP.NET-style service
        // expects.
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)
        val androidHttpTransport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            androidHttpTransport.call("http://tempuri.org/" + STR_METHOD_NAME, envelope)
            val result = envelope.response as SoapObject

            val ansStrReturn = result.getProperty("strReturn").toString()

            objWsReturn.value1 = ansStrReturn

            // strErrMessage is read only on a "0" result; for any other code value2 keeps its
            // default.
            if (ansStrReturn == "0")
                objWsReturn.value2 = result.getProperty("strErrMessage").toString()

        } catch (e: Exception) {
            // A transport or parsing failure is reported as "0", the same code the server uses for
            // failure, so callers handle both the same way. value2 stays unset in that case.
            objWsReturn.value1 = "0"
            // e.message may be null; concatenating onto "" logs the text "null" instead of passing
            // null to Log.e.
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objWsReturn
    }

    fun taxiGetTransactions(strDriverRECID: String?, strDateFrom: String?, strDateTo: String?): ObjWalletHistory {
        // The operation name differs from the Kotlin function name. The SOAPAction and request
        // element are built from this string.
        val STR_METHOD_NAME = "TaxiRequestCashoutTransactions"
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

            // The server returns objDT as a serialized DataTable: a diffgram element wraps
            // NewDataSet, and each child of NewDataSet is one row.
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
                        // Only Status is checked for an empty element. The other columns are
                        // copied as their text, so an empty one would arrive as "anyType{}".
                        if (soTransAccount.getProperty("Status").toString() != "anyType{}") {
                            objWalletHistoryDetail.status = soTransAccount.getProperty("Status").toString()
                        }
                        arrayListWalletHistoryDetail.add(objWalletHistoryDetail)
                    }

                    // walletDetailList is only assigned when the diffgram has rows; otherwise it
                    // keeps ObjWalletHistory's default. On any exception the object is returned
                    // with whatever fields were already set.
                    objWalletHistory.walletDetailList = arrayListWalletHistoryDetail
                }

                // Both totals are read only when strReturn is "1", and each is left at its default
                // when the server sends it empty.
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

    /**
     * Returns strReturn in value1, the server's error text in value2 on a "0" result, and the
     * summary fields in value3 to value5.
     */
    fun taxiRequestCashOutSummary(strDriverRECID: String?, strTotalRequestAmount: String?, strCashoutType: String?): ObjWebServiceReturn {
        val STR_METHOD_NAME = "TaxiRequestCashoutSummary"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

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

            // These fields are read whatever strReturn is. value3 and value4 carry the same-named
            // values that taxiRequestCashOut takes as strTotalTransferAmount and strTotalCharge,
            // and value5 carries the request date.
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

    /**
     * onlineStatus is sent under the name strIsOnline with a String type.
     */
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

    /**
     * Returns an empty list when strReturn is not "1", when the table has no rows, or when the
     * call fails before any row is parsed.
     */
    fun taxiGetBusyArea(strDriverRECID: String?, strState: String?): List<LatLng> {
        val STR_METHOD_NAME = "TaxiGetBusyArea"

        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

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

                        // A non-numeric coordinate throws NumberFormatException, which is caught
                        // below, so rows parsed before it stay in the list. LatLng clamps latitude
                        // to [-90, 90] and wraps longitude into [-180, 180), e.g. a longitude of
                        // 190 becomes -170.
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

    /**
     * strDriverRECID is sent last, after the device, location and taxi fields.
     */
    fun taxiReachMidStop(strOrderRECID: String?, strLoginID: String?, strLatitude: String?, strLongitude: String?, strDeviceName: String?, strPlatform: String?, strUUID: String?, strVersion: String?, strCity: String?, strState: String?, strTaxiNo: String?, strDriverRECID: String?): ObjMidStop {
        val STR_METHOD_NAME = "TaxiReachMidStop"
        val request = SoapObject(
                "http://tempuri.org/",
                STR_METHOD_NAME)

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

        // Longitude is added before latitude here, the reverse of the parameter list. Properties
        // are written in the order they are added.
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
            // Both fields come from the response. If the call or either read throws, objMidStop is
            // returned with its defaults.
            val ansStrOrderRECID = result.getProperty("strOrderRECID").toString()

            objMidStop.`return` = ansStrReturn
            objMidStop.orderRECID = ansStrOrderRECID

        } catch (e: Exception) {
            Log.e(javaClass.simpleName, "" + e.message)
        }

        return objMidStop
    }

}
