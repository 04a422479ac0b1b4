/*
 * Holds one advance booking's date, time, fares, product type and addresses, with the fix-fare
 * flag set only from text.
 */
package my.com.evberia.obj

class ObjAdvanceBooking {
    var bookDate: String? = null
    var bookTime: String? = null
    var fare1: String? = null
    var fare2: String? = null
    var taxiProductType: String? = null
    var addFrom: String? = null
    var addTo: String? = null
    var addMid: String? = null
    var isFixFare: Boolean = false
        private set

    /**
     * Case-insensitive: "true" or "TRUE" gives true, and any other text gives false.
     */
    fun setIsFixFare(strIsFixFare: String) {
        this.isFixFare = strIsFixFare.toUpperCase() == "TRUE"
    }
}
