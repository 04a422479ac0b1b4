/*
 * Shows the breakdown of a rental payment and hands the driver's confirmation to the host
 * activity. newInstance packs the payment type, reference number, amount and a
 * ResponseRequestPayRental into the arguments. onCreate reads the strings from them, and
 * onCreateView binds the views before loadContent fills them from ClsLogin and the parcel.
 * loadContent also sets grandTotal, which the confirm button later sends with the order id and
 * refNo. The host must implement RentalPayConfirmationListener; onAttach checks this before
 * onCreate runs, so mListener is set before any click.
 */
package my.com.evberia.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.text.DecimalFormat
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsLogin
import my.com.evberia.model.ResponseRequestPayRental

class RentalPayConfirmation : Fragment() {

    /**
     * Time of the last accepted click on the confirm button, on the elapsedRealtime clock.
     */
    private var lastClickTime: Long = 0
    private var mContext: Context? = null
    private var mListener: RentalPayConfirmationListener? = null
    private var global: Global? = null

    private var alert: AlertDialog? = null
    private var mWalletBalanceText: AppCompatTextView? = null
    private var mTotalRentalAmount: AppCompatTextView? = null
    private var mServiceCharge: TextView? = null
    private var mGSTLabel: TextView? = null
    private var mGSTCharge: TextView? = null
    private var mOthers: TextView? = null
    private var mTotalPayment: TextView? = null
    private var mTotalAmountText: AppCompatTextView? = null
    private var btnConfirmPay: AppCompatButton? = null

    /**
     * Taken from the arguments in loadContent; its orderId goes to the listener, or "" when it is
     * null.
     */
    private var requestPayRental: ResponseRequestPayRental? = null

    private var strDriverRECID: String? = null
    private var strTotalAmount: String? = null
    private var strBankAccount: String? = null
    private var strBankName: String? = null
    private var strMinWalletCashOut: String? = null
    private var strVehicleNo: String? = null
    private var strTotalDiscount: String = "0.00"
    private var strTotalOthers: String = "0.00"
    private var strWalletBalance: String = "0"
    /**
     * Stays "" unless the parcel has a non-empty status and a non-null grandTotal. In that case
     * the total amount view keeps its layout text and the listener receives "".
     */
    private var grandTotal: String = ""
    private var paymentType: String? = null
    /**
     * Set only in onCreate when arguments exist, so the fragment must be created through
     * newInstance; otherwise a click reads it before it is set and throws.
     */
    private lateinit var refNo: String
    private var blnIsNegative: Boolean = false
    private var totalAmount: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key gives the text "null" here, not null, because toString on a null
            // String? returns "null".
            paymentType = it.getString(ARG_PAYMENT_TYPE).toString()
            refNo = it.getString(ARG_REF_NO).toString()
            totalAmount = it.getString(ARG_TOTAL_AMOUNT).toString()
        }

        mContext = activity
        // The cast throws if the activity is absent or its application object is not a Global.
        global = activity?.applicationContext as Global
        global?.setCurrentActivityClass("RentalPayConfirmation")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_rental_pay_confirmation, container, false)

        // These views are bound before loadContent, which writes into them.
        mWalletBalanceText = view.findViewById(2131362835) as AppCompatTextView?
        mTotalRentalAmount = view.findViewById(R.id.txtTotalRentalAmount) as AppCompatTextView?
        mServiceCharge = view.findViewById(2131362876) as TextView?
        mGSTLabel = view.findViewById(2131362266) as TextView?
        mGSTCharge = view.findViewById(2131362840) as TextView?
        mOthers = view.findViewById(R.id.txtOthers) as TextView?
        mTotalPayment = view.findViewById(2131362897) as TextView?
        mTotalAmountText = view.findViewById(R.id.txtTotalAmount) as AppCompatTextView?
        btnConfirmPay = view.findViewById(R.id.btnConfirmPay) as AppCompatButton?

        loadContent()
        loadClickEvents()
        return view
    }

    private fun loadContent() {

        strDriverRECID = ClsLogin.getInstance()?.driverRECID
        strBankAccount = ClsLogin.getInstance()?.driverBankAccount
        strBankName = ClsLogin.getInstance()?.driverBankName
        strMinWalletCashOut = ClsLogin.getInstance()?.minWalletCashOut
        strVehicleNo = ClsLogin.getInstance()?.taxiNo

        // If ClsLogin has no wallet balance, strWalletBalance stays "0" and the balance view keeps
        // its layout text.
        ClsLogin.getInstance()?.walletBalance?.let { walletBalance ->
            strWalletBalance = walletBalance
            mWalletBalanceText?.apply {
                text = getString(R.string.credit_balance, walletBalance)
            }
        }

        // rental
        val pRequestPayRental = arguments?.getParcelable(ARG_REQUEST_PAY_RENTAL) as ResponseRequestPayRental?
        val pPaymentType = arguments?.getString(ARG_PAYMENT_TYPE, "")
        // With "" as the default, pPaymentType is null only when there are no arguments, so this
        // block runs whenever the fragment has arguments.
        pPaymentType?.apply {
            requestPayRental = pRequestPayRental
            paymentType = pPaymentType
            pRequestPayRental?.let {
                // An empty status leaves every charge view unfilled and grandTotal at "".
                if (it.status != "") {

                    mTotalRentalAmount?.apply {
                        text = getString(
                            R.string.default_myr,
                            requestPayRental?.totalAmt
                        )
                    }

                    mServiceCharge?.apply {
                        text = getString(
                            R.string.default_myr,
                            requestPayRental?.totalServiceCharge
                        )
                    }

                    mGSTLabel?.apply {
                        text = requestPayRental?.gstLabel
                    }

                    mGSTCharge?.apply {
                        text = getString(
                            R.string.default_myr,
                            requestPayRental?.totalGST
                        )
                    }

                    mTotalPayment?.apply {
                        text = getString(
                            R.string.default_myr,
                            requestPayRental?.grandTotal
                        )
                    }

                    // Both the charge views and the total amount below are filled from this same
                    // grandTotal.
                    requestPayRental?.grandTotal?.let { grandTotal = it }
                }
            }
        }

        mTotalAmountText?.apply {
            // grandTotal is shown only when it parses as a float. For example, "12.5" shows as
            // "12.50", and "" does not parse.
            grandTotal.toFloatOrNull()?.let {
                text = getString(R.string.currency, numberFormat.format(it))
            }
        }

        // The button is set green, white-text and enabled on every load, whether or not any totals
        // were filled.
        btnConfirmPay?.apply {
            setBackgroundResource(R.drawable.button_green)
            setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
            isEnabled = true
        }
    }

    private fun loadClickEvents() {
        btnConfirmPay?.apply {
            setOnClickListener {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                lastClickTime = SystemClock.elapsedRealtime()

                // The listener receives the unformatted grandTotal string, not the two-decimal
                // text shown in mTotalAmountText.
                mListener?.onConfirmPayment(
                    requestPayRental?.orderId ?: "", refNo,
                    grandTotal
                )
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.onBackPressed()
        }
        // Returning false leaves the item open to other handlers after the back press has been
        // started.
        return false
    }

    /**
     * Throws when the host context does not implement the listener, so a host without it fails as
     * soon as the fragment is attached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RentalPayConfirmationListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement RentalPayConfirmationListener")
        }
    }

    interface RentalPayConfirmationListener {
        fun onConfirmPayment(orderId: String, refNo: String, totalAmount: String)
    }

    companion object {
        @JvmField
        val TAG = "RentalPayConfirmation"

        // the fragment initialization parameters
        private const val ARG_PAYMENT_TYPE = "ARG_PAYMENT_TYPE"
        private const val ARG_REF_NO = "ARG_REF_NO"
        private const val ARG_TOTAL_AMOUNT = "ARG_TOTAL_AMOUNT"
        private const val ARG_REQUEST_PAY_RENTAL = "ARG_REQUEST_PAY_RENTAL"

        /**
         * "#.00" drops a leading zero, so 0.5 becomes ".50", while numberFormat below gives
         * "0.50".
         */
        @SuppressLint("ConstantLocale")
        val df = DecimalFormat("#.00")

        @SuppressLint("ConstantLocale")
        val numberFormat = DecimalFormat("0.00")

        /**
         * All four values go into the arguments, so they are restored with the fragment when it is
         * recreated. onCreate and loadContent read them back by the same keys.
         */
        @JvmStatic
        fun newInstance(
            paymentType: String,
            refNo: String,
            amount: String,
            responseRequestPayRental: ResponseRequestPayRental
        ): RentalPayConfirmation {
            val fragment = RentalPayConfirmation()

            val args = Bundle()
            args.putString(ARG_PAYMENT_TYPE, paymentType)
            args.putString(ARG_REF_NO, refNo)
            args.putString(ARG_TOTAL_AMOUNT, amount)
            args.putParcelable(ARG_REQUEST_PAY_RENTAL, responseRequestPayRental)
            fragment.arguments = args

            return fragment
        }
    }
}
