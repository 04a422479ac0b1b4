/*
 * Plain mutable holder for a driver's profile, vehicle, account balances and current order or trip
 * state; it has no methods and does no validation. Most values, including balances, counts, dates
 * and coordinates, are kept as strings, so callers parse them. Trip-stage fields such as pickup,
 * midpoint and drop-off are Ints rather than Booleans, so callers decide what each value means.
 */
package my.com.evberia.obj

class ObjProfile {
    var id: Int = 0
    var isCurrentOrder: Int = 0
    var isPickUp: Int = 0
    var isReachMid: Int = 0
    var isDropOff: Int = 0
    var intReminderCount: Int = 0
    var intIsIgnoreDistance: Int = 0
    var strErrorMessage: String? = null
    var ret: String? = null
    var driverEVPNo: String? = null
    var orderRECID: String? = null
    var orderNo: String? = null
    var passengerName: String? = null
    var passengerContact: String? = null
    var driverName: String? = null
    var driverContact: String? = null
    /**
     * These vehicle and rating strings default to empty rather than null, so reads need no null
     * check, unlike the nullable fields around them.
     */
    var taxiModel: String = ""
    var taxiType: String = ""
    var totalAcceptance: String = ""
    var totalCancellation: String = ""
    var totalRating: String = ""
    var taxiProductType: String = ""
    var bookingDate: String? = null
    var from: String? = null
    var mid: String? = null
    var to: String? = null
    /**
     * Coordinates for the start, midpoint and end points are stored as text, and null means not
     * set; callers must convert them to numbers before use.
     */
    var addFromLat: String? = null
    var addFromLng: String? = null
    var addMidLat: String? = null
    var addMidLng: String? = null
    var addToLat: String? = null
    var addToLng: String? = null
    var isCallPassenger: Boolean = false
    var driverImage: String? = null
    var driverMessage: String? = null
    var driverMessageDisplay: String? = null
    /**
     * This field is nullable, so a value that was never set stays distinct from 0.
     */
    var isLogin: Int? = null
    var driverRECID: String? = null
    var password: String? = null
    var isNoLimitToken: String? = null
    var appVersion: String? = null
    var taxiNo: String? = null
    var status: String? = null
    var driverEmail: String? = null
    /**
     * Balances and points are strings, so callers convert them before any arithmetic or
     * comparison.
     */
    var rewardCreditBal: String? = null
    var monthlyCreditBal: String? = null
    var topupCreditBal: String? = null
    var rewardPoint: String? = null
    var rewardPointPercent: String? = null
    var serverDate: String? = null
    var isNewDeviceKey: Boolean = false
    var createDate: String? = null
    var lastLoginDate: String? = null
    var loginID: String? = null
    var notifyRECID: String? = null
    var notifyNo: String? = null
    var blnIsForceUpdate: Boolean = false
    var isPrivate: Boolean = false
    var pickUpDate: String? = null
    var dropOffCount: Int = 0
    var paymentReminder: String? = null
    var driverVehicleOwner: String? = null
    var isLowCredit: Boolean = false
    var enableAutoLock: Boolean = false
    var bankAccount: String? = null
    var bankAccountOwner: String? = null
    var notifyStatus: String? = null
    var devicePassKey: String? = null
    var minWalletTopUp: String? = null
    var minWalletCashOut: String? = null
    var weeklyTrip: String? = null
    var credit: String? = null
    var bankName: String? = null
    var regMobile: String? = null
    var walletBalance: String? = null
    var isAdvanceBooking: String? = null
    var totalPendingOrder: String? = null
    var isEzCab: Boolean = false
    /**
     * Defaults to empty rather than null.
     */
    var sosContact: String = ""
    var msgReadDate: String? = null
}
