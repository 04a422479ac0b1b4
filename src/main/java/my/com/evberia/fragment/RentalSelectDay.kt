/*
 * Shows a rental day picker: the driver's name, vehicle number and photo come from the `ClsLogin`
 * singleton, and the IC number, outstanding amount and starting day count come from the
 * `ResponseRentalInfo` passed in the arguments. Plus and minus icons step the day count in the
 * edit text. A text watcher turns the proceed button on only when that count is above zero.
 * Proceeding hands the typed text to the host activity through `RentalSelectDayListener`, which
 * `onAttach` binds before `onCreate` reads the arguments and `onCreateView` binds the views.
 */
package my.com.evberia.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.text.DecimalFormat
import kotlin.jvm.JvmStatic
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsLogin
import my.com.evberia.model.ResponseRentalInfo
import my.com.evberia.tools.GlideApp

/**
 * Create this through `newInstance` so the `ResponseRentalInfo` argument exists when `onCreate`
 * fills the lateinit field.
 */
class RentalSelectDay : Fragment() {
    private var mContext: Context? = null
    private var global: Global? = null
    private lateinit var responseRentalInfo: ResponseRentalInfo
    /**
     * Holds the last day text read from the field; `loadComponents` replaces the initial "1" with
     * `totalDay`, and each button and proceed click reassigns it.
     */
    private var strDays: String? = "1"
    private var mAddDaysButton: ImageView? = null
    private var mMinusDaysButton: ImageView? = null
    private var mDaysEditText: AppCompatEditText? = null
    private var mProceedButton: AppCompatButton? = null
    private var mDriverNameText: AppCompatTextView? = null
    private var mVehicleNoText: AppCompatTextView? = null
    private var mProfilePicImg: ImageView? = null
    private var mIcNoText: AppCompatTextView? = null
    private var mOutstandingAmountText: AppCompatTextView? = null

    /**
     * The pattern always gives two decimals, so 12.5 is shown as "12.50".
     */
    private val numberFormat = DecimalFormat("0.00")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Reads back the parcelable that `newInstance` stored under `ARG_RESPONSE`.
            responseRentalInfo = (it[ARG_RESPONSE] as ResponseRentalInfo)
        }

        mContext = activity
        // Assumes the application object is a `Global`, and records this screen's TAG as the
        // current one.
        global = activity?.applicationContext as Global
        global?.setCurrentActivityClass(TAG)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_rental_select_day, container, false)

        mAddDaysButton = view?.findViewById(R.id.addDays)
        mMinusDaysButton = view?.findViewById(R.id.minusDays)
        mDaysEditText = view?.findViewById(R.id.noOfDays)
        mProceedButton = view?.findViewById(R.id.proceedButton)
        mVehicleNoText = view?.findViewById(R.id.txtVehicleNo)
        mDriverNameText = view?.findViewById(R.id.txtDriverName)
        mProfilePicImg = view.findViewById(R.id.imgProfilePic)
        mIcNoText = view.findViewById(R.id.txtIcNo)
        mOutstandingAmountText = view.findViewById(R.id.amount)

        // Listeners are attached before `loadComponents`, so its `setText` of `totalDay` fires the
        // watcher and sets the proceed button's first state; swapping these calls would leave the
        // button in its layout state.
        loadClickEvents()
        loadComponents()

        return view
    }

    private fun loadComponents() {
        mVehicleNoText?.text = ClsLogin.getInstance()?.taxiNo
        mDriverNameText?.text = ClsLogin.getInstance()?.driverName
        // `mContext` and `mProfilePicImg` are forced non-null here; `mContext` was set in
        // `onCreate`.
        GlideApp.with(mContext!!)
            .load(ClsLogin.getInstance()?.driverImgBitmap)
            .into(mProfilePicImg!!)

        strDays = responseRentalInfo.totalDay
        this.mDaysEditText?.setText(responseRentalInfo.totalDay)

        // The amount string is parsed to a float, formatted, and put into the currency string
        // resource; for example "45.5" becomes "45.50".
        mOutstandingAmountText?.text = mContext?.getString(
            R.string.currency,
            numberFormat.format(responseRentalInfo.totalAmount?.toFloat())
        )
        mIcNoText?.text = responseRentalInfo.icNo
    }

    private fun loadClickEvents() {
        // Darken the icon while it is pressed
        mAddDaysButton?.setOnTouchListener { v, event ->
            when (event.action) {
                // The pressed tint is removed on both up and cancel, so it does not stay on when
                // the finger slides away.
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageView).drawable.setColorFilter(0x26000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    (v as ImageView).drawable.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageView).drawable.clearColorFilter()
                    v.invalidate()
                }
            }
            // Returning false leaves the touch unconsumed, so the click listener below still runs.
            false
        }

        // Gives the same pressed tint as the add icon.
        mMinusDaysButton?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    (v as ImageView).drawable.setColorFilter(0x26000000, PorterDuff.Mode.SRC_ATOP)
                    v.invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    (v as ImageView).drawable.clearColorFilter()
                    v.invalidate()
                }
                MotionEvent.ACTION_CANCEL -> {
                    (v as ImageView).drawable.clearColorFilter()
                    v.invalidate()
                }
            }
            false
        }

        mAddDaysButton?.setOnClickListener {
            strDays = mDaysEditText?.text?.toString()
            // An empty field is set to "0" rather than incremented; otherwise "3" becomes "4".
            if (strDays != "") {
                strDays = mDaysEditText?.text?.toString()?.toInt()?.plus(1).toString()
                mDaysEditText?.setText(strDays)
            } else {
                mDaysEditText?.setText("0")
            }
        }

        mMinusDaysButton?.setOnClickListener {
            strDays = mDaysEditText?.text?.toString()
            if (strDays != "") {
                // Steps down only from above zero, so this button never takes the field below 0:
                // "1" becomes "0", and "0" stays "0".
                if (strDays!!.toInt() > 0) {
                    strDays = mDaysEditText?.text?.toString()?.toInt()?.minus(1).toString()
                    mDaysEditText?.setText(strDays)
                }
            } else {
                mDaysEditText?.setText("0")
            }
        }

        mDaysEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every edit, including the buttons' `setText` calls; empty or zero disables
            // proceed, and any number above zero enables it.
            override fun afterTextChanged(s: Editable?) {
                if (!mDaysEditText?.text.toString().equals("")) {
                    setProceedButton(mDaysEditText?.text.toString().toInt() > 0)
                } else {
                    setProceedButton(false)
                }
            }
        })

        mProceedButton?.setOnClickListener {
            // Reads the field afresh at click time, and a null text is sent to the listener as
            // "0".
            strDays = view!!.findViewById<AppCompatEditText>(R.id.noOfDays).text?.toString()
            mListener?.onProceedButtonClick(strDays ?: "0")

        }
    }

    /**
     * Enabled pairs a green background with white text; disabled pairs dark grey with light grey
     * text, besides blocking clicks.
     */
    private fun setProceedButton(needEnabled: Boolean) {
        if (needEnabled) {
            mProceedButton?.isEnabled = true
            mProceedButton?.background = ContextCompat.getDrawable(mContext!!, R.drawable.button_green)
            mProceedButton?.setTextColor(ContextCompat.getColor(mContext!!, R.color.white))
        } else {
            mProceedButton?.isEnabled = false
            mProceedButton?.background = ContextCompat.getDrawable(mContext!!, R.drawable.button_dark_grey)
            mProceedButton?.setTextColor(ContextCompat.getColor(mContext!!, R.color.light_grey1))
        }
    }

    private var mListener: RentalSelectDayListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The host context must implement the listener; otherwise the cast failure is rethrown
            // with a message naming the context.
            mListener = context as RentalSelectDayListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement RentalSelectDayListener")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home arrow triggers the activity's back handling; returning false leaves
            // the item open to other handlers.
            android.R.id.home -> {
                activity?.onBackPressed()
            }
        }
        return false
    }

    /**
     * Receives the day count exactly as typed in the field.
     */
    interface RentalSelectDayListener {
        fun onProceedButtonClick(totalDay: String)
    }

    companion object {
        const val TAG = "RentalSelectDay"
        private val ARG_RESPONSE = "ARG_RESPONSE"

        @JvmStatic
        fun newInstance(report: ResponseRentalInfo) = RentalSelectDay().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_RESPONSE, report)
            }
        }
    }
}
