/*
 * Referral totals, code and weekly figures kept as nullable strings that default to empty;
 * toggleShow starts false.
 */
package my.com.evberia.obj

class ObjReferralDetail{
    var toggleShow: Boolean = false
    var totalReferral: String? = ""
    var totalEarning: String? = ""
    var referralCode: String? = ""
    var lastUpdated: String? = ""
    var totalTrip: String? = ""
    var weeklyEarning: String? = ""
    var weeklyReferral: String? = ""
}
