package my.com.evberia.obj

/**
 * Summary of a credit top-up from TaxiAddPayment2: the amounts to show and the payment gateway
 * settings. Every field starts null.
 */
class ObjTopUpSummary {
    var errCode: String? = null
    var errMsg: String? = null
    var orderID: String? = null
    var totalTopupWithGST: String? = null
    var titleGST: String? = null
    var totalGST: String? = null
    var totalServiceCharge: String? = null
    var grandTotal: String? = null
    var username: String? = null
    var password: String? = null
    var merchantID: String? = null
    var appName: String? = null
    var currency: String? = null
    var country: String? = null
    var verificationKey: String? = null
    var billDesc: String? = null
    var billName: String? = null
    var topUpAmt: String? = null
    var backendURL: String? = null
    var returnURL: String? = null
}
