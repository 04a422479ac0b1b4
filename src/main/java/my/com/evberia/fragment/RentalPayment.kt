/*
 * Shows a driver's rental details and lets them choose how many rental days to pay for before
 * opening the payment screen. After inflation it fills the driver fields from ClsLogin and wires
 * the day-count controls and the Proceed button. The host later pushes server data through
 * updateData, which shows the outstanding amount and status and decides whether day selection is
 * offered. Any change to the day text re-runs the rule that enables Proceed only for a positive
 * count. Proceed first checks connectivity on a background task, then either shows a toast or
 * starts ActRentalPayment with the chosen days and the raw outstanding amount.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import java.lang.ref.WeakReference
import java.text.DecimalFormat

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActRentalPayment
import my.com.evberia.activity.MapsActivity
import my.com.evberia.cls.ClsLogin
import my.com.evberia.model.ResponseRentalInfo
import my.com.evberia.tools.DialogHelper

class RentalPayment : Fragment() {

    private var global: Global? = null
    private var mContext: Context? = null

    private var vVehicleNoText: AppCompatTextView? = null
    private var vDriverNameText: AppCompatTextView? = null
    private var vDriverEmailText: AppCompatTextView? = null
    private var vAddDaysButton: ImageView? = null
    private var vMinusDaysButton: ImageView? = null
    private var vDaysEditText: AppCompatTextView? = null
    private var vDummyView: View? = null

    /**
     * Holds the last day count read from the day field; each button handler and
     * goToRentalPaymentActivity reads the field again before using it, so this starting value is
     * replaced on first use.
     */
    private var strDays: String? = "1"

    private var vScrollView: ScrollView? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Set by updateData; stays null until the host delivers data.
     */
    private var responseRentalInfo : ResponseRentalInfo? = null

    /**
     * Keeps the unformatted amount string from the server, so the payment screen receives it
     * exactly as sent rather than the displayed "0.00" form.
     */
    private var totalOutstandingAmount: String? = ""
    /**
     * Always prints two decimals with at least one integer digit, e.g. 12.5 becomes "12.50" and
     * 0.5 becomes "0.50".
     */
    private val numberFormat = DecimalFormat("0.00")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mContext is assigned here, so it stays null until the view exists; updateData relies on
        // that to skip view updates when called too early.
        val view = inflater.inflate(R.layout.fragment_rental_payment, container, false)

        mContext = activity

        // Assumes the application object is Global; the currentActivity value that
        // showNoInternetConnection checks is read from this object.
        global = activity?.applicationContext as Global
        global!!.setCurrentActivityClass(TAG)

        vVehicleNoText = view.findViewById(R.id.txtVehicleNo)
        vDriverNameText = view.findViewById(R.id.txtDriverName)
        vDriverEmailText = view.findViewById(R.id.txtEmail)
        vAddDaysButton = view.findViewById(R.id.addDays)
        vMinusDaysButton = view.findViewById(R.id.minusDays)
        vDaysEditText = view.findViewById(R.id.daysEditText)
        vDummyView = view.findViewById(R.id.dummyView)
        vScrollView = view.findViewById(R.id.scrollView)

        // Panning the window instead of resizing it keeps the layout size fixed, and the
        // global-layout listener below adds space under the content while the keyboard is up.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        vVehicleNoText?.text = ClsLogin.instance?.taxiNo

        vDriverNameText?.text = ClsLogin.instance?.driverName

        vDriverEmailText?.text = ClsLogin.instance?.driverEmail


        // Show the spacer view while the soft keyboard covers more than 15% of the screen
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // getWindowVisibleDisplayFrame gives the area not covered by the keyboard; the gap
            // from its bottom to the root height is the keyboard height. Example: root 2000 px,
            // visible bottom 1400 px gives 600 px, above the 300 px threshold, so the spacer
            // shows; a bottom of 1950 px gives 50 px and hides it.
            val r = Rect()
            vScrollView?.getWindowVisibleDisplayFrame(r)
            val screenHeight = vScrollView?.rootView?.height!!

            val keypadHeight = screenHeight - r.bottom

            if (keypadHeight > screenHeight * 0.15) {
                vDummyView?.visibility = View.VISIBLE
            } else {
                vDummyView?.visibility = View.GONE
            }
        }
        vScrollView?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)


        // Adds one day, e.g. "3" becomes "4"; an empty field is reset to "0" instead of being
        // incremented.
        vAddDaysButton?.setOnClickListener {
            strDays = vDaysEditText?.text?.toString()

            if (strDays != ""){
                strDays =  ((vDaysEditText?.text?.toString()?.toInt()?.plus(1)).toString())
                vDaysEditText?.text = strDays
            } else {
                vDaysEditText?.text = "0"
            }
        }

        // Subtracts one day only while the count is above zero, so the field never goes negative;
        // "0" stays "0" and an empty field becomes "0".
        vMinusDaysButton?.setOnClickListener {
            strDays = vDaysEditText?.text?.toString()

            if (strDays != ""){
                if (strDays!!.toInt() > 0){
                    strDays = (vDaysEditText?.text?.toString()?.toInt()?.minus(1)).toString()
                    vDaysEditText?.text = strDays
                }
            } else {
                vDaysEditText?.text = "0"
            }
        }

        vDaysEditText?.setOnClickListener{
            // Passes the current count and that count plus 720 to the day picker, e.g. a field
            // showing 5 passes 5 and 725. The field must hold digits here, because toInt throws on
            // any other text.
            val dialog = DialogHelper.showDaysSelectionPopUp(mContext!!, vDaysEditText?.text.toString().toInt(), 720 + vDaysEditText?.text.toString().toInt())
            val picker: NumberPicker? = dialog?.findViewById(R.id.dayspicker_main_picker)
            val dialogYesButton: Button? = dialog?.findViewById(R.id.btn_main_dialog_yes)
            // The picker's first child is treated as its text input; if it is not an EditText the
            // cast yields null and typed input is not watched.
            val numberPickerInputEditText = (picker?.getChildAt(0) as? EditText)

            numberPickerInputEditText?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }
                override fun beforeTextChanged(
                    s: CharSequence, start: Int,
                    count: Int, after: Int
                ) {
                }

                // Copies each typed number straight into the picker value, so Yes picks up typed
                // digits even before the input loses focus; text that is not a number is ignored.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    numberPickerInputEditText.text.toString().toIntOrNull()?.let { picker?.value = it }
                }
            })

            // Writing the chosen value into the day field triggers the field's afterTextChanged,
            // which re-evaluates the Proceed button.
            dialogYesButton?.setOnClickListener {
                vDaysEditText?.setText(picker?.value.toString())
                dialog?.dismiss()
            }
        }


        vDaysEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            // Proceed is enabled only for a count above zero: "0" or empty disables it, "2"
            // enables it.
            override fun afterTextChanged(s: Editable?) {
                if (vDaysEditText?.text.toString() != ""){
                    val isEnabled = vDaysEditText?.text.toString().toInt() > 0
                    setProceedButton(isEnabled)
                } else {
                    setProceedButton(false)
                }

            }

        })

        // The connectivity check runs off the main thread; the result comes back through
        // onPostExecute, which decides between the toast and the payment screen.
        requireView().findViewById< AppCompatButton>(R.id.btnProceed).setOnClickListener {
            val task = CheckInternetConnection(this)
            task.execute()
        }

    }

    override fun onDestroyView() {
        // Clears the stored listener reference once the view is destroyed.
        activity?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
        super.onDestroyView()
    }

    /**
     * Switches Proceed between enabled (green drawable, white text) and disabled (light grey
     * background, grey text).
     */
    private fun setProceedButton(isEnabled: Boolean){
        if (isEnabled){
            requireView().findViewById< AppCompatButton>(R.id.btnProceed)?.apply {
                setEnabled(true)
            }

            requireView().findViewById< AppCompatButton>(R.id.btnProceed)?.apply {
                background = ContextCompat.getDrawable(mContext!!, R.drawable.button_green)
            }

            requireView().findViewById< AppCompatButton>(R.id.btnProceed)?.apply {
                setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
            }
        } else {
            requireView().findViewById< AppCompatButton>(R.id.btnProceed)?.apply {
                setEnabled(false)
            }

            requireView().findViewById< AppCompatButton>(R.id.btnProceed)?.apply {
                setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.light_grey1))
            }

            requireView().findViewById< AppCompatButton>(R.id.btnProceed)?.apply {
                setTextColor(ContextCompat.getColor(mContext!!, R.color.light_grey11))
            }
        }

    }

    /**
     * Holds the fragment weakly so a pending check does not keep a destroyed fragment in memory;
     * if it is gone, the task returns false and the result is dropped.
     */
    private class CheckInternetConnection(fragment: RentalPayment) : AsyncTask<Void, Void, Boolean>() {
        private val mFragmentRef: WeakReference<RentalPayment> = WeakReference(fragment)

        override fun doInBackground(vararg params: Void?): Boolean? {

            var isInternetConnected: Boolean? = false
            val fragment = mFragmentRef.get()
            if (fragment != null)
            {
                try {
                    // Requires the host activity to be MapsActivity; a failed cast or any other
                    // exception is logged and the result stays false, which leads to the
                    // no-internet path.
                    isInternetConnected =
                        (fragment.activity as MapsActivity).clsCommonFunction?.isInternetConnected(
                            fragment.mContext!!,
                            "",
                            0,
                            0
                        )

                    Log.e("RentalPayment", "Internet : $isInternetConnected")

                } catch (e: Exception) {
                    Log.e("checkInternetConnection", "" + e.message)
                }
            }
            return isInternetConnected
        }

        override fun onPostExecute(result: Boolean) {
            val fragment: RentalPayment? = mFragmentRef.get()
            if (fragment != null)
            {
                // Only false shows the toast; every other result opens the payment screen.
                when (result) {
                    false -> {
                        fragment.showNoInternetConnection()
                    }
                    else -> {
                        fragment.goToRentalPaymentActivity()
                    }
                }
            }
        }
    }

    /**
     * Called by the host with rental info. The data is always stored, but the views are updated
     * only once mContext is set, i.e. after onCreateView. It also writes the IC number back into
     * ClsLogin, using an empty string when it is missing.
     */
    fun updateData(data: ResponseRentalInfo) {
        responseRentalInfo = data

        if (mContext != null){
            requireView().findViewById<AppCompatTextView>(R.id.txtIcNo)?.apply {
                text = data.icNo
            }

            ClsLogin.instance?.driverICNo = data.icNo ?: ""

            requireView().findViewById<AppCompatTextView>(R.id.txtOutstandAmount)?.apply {
                // The amount string is parsed as a float and formatted into the currency string,
                // e.g. "150" shows as the currency text for "150.00".
                text = mContext!!.getString(R.string.currency, numberFormat.format(data.totalAmount?.toFloat()) )
            }

            totalOutstandingAmount = data.totalAmount ?: ""

            // rentalStatus must be non-null here. True shows the online status, turns Proceed on
            // and shows day selection with the server's day count; false shows offline, turns
            // Proceed off and hides day selection.
            if (data.rentalStatus!!){
                requireView().findViewById<AppCompatTextView>(R.id.txtStatus)?.apply {
                    text = mContext!!.getString(R.string.rental_status_online)
                }
                requireView().findViewById<AppCompatTextView>(R.id.txtStatus)?.apply {
                    setTextColor(ContextCompat.getColor(mContext!!, R.color.light_blue3))
                }

                requireView().findViewById<View>(R.id.viewStatus)?.apply {
                    background = ContextCompat.getDrawable(mContext!!, R.drawable.circle_online)
                }

                // Proceed is enabled here regardless of the day count; the count rule applies
                // again the next time the day text changes.
                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    setEnabled(true)
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    background = ContextCompat.getDrawable(mContext!!, R.drawable.button_green)
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    visibility = View.VISIBLE
                }

                requireView().findViewById<ConstraintLayout>(R.id.daySelectionContainer)?.apply {
                    visibility = View.VISIBLE
                }

                requireView().findViewById<AppCompatTextView>(R.id.noOfDays)?.apply {
                    text = data.totalDay
                }

            } else {
                requireView().findViewById<AppCompatTextView>(R.id.txtStatus)?.apply {
                    text = mContext!!.getString(R.string.rental_status_offline)
                }

                requireView().findViewById<AppCompatTextView>(R.id.txtStatus)?.apply {
                    setTextColor(ContextCompat.getColor(mContext!!, R.color.grey4))
                }

                requireView().findViewById<View>(R.id.viewStatus)?.apply {
                    background = ContextCompat.getDrawable(mContext!!, R.drawable.circle_offline)
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    setEnabled(false)
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    setBackgroundColor(ContextCompat.getColor(mContext!!, R.color.light_grey1))
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    setTextColor(ContextCompat.getColor(mContext!!, R.color.light_grey11))
                }

                requireView().findViewById<AppCompatButton>(R.id.btnProceed)?.apply {
                    visibility = View.VISIBLE
                }

                requireView().findViewById<ConstraintLayout>(R.id.daySelectionContainer)?.apply {
                    visibility = View.GONE
                }
            }
        }

    }

    /**
     * The toast appears only while Global reports MapsActivity as the current activity, so no
     * message shows if the user has moved to another screen.
     */
    private fun showNoInternetConnection() {
        (activity as? MapsActivity)?.runOnUiThread {
            object : Runnable {
                override fun run() {
                    if (global?.currentActivity is MapsActivity) {
                        (activity as? MapsActivity)?.clsCommonFunction?.toastMessage(
                            global,
                            mContext,
                            mContext?.getString(R.string.msg_evberia_no_internet)
                        )
                    }
                }
            }.run()
        }
    }

    /**
     * Reads the day count at the moment of launch, so the value passed is whatever the field shows
     * when the connectivity check ends. Both extras are sent as strings under "DAYS" and
     * "TOTAL_OUTSTANDING".
     */
    private fun goToRentalPaymentActivity() {
        (activity as? MapsActivity)?.runOnUiThread {
            val i = Intent(activity, ActRentalPayment::class.java)

            strDays = vDaysEditText?.text?.toString()
            i.putExtra("DAYS", strDays)
            i.putExtra("TOTAL_OUTSTANDING", totalOutstandingAmount)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivity(i)
            } else {
                startActivity(i)
            }
        }
    }

    /**
     * newInstance attaches an empty arguments bundle, and onCreate reads nothing from it.
     */
    companion object {
        private const val TAG = "RentalPayment"
        @JvmStatic
        fun newInstance() =
            RentalPayment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
