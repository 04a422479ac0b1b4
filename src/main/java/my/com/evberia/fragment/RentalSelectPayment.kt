/*
 * Shows a driver's rental payment screen and lets the driver pick how to pay. The hosting activity
 * builds it with newInstance, which stores the outstanding total and day count as arguments.
 * onCreate reads those arguments, onCreateView binds the views, and onViewCreated fills in driver
 * details from ClsLogin and requests rental info for that day count. When the reply arrives,
 * updateResponse shows the enabled payment methods in a two-column grid along with the amounts.
 * Tapping a method passes the method, reference number and total amount to the host through
 * RentalSelectPaymentListener, which onAttach requires the host to implement.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActRentalPayment
import my.com.evberia.adapter.RentalPaymentTypeAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.listener.RentalInfoListener
import my.com.evberia.model.ObjPaymentMethod
import my.com.evberia.model.ResponseRentalInfo
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.GridSpacingItemDecoration

class RentalSelectPayment : Fragment() {
    /**
     * Assigned only in updateResponse, and the adapter's click callback that reads it is created
     * in that same call.
     */
    private lateinit var responseRentalInfo: ResponseRentalInfo
    private var mContext: Context? = null
    private var global: Global? = null
    private var mRecyclerView: RecyclerView? = null
    private var mVehicleNoText: AppCompatTextView? = null//Vehicle No
    private var mDriverNameText: AppCompatTextView? = null//Driver Name
    private var mDriverEmailText: AppCompatTextView? = null//Driver Email
    private var mIcNoText: AppCompatTextView? = null//IC No.
    private var mSelectedDays: AppCompatTextView? = null
    private var mDayRate: AppCompatTextView? = null
    private var mTotalAmount: AppCompatTextView? = null
    private var mOutstandingAmount: AppCompatTextView? = null
    /**
     * Replaced with the response's full list, disabled methods included, and set to null in
     * onDestroy.
     */
    private var mPaymentTypes: ArrayList<ObjPaymentMethod>? = ArrayList<ObjPaymentMethod>()
    private var mPaymentTypeAdapter: RentalPaymentTypeAdapter? = null
    private var clsWebService: ClsWebService? = null
    private var mListener: RentalSelectPaymentListener? = null
    /**
     * Always gives two decimals, for example 12.5 becomes "12.50" and 3 becomes "3.00".
     */
    private val numberFormat = DecimalFormat("0.00")
    /**
     * Raw text from the arguments, defaulting to "", and parsed as a float only when a response is
     * rendered.
     */
    private var totalOutstanding = ""
    private var days = ""
    private var selectedPayment: String? = null
    private var selectedPaymentType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            totalOutstanding = it.getString(ARG_RESPONSE_TOTAL_OUTSTANDING, "")
            days = it.getString(ARG_RESPONSE_DAY, "")
        }

        mContext = activity
        global = activity?.applicationContext as Global
        // Set again in onResume so the value matches this screen whenever it comes back to the
        // front.
        global?.currentActivityClass = TAG
        clsWebService = ClsWebService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val viewRoot = inflater.inflate(R.layout.fragment_rental_select_payment, container, false)
        mRecyclerView = viewRoot.findViewById(R.id.rcPaymentMethods)
        mVehicleNoText = viewRoot.findViewById(R.id.txtVehicleNo)
        mDriverNameText = viewRoot.findViewById(R.id.txtDriverName)
        mDriverEmailText = viewRoot.findViewById(R.id.txtEmail)
        mIcNoText = viewRoot.findViewById(R.id.txtIcNo)
        mSelectedDays = viewRoot.findViewById(R.id.txtDays)
        mDayRate = viewRoot.findViewById(R.id.txtDayRate)
        mTotalAmount = viewRoot.findViewById(R.id.txtTotalAmount)
        mOutstandingAmount = viewRoot.findViewById(R.id.txtTotalOutstanding)
        return viewRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mVehicleNoText?.text = ClsLogin.getInstance()?.taxiNo
        mDriverNameText?.text = ClsLogin.getInstance()?.driverName
        mDriverEmailText?.text = ClsLogin.getInstance()?.driverEmail


        // Sent after onCreateView has bound the views, so the reply can write into them.
        getRentalInfo(days)
    }

    private fun setupDefaultPaymentType() {
        // Takes the first method of the unfiltered list, whether or not it is enabled; on an empty
        // list, getOrNull yields null and toString turns it into the text "null".
        selectedPayment = mPaymentTypes?.getOrNull(0)?.paymentmethod.toString()

    }


    private fun getRentalInfo(totalDay: String) {
        if (mContext != null && clsWebService != null) {
            // A successful reply goes straight to updateResponse, while both failure paths show an
            // alert dialog.
            clsWebService!!.requestRentalInfo(mContext!!, ClsLogin.getInstance()?.driverRECID!!, ClsLogin.getInstance()?.taxiNo!!, totalDay, object : RentalInfoListener {
                override fun onResponse(responseRentalInfo: ResponseRentalInfo) {
                    updateResponse(responseRentalInfo)
                }

                override fun onResponseWithError(responseRentalInfo: ResponseRentalInfo) {
                    // The reply can arrive after the fragment is detached; getString and the
                    // dialog both need it to be attached, so it returns early.
                    if (mContext == null || !isAdded) return
                    // Shows the server's message when it is non-empty, otherwise a generic
                    // message.
                    if (responseRentalInfo.message != "") DialogHelper.showAlertMessage(mContext!!, "", responseRentalInfo.message) else DialogHelper.showAlertMessage(mContext!!, "", getString(R.string.unable_proceed))
                }

                override fun onError(ex: Throwable) {
                    if (mContext == null || !isAdded) return
                    DialogHelper.showAlertMessage(mContext!!, "", getString(R.string.unable_proceed))
                }
            })
        }
    }

    fun updateResponse(response: ResponseRentalInfo) {
        responseRentalInfo = response
        mPaymentTypes = responseRentalInfo.paymentMethods
        setupDefaultPaymentType()
        // The adapter and the click callback filter the list the same way, so a tapped position
        // points to the same item. For example, with [A enabled, B disabled, C enabled], the grid
        // shows A and C, and position 1 resolves to C.
        mPaymentTypeAdapter = RentalPaymentTypeAdapter(mContext, mPaymentTypes?.filter { it -> it.isEnable }, this.selectedPayment, { position ->
            if (mListener != null) mListener!!.onPaymentSelected(mPaymentTypes?.filter { it -> it.isEnable }?.get(position)?.paymentmethod!!, responseRentalInfo.refNo!!, responseRentalInfo.totalAmount!!)
        })
        // The span count of 2 here matches the 2 passed to GridSpacingItemDecoration below.
        val mLayoutManager = GridLayoutManager(mContext, 2)
        mRecyclerView?.setLayoutManager(mLayoutManager)
        val horizontalSpacing = 50
        val includeEdge = true

        mRecyclerView?.adapter = mPaymentTypeAdapter
        mRecyclerView?.addItemDecoration(GridSpacingItemDecoration(2, horizontalSpacing, includeEdge))

        mIcNoText?.setText(responseRentalInfo.icNo)
        mSelectedDays?.setText(responseRentalInfo.totalDay)
        // The day rate text is parsed as a float, formatted and put into the currency string, for
        // example "45" gives "45.00".
        mDayRate?.setText(mContext?.getString(R.string.currency, numberFormat.format(responseRentalInfo.dayRate?.toFloat())))
        mTotalAmount?.setText(mContext?.getString(R.string.currency, numberFormat.format(responseRentalInfo.totalAmount?.toFloat())))
        // The outstanding amount comes from the fragment arguments, not from the response.
        mOutstandingAmount?.setText(mContext?.getString(R.string.currency, numberFormat.format(totalOutstanding.toFloat())))
    }

    override fun onResume() {
        super.onResume()
        global?.currentActivityClass = TAG
        // The title uses typeface 0 through a span covering the whole string, and the host is cast
        // to ActRentalPayment to reach its action bar.
        val titleTypeface = CustomFontsLoader.getTypeface(mContext!!, 0)
        val font = CustomTFSpan(titleTypeface!!)
        val strTitle: CharSequence = getString(R.string.rental_payment)
        val strNewTitle = SpannableString(strTitle)
        strNewTitle.setSpan(font, 0, strNewTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as ActRentalPayment).getSupportActionBar()?.setTitle(strNewTitle)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears references held by the fragment once it is destroyed.
        mContext = null
        global = null
        mPaymentTypes = null
        mPaymentTypeAdapter = null
        selectedPayment = null
        selectedPaymentType = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement the listener; if it doesn't, the cast failure is
        // rethrown with a message naming the required interface.
        mListener = try {
            context as RentalSelectPaymentListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                    "$context must implement RentalSelectPaymentListener"
            )
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) activity?.onBackPressed()
        // Returns false even after handling Home, so other handlers can still see the event.
        return false
    }

    /**
     * Implemented by the hosting activity, which gets the chosen payment method, reference number
     * and total amount.
     */
    interface RentalSelectPaymentListener {
        fun onPaymentSelected(strPaymentType: String, refNo: String, totalAmount: String)
    }

    companion object {
        const val TAG = "RentalSelectPayment"
        private const val ARG_RESPONSE_TOTAL_OUTSTANDING = "ARG_RESPONSE_TOTAL_OUTSTANDING"
        private const val ARG_RESPONSE_DAY = "ARG_RESPONSE_DAY"

        @JvmStatic
        fun newInstance(totalOutstanding: String, days: String) = RentalSelectPayment().apply {
            arguments = Bundle().apply {
                putString(ARG_RESPONSE_TOTAL_OUTSTANDING, totalOutstanding)
                putString(ARG_RESPONSE_DAY, days)
            }
        }
    }
}
