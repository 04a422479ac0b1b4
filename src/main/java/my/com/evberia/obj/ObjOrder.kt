/*
 * Mutable holder for one ride or delivery order: route addresses and coordinates, passenger and
 * payment data, status flags, and sender and recipient details for up to two drop-offs. Most
 * fields are plain properties. passengerRate skips the value "0.0". isMustPick and isHighFare can
 * only be set from text, through setIsMustPick and setIsHighFare, which map any casing of "TRUE"
 * to true.
 */
package my.com.evberia.obj

class ObjOrder {

    var isRead: Boolean = false


    var orderRECID: String? = null
    var orderID: String? = null
    var driverRECID: String? = null
    var taxiProductType: String? = null
    var orderPassengerName: String? = null
    var passengerContact: String? = null
    // A rating of "0.0" is ignored and keeps the previous value
    var passengerRate: String? = ""
        set(strPassenger) {
            // The match is an exact string test, so "0", "0.00" and null are still stored, and the
            // initial empty string stays until another value arrives.
            if (strPassenger!="0.0"){
                field=strPassenger;
            }

        }
    var orderAddFrom: String? = null
    var orderAddMid: String? = null
    var orderAddTo: String? = null
    /**
     * These coordinates start as empty strings rather than null, unlike the address fields above.
     */
    var orderAddFromLat: String? = ""
    var orderAddFromLng: String? = ""
    var orderAddMidLat: String? = ""
    var orderAddMidLng: String? = ""
    var orderAddToLat: String? = ""
    var orderAddToLng: String? = ""
    var paymentType: String? = null
    var paymentTypeImg: String? = null
    var promoPaymentType: String? = null
    var paymentStatus: Boolean = false

    var appVersion: String? = null
    var appSource: String? = null
    var discount: String? = null
    var credit: String? = null
    var creditToDeduct: String? = null
    var estimateFare: String? = null
    var orderMessage: String? = null
    var orderMessageDisplay: String? = null
    var orderBookingDate: String? = null
    var orderServerDate: String? = null
    var isAdvanceBooking: String? = null
    var isDecline: Boolean = false
    var isCallPassenger: Boolean = false
    var isNew: Boolean = false
    var isEzCab: Boolean = false
    var orderTimeBal: String? = null
    var isFixedFare: Boolean = false
    var isCancelable: Boolean = false
    var status: String? = null
    var distance: String? = null
    var duration: String? = null
    var isAlertSound: Boolean = false

    var isIgnoreDistance: Boolean = false

    var addFromDisplay: String? = null
    var addToDisplay: String? = null
    /**
     * Has a private setter, so callers change it only through setIsMustPick with a text value.
     */
    var isMustPick: Boolean = false
        private set
    var isPickup: String? = null

    var isPickupImage: Boolean = false
    var isDropOff: String? = null
    var isDropOffImage: Boolean = false


    //DropOff 2
    var isDropOff2Image: Boolean = false

    var isDriverReachMid: String? = null
    /**
     * Set only through setIsHighFare, in the same way as isMustPick.
     */
    var isHighFare: Boolean = false
        private set
    var unreadChat: Int = 0

    var latitude: String? = null
    var longitude: String? = null

    //For Delivery Order
    var serviceType: String? = ""
    var payBy: String? = ""
    var senderName: String? = ""
    var senderContact: String? = ""
    var pickupDetail: String? = ""
    var recipientName: String? = ""
    var recipientContact: String? = ""
    var dropOffDetail: String? = ""
    var items: String? = ""

    //DropOff 2
    var recipientName2: String? = ""
    var recipientContact2: String? = ""
    var dropOff2Detail: String? = ""
    var items2: String? = ""
    var dropOffCount: Int = 0
    var duration1: String? = null
    var duration2: String? = null
    var distance1: String? = null
    var distance2: String? = null
    var isChat: Boolean = false

    /**
     * Uppercases the text and compares it with "TRUE", so "true" or "True" give true and any other
     * text, including an empty one, gives false.
     */
    fun setIsMustPick(strIsMustPick: String) {
        val strIsMustPick = strIsMustPick.toUpperCase()
        this.isMustPick = strIsMustPick == "TRUE"
    }

    /**
     * Same rule as setIsMustPick: for example "tRuE" gives true and "yes" gives false.
     */
    fun setIsHighFare(strIsHighFare: String) {
        var strIsHighFare = strIsHighFare

        strIsHighFare = strIsHighFare.toUpperCase()
        this.isHighFare = strIsHighFare == "TRUE"
    }
}
