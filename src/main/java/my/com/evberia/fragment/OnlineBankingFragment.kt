/*
 * Shows a fixed grid of online-banking choices and, when one is tapped, gives the host activity an
 * Intent. That Intent holds the chosen bank code, the caller's reference number and amount, and
 * the logged-in driver's details. newInstance stores the arguments and onCreate reads them, while
 * onAttach insists the host implements OnlineBankingFragmentListener. onViewCreated then fills the
 * grid, copies driver data from the ClsLogin singleton and installs the click handler. The list
 * and driver fields are shared state that the handler reads at tap time, not when it is installed.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.DecimalFormat

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.adapter.OnlineBankingAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.obj.ObjOnlineBanking

class OnlineBankingFragment : Fragment() {
    private lateinit var paymentType: String
    private lateinit var refNo: String
    private lateinit var totalAmount: String
    private var global: Global? = null
    private var alert: AlertDialog? = null
    private var mListener: OnlineBankingFragmentListener? = null
    private var mContext: Context? = null
    private var listAdapter: OnlineBankingAdapter? = null
    private var strDriverRECID: String? = null
    private var strDriverName: String? = null
    private var strDriverEmail: String? = null
    private var strDriverMobileNo: String? = null
    private var strTaxiNo: String? = null
    private var blnIsUnlimitedCredit = false
    /**
     * Starts as "0" and goes into every result Intent under strCreditBalance.
     */
    private var strCreditBalance = "0"
    /**
     * Index i of this list is grid position i, because the adapter is built from this same list;
     * getOnlineBanking replaces it with a fresh list.
     */
    private var onlineBankingList = ArrayList<ObjOnlineBanking>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing key gives null, which toString() turns into the text "null". With no
            // arguments bundle at all these lateinit fields stay unset and a tap that reads refNo
            // or totalAmount throws, so create the fragment through newInstance.
            paymentType = it.getString(ARG_PAYMENT_TYPE).toString()
            refNo = it.getString(ARG_REF_NO).toString()
            totalAmount = it.getString(ARG_TOTAL_AMOUNT).toString()
        }
        mContext = activity
        // The cast requires the application class to be Global; if activity is null, casting null
        // to the non-null type throws.
        global = activity?.applicationContext as Global
        global?.currentActivityClass = "OnlineBankingFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_online_banking, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Fills onlineBankingList and attaches the grid adapter, so the grid has cells for the
        // handler below to receive taps on.
        getOnlineBanking()
        // Driver fields are copied once here, so later changes to ClsLogin are not seen by the
        // click handler.
        loadDriverDetails()
        val gridView = this.view!!.findViewById<GridView>(R.id.gridViewOB)
        gridView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                // send respective code to callback
                val strBankCode = onlineBankingList[position].code
                val returnIntent: Intent? = Intent()
                // These extra keys are what the host reads in onClickBank; this fragment always
                // sets strPaymentChannel to "OB".
                returnIntent!!.putExtra("strPaymentChannel", "OB")
                returnIntent.putExtra("strOnlineBanking", strBankCode)
                returnIntent.putExtra("strDriverRECID", strDriverRECID)
                returnIntent.putExtra("strDriverName", strDriverName)
                returnIntent.putExtra("strDriverEmail", strDriverEmail)
                returnIntent.putExtra("strDriverMobileNo", strDriverMobileNo)
                returnIntent.putExtra("strCreditBalance", strCreditBalance)
                returnIntent.putExtra("strTaxiNo", strTaxiNo)
                returnIntent.putExtra("blnIsUnlimitedCredit", blnIsUnlimitedCredit)
                returnIntent.putExtra("refNo", refNo)
                returnIntent.putExtra("totalRentalAmount", totalAmount)
                // mListener is set in onAttach, which throws if the host does not implement the
                // interface, so a non-null listener is always present here.
                mListener?.onClickBank(returnIntent)
            }
    }

    private fun loadDriverDetails() {
        try {
            strTaxiNo = ClsLogin.getInstance()?.taxiNo
            strDriverRECID = ClsLogin.getInstance()?.driverRECID
            strDriverName = ClsLogin.getInstance()?.driverName
            // No login or a null flag counts as limited credit.
            blnIsUnlimitedCredit = ClsLogin.getInstance()?.isUnlimitedBalance == true
            // A null or empty contact returns early, leaving strDriverMobileNo null.
            if (ClsLogin.getInstance()?.driverContact == null || ClsLogin.getInstance()?.driverContact == "") {
                return
            } else {
                strDriverMobileNo = ClsLogin.getInstance()?.driverContact
            }
        } catch (ex: Exception) {
            // A failure while reading ClsLogin is recorded and logged, and the driver fields not
            // yet assigned stay null and go into the Intent as null.
            FirebaseCrashlytics.getInstance().recordException(ex)
            Log.e(javaClass.name, "" + ex.message)
        }
    }

    private fun getOnlineBanking() {
        // Starts a new list on each call, so repeated view creation does not duplicate entries;
        // the order of the adds fixes each bank's grid position.
        onlineBankingList = ArrayList()
        onlineBankingList.add(ObjOnlineBanking(R.drawable.maybank, "maybank2u", "Maybank2u"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.cimb, "cimb", "CIMB Clicks"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.bankislam, "bankislam", "Bank Islam"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.rhb, "rhb", "RHB Now"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.ambank, "amb", "AmBank"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.hongleong, "hlb", "Hong Leong Connect"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.affin, "affin-epg", "Affin Bank"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.pbe, "publicbank", "Public Bank"))
        listAdapter = OnlineBankingAdapter(onlineBankingList)
        // Called from onViewCreated, where the view already exists; calling it before the view is
        // created would make view!! throw.
        view!!.findViewById<GridView>(R.id.gridViewOB).adapter = listAdapter
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, before any tap can reach onClickBank.
        if (context is OnlineBankingFragmentListener) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnlineBankingFragmentListener")
        }
    }

    /**
     * The host activity implements this and receives the complete result Intent built on each tap.
     */
    interface OnlineBankingFragmentListener {
        fun onClickBank(intent: Intent)
    }

    companion object {
        const val TAG = "OnlineBankingFragment"
        private const val ARG_PAYMENT_TYPE = "ARG_PAYMENT_TYPE"
        private const val ARG_REF_NO = "ARG_REF_NO"
        private const val ARG_TOTAL_AMOUNT = "ARG_TOTAL_AMOUNT"

        val df = DecimalFormat("#.00")

        @JvmStatic
        fun newInstance(
            paymentType: String,
            refNo: String,
            amount: String
        ): OnlineBankingFragment {
            // Stores the three values as given under the private keys that onCreate reads back.
            val fragment = OnlineBankingFragment()
            val args = Bundle()
            args.putString(ARG_PAYMENT_TYPE, paymentType)
            args.putString(ARG_REF_NO, refNo)
            args.putString(ARG_TOTAL_AMOUNT, amount)
            fragment.arguments = args
            return fragment
        }
    }
}
