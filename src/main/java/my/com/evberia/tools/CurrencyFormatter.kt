/*
 * Turns MPAndroidChart values into money text: getFormattedValue puts "RM " before a grouped
 * two-decimal number, and pie slice labels use it only when the formatter was built with a
 * PieChart.
 */
package my.com.evberia.tools

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DecimalFormat

class CurrencyFormatter : ValueFormatter {
    /**
     * Always two decimals with comma grouping, so 1234.5 becomes "1,234.50".
     */
    var mFormat:DecimalFormat = DecimalFormat("###,###,##0.00")
    private var barChart: BarChart? = null
    private var pieChart: PieChart? = null
    constructor()
    constructor(barChart: BarChart) : this() {
        this.barChart = barChart
    }
    constructor(pieChart: PieChart) : this() {
        this.pieChart = pieChart
    }

    override fun getFormattedValue(value: Float): String {
        return "RM " + mFormat.format(value)
    }

    /**
     * Without a PieChart the label is the bare number, e.g. "1,234.50" instead of "RM 1,234.50".
     */
    override fun getPieLabel(value: Float, pieEntry: PieEntry?): String {
        if (pieChart != null) {
            return getFormattedValue(value)
        } else {
            return mFormat.format(value)
        }
    }
}
