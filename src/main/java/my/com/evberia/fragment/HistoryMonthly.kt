/*
 * Shows one month's earnings: a two-slice pie chart of deductions against earnings with the
 * balance in its centre, amounts for each category, and two statement buttons. onViewCreated sets
 * up the chart and the button handlers. The host then calls updateMonthlyReport, which stores the
 * report and date, redraws the chart through setData (whose centre text comes from
 * generateCenterSpannableText) and fills in the category fields. The buttons hand the stored
 * report and date to the host, which must implement HistoryMonthlyListener, and they do nothing
 * until a report has been stored.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import java.text.DecimalFormat
import my.com.evberia.R
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.tools.CurrencyFormatter
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class HistoryMonthly : Fragment() {
    private var mContext: Context? = null
    private var mListener: HistoryMonthlyListener? = null

    /**
     * Shared with the button handlers; it stays null until updateMonthlyReport runs.
     */
    private var monthlyReport: ResponseMonthlyReport? = null
    private var selectedDate: String = ""
    /**
     * Always two decimals with no grouping, so 1234.5 is formatted as "1234.50".
     */
    private val numberFormat: DecimalFormat = DecimalFormat("0.00")

    private var chart: PieChart? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = context

        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history_monthly, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        chart = view.findViewById<PieChart>(R.id.montlyPieChart)

        // Pie Chart
        // Initialize chart
        chart?.setUsePercentValues(false)
        chart?.description?.isEnabled = false
        chart?.legend?.isEnabled = false
        chart?.setExtraOffsets(5f, 10f, 5f, 5f)
        // mContext comes from onCreate, which runs before onViewCreated in the fragment lifecycle.
        chart?.setHoleColor(ContextCompat.getColor(mContext!!, R.color.black3))
        chart?.dragDecelerationFrictionCoef = 0.95f

        view.findViewById<Button>(R.id.btnViewStatement)?.setOnClickListener {
            // Both checks are needed, since a click can come before any report has arrived.
            if(monthlyReport != null && mListener != null) {
                mListener?.onViewHistoryStatement(monthlyReport!!, selectedDate)
            }
        }

        view.findViewById<Button>(R.id.btnEmailStatement)?.setOnClickListener {
            if(monthlyReport != null && mListener != null) {
                // Each space in the date becomes a slash, so "a b" is sent as "a/b".
                mListener?.onEmailHistoryStatement(selectedDate.replace(" ", "/"))
            }
        }
    }

    /**
     * Uses toFloat, which throws on null-free but non-numeric text, unlike the toFloatOrNull
     * fallbacks used for the text fields.
     */
    private fun setData(earnings: String, deductions: String, totalEarnings: String) {
        val entries = ArrayList<PieEntry>()
        val colors = ArrayList<Int>()

        val fontLato = ResourcesCompat.getFont(mContext!!, R.font.lato_light)
        val fontBoldLato = ResourcesCompat.getFont(mContext!!, R.font.lato_bold)

        val earningsFloat = earnings.toFloat()
        val deductionsFloat = deductions.toFloat()

        // Update center text
        chart?.centerText = generateCenterSpannableText(mContext!!.getString(R.string.currency, numberFormat.format(totalEarnings.toFloat())))

        // Entries and colors are matched by position, so deductions get red9 and earnings get
        // light_blue1; adding one without the other would shift the colors.
        entries.add(PieEntry(deductionsFloat, getString(R.string.deductions)))
        entries.add(PieEntry(earningsFloat, getString(R.string.earnings)))
        colors.add(ContextCompat.getColor(mContext!!, R.color.red9))
        colors.add(ContextCompat.getColor(mContext!!,R.color.light_blue1))

        val dataSet = PieDataSet(entries, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f
        dataSet.selectionShift = 5f
        dataSet.colors = colors

        val data = PieData(dataSet)
        // The chart instance is passed to the formatter, so chart must already be set by
        // onViewCreated.
        data.setValueFormatter(CurrencyFormatter(chart!!))
        data.setValueTextSize(18f)
        data.setValueTextColor(ContextCompat.getColor(mContext!!, R.color.white))
        data.setValueTypeface(fontBoldLato)

        chart?.data = data
        chart?.setEntryLabelTypeface(fontLato)

        // Forces a redraw so the replaced data appears at once.
        chart?.invalidate()
    }

    /**
     * Builds a two-line string of label and amount. The label spans cover indices 0 to s.length,
     * the newline at s.length gets no span, and the amount spans run from s.length+1 to the end;
     * with a 14-character label, the amount starts at index 15.
     */
    private fun generateCenterSpannableText(text: String): SpannableString? {
        // The loader's result is force-unwrapped, so a null typeface throws here.
        val tfRegular = CustomFontsLoader.getTypeface(mContext!!, 2)!!
        val tfRegularTypeface = CustomTFSpan(tfRegular)

        val tfBold = CustomFontsLoader.getTypeface(mContext!!, 3)!!
        val tfBoldTypeface = CustomTFSpan(tfBold)

        val s = getString(R.string.total_earnings)
        val ss = SpannableString(s + "\n" + text)
        ss.setSpan(RelativeSizeSpan(1.1f), 0, s.length, 0)
        ss.setSpan(tfRegularTypeface, 0, s.length, 0)
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.light_grey10)), 0, s.length, 0)
        ss.setSpan(RelativeSizeSpan(1.9f), s.length+1, ss.length, 0)
        ss.setSpan(tfBoldTypeface, s.length+1, ss.length, 0)
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.green8)), s.length+1, ss.length, 0)

        return ss
    }

    /**
     * The report is stored even when mContext is null, but the date, chart and fields are only
     * updated once a context exists.
     */
    fun updateMonthlyReport(report: ResponseMonthlyReport, date: String) {
        monthlyReport = report

        if(null != mContext) {
            selectedDate = date
            // These three fields are force-unwrapped, so a null in any of them throws, while the
            // fields below fall back to zero.
            setData(report.totalEarning!!, report.totalDeduction!!, report.totalEarningBal!!)
            // A null or unparsable value becomes 0f, so "abc" is shown as "0.00" inside the
            // currency string.
            view!!.findViewById<TextView>(R.id.content_fare)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalFare?.toFloatOrNull() ?: 0f))
            view!!.findViewById<TextView>(R.id.content_tips)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalTips?.toFloatOrNull() ?: 0f))
            view!!.findViewById<TextView>(R.id.content_incentives)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalIncentive?.toFloatOrNull() ?: 0f))
            view!!.findViewById<TextView>(R.id.content_miscellaneous)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalMiscellaneous?.toFloatOrNull() ?: 0f))
            view!!.findViewById<TextView>(R.id.content_credit_charge)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalCreditCharge?.toFloatOrNull() ?: 0f))
            view!!.findViewById<TextView>(R.id.content_adjustments)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalAdjustment?.toFloatOrNull() ?: 0f))
            view!!.findViewById<TextView>(R.id.content_rental_fees)?.text = mContext!!.getString(R.string.currency, numberFormat.format(report.totalRentalFee?.toFloatOrNull() ?: 0f))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Same contract as in HistoryDaily: a host that does not implement the listener fails
            // here with a descriptive ClassCastException.
            mListener = context as HistoryMonthlyListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement HistoryMonthlyListener")
        }
    }

    /**
     * selectedDate is passed as stored when viewing, but with spaces turned into slashes when
     * emailing.
     */
    interface HistoryMonthlyListener {
        fun onViewHistoryStatement(report: ResponseMonthlyReport, selectedDate: String)
        fun onEmailHistoryStatement(selectedDate: String)
    }

    companion object {
        fun newInstance(): HistoryMonthly {
            return HistoryMonthly()
        }
    }
}
