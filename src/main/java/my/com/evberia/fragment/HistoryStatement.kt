/*
 * Shows one driver's monthly statement. The report and a date label arrive through the argument
 * bundle built by newInstance, are read back in onCreate, and are written into the inflated layout
 * in onViewCreated. The driver photo is loaded with Glide as a circle crop, and ten money totals
 * are each formatted to two decimals inside the currency string. The hosting context must
 * implement HistoryStatementListener, which receives taps on the info icon.
 */
package my.com.evberia.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import java.text.DecimalFormat
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.model.ResponseMonthlyReport
import my.com.evberia.tools.GlideApp

class HistoryStatement : Fragment() {

    /**
     * Null when the bundle lacks the report; every field read from it below then shows empty text
     * or 0.00.
     */
    private var monthlyReport: ResponseMonthlyReport? = null
    private var selectedDate: String = ""
    /**
     * Always prints two decimals, so 12.5 becomes 12.50 and 3 becomes 3.00.
     */
    private val numberFormat: DecimalFormat = DecimalFormat("0.00")

    /**
     * Set in onCreate and dereferenced with !! in onViewCreated, which the fragment lifecycle runs
     * later.
     */
    private var mContext: Context? = null
    /**
     * Assigned in onAttach, which runs before onCreate.
     */
    private var mListener: HistoryStatementListener? = null
    
    private var global: Global? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read on each creation, including recreation after a configuration change, because the
        // fragment manager keeps the arguments bundle.
        arguments?.let {
            monthlyReport = it.getParcelable(ARG_MONTHLY_REPORT)
            selectedDate = it.getString(ARG_SELECTED_DATE, "")
        }

        mContext = activity

        // Records this fragment's tag as the current screen in the application object.
        global = activity?.applicationContext as Global
        global!!.currentActivityClass = TAG
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_history_statement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The icon only forwards the tap, and the host decides which instruction screen to show.
        requireView().findViewById<ImageView>(R.id.imgInfo).setOnClickListener {
            mListener?.onOpenReadStatementInstruction()
        }

        requireView().findViewById<AppCompatTextView>(R.id.txtSelectedDate)?.text = selectedDate

        // Glide requests are tied to the activity context stored in onCreate.
        val glideRequest = GlideApp.with(mContext!!)
        glideRequest.load(monthlyReport?.driverImage)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.profile_driver))
                .dontAnimate()
                .listener(object : RequestListener<Drawable> {
                    // On failure the default driver picture is set directly, and returning false
                    // still lets Glide run its own failure handling.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        requireView().findViewById<ImageView>(R.id.imgDriverPic).setImageResource(R.drawable.profile_driver)
                        return false
                    }

                    // Returning false lets Glide put the loaded drawable into the ImageView
                    // itself.
                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        return false
                    }
                }).into(requireView().findViewById(R.id.imgDriverPic))

        requireView().findViewById<TextView>(R.id.txtDriverName)?.text = monthlyReport?.driverName
        requireView().findViewById<TextView>(R.id.txtDriverPlateNo)?.text = monthlyReport?.taxiNo
        requireView().findViewById<AppCompatTextView>(R.id.txtDriverCar)?.text = monthlyReport?.vehicleModel

        requireView().findViewById<AppCompatTextView>(R.id.txtBankName)?.text = monthlyReport?.bankName
        requireView().findViewById<AppCompatTextView>(R.id.txtBankAccountNo)?.text = monthlyReport?.bankAccount

        // Every total goes through the same steps: a missing value becomes 0f, numberFormat rounds
        // it to two decimals, and the result fills the currency string resource. For example, a
        // total of 7.456 is shown as 7.46 inside that string.
        requireView().findViewById<AppCompatTextView>(R.id.content_fare).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalFare?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_tips).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalTips?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_incentives).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalIncentive?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_miscellaneous).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalMiscellaneous?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_credit_charge).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalCreditCharge?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_adjustments).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalAdjustment?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_rental_fees).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalRentalFee?.toFloat() ?: 0f))
        // The last three rows show totals taken from the report as given, not sums of the rows
        // above.
        requireView().findViewById<AppCompatTextView>(R.id.content_total_earnings).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalEarning?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_total_deductions).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalDeduction?.toFloat() ?: 0f))
        requireView().findViewById<AppCompatTextView>(R.id.content_total_monthly).text = mContext!!.getString(R.string.currency, numberFormat.format(monthlyReport?.totalEarningBal?.toFloat() ?: 0f))
    }

    /**
     * Fails with ClassCastException as soon as the host does not implement
     * HistoryStatementListener, before any view is created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            mListener = context as HistoryStatementListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement RentalSelectDayListener")
        }
    }

    /**
     * The toolbar home button triggers the activity's back handling, and the method returns false
     * for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
            }

        }

        return false
    }

    companion object {

        private const val TAG = "HistoryStatement"

        private const val ARG_MONTHLY_REPORT = "ARG_MONTHLY_REPORT"
        private const val ARG_SELECTED_DATE = "ARG_SELECTED_DATE"

        /**
         * Builds the fragment with the bundle that onCreate reads back under these two keys.
         */
        @JvmStatic
        fun newInstance(report: ResponseMonthlyReport, selectedDate: String): HistoryStatement {
            return HistoryStatement().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_MONTHLY_REPORT, report)
                    putString(ARG_SELECTED_DATE, selectedDate)
                }
            }
        }
    }

    /**
     * Implemented by the hosting context and cast in onAttach.
     */
    interface HistoryStatementListener {
        fun onOpenReadStatementInstruction()
    }
}
