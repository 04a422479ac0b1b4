/*
 * Mutable holder for one notification: its identifiers, message, status, read state and date,
 * passenger wait and tip values, and notify permission with a time balance.
 */
package my.com.evberia.obj

class ObjNotify {


    var notifyRECID: String? = null
    var notifyMsg: String? = null
    var notifyStatus: String? = null
    var notifyNo: String? = null

    var id: Int = 0
    var isNotifyMsgRead: String? = null
    var notifyMsgReadDate: String? = null

    var passengerRequestWait: String? = null
    var passengerExtraTips: String? = null
    var notifyRemarks: String? = null
    /**
     * Stays null until assigned, which is distinct from false.
     */
    var isAllowNotify: Boolean? = null
    var timeBalAllowNotify: Int = 0
}
