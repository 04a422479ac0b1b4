package my.com.evberia.listener

import my.com.evberia.model.ResponseWeeklyReport

/**
 * Result of getWeeklyReport: one entry per week, in the server's order.
 */
interface WeeklyReportListener {
    fun onResponse(response: ArrayList<ResponseWeeklyReport>)
    fun onResponseWithError(error: String)
    fun onError(error: Throwable)
}
