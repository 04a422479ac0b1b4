/*
 * Records a month's first day as a Date, plus month number, name and year. setMonthDate fills only
 * monthDate and year.
 */
package my.com.evberia.obj

import android.util.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class ObjMonth {
    var monthDate: Date? = null
        private set
    var monthNo: Int = 0
    var month: String? = null
    var year: Int = 0
        private set

    fun setMonthDate(month: Int, year: Int) {

        var monthDate = Date()

        val sdf = SimpleDateFormat("dd/MM/yyyy")

        val str = "01/$month/$year"

        // Month 3 gives "01/3/<year>", which parses because MM accepts one digit. On a parse
        // error, monthDate keeps the current time.
        try {
            monthDate = Date(sdf.parse(str).time)

        } catch (ee: ParseException) {

            Log.e("setMonthDate", "" + ee.message)
        }

        this.year = year
        this.monthDate = monthDate
    }
}
