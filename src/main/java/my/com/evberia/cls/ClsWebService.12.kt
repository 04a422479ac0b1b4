package my.com.evberia.cls

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList
import my.com.evberia.listener.MonthlyReportListener
import my.com.evberia.listener.WeeklyReportListener
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.model.ResponseWeeklyReport
import my.com.evberia.obj.ObjChatBox
import my.com.evberia.obj.ObjRating
import my.com.evberia.obj.ObjSuggestion

import org.json.JSONException
import org.json.JSONObject
import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.PropertyInfo
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

// Includes the SOAP calls for chat messages, rating comments and predefined
// chats, plus the Volley requests that fetch monthly and weekly driver reports.
class ClsWebService {
    fun passSendChat(strOrderRECID: String, strMessage: String): ObjChatBox {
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

        // SOAP 1.1 with dotNet encoding so the ASP.NET service can bind the named parameters.
        val objEnvelope = SoapSerializationEnvelope(SoapEnvelope.VER11).apply {
            dotNet = true
            setOutputSoapObject(objRequest)
        }

        val objTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS)

        try {
            // The SOAPAction must be the namespace followed by the method name, matching the
            // SoapObject built above.
            objTransportSE.call("http://tempuri.org/TaxiSendChat", objEnvelope)

            // A non-object response fails this cast and ends in the catch, so the caller sees "0".
            val objResponse = objEnvelope.response as SoapObject

            objResponse.apply {
                // Empty elements print as "anyType{}", so strReturn is set only when the service
                // sent a real value; otherwise ObjChatBox keeps its default.
                if (objResponse.hasProperty("strReturn") && objResponse.getProperty("strReturn").toString() !="anyType{}") objChat.strReturn = objResponse.getProperty("strReturn").toString()
            }



        } catch (e: Exception) {
            // Any transport, parse or cast failure is reported as "0" rather than thrown.
            objChat.strReturn = "0"
            Log.e(javaClass.simpleName, e.message.toString())
        }

        return objChat
    }

    fun passGetChat(strOrderRECID: String): ArrayList<ObjChatBox> {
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

            // A null or primitive response leaves the list empty instead of throwing.
            val objResponse = objEnvelope.response as? SoapObject
            objResponse?.let{
                // Rows are read only when strReturn is "1"; any other value returns an empty list.
                if (it.getProperty("strReturn").toString()=="1"){
                    if (it.hasProperty("objDT")){
                        it.getProperty("objDT")?.let{ objDT ->
                            (objDT as SoapObject).getProperty("diffgram")?.let{ objDiffgram ->
                                if ((objDT as SoapObject).getProperty("diffgram").toString() != "anyType{}"){
                                    (objDiffgram as SoapObject).getProperty("NewDataSet")?.let{ objNewDataSet ->
                                        if ((objNewDataSet as SoapObject).propertyCount > 0){
                                            // The rows sit under objDT, then diffgram, then
                                            // NewDataSet, with one child SoapObject per message.
                                            for (i in 0..(objNewDataSet as SoapObject).propertyCount-1){
                                                val objChat = ObjChatBox()
                                                (objNewDataSet as SoapObject).getProperty(i).let{ objLoop ->
                                                    if ((objLoop as SoapObject).hasProperty("RECID") && (objLoop as SoapObject).getProperty("RECID").toString() != "anyType{}"){
                                                        (objLoop as SoapObject).getProperty("RECID")?.let{ strRECID ->
                                                            objChat.strRECID = strRECID.toString()
                                                        }
                                                    }
                                                    // Each column is copied only when present and not
                                                    // "anyType{}"; absent columns keep the ObjChatBox
                                                    // defaults.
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
                                                // A row is added even if none of its columns were
                                                // usable.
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
            // Rows parsed before the failure are dropped, so the caller gets all messages or none.
            arrChat.clear()
            Log.e(javaClass.simpleName, e.message.toString())
        }

        return arrChat
    }


    fun passGetCommentList(ratingList : ArrayList<ObjRating>, strLanguage : String): ArrayList<ObjRating> {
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

        // The 3000 ms timeout bounds the wait so the caller does not block long on a slow server.
        val objTransportSE = HttpTransportSE(ClsCommonUtilities.SOAP_ADDRESS,3000)

        try {
            objTransportSE.call("http://tempuri.org/PassGetCommentList",objEnvelope)//Must exactly match web service namespace as per web service

            val objResponse = objEnvelope.response as SoapObject
            // objDT is read directly here, without the diffgram and NewDataSet levels used in
            // passGetChat.
            val objNewDataSet = objResponse.getProperty("objDT") as SoapObject

            for (i in 0..objNewDataSet.propertyCount -1) {
                val objLoop = objNewDataSet.getProperty(i) as SoapObject

                // An empty Rating becomes 0. A non-numeric one throws, which stops the remaining
                // rows.
                val intRate = if (objLoop.getProperty("Rating") != null && objLoop.getProperty("Rating").toString() != "anyType{}") objLoop.getProperty("Rating").toString().toInt() else 0
                val strComment = if(objLoop.getProperty("Comment") != null && objLoop.getProperty("Comment").toString() != "anyType{}") objLoop.getProperty("Comment").toString() else ""
                val strCommentID = if(objLoop.getProperty("CommentID") != null && objLoop.getProperty("CommentID").toString() != "anyType{}") objLoop.getProperty("CommentID").toString() else ""

                val objSuggestion = ObjSuggestion(strComment,strCommentID)

                // The same ObjSuggestion instance is shared by every rating entry with this value.
                // Entries with a null rating never receive suggestions.
                for (j in ratingList){
                    if (j.rating == null) continue

                    if (j.rating == intRate){
                        j.suggestion.add(objSuggestion)
                    }
                }
            }
        } catch (e: Exception) {
            // ratingList is changed in place. On failure it keeps the suggestions attached before
            // the error.
            Log.e(javaClass.simpleName,"passGetCommentList:" + e.message)
        }

        // The returned list is the same instance that was passed in.
        return ratingList
    }

    fun getPredefineChatList(strLanguage: String): ArrayList<ObjSuggestion> {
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

        // The 3000 ms timeout applies here as well.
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
            // Unlike passGetChat, rows parsed before a failure are kept and returned.
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.simpleName, "getPredefineChatList:" + e.message)
        }

        return chatList
    }

    /**
     * Returns at once. The result arrives later through the listener, from a Volley callback.
     */
    fun getMonthlyReport(mContext: Context,strDriverRECID : String, date: String,listener: MonthlyReportListener) {
        val endpoint = ClsCommonUtilities.MAIN_API_ADDRESS + "request_monthly_report.aspx"
        val monthlyReport = ResponseMonthlyReport()

        val objListener = Response.Listener<String> {
            try {
                val objResponse = JSONObject(it)

                // The status is compared as text, so a numeric 1 and a string "1" both count as
                // success. A missing key throws JSONException.
                if (objResponse["status"].toString() == "1") {
                    monthlyReport.apply {
                        // Every field is required. One missing key throws, and the listener then
                        // gets no callback at all. A JSON null becomes the text "null".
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
                    // "Error" is used when the server gives no errMessage.
                    listener.onResponseWithError(if (objResponse.has("errMessage")) objResponse["errMessage"].toString() else "Error")
                }
            } catch (e: JSONException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        // Network and HTTP failures reach the listener through onError, separate from
        // onResponseWithError.
        val objErrorListener = Response.ErrorListener {
            FirebaseCrashlytics.getInstance().recordException(it)
            listener.onError(it)
        }

        val objRequest = object : StringRequest(Request.Method.POST, endpoint, objListener, objErrorListener) {
            // Sent as a form-encoded POST body.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["strAuthToken"] = "YOUR_AUTH_TOKEN"
                params["strDriverRECID"] = strDriverRECID
                params["date"] = date
                return params
            }
        }

        // A new request queue is created for every call.
        val objQueue = Volley.newRequestQueue(mContext)

        objQueue.add(objRequest)
    }

    /**
     * Same request shape and callbacks as getMonthlyReport. Only the endpoint and the parsed list
     * differ.
     */
    fun getWeeklyReport(mContext: Context,strDriverRECID: String, date: String,listener : WeeklyReportListener) {
        val endpoint = ClsCommonUtilities.MAIN_API_ADDRESS + "request_weekly_report.aspx"
        val weeklyList = ArrayList<ResponseWeeklyReport>()

        val objListener = Response.Listener<String> {
            try {
                val objResponse = JSONObject(it)

                if (objResponse["status"].toString() == "1") {
                    // A missing or null "weekly" array still counts as success and delivers an
                    // empty list.
                    if (!objResponse.isNull("weekly")) {
                        val objArray = objResponse.getJSONArray("weekly")
                        val size = objArray.length()

                        // Entries keep the server's order. Any missing key in any entry aborts the
                        // whole parse, with no callback.
                        for (i in 0 until size) {
                            val objWeeklyLoop = objArray.getJSONObject(i)
                            val objWeekly = ResponseWeeklyReport().apply {
                                reportDateRange = objWeeklyLoop["reportDate"].toString()
                                tripsOnMonday = objWeeklyLoop["mon"].toString()
                                tripsOnTuesday = objWeeklyLoop["tue"].toString()
                                tripsOnWednesday = objWeeklyLoop["wed"].toString()
                                tripsOnThursday = objWeeklyLoop["thu"].toString()
                                tripsOnFriday = objWeeklyLoop["fri"].toString()
                                tripsOnSaturday = objWeeklyLoop["sat"].toString()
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

                    // Called once, after every entry has been parsed.
                    listener.onResponse(weeklyList)
                }
                else {
                    listener.onResponseWithError(if (objResponse.has("errMessage")) objResponse["errMessage"].toString() else "Error")
                }
            } catch (e : JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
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

        val objQueue = Volley.newRequestQueue(mContext)

        objQueue.add(objRequest)
    }
}
