/*
 * Reformats a timestamp string into a long readable date, and returns null for null input or
 * anything it cannot parse.
 */
package my.com.evberia.tools

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale

object FormatDate {
    private val TAG = "FormatDate"
    fun convert(strDate:String?):String? {
        var strOut:String? = null
        if (strDate != null)
        {
            try {
                // Expects yyyy-MM-dd in characters 0 to 9 and HH:mm in characters 11 to 15; a
                // shorter string throws and is caught below.
                val strYear = strDate.substring(0,10)
                val strToday = strYear.replace("-","/")
                val strClock = strDate.substring(11,16)
                val df = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())
                val theDate = df.parse("$strToday $strClock")
                // Output holds weekday, day, short month and year plus a trailing space; the
                // parsed time is not shown.
                val dfOut = SimpleDateFormat("EEEE, dd MMM yyyy ", Locale.getDefault())
                strOut = dfOut.format(theDate)
            } catch (e:Exception) {
                Log.e(TAG,""+e.message)
            }

        }
        return strOut
    }
}
