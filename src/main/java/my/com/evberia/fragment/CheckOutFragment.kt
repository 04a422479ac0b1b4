/*
 * Shows a rental payment checkout screen: it reads a ResponseRequestPayRental and a payment choice
 * from the fragment arguments, fills the rental, service charge, GST and total labels, and hands
 * the user's confirmation back to the hosting activity. Instances come from the companion
 * newInstance factories, which build the argument bundle. onAttach requires the host to implement
 * CheckOutFragmentListener. onCreateView binds the views and then runs loadContent and
 * loadClickEvents, in that order, since both use the bound view fields. The confirm button passes
 * paymentType, onlineBanking and the response to the listener, ignoring repeat taps within one
 * second.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.text.DecimalFormat
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsLogin
import my.com.evberia.model.ResponseRequestPayRental

/**
 * The host activity must implement CheckOutFragmentListener, or attaching this fragment throws.
 */
class CheckOutFragment : Fragment() {

    private var mContext: Context? = null
    private var global: Global? = null
    private var mListener: CheckOutFragmentListener? = null
    private var strDriverRECID: String? = null
    private var strBankAccount: String? = null
    private var strBankName: String? = null
    private var strMinWalletCashOut: String? = null
    private var strVehicleNo: String? = null
    /**
     * Starts as "0" and keeps that value when ClsLogin has no wallet balance.
     */
    private var strWalletBalance = "0"
    private var alert: androidx.appcompat.app.AlertDialog? = null
    private var blnIsNegative = false
    /**
     * Starts at 0, so the first tap passes unless the device booted less than a second ago.
     */
    private var lastClickTime: Long = 0
    /**
     * Both stay empty when the arguments lack them, and they are forwarded empty in that case.
     */
    private var paymentType: String = ""
    private var onlineBanking: String = ""
    private var requestPayRental: ResponseRequestPayRental? = null
    private var mTotal: AppCompatTextView? = null
    private var mTotalRentalAmount: AppCompatTextView? = null
    private var mServiceCharge: TextView? = null
    private var mTotalPayment: TextView? = null
    private var mOthers: TextView? = null
    private var mGSTLabel: TextView? = null
    private var mGSTCharge:TextView? = null
    private var mTotalAmountText: AppCompatEditText? = null
    private var btnConfirmPay: AppCompatButton? = null
    /**
     * Receives the confirmed payment choice together with the response that the labels were filled
     * from.
     */
    interface CheckOutFragmentListener {
        fun onConfirmCheckout(paymentType: String, onlineBanking: String, response: ResponseRequestPayRental)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this.activity
        // The cast requires the application object to be a Global.
        global = this.activity?.applicationContext as Global
        global?.setCurrentActivityClass("CheckOutFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView: View = inflater.inflate(R.layout.fragment_check_out, container, false)

        mTotal = rootView.findViewById(R.id.txtTotal)
        mServiceCharge = rootView.findViewById(R.id.txtServiceCharge)
        mGSTLabel = rootView.findViewById(R.id.txtGSTLabel)
        mGSTCharge = rootView.findViewById(R.id.txtGSTCharge)
        mOthers = rootView.findViewById(R.id.txtOthers)
        mTotalPayment = rootView.findViewById(R.id.txtTotalPayment)
        btnConfirmPay = rootView.findViewById(R.id.btnConfirmPay)
        mTotalRentalAmount = rootView.findViewById(R.id.txtRentalAmount)
        // Must run after every findViewById above, because loadContent writes to these fields and
        // loadClickEvents sets a listener on btnConfirmPay.
        loadContent()
        loadClickEvents()
        return rootView
    }

    /**
     * Copies driver details from the ClsLogin singleton and fills the labels from the fragment
     * arguments.
     */
    private fun loadContent() {
        strDriverRECID = ClsLogin.getInstance()?.driverRECID
        strBankAccount = ClsLogin.getInstance()?.driverBankAccount
        strBankName = ClsLogin.getInstance()?.driverBankName
        strMinWalletCashOut = ClsLogin.getInstance()?.minWalletCashOut
        strVehicleNo = ClsLogin.getInstance()?.taxiNo
        ClsLogin.getInstance()?.walletBalance?.let {
            strWalletBalance = it
        }
        val args = arguments
        if (args != null) {
            requestPayRental = args.getParcelable(ARG_REQUEST_PAY_RENTAL)
            paymentType = args.getString(ARG_PAYMENT_TYPE, "")
            // The online-banking value is read only for "OB". The first newInstance never stores
            // it, so it stays "" in that path.
            if (paymentType == "OB") {
                onlineBanking = args.getString(ARG_ONLINE_BANKING, "")
            }
            requestPayRental?.let {
                // When status is empty the labels keep their layout text. Both mTotal and
                // mTotalPayment show grandTotal.
                if (it.status != "") {
                    mTotal?.text = getString(R.string.default_myr, it.grandTotal)
                    mTotalRentalAmount?.text = getString(R.string.default_myr, it.totalAmt)
                    mServiceCharge?.text = getString(R.string.default_myr, it.totalServiceCharge)
                    mGSTLabel?.text = it.gstLabel
                    mGSTCharge?.text = getString(R.string.default_myr, it.totalGST)
                    mTotalPayment?.text = getString(R.string.default_myr, it.grandTotal)
                }
            }
        }
        // The button is styled green and enabled whether or not the labels were filled.
        btnConfirmPay?.setBackgroundResource(R.drawable.button_green)
        // mContext was set in onCreate, which runs before onCreateView.
        btnConfirmPay?.setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
        btnConfirmPay?.isEnabled = true
    }

    private fun loadClickEvents() {
        btnConfirmPay?.setOnClickListener {
            // Ignore clicks within one second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return@setOnClickListener
            }
            // Only accepted taps update the timestamp. For taps at 5000, 5600 and 6100 ms, the one
            // at 5600 is ignored (600 < 1000) and the one at 6100 passes (1100 since 5000).
            lastClickTime = SystemClock.elapsedRealtime()
            // If no listener is attached, the safe call does nothing.
            mListener?.onConfirmCheckout(paymentType, onlineBanking, requestPayRental!!)
        }
    }

    /**
     * The Up arrow triggers the activity's back handling. Both branches return false, so the item
     * is not reported as consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.activity?.onBackPressed()
                return false
            }
        }
        return false
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        //Check if the context implements the interface.
        if (context is CheckOutFragmentListener) {
            // Kept so the confirm button can report to the host.
            mListener = context
        } else {
            throw RuntimeException("$context must implement CheckOutFragmentListener")
        }
    }

    /**
     * The keys are shared between the factories, which write the bundle, and loadContent, which
     * reads it.
     */
    companion object {
        private const val ARG_REQUEST_PAY_RENTAL = "ARG_REQUEST_PAY_RENTAL"
        private const val ARG_PAYMENT_TYPE = "ARG_PAYMENT_TYPE"
        private const val ARG_ONLINE_BANKING = "ARG_ONLINE_BANKING"
        private const val ARG_DRIVER_REC_ID = "ARG_DRIVER_REC_ID"
        private const val ARG_DRIVER_NAME = "ARG_DRIVER_NAME"
        private const val ARG_DRIVER_EMAIL = "ARG_DRIVER_EMAIL"
        private const val ARG_DRIVER_MOBILE_NO = "ARG_DRIVER_MOBILE_NO"
        private const val ARG_CREDIT_BALANCE = "ARG_CREDIT_BALANCE"
        private const val ARG_TAXI_NO = "ARG_TAXI_NO"
        private const val ARG_UNLIMITED_CREDIT = "ARG_UNLIMITED_CREDIT"
        private const val ARG_REF_NO = "ARG_REF_NO"
        private const val ARG_TOTAL_AMOUNT = "ARG_TOTAL_AMOUNT"
        const val TAG = "RentalPayConfirmation"

        /**
         * Stores only the response and the payment type, so onlineBanking stays "" when this
         * fragment is shown.
         */
        @JvmStatic
        fun newInstance(
            paymentType: String,
            responseRequestPayRental: ResponseRequestPayRental
        ): CheckOutFragment {
            val fragment = CheckOutFragment()
            val args = Bundle()
            args.putParcelable(ARG_REQUEST_PAY_RENTAL, responseRequestPayRental)
            args.putString(ARG_PAYMENT_TYPE, paymentType)
            fragment.arguments = args
            return fragment
        }

        //newInstance factory for creating fragment with arguments
        fun newInstance(responseRequestPayRental: ResponseRequestPayRental, intent: Intent): CheckOutFragment {
            val fragment = CheckOutFragment()
            val args = Bundle()
            args.putString(ARG_PAYMENT_TYPE, intent.getStringExtra("strPaymentChannel"))
            args.putString(ARG_ONLINE_BANKING, intent.getStringExtra("strOnlineBanking"))
            args.putString(ARG_DRIVER_REC_ID, intent.getStringExtra("strDriverRECID"))
            args.putString(ARG_DRIVER_NAME, intent.getStringExtra("strDriverName"))
            args.putString(ARG_DRIVER_EMAIL, intent.getStringExtra("strDriverEmail"))
            args.putString(ARG_DRIVER_MOBILE_NO, intent.getStringExtra("strDriverMobileNo"))
            args.putString(ARG_CREDIT_BALANCE, intent.getStringExtra("strCreditBalance"))
            args.putString(ARG_TAXI_NO, intent.getStringExtra("strTaxiNo"))
            args.putBoolean(
                ARG_UNLIMITED_CREDIT,
                intent.getBooleanExtra("blnIsUnlimitedCredit", false)
            )
            args.putString(ARG_REF_NO, intent.getStringExtra("refNo"))
            args.putString(ARG_TOTAL_AMOUNT, intent.getStringExtra("totalRentalAmount"))
            args.putParcelable(ARG_REQUEST_PAY_RENTAL, responseRequestPayRental)
            fragment.arguments = args
            return fragment
        }

        /**
         * "#.00" always prints two decimals but may drop the leading zero: 5.5 becomes "5.50" and
         * 0.5 becomes ".50".
         */
        val df: DecimalFormat = DecimalFormat("#.00")
    }
}
