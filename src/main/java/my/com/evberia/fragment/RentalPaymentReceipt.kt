/*
 * Shows a rental payment receipt. The fragment combines a reference number, an ID number and a
 * total payment from its argument bundle with vehicle, driver and email details read from
 * ClsLogin.instance. newInstance packs the three strings into arguments, onCreateView binds the
 * views, and onViewCreated fills them and wires the Done button. The host activity must implement
 * RentalPaymentReceiptListener, which onAttach checks, and it receives the Done click.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import java.text.DecimalFormat
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsLogin

/**
 * These bundle keys are written by newInstance and read by onViewCreated, so changing one side
 * alone leaves those fields unfilled.
 */
private const val ARG_RESPONSE_REF_NO = "ARG_RESPONSE_REF_NO"
private const val ARG_RESPONSE_IC = "ARG_RESPONSE_IC"
private const val ARG_RESPONSE_TOTAL_PAYMENT = "ARG_RESPONSE_TOTAL_PAYMENT"

/*
 * A simple Fragment subclass.
 * Use the [RentalPaymentReceipt.newInstance] factory method to
 * create an instance of this fragment.
 */
class RentalPaymentReceipt : Fragment() {

    private var vRefNoText: AppCompatTextView? = null
    private var vVehicleNoText: AppCompatTextView? = null
    private var vDriverNameText: AppCompatTextView? = null
    private var vIcNoText: AppCompatTextView? = null
    private var vEmailAddressText: AppCompatTextView? = null
    private var vTxtTotalAmount: AppCompatTextView? = null
    private var vBtnDone: Button? = null

    private val numberFormat = DecimalFormat("0.00")

    private var mContext: Context? = null
    private var global: Global? = null
    private var mListener: RentalPaymentReceiptListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = activity
        // The application object must be a Global, because the cast throws otherwise; TAG is then
        // recorded on it as the current screen.
        global = activity?.applicationContext as Global
        global?.setCurrentActivityClass(TAG)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_rental_payment_receipt, container, false)
        // A view stays null if its id is missing from the layout, and every later use goes through
        // ?., so a missing view is skipped rather than crashing.
        vRefNoText = view?.findViewById(R.id.txtReferenceNo)
        vVehicleNoText = view?.findViewById(R.id.txtVehicleNo)
        vDriverNameText = view?.findViewById(R.id.txtDriverName)
        vIcNoText = view?.findViewById(R.id.txtIcPassportNo)
        vEmailAddressText = view?.findViewById(R.id.txtEmail)
        vTxtTotalAmount = view?.findViewById(R.id.txtTotalAmount)
        vBtnDone = view?.findViewById(R.id.btnDone)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the fragment was created without arguments, no receipt field is filled, but the Done
        // button is still wired below.
        if (arguments != null) {
            val strIc = requireArguments().getString(ARG_RESPONSE_IC)
            val strTotalPayment = requireArguments().getString(ARG_RESPONSE_TOTAL_PAYMENT)
            val strRefNo = requireArguments().getString(ARG_RESPONSE_REF_NO)
            vRefNoText?.text = strRefNo
            // Vehicle, driver and email come from the shared login singleton rather than the
            // arguments, so they reflect whoever is logged in when the view is built.
            vVehicleNoText?.text = ClsLogin.instance?.taxiNo
            vDriverNameText?.text = ClsLogin.instance?.driverName
            vIcNoText?.text = strIc
            vEmailAddressText?.text = ClsLogin.instance?.driverEmail
            // strTotalPayment is placed unchanged into the default_myr string resource, so a value
            // of "12.5" is shown exactly as given, without reformatting.
            vTxtTotalAmount?.text = getString(
                R.string.default_myr,
                strTotalPayment
            )
        }
        // Clicking Done only notifies the host; this fragment does not remove itself.
        vBtnDone?.setOnClickListener {
            mListener?.onDoneClick()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast is rethrown with a message naming the host that lacks the interface, so the
            // failure happens at attach time rather than on the first click.
            mListener = context as RentalPaymentReceiptListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                "$context must implement RentalPaymentReceiptListener"
            )
        }
    }

    interface RentalPaymentReceiptListener {
        fun onDoneClick()
    }

    companion object {
        const val TAG = "RentalPaymentReceipt"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param refNo Reference No
         * @param icNo IC No
         * @param totalPayment Total payment
         * @return A new instance of fragment RentalPaymentReceipt.
         */
        @JvmStatic
        fun newInstance(refNo: String, icNo: String, totalPayment: String): RentalPaymentReceipt {
            // Values passed through arguments are restored when the fragment is recreated, unlike
            // constructor parameters, so onViewCreated can read them again after a configuration
            // change.
            val fragment = RentalPaymentReceipt()
            val args = Bundle()
            args.putString(ARG_RESPONSE_REF_NO, refNo)
            args.putString(ARG_RESPONSE_IC, icNo)
            args.putString(ARG_RESPONSE_TOTAL_PAYMENT, totalPayment)
            fragment.arguments = args
            return fragment
        }
    }
}
