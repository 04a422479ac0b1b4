package my.com.evberia.cls

import android.content.Context
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.ArrayList
import my.com.evberia.listener.PayRentalListener
import my.com.evberia.listener.RentalInfoListener
import my.com.evberia.listener.RequestAdsKeyListener
import my.com.evberia.listener.ResponseListener
import my.com.evberia.model.GoogleAdsKey
import my.com.evberia.model.ObjPaymentMethod
import my.com.evberia.model.ResponseAdsKey
import my.com.evberia.model.ResponseRentalInfo
import my.com.evberia.model.ResponseRequestPayRental

import org.json.JSONException
import org.json.JSONObject

// Web service calls for history statements, rental information and payment, ewallet payment,
// delivery photo upload and ads keys. Each call builds a Volley request whose listeners parse the JSON reply.
class ClsWebService {
    companion object {
        /**
         * Sent as OperationID with every request in this class.
         */
        private val operationID: String = "YOUR_OPERATION_ID"
    }

    fun sendHistoryStatement(mContext: Context, strDriverRECID: String, date: String, responseListener: ResponseListener) {
        val url = ClsCommonUtilities.MAIN_API_ADDRESS + "send_monthly_report.aspx"
        // Volley delivers this callback on the main thread, so the parsing below runs there as
        // well.
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                // status is compared as text, so both a number 1 and the string "1" count as
                // success. Any other value, including 0, goes to onResponseWithError. A reply
                // without status throws and lands in the catch below.
                if(obj.get("status").toString() == "1"){
                    responseListener.onResponse("1")
                }else{
                    responseListener.onResponseWithError(if(obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                // A reply that is not JSON, or lacks any field read above, ends here. It is only
                // logged and recorded, and the listener gets none of its callbacks.
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        // Network failures, timeouts and non-2xx HTTP statuses arrive here instead of the response
        // listener, so the body is never parsed.
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            responseListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, url, r, errR) {
            // Volley sends this map as a form-encoded POST body and reads it when the request is
            // dispatched, not when it is built.
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["DriverRECID"] = strDriverRECID
                params["Date"] = date
                return params
            }
        }
        // Each call builds its own request queue from the given context.
        Volley.newRequestQueue(mContext).add(oRequest)
    }

    fun requestRentalInfo(mContext: Context, strDriverRECID: String, taxiNo: String, totalday: String, rentalListener: RentalInfoListener) {
        val url = ClsCommonUtilities.MAIN_API_ADDRESS + "request_rental_payment.aspx"
        // One result object per call, filled only inside the response callback.
        val rentalInfo = ResponseRentalInfo()
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    // rentalStatus is true only when the value reads as the integer 1.
                    rentalInfo.rentalStatus = obj.getInt("rentalStatus") == 1
                    rentalInfo.icNo = obj.get("icNo").toString()
                    rentalInfo.totalAmount = obj.get("totalAmount").toString()
                    rentalInfo.totalDay = obj.get("totalDay").toString()
                    rentalInfo.dayRate = obj.get("dayRate").toString()
                    rentalInfo.refNo = obj.get("refNo").toString()
                    val paymentTypeList = obj.getJSONArray("paymentTypeList")
                    val arrPaymentMethod = ArrayList<ObjPaymentMethod>()
                    // An empty paymentTypeList gives an empty list, not null, and still reaches
                    // onResponse.
                    for (i in 0 until paymentTypeList.length()) {
                        val o = paymentTypeList.getJSONObject(i)
                        val pMethod = ObjPaymentMethod()
                        pMethod.enable = o.getBoolean("IsEnable")
                        pMethod.paymentmethod = o.getString("PaymentType")
                        arrPaymentMethod.add(pMethod)
                    }
                    rentalInfo.paymentMethods = arrPaymentMethod
                    rentalListener.onResponse(rentalInfo)
                } else {
                    // Here the failure message defaults to "Error", where the other calls use an
                    // empty string. The rental fields below are still required on failure. If any
                    // is missing, the JSONException skips onResponseWithError.
                    rentalInfo.message = if (obj.has("errMessage")) obj.get("errMessage").toString() else "Error"
                    rentalInfo.rentalStatus = obj.getInt("rentalStatus") == 1
                    rentalInfo.icNo = obj.get("icNo").toString()
                    rentalInfo.totalAmount = obj.get("totalAmount").toString()
                    rentalInfo.totalDay = obj.get("totalDay").toString()
                    rentalInfo.dayRate = obj.get("dayRate").toString()
                    rentalInfo.refNo = obj.get("refNo").toString()
                    rentalListener.onResponseWithError(rentalInfo)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            rentalListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, url, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["DriverRECID"] = strDriverRECID
                params["TaxiNo"] = taxiNo
                params["TotalDay"] = totalday
                return params
            }
        }
        Volley.newRequestQueue(mContext).add(oRequest)
    }

    fun requestPayRental(mContext: Context, strDriverRECID: String, refNo: String, paymentType: String, taxiNo: String, payRentalListener: PayRentalListener) {
        val requestUrl = ClsCommonUtilities.MAIN_API_ADDRESS + "request_rental_payment_details.aspx"
        val requestPayRental = ResponseRequestPayRental()
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    // This branch runs only when status reads as "1", so the stored status is
                    // always that text.
                    requestPayRental.status = obj.get("status").toString()
                    requestPayRental.orderId = obj.get("orderId").toString()
                    requestPayRental.totalAmtWithGST = obj.get("totalAmtWithGST").toString()
                    requestPayRental.totalGST = obj.get("totalGST").toString()
                    requestPayRental.totalServiceCharge = obj.get("totalServiceCharge").toString()
                    requestPayRental.grandTotal = obj.get("grandTotal").toString()
                    requestPayRental.molUserName = obj.get("MOLUserName").toString()
                    requestPayRental.molPassword = obj.get("MOLPassword").toString()
                    requestPayRental.molMerchantID = obj.get("MOLMerchantID").toString()
                    requestPayRental.molAppName = obj.get("MOLAppName").toString()
                    requestPayRental.molCurrency = obj.get("MOLCurrency").toString()
                    requestPayRental.molCountry = obj.get("MOLCountry").toString()
                    requestPayRental.molVerifyKey = obj.get("MOLVerifyKey").toString()
                    requestPayRental.molBillName = obj.get("MOLBillName").toString()
                    requestPayRental.molBillDesc = obj.get("MOLBillDesc").toString()
                    requestPayRental.driverEmail = obj.get("DriverEmail").toString()
                    requestPayRental.totalAmt = obj.get("TotalAmt").toString()
                    requestPayRental.paymentCode = obj.get("PaymentCode").toString()
                    requestPayRental.driverName = obj.get("DriverName").toString()
                    requestPayRental.backendURL = obj.get("BackendURL").toString()
                    requestPayRental.returnURL = obj.get("ReturnURL").toString()
                    requestPayRental.gstLabel = obj.get("GSTLabel").toString()
                    payRentalListener.onResponse(requestPayRental)
                } else {
                    payRentalListener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            payRentalListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, requestUrl, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["TaxiNo"] = taxiNo
                params["DriverRECID"] = strDriverRECID
                params["RefNo"] = refNo
                params["PaymentType"] = paymentType
                return params
            }
        }
        Volley.newRequestQueue(mContext).add(oRequest)
    }

    fun payRentalEzWallet(mContext: Context, strDriverRECID: String, orderid: String , responseListener: ResponseListener) {
        val requestUrl = ClsCommonUtilities.MAIN_API_ADDRESS + "rental_payment_ezWallet.aspx"
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    responseListener.onResponse("1")
                } else {
                    responseListener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                // The parse error is recorded but not printed to the log, and the listener is not
                // called.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            responseListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, requestUrl, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["DriverRECID"] = strDriverRECID
                params["OrderID"] = orderid
                return params
            }
        }
        Volley.newRequestQueue(mContext).add(oRequest)
    }

    fun uploadDeliveryPhoto(mContext: Context, orderId: String, image: String, seqNo: String, responseListener: ResponseListener){
        val requestUrl = ClsCommonUtilities.MAIN_API_ADDRESS + "driver_upload_delivery_photo.aspx"
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    responseListener.onResponse("1")
                } else {
                    responseListener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            FirebaseCrashlytics.getInstance().recordException(error)
            responseListener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, requestUrl, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["OrderID"] = orderId
                params["Image"] = image
                params["SeqNo"] = seqNo
                return params
            }
        }
        Volley.newRequestQueue(mContext).add(oRequest)
    }

    fun requestAdsKeys(mContext: Context, listener: RequestAdsKeyListener){
        // Fixed value sent as OperationName with each ads key request.
        val operationName = "EvbeRia"
        val url = ClsCommonUtilities.MAIN_API_ADDRESS + "request_ads_key.aspx"
        val responseAdsKey = ResponseAdsKey()
        val r = Response.Listener<String> { response ->
            try {
                val obj = JSONObject(response)
                if (obj.get("status").toString() == "1") {
                    responseAdsKey.status = obj.getString("status")
                    responseAdsKey.projectKey = obj.getString("projectKey")
                    // errMessage is read with getString even on success. A success reply without
                    // it throws, and the listener is not called.
                    responseAdsKey.errMessage = obj.getString("errMessage")
                    val googleAdsKeyArr = obj.getJSONArray("googleAdsKey")
                    for (i in 0 until googleAdsKeyArr.length()){
                        val googleAdsKey = GoogleAdsKey()
                        val googleAdsKeysObj = googleAdsKeyArr.getJSONObject(i)
                        googleAdsKey.key = googleAdsKeysObj.getString("key")
                        googleAdsKey.counterNo = googleAdsKeysObj.getString("counterNo")
                        googleAdsKey.status = googleAdsKeysObj.getBoolean("status")
                        // Keys are added in the order the array holds them. An empty array still
                        // reaches onResponse.
                        responseAdsKey.googleAdsKey.add(googleAdsKey)
                    }
                    listener.onResponse(responseAdsKey)
                } else {
                    listener.onResponseWithError(if (obj.has("errMessage")) obj.get("errMessage").toString() else "")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // e.message can be null. toString turns that into the text "null", so Log.e always
                // gets a string.
                Log.e("requestAdsKeys", e.message.toString())
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        val errR = Response.ErrorListener { error ->
            Log.e("requestAdsKeys", error.message.toString())
            FirebaseCrashlytics.getInstance().recordException(error)
            listener.onError(error)
        }
        val oRequest = object : StringRequest(Request.Method.POST, url, r, errR) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["OperationID"] = operationID
                params["OperationName"] = operationName
                return params
            }
        }
        Volley.newRequestQueue(mContext).add(oRequest)
    }
}
