/*
 * Holds one past order's fare parts, addresses, status, booking time, payment and credit figures,
 * all as nullable text.
 */
package my.com.evberia.obj

class ObjHistoryDetail {
    var orderID: String? = null
    var orderDate: String? = null
    var fare: String? = null
    var fare2: String? = null
    var discount: String? = null
    var toll: String? = null
    var tips: String? = null
    var unlimitedToken: String? = null
    var addFrom: String? = null
    var addTo: String? = null
    var addMid: String? = null
    var status: String? = null
    var bookingDate: String? = null
    var bookingTime: String? = null
    var paymentType: String? = null
    var paymentTypeImg: String? = null
    /**
     * Stays raw text here, unlike ObjAdvanceBooking, which turns its fix-fare text into a Boolean.
     */
    var isFixFare: String? = null
    var taxiProductType: String? = null
    var creditBefore: String? = null
    var creditAfter: String? = null
    var creditDeduct: String? = null
    var creditRefund: String? = null
}
