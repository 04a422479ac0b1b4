/*
 * Callbacks through which an implementer receives penalty, rating, menu counter, distance, zone
 * warning, wallet balance and language updates; isLowCredit defaults to false when omitted.
 */
package my.com.evberia.activity

interface IMapsActivity {
    fun showPenalty(isPenalty: Boolean)
    fun updateRatingDetails(tripAccepted: String?, rating: String?, creditBalance: String, weeklyTrip: String?, isLowCredit: Boolean = false)
    fun setMenuCounter(itemId: Int, count: Int)
    fun updateDistance(distance: String)
    fun showZoneWarning(blnShow: Boolean)
    fun updateEzWalletBalance(balance: String?)
    fun updateLanguage()
}
