package my.com.evberia.cls

import android.util.Log
import my.com.evberia.obj.ObjHistory
import my.com.evberia.obj.ObjHistoryDetail
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

/**
 * Builds SOAP requests for the booking-history service and maps the reply into ObjHistory objects.
 */
class ClsWebService {

    //Method to get order history from server
    fun getOrderHistory(strDriverRECID: String?, strLongitude: String?,
                        strLatitude: String?, strDeviceName: String?, strPlatform: String?,
                        strUUID: String?, strVersion: String?, strDateFrom: String?,
                        strDateTo: String?): ObjHistory {
        // A new ObjHistory is always returned, never null, even when the call fails.
        var objHistory = ObjHistory()
        val method_name = "TaxiBookingHistory6"
        // SOAPAction must be the namespace plus the method name, matching the namespace on the
        // request below.
        val soap_action = "http://tempuri.org/" + method_name

        var request = SoapObject("http://tempuri.org/", method_name)

        // Property names must match the server's parameter names exactly.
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
        // The .NET flag makes ksoap2 write the parameters in the form an ASMX service expects.
        // Without it the server may not see the values.
        envelope.dotNet = true
        envelope.setOutputSoapObject(request)

        var transport = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {

            // This call blocks until the reply arrives or the call fails.
            transport.call(soap_action, envelope)

            var response = envelope.response as SoapObject

            var strReturn = response.getProperty("strReturn").toString()
            /* if success, result will be 1 */
            var strTotalCount = response.getProperty("intCnt").toString()
            // This is parsed before strReturn is checked, so a non-numeric intCnt ends up in the
            // catch even when the call failed.
            var iTotalCount = Integer.parseInt(strTotalCount)

            // For any strReturn other than "1", the returned ObjHistory keeps all its defaults.
            if(strReturn == "1"){

                if(iTotalCount > 0){
                    // This is the nesting of a serialized .NET DataSet. Each child of NewDataSet
                    // is one order row. The path is read only when intCnt > 0, so for zero orders
                    // historyDetailList keeps its default.
                    var objDTResult = response.getProperty("objDT") as SoapObject
                    var objDiffgram = objDTResult.getProperty("diffgram") as SoapObject
                    var objNewDataSet = objDiffgram.getProperty("NewDataSet") as SoapObject

                    var arrOrderHistory = ArrayList<ObjHistoryDetail>()
                    // The row count comes from the children actually present, not from intCnt.
                    // With 0 children the range 0..-1 is empty.
                    var iLoop = objNewDataSet.propertyCount

                    for (i in 0..iLoop-1) {
                        var objNewOrder = objNewDataSet.getProperty(i) as SoapObject

                        // This name shadows the outer objHistory only inside the loop body, so at
                        // 207 objHistory again means the ObjHistory that gets returned.
                        var objHistory = ObjHistoryDetail()

                        var strOrderID = objNewOrder.getProperty("OrderID").toString()
                        objHistory.orderID = strOrderID
                        var strDate = objNewOrder.getProperty("OrderDate").toString()
                        objHistory.orderDate = strDate

                        /* "anyType{}" marks an empty value in the reply */
                        var gojekProductType = objNewOrder.getProperty("TaxiProductType").toString()
                        var strProductType = ""
                        // An empty field is left at its ObjHistoryDetail default instead of
                        // storing the text "anyType{}".
                        if(gojekProductType != "anyType{}") {
                            strProductType = objNewOrder.getProperty("TaxiProductType").toString()
                            objHistory.taxiProductType = strProductType
                        }

                        // Fields without the "anyType{}" check store that text as-is when the
                        // element is empty.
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
                        if(strMidwayLocation != "anyType{}"){
                            objHistory.addMid = strMidwayLocation
                        }

                        var strStatus = objNewOrder.getProperty("Status").toString()
                        objHistory.status = strStatus

                        var strIsUnlimited = objNewOrder.getProperty("UnlimitedToken").toString()
                        objHistory.unlimitedToken = strIsUnlimited

                        var strIsFixFare = objNewOrder.getProperty("IsFixFare").toString()
                        objHistory.isFixFare = strIsFixFare

                        var strCall24OJob = objNewOrder.getProperty("TotalFare").toString()
                        if(strCall24OJob != "anyType{}") {
                            strCall24OJob = objNewOrder.getProperty("TotalFare").toString()
                            objHistory.fare = strCall24OJob
                        }

                        var strJobRequest = objNewOrder.getProperty("TotalFare2").toString()
                        if(strJobRequest != "anyType{}"){
                            strJobRequest = objNewOrder.getProperty("TotalFare2").toString()
                            objHistory.fare2 = strJobRequest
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
                        // Unlike the other fields, this one is read only when it is present.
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
                    objHistory.historyDetailList = arrOrderHistory
                }

                // The totals are read whenever strReturn is "1", even when intCnt is 0.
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
            // Any failure (network, a failed cast, a missing property, a non-numeric intCnt) is
            // only logged. Whatever was set before it is still returned. historyDetailList is
            // assigned only after the whole loop finishes, so a failure on any row leaves the list
            // unset.
            Log.e(this.javaClass.simpleName, error.message.toString())
        }
        return objHistory
    }
}
