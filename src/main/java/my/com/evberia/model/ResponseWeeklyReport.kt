/*
 * Holds one weekly report as nullable strings with no logic: the date range, week number,
 * per-weekday trip counts, and earning, fare, tip, trip and incentive totals, each defaulting to
 * "0".
 */
package my.com.evberia.model

class ResponseWeeklyReport {
    var reportDateRange: String? = "0"
    var tripsOnMonday: String? = "0"
    var tripsOnTuesday: String? = "0"
    var tripsOnWednesday: String? = "0"
    var tripsOnThursday: String? = "0"
    var tripsOnFriday: String? = "0"
    var tripsOnSaturday: String? = "0"
    var tripsOnSunday: String? = "0"
    var noOfWeek: String? = "0"
    var totalEarning: String? = "0"
    var totalFare: String? = "0"
    var totalTips: String? = "0"
    var totalTrips: String? = "0"
    var totalIncentive: String? = "0"
}
