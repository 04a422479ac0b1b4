/*
 * Groups job and fare totals, held as text, with the list of history detail rows.
 */
package my.com.evberia.obj

import java.util.ArrayList

class ObjHistory {

    var totalJobs: String? = null
    var fixFare: String? = null
    var totalFare: String? = null
    var totalJobsMonthly: String? = null

    var historyDetailList = ArrayList<ObjHistoryDetail>()
}
