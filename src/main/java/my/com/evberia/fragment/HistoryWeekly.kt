/*
 * Shows one week of trips as a Monday-to-Sunday bar chart, with money totals and a trip count
 * shown as text. onCreate caches the context. onViewCreated finds and styles the chart and sets
 * its day labels. updateWeeklyReport later stores a report and, when the context is set, fills the
 * chart through setData and writes the totals. The view must already be created before
 * updateWeeklyReport runs, because it dereferences view with !! and setData draws into the chart
 * that onViewCreated found.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

import java.text.DecimalFormat

import my.com.evberia.R
import my.com.evberia.model.ResponseWeeklyReport

class HistoryWeekly: Fragment() {

    /**
     * Set in onCreate; updateWeeklyReport skips all drawing while it is null, and other methods
     * dereference it with !!.
     */
    private var mContext: Context? = null
    private var chart: BarChart? = null
    /**
     * Keeps exactly two decimals, e.g. 12.5 becomes "12.50", before the value goes into the
     * currency string.
     */
    private val numberFormat = DecimalFormat("0.00")
    private var weeklyReports: ResponseWeeklyReport? = null

    companion object {
        private val TAG = HistoryWeekly::class.java.simpleName
        fun newInstance(): HistoryWeekly = HistoryWeekly()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_history_weekly, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // One font is loaded here and shared by the labels of both visible axes.
        val typeface = ResourcesCompat.getFont(mContext!!, R.font.lato_light)

        chart = view.findViewById(R.id.chart1)
        chart?.description?.isEnabled = false
        chart?.legend?.isEnabled = false
        chart?.setExtraOffsets(5f, 10f, 5f, 5f)
        chart?.dragDecelerationFrictionCoef = 0.95f

        val xAxis = chart?.xAxis
        xAxis?.position = XAxis.XAxisPosition.BOTTOM
        xAxis?.setDrawGridLines(false)
        xAxis?.setDrawAxisLine(false)
        xAxis?.typeface = typeface
        xAxis?.textSize = 13f
        xAxis?.textColor = ContextCompat.getColor(mContext!!, R.color.light_grey10)

        // The right axis is hidden, so values are read only from the left axis.
        val rightAxis = chart?.axisRight
        rightAxis?.setDrawLabels(false)
        rightAxis?.isEnabled = false

        val leftAxis = chart?.axisLeft
        leftAxis?.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
        leftAxis?.setDrawGridLines(true)
        leftAxis?.setDrawAxisLine(false)
        leftAxis?.typeface = typeface
        leftAxis?.textSize = 13f
        leftAxis?.textColor = ContextCompat.getColor(mContext!!, R.color.light_grey10)

        // The order must match the bar x positions 0 to 6 used in setData, so index 0 labels
        // Monday; a null context leaves an empty label.
        val labelList = ArrayList<String>().apply {
            add(mContext?.getString(R.string.monday) ?: "")
            add(mContext?.getString(R.string.tuesday) ?: "")
            add(mContext?.getString(R.string.wednesday) ?: "")
            add(mContext?.getString(R.string.thursday) ?: "")
            add(mContext?.getString(R.string.friday) ?: "")
            add(mContext?.getString(R.string.saturday) ?: "")
            add(mContext?.getString(R.string.sunday) ?: "")
        }

        // Maps each whole x value to the list entry at that index, e.g. x = 4 shows the Friday
        // string.
        xAxis?.valueFormatter = IndexAxisValueFormatter(labelList)
    }

    private fun setData(item: ResponseWeeklyReport) {
        val values = ArrayList<BarEntry>()
        val colors = ArrayList<Int>().apply {
            add(ContextCompat.getColor(mContext!!, R.color.light_blue1))
        }

        // Missing daily counts are drawn as empty bars
        values.add(BarEntry(0f, item.tripsOnMonday?.toFloat() ?: 0f))
        // Tuesday sits at x = 1, so a count of 3 draws a bar of height 3 under the second label.
        values.add(BarEntry(1f, item.tripsOnTuesday?.toFloat() ?: 0f))
        values.add(BarEntry(2f, item.tripsOnWednesday?.toFloat() ?: 0f))
        values.add(BarEntry(3f, item.tripsOnThursday?.toFloat() ?: 0f))
        values.add(BarEntry(4f, item.tripsOnFriday?.toFloat() ?: 0f))
        values.add(BarEntry(5f, item.tripsOnSaturday?.toFloat() ?: 0f))
        values.add(BarEntry(6f, item.tripsOnSunday?.toFloat() ?: 0f))

        // The label is empty because the legend is disabled in onViewCreated.
        val barDataSet = BarDataSet(values, "")
        barDataSet.setColors(*intArrayOf(ContextCompat.getColor(mContext!!, R.color.light_blue1)))
        barDataSet.setDrawValues(false)

        val dataSets = ArrayList<IBarDataSet>().apply {
            add(barDataSet)
        }

        val data = BarData(dataSets)
        chart?.data = data
        // Pads the x range by half a bar so the bars at 0 and 6 are not cut off; invalidate then
        // redraws with the new data.
        chart?.setFitBars(true)
        chart?.invalidate()
    }

    /**
     * The report is stored even when the context is null, but nothing is drawn in that case.
     */
    fun updateWeeklyReport(report: ResponseWeeklyReport) {
        weeklyReports = report

        if (mContext != null) {
            setData(report)

            // A missing text view is skipped by the safe call, and a null total shows as 0.00 in
            // the currency format.
            view!!.findViewById<TextView>(R.id.content_total_earnings)?.let {
                it.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalEarning?.toFloat() ?: 0f))
            }

            view!!.findViewById<TextView>(R.id.content_fare)?.let {
                it.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalFare?.toFloat() ?: 0f))
            }

            view!!.findViewById<TextView>(R.id.content_tips)?.let {
                it.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalTips?.toFloat() ?: 0f))
            }

            view!!.findViewById<TextView>(R.id.content_incentives)?.let {
                it.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalIncentive?.toFloat() ?: 0f))
            }

            // The trip count is used as given, with no number formatting.
            view!!.findViewById<TextView>(R.id.content_total_trips)?.let {
                it.text = report.totalTrips
            }
        }
    }
}
