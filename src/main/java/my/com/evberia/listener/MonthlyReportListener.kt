/*
 * Three callbacks for a monthly report request: the parsed report, an error text, or a thrown
 * exception.
 */
package my.com.evberia.listener

import my.com.evberia.model.ResponseMonthlyReport

/**
 * Result of getMonthlyReport.
 */
interface MonthlyReportListener {
    fun onResponse(response: ResponseMonthlyReport)
    fun onResponseWithError(error: String)
    fun onError(error: Throwable)
}
