/*
 * Records a street-hailed trip for a driver: the driver types a fare and a toll, can apply a promo
 * code, picks a payment type, then slides to proceed. Fare, toll and discount live as doubles on
 * the activity, and each edit funnels through calculateTotalPayment, which clamps the total at
 * zero and writes it to the total label. Each inner AsyncTask holds the activity through a
 * WeakReference, reads its fields on a background thread, calls ClsWebService, and updates the UI
 * in onPostExecute. Types that need no QR scan create the record directly. Types that need one
 * launch a scan first; its result, arriving in onActivityResult, runs CreateStreetHailing, which
 * then chains into SendWalletPay. The activity binds to ClsAlarmService in onStart and unbinds in
 * onDestroy.
 */
package my.com.evberia.activity

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.zxing.integration.android.IntentIntegrator

import java.lang.ref.WeakReference
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsAlarmService
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.fragment.PaymentMethod
import my.com.evberia.googleapi.GeoAddr
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjPaymentType
import my.com.evberia.obj.ObjPromoCode
import my.com.evberia.obj.ObjStreetHailing
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper
import my.com.evberia.widget.CurrencyEditText
import my.com.evberia.widget.SlideToActView

class ActStreetHailing : AppCompatActivity() {

    private var toolbar                         : Toolbar?          = null
    private var txtFare                         : EditText?         = null
    private var txtAddToll                      : CurrencyEditText? = null
    private var txtPromoCode                    : EditText?         = null
    private var txtTotalPayment                 : TextView?         = null
    private var lblPaymentType                  : TextView?         = null
    private var txtPromo                        : TextView?         = null
    private var txtDiscount                     : TextView?         = null
    private var llSelectPayment                 : LinearLayout?     = null
    private var imagePaymentType                : ImageView?        = null
    private var btnApply                        : Button?           = null
    private var btnEditPromo                    : Button?           = null
    private var slideProceed                    : SlideToActView?   = null

    private var progressDialog                  : AlertDialog?      = null

    /**
     * Amounts parsed from the input fields. totalPayment is written only by calculateTotalPayment,
     * so a change to fare, toll or discount must be followed by that call before a task reads
     * totalPayment.
     */
    private var fare                            : Double          = 0.0
    private var toll                            : Double          = 0.0
    private var discount                        : Double          = 0.0
    private var totalPayment                    : Double          = 0.0

    var global                                  : Global?                     = null
    var clsCommonFunction                       : ClsCommonFunction?          = null
    var clsWebService                           : ClsWebService?              = ClsWebService()

    //Payment Type
    private var mPaymentTypes                   : ArrayList<ObjPaymentType>?  = ArrayList()
    /**
     * The initial value is replaced in onCreate by setupDefaultPaymentType with the cash entry's
     * paymentType, before any task reads it.
     */
    private var strSelectedPayment              : String                      = "ALIPAY"
    /**
     * Title of the payment type last reported through updatePayment, and null until then.
     * GetPaymentType compares it against each fetched entry's paymentType to refresh
     * isSelectedScanQR.
     */
    private var strPaymentType                  : String?                     = null
    /**
     * Decides in proceedToPayment whether a QR scan runs before the record is created.
     */
    private var isSelectedScanQR                : Boolean                     = false

    /**
     * promoCode mirrors the promo field. promoCodeRECID is set only by a successful lookup and is
     * sent with the record, with an empty value meaning no promo. isAlipayPromoCode marks the
     * applied code as usable only with "ALIPAY", so switching to another type clears it.
     */
    private var promoCode                       : String                      = ""
    private var promoCodeRECID                  : String                      = ""
    private var isAlipayPromoCode               : Boolean                   = false

    var mAlarm                                  : ClsAlarmService? = null
    /**
     * mBounded follows the connection callbacks. mBindRequested is set as soon as bindService is
     * called, so onDestroy unbinds even if onServiceConnected never ran.
     */
    private var mBounded                        : Boolean = false
    private var mBindRequested: Boolean = false

    companion object {
        /**
         * A single formatter is shared across instances, so the roundingMode set last (FLOOR in
         * dispatchTouchEvent, CEILING in calculateTotalPayment) governs every later format. For
         * 12.345, CEILING gives "12.35" and FLOOR gives "12.34".
         */
        internal var decim : NumberFormat? = DecimalFormat("0.00")
    }

    /**
     * Looks up promoCode for the driver's state and the selected payment type. btnApply shows the
     * progress dialog and syncs promoCode before it calls execute.
     */
    private class GetPromoCode(activity: ActStreetHailing) : AsyncTask<Any, Void, ObjPromoCode?>() {

        private val activity: WeakReference<ActStreetHailing>

        init {
            this.activity = WeakReference(activity)
        }

        /**
         * Runs off the main thread and returns null if the activity has been collected or its web
         * service was cleared in onDestroy.
         */
        override fun doInBackground(vararg params: Any): ObjPromoCode? {
            val hailing = activity.get() ?: return null

            val strPromoCode = hailing.promoCode
            val strCity = GeoAddr.instance?.driverState
            val strPaymentType = hailing.strSelectedPayment

            return hailing.clsWebService?.getPromoCode(strPromoCode, strCity, strPaymentType)
        }

        /**
         * On "1" it stores the RECID and the discount, shows the applied-code row, enforces the
         * ALIPAY-only rule and recomputes the total. It then returns, so the reset at the bottom
         * does not undo any of this. A null result or any other return code falls through to that
         * reset, and a non-"1" result also shows the server's message first.
         */
        override fun onPostExecute(result: ObjPromoCode?) {
            val hailing = activity.get()
            hailing?.progressDialog?.dismiss()

            result?.let {
                if (result.strReturn == "1") {
                    activity.get()?.promoCodeRECID = result.strPromoCodeRECID

                    // Double.valueOf throws NumberFormatException here on the main thread if
                    // strDiscount is not numeric.
                    activity.get()?.discount = java.lang.Double.valueOf(result.strDiscount)

                    activity.get()?.showPromoCode()

                    if (result.strIsAliPayPromotion == "1") {
                        activity.get()?.isAlipayPromoCode = true

                        // For example, when a code flagged for ALIPAY is applied while cash is
                        // selected, the user sees an alert and clearPromoCode sets discount back
                        // to 0. The calculateTotalPayment call below then shows plain fare plus
                        // toll.
                        if(activity.get()?.strSelectedPayment != "ALIPAY"){
                            activity.get()?.let {
                                DialogHelper.showAlertMessage(it, "", "This promo code is only available for ALIPAY")
                            }

                            activity.get()?.clearPromoCode()
                        }
                    } else {
                        activity.get()?.isAlipayPromoCode = false
                    }

                    activity.get()?.calculateTotalPayment()

                    return
                } else {
                    hailing?.let { DialogHelper.showAlertMessage(it, "", result.strErrMessage)}
                }
            }

            // Reached for a null result or a failed lookup, so promo state is blank whenever no
            // code was accepted.
            activity.get()?.promoCodeRECID = ""
            activity.get()?.promoCode = ""
            activity.get()?.discount = 0.0
        }
    }

    /**
     * Creates the trip record on the server. params[0] is the scanned QR content, or null for the
     * path without a scan; onPostExecute branches on which one it got.
     */
    private class CreateStreetHailing(activity: ActStreetHailing) : AsyncTask<String, Void, ObjStreetHailing?>() {

        private val activity: WeakReference<ActStreetHailing>

        private var qrCode : String? = ""

        init {
            this.activity = WeakReference(activity)
        }

        override fun doInBackground(vararg params: String?): ObjStreetHailing? {
            // Captured before the activity check, so onPostExecute still knows which path it is on
            // even when the activity is gone.
            qrCode = params[0]

            val hailing = activity.get() ?: return null

            val strDriverID = ClsLogin.instance?.driverRECID
            val strPromoCodeRECID = hailing.promoCodeRECID
            // Amounts are sent as two-decimal text, so a fare of 12.5 is sent as "12.50".
            val fareAmt = String.format("%.2f", hailing.fare)
            val tollAmt = String.format("%.2f", hailing.toll)
            val discAmt = String.format("%.2f", hailing.discount)
            val totalAmt = String.format("%.2f", hailing.totalPayment)
            val paymentType = hailing.strSelectedPayment

            return hailing.clsWebService?.createStreetHailing(strDriverID, strPromoCodeRECID,fareAmt, tollAmt, discAmt, totalAmt, paymentType)
        }

        /**
         * On success with QR content it starts SendWalletPay and returns without dismissing the
         * progress dialog, because SendWalletPay dismisses it. On success without a scan it shows
         * the cash success dialog, whose button returns to the map. Any failure shows the server
         * message, or a generic message when that is empty, and then dismisses the dialog.
         */
        override fun onPostExecute(result: ObjStreetHailing?) {
            result?.let {
                if (result.strReturn == "1") {
                    val strStreetRECID = result.strStreetRECID
                    val strOrderID = result.strOrderID

                    qrCode?.let {
                        // Argument order matters: SendWalletPay reads index 1 as the street
                        // hailing ID and index 2 as the order ID.
                        activity.get()?.let { SendWalletPay(it).execute(qrCode, strStreetRECID, strOrderID) }
                    } ?: run {
                        activity.get()?.let { hailing ->
                            hailing.progressDialog?.dismiss()

                            val strMsg = hailing.getString(R.string.payment_success_cash)
                            val paymentDialog = DialogHelper.showPaymentWarning(hailing, strMsg, R.drawable.payment_success,false)
                            val btnConfirm = paymentDialog.findViewById<Button>(R.id.dialog_notice_btn)
                            btnConfirm?.setOnClickListener { view ->
                                paymentDialog.dismiss()
                                hailing.backToMain()
                            }
                        }
                    }

                    return
                } else if(result.strErrMessage.isNotEmpty()) {
                    activity.get()?.let { DialogHelper.showAlertMessage(it, "", result.strErrMessage) }
                } else {
                    activity.get()?.let { DialogHelper.showAlertMessage(it, "", it.getString(R.string.unable_proceed)) }
                }
            }

            activity.get()?.progressDialog?.dismiss()
        }

    }

    /**
     * Sends the wallet payment for a record already created: the scanned QR text, the record IDs,
     * the current amounts and the driver, device and location details.
     */
    private class SendWalletPay(activity: ActStreetHailing) : AsyncTask<Any, Void, ObjErrMsg?>() {

        private val activity : WeakReference<ActStreetHailing>

        init {
            this.activity = WeakReference(activity)
        }

        override fun doInBackground(vararg params: Any): ObjErrMsg? {
            // The casts assume exactly three String arguments in the order CreateStreetHailing
            // passes them.
            val qrCode = params[0] as String
            val strStreetHailingID = params[1] as String
            val street_hailing_rhelp_recid = params[2] as String

            val hailing = activity.get() ?: return null
            val global = hailing.global ?: return null

            val lastLocation = GoogleApiHelper.instance?.lastKnownLocation
            val strDriverID = ClsLogin.instance?.driverRECID
            val strDriverLoginID = ClsLogin.instance?.loginID
            // When no last location is known, string concatenation turns these into the text
            // "null".
            val strLat = "" + lastLocation?.latitude
            val strLong = "" + lastLocation?.longitude
            val strDeviceID = hailing.clsCommonFunction?.getDeviceName()
            val strPlatform = ClsLogin.instance?.platform
            val strUUID = hailing.clsCommonFunction?.getPhoneUUID(global)
            val strVersionNum = hailing.clsCommonFunction?.getAppVersion(global)
            val strCity = GeoAddr.instance?.driverCity
            val strState = GeoAddr.instance?.driverState

            val strTaxiID = ClsLogin.instance?.taxiNo
            val strFareAmt = String.format("%.2f", hailing.fare)
            var strTollAmt = String.format("%.2f", hailing.toll)
            var strDiscountAmt = String.format("%.2f", hailing.discount)
            val strTotalAmt = String.format("%.2f", hailing.totalPayment)
            val strSelectedPayment = hailing.strSelectedPayment

            strTollAmt = if (strTollAmt != "") strTollAmt else "0"
            strDiscountAmt = if (strDiscountAmt != "") strDiscountAmt else "0"

            return hailing.clsWebService?.passWalletPay(strStreetHailingID, strDriverID, strTotalAmt, "",
                    qrCode, street_hailing_rhelp_recid, strDriverLoginID, strLat, strLong, strDeviceID,
                    strPlatform, strUUID, strVersionNum, strCity, strState, strTaxiID, strFareAmt, strTollAmt, strDiscountAmt, strSelectedPayment)
        }

        /**
         * A null result or an unknown return code shows a generic alert. "1" shows a success
         * dialog whose button returns to the map. "0" shows a failure dialog whose button calls
         * proceedToPayment again, which rescans and creates a fresh record through
         * CreateStreetHailing.
         */
        override fun onPostExecute(result: ObjErrMsg?) {
            val hailing = activity.get() ?: return

            hailing.progressDialog?.dismiss()

            if (result == null) {
                DialogHelper.showAlertMessage(hailing, "", hailing.getString(R.string.unable_proceed))
                return
            }

            if (result.strReturn == "1") {
                val strMsg = hailing.getString(R.string.payment_success)
                val paymentDialog = DialogHelper.showPaymentWarning(hailing, strMsg, R.drawable.payment_success,false)
                val btnConfirm = paymentDialog.findViewById<Button>(R.id.dialog_notice_btn)
                btnConfirm?.setOnClickListener { view ->
                    paymentDialog.dismiss()
                    hailing.backToMain()
                }
            } else if (result.strReturn == "0") {
                val strMsg = hailing.getString(R.string.payment_unsuccessful)
                val paymentDialog = DialogHelper.showPaymentWarning(hailing, strMsg, R.drawable.payment_fail)
                val btnConfirm = paymentDialog.findViewById<Button>(R.id.dialog_notice_btn)
                btnConfirm?.setOnClickListener { view ->
                    paymentDialog.dismiss()
                    hailing.proceedToPayment()
                }
            } else {
                activity.get()?.let { DialogHelper.showAlertMessage(it, "", it.getString(R.string.unable_proceed)) }
            }
        }

    }

    /**
     * Fetches the available payment types from the server once, at the end of onCreate.
     */
    private class GetPaymentType(activity: ActStreetHailing) : AsyncTask<Void, Void, ArrayList<ObjPaymentType>?>() {

        var payments : ArrayList<ObjPaymentType>? = null

        private val activity: WeakReference<ActStreetHailing>

        init {
            this.activity = WeakReference(activity)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            activity.get()?.progressDialog?.show()
        }

        override fun doInBackground(vararg voids: Void): ArrayList<ObjPaymentType>? {
            activity.get()?.let {
                payments = it.clsWebService?.requestPaymentType(null)
            }

            return payments
        }

        /**
         * A non-empty result replaces mPaymentTypes entirely, including the cash entry added by
         * setupDefaultPaymentType. A null or empty result keeps the local list.
         */
        override fun onPostExecute(result: ArrayList<ObjPaymentType>?) {
            super.onPostExecute(result)

            activity.get()?.progressDialog?.dismiss()

            val hailing = activity.get()

            if(hailing == null || result == null || result.size <= 0){
                return
            }

            hailing.mPaymentTypes = result

            // When no entry matches strPaymentType, the current scan flag stays as it is.
            result.firstOrNull { it.paymentType == hailing.strPaymentType }.also { //CHECK WHETHER TO SHOW CAMERA IMMEDIATELY AFTER SELECT PAYMENT TYPE
                if (it == null) return@also

                hailing.isSelectedScanQR = it.isBlnScanQR
            }
        }
    }

    /**
     * Registers this activity in Global, binds views, wires listeners, selects cash by default and
     * starts the payment type fetch. setupDefaultPaymentType runs before GetPaymentType, so the
     * list already holds an entry while the fetch is pending.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        global = applicationContext as Global
        global?.currentActivity = this
        global?.currentActivityClass = "ActStreetHailing"

        setContentView(R.layout.activity_street_hailing_layout)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        clsCommonFunction = ClsCommonFunction()

        val language = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, language)

        toolbar = findViewById(R.id.toolbar)
        txtFare = findViewById(R.id.lblFare)
        txtAddToll = findViewById(R.id.txtAddToll)
        txtPromoCode = findViewById(R.id.txtPromoCode)
        txtTotalPayment = findViewById(R.id.lblTotalPayment)
        lblPaymentType = findViewById(R.id.lblPaymentType)
        txtPromo = findViewById(R.id.txtPromo)
        txtDiscount = findViewById(R.id.lblDiscount)
        llSelectPayment = findViewById(R.id.llSelectPayment)
        imagePaymentType = findViewById(R.id.imgPaymentType)
        btnApply = findViewById(R.id.btn_apply)
        btnEditPromo = findViewById(R.id.btn_edit_promo)
        slideProceed = findViewById(R.id.slideProceed)

        loadToolbar()

        // The total starts at zero, formatted to two decimals.
        txtTotalPayment?.text = getString(R.string.credit_balance, decim?.format(0L))

        txtFare?.setOnFocusChangeListener { v, b ->
            if (b) {
                txtFare?.setSelectAllOnFocus(true)
            }
        }

        txtAddToll?.setOnFocusChangeListener { v, b ->
            if (b) {
                txtAddToll?.setSelectAllOnFocus(true)
            }
        }

        // Reacts only while the field has focus, so the setText calls in dispatchTouchEvent, made
        // after clearFocus, do not re-enter it. The text is stripped of its "RM" prefix and
        // truncated by decimalFilter to four integer digits and two decimals. For example,
        // "12.345" becomes "12.34" and fare becomes 12.34.
        txtFare?.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(s: Editable) {
                txtFare?.let {
                    if (it.hasFocus()) {
                        if (it.text.toString().isEmpty()) {
                            fare = 0.0
                            calculateTotalPayment()
                            return
                        }

                        val fareAmt = it.text.toString().replace("RM ", "").replace("RM", "")
                        val strDecimFare: String

                        if (!(fareAmt.isEmpty() || fareAmt == ".")) {
                            strDecimFare = decimalFilter(fareAmt, 4, 2)

                            // When the input was truncated, the text is rewritten through
                            // R.string.default_myr and the cursor moved to the end. This re-enters
                            // the watcher with the rewritten text.
                            if (strDecimFare != fareAmt) {
                                it.setText(getString(R.string.default_myr, strDecimFare))
                                it.setSelection(it.text.length)
                            }

                            // parseDouble accepts a trailing point, so "12." gives 12.0.
                            fare = java.lang.Double.parseDouble(strDecimFare)
                        } else {
                            fare = 0.0
                        }

                        calculateTotalPayment()
                    }
                }
            }
        })

        // Mirrors the fare watcher for the toll field, with the same prefix stripping, truncation
        // and recompute.
        txtAddToll?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}

            override fun afterTextChanged(s: Editable) {
                txtAddToll?.let {
                    if (it.hasFocus()) {
                        if (it.text.toString().isEmpty()) {
                            toll = 0.0
                            calculateTotalPayment()
                            return
                        }

                        val tollAmt = it.text.toString().replace("RM ", "").replace("RM", "")
                        val strDecimToll: String

                        if (!(tollAmt.isEmpty() || tollAmt == ".")) {
                            strDecimToll = decimalFilter(tollAmt, 4, 2)

                            if (strDecimToll != tollAmt) {
                                it.setText(getString(R.string.default_myr, strDecimToll))
                            }

                            toll = java.lang.Double.parseDouble(strDecimToll)
                        } else {
                            toll = 0.0
                        }

                        calculateTotalPayment()
                    }
                }
            }
        })

        // Keeps promoCode in step with the field and enables Apply only when the field holds text.
        txtPromoCode?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                promoCode = "${txtPromoCode?.text}"
                btnApply?.isEnabled = promoCode.isNotEmpty()
            }
        })

        // Input is forced to upper case and capped at 20 characters.
        txtPromoCode?.filters = arrayOf<InputFilter>(InputFilter.AllCaps(), InputFilter.LengthFilter(20))

        // The IME Done action clears focus, recomputes and hides the keyboard. Returning false
        // lets the default editor action still run.
        txtFare?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                txtFare?.let {
                    it.clearFocus()
                    calculateTotalPayment()
                }
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            }

            false
        }

        txtAddToll?.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                txtAddToll?.let {
                    it.clearFocus()
                    calculateTotalPayment()
                }
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            }

            false
        }

        // The progress dialog is created on first use and re-shown after that. promoCode is
        // re-read just before the lookup starts.
        btnApply?.setOnClickListener {
            if (progressDialog == null) {
                progressDialog = DialogHelper.showProgressDialog(this@ActStreetHailing)
            } else {
                progressDialog?.show()
            }

            promoCode = "${txtPromoCode?.text}"

            GetPromoCode(this).execute()
        }

        btnEditPromo?.setOnClickListener { clearPromoCode() }

        // The slider is reset at once so it can be slid again after a failure or a cancelled scan.
        slideProceed?.onSlideCompleteListener = object : SlideToActView.OnSlideCompleteListener {
            override fun onSlideComplete(view: SlideToActView) {
                slideProceed?.resetSlider()

                proceedToPayment()
            }
        }

        setupDefaultPaymentType()

        llSelectPayment?.setOnClickListener { selectPaymentType() }

        GetPaymentType(this).execute()
    }

    /**
     * Sets the toolbar title with a custom typeface span. The !! throws if the loader returns no
     * typeface. onBackPressed calls this again after the payment fragment is popped.
     */
    private fun loadToolbar() {
        val tf = CustomFontsLoader.getTypeface(this, 0)
        val font = CustomTFSpan(tf!!)
        val activityName = this.getString(R.string.street_hailing)
        val sTitle = SpannableString(activityName)
        sTitle.setSpan(font, 0, sTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        setSupportActionBar(toolbar)

        supportActionBar?.title = sTitle

        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.black1)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * super pops the PaymentMethod fragment that selectPaymentType put on the back stack, or
     * finishes the activity when the stack is empty. The remaining steps undo what
     * selectPaymentType changed: they show the slider again and make frameLayout1 non-clickable.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        global?.currentActivityClass = "ActStreetHailing"
        global?.currentActivity = this

        findViewById<TextView>(R.id.lblSlide)?.visibility = View.VISIBLE
        slideProceed?.visibility = View.VISIBLE

        loadToolbar()

        if (findViewById<FrameLayout>(R.id.frameLayout1) != null) {
            findViewById<FrameLayout>(R.id.frameLayout1).isClickable = false
        }
    }

    /**
     * Wraps the base context through LocaleHelper before any resources are read.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    /**
     * IntentIntegrator returns null for results that do not belong to its scan request, and null
     * contents means the scan was cancelled. A scanned code shows progress and, after a one-second
     * delay, starts CreateStreetHailing with the scanned text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        global?.currentActivity = this
        global?.currentActivityClass = "ActStreetHailing"

        data?.let {
            val scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, it)

            scanningResult?.let {
                if (scanningResult.contents == null) {
                    Log.e(javaClass.name, "Cancelled scan")
                } else {
                    if (progressDialog == null) {
                        progressDialog = DialogHelper.showProgressDialog(this@ActStreetHailing)
                    } else {
                        progressDialog?.show()
                    }

                    Handler().postDelayed({ CreateStreetHailing(this@ActStreetHailing).execute(scanningResult.contents) }, 1000)

                    Log.e(javaClass.name, "Scanned")
                }
            }
        }
    }

    /**
     * On every touch it hides the keyboard and, for whichever amount field has focus, clears focus
     * before reformatting. Clearing focus first keeps that field's watcher from reacting to the
     * setText.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (currentFocus != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }

        txtAddToll?.let {
            if (it.hasFocus()) {
                it.clearFocus()

                // Only "RM " is stripped here before parsing. A value of zero empties the field
                // and zeroes the amount.
                val strDecimTxnFee = it.text.toString().replace("RM ", "")
                val transactionFee = if (!(strDecimTxnFee.isEmpty() || strDecimTxnFee == ".")) java.lang.Double.parseDouble(strDecimTxnFee) else 0.0

                if (transactionFee == 0.0) {
                    it.setText("")
                    toll = 0.0
                } else {
                    if (it.text.toString().isNotEmpty()) {
                        // The field is refilled from the stored amount with FLOOR rounding, so the
                        // text matches what was parsed. For example, a toll of 3.5 is shown as
                        // 3.50.
                        decim?.roundingMode = RoundingMode.FLOOR
                        it.setText(getString(R.string.credit_balance, decim?.format(toll)))
                    }
                }
            }
        }

        txtFare?.let {
            if (it.hasFocus()) {
                it.clearFocus()

                val strDecimTxnFee = it.text.toString().replace("RM ", "")
                val transactionFee = if (!(strDecimTxnFee.isEmpty() || strDecimTxnFee == ".")) java.lang.Double.parseDouble(strDecimTxnFee) else 0.0

                if (transactionFee == 0.0) {
                    it.setText("")
                    fare = 0.0
                } else {
                    if (it.text.toString().isNotEmpty()) {
                        decim?.roundingMode = RoundingMode.FLOOR
                        it.setText(getString(R.string.credit_balance, decim?.format(fare)))
                    }
                }
            }
        }


        return super.dispatchTouchEvent(ev)
    }

    /**
     * Adds a local cash entry, selects it, copies its scan flag, and sets the icon and label from
     * the bundled drawable.
     */
    private fun setupDefaultPaymentType(){
        val paymentTypeCash = ObjPaymentType(getString(R.string.cash), false, getString(R.string.cash).toUpperCase(), R.drawable.payment_type_cash100)

        mPaymentTypes?.add(paymentTypeCash)

        strSelectedPayment = "${paymentTypeCash.paymentType}"
        isSelectedScanQR = paymentTypeCash.isBlnScanQR

        imagePaymentType?.setImageDrawable(ContextCompat.getDrawable(this, paymentTypeCash.imgPaymentRes))
        lblPaymentType?.text = paymentTypeCash.strPaymentTitle
    }

    /**
     * Records a chosen payment type: its title, scan flag and type code. If the applied promo is
     * ALIPAY-only and the new type is not "ALIPAY", the promo is cleared and the total recomputed.
     */
    fun updatePayment(mTitle: String, strScanQR: Boolean, getImgURL: String?, type: String){
        strPaymentType = mTitle
        isSelectedScanQR = strScanQR
        strSelectedPayment = type

        if (isAlipayPromoCode && strSelectedPayment != "ALIPAY") {
            clearPromoCode()
            calculateTotalPayment()
        }

        // A local icon is chosen by the upper-cased type code and used as Glide's placeholder
        // while getImgURL loads. Codes not listed fall back to the cash icon.
        val defaultImg = when (strSelectedPayment.toUpperCase()) {
            "CASH" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_cash100)!!

            "ALIPAY" ->     ContextCompat.getDrawable(this, R.drawable.payment_type_alipay100)!!
            "AEON" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_aeon100)!!
            "APPLE" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_applepay100)!!
            "BOOST" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_boost100)!!
            "BIGPAY" ->     ContextCompat.getDrawable(this, R.drawable.payment_type_bigpay100)!!
            "CIMB" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_cimb100)!!
            "MC",
            "AMEX",
            "VISA" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_card100)!!
            "FAVE" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_fave100)!!
            "GRAB" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_grabpay100)!!
            "KIPPLE" ->     ContextCompat.getDrawable(this, R.drawable.payment_type_kipplepay100)!!
            "MAYBANK" ->    ContextCompat.getDrawable(this, R.drawable.payment_type_m2u100)!!
            "MCASH" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_mcash100)!!
            "MPAY" ->       ContextCompat.getDrawable(this, R.drawable.payment_type_mpay100)!!
            "MUAMALAT" ->   ContextCompat.getDrawable(this, R.drawable.payment_type_bankmuamalat100)!!
            "PAYPAL" ->     ContextCompat.getDrawable(this, R.drawable.payment_type_paypal100)!!
            "RAZER" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_razerpay100)!!
            "SCANPAY" ->    ContextCompat.getDrawable(this, R.drawable.payment_type_scanpay100)!!
            "SAMSUNG" ->    ContextCompat.getDrawable(this, R.drawable.payment_type_samsungpay100)!!
            "TAPAY" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_tapay100)!!
            "TNG" ->        ContextCompat.getDrawable(this, R.drawable.payment_type_tng100)!!
            "UNION" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_unionpay100)!!
            "VCASH" ->      ContextCompat.getDrawable(this, R.drawable.payment_type_vcash100)!!
            "WECHAT" ->     ContextCompat.getDrawable(this, R.drawable.payment_type_wechatpay100)!!
            "WECHATCN" ->   ContextCompat.getDrawable(this, R.drawable.payment_type_wechatpay_cn100)!!
            else -> {       ContextCompat.getDrawable(this, R.drawable.payment_type_cash100)!!
            }
        }

        lblPaymentType?.text = mTitle

        imagePaymentType?.let {
            Glide.with(this)
                    .load(getImgURL)
                    .apply(RequestOptions()
                            .placeholder(defaultImg))
                    .into(it)
        }

        // The reminder is shown unless the upper-cased title equals the cash string as stored or
        // the upper-cased credit card string.
        var strSelectedPaymentType ="${lblPaymentType?.text}".toUpperCase()

        val alertDialogWarning = (strSelectedPaymentType != getString(R.string.cash)) && (strSelectedPaymentType != getString(R.string.credit_card).toUpperCase())
        if (alertDialogWarning) DialogHelper.showWalletReminder(this) //SHOW ALERT WARNING SELECTED OTHER PAYMENT TYPE
    }

    /**
     * Does nothing while the list is empty. Otherwise it hides the slider, passes the list and the
     * current selection to PaymentMethod, and makes frameLayout1 clickable. The fragment replaces
     * content_frame and goes on the back stack, so Back removes it through onBackPressed.
     */
    private fun selectPaymentType(){
        if (mPaymentTypes == null || mPaymentTypes!!.isEmpty()) {
            return
        }

        findViewById<TextView>(R.id.lblSlide)?.visibility = View.GONE
        slideProceed?.visibility = View.GONE

        val bundle = Bundle()
        bundle.putParcelableArrayList("payments", mPaymentTypes)
        bundle.putString("selectedPayment", strSelectedPayment)
        bundle.putString("selectedPaymentType", strPaymentType)
        bundle.putBoolean("isStreetHailing", true)

        if (findViewById<FrameLayout>(R.id.frameLayout1) != null) {
            findViewById<FrameLayout>(R.id.frameLayout1).isClickable = true
        }

        val paymentMethod = PaymentMethod()
        paymentMethod.arguments = bundle

        supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, paymentMethod)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Truncates rather than rounds, keeping characters up to the first digit that would exceed
     * maxDigits before the point or maxDecimals after it. With 4 and 2, "12345.6" gives "1234",
     * "3.456" gives "3.45", and ".5" gives "0.5". data[0] requires a non-empty value, which both
     * callers check first.
     */
    private fun decimalFilter(value: String, maxDigits: Int, maxDecimals: Int): String {

        var data = value

        if (data[0] == '.')
            data = "0$data"

        var digits = 0
        var decimal = 0
        var isDecimal = false

        var RetStr = ""

        for (i in 0 until data.length) {

            val curChar = data[i]

            if (curChar != '.' && !isDecimal) {
                digits++

                if (digits > maxDigits)
                    return RetStr
            } else if (curChar == '.') {
                isDecimal = true
            } else {
                decimal++

                if (decimal > maxDecimals)
                    return RetStr
            }

            RetStr += curChar
        }

        return RetStr
    }

    /**
     * Total is fare plus toll minus discount, clamped at zero, so fare 10.00, toll 2.50 and
     * discount 15.00 give 0.00. The stored value is unrounded. The label uses CEILING, so any
     * remainder past two decimals rounds up, and that mode stays on the shared formatter.
     */
    private fun calculateTotalPayment() {
        var totalAmount = 0.0

        if (fare != 0.0) {
            totalAmount += fare
        }

        if (toll != 0.0) {
            totalAmount += toll
        }

        if (discount != 0.0) {
            totalAmount -= discount
        }

        if (totalAmount < 0.0) {
            totalAmount = 0.0
        }

        totalPayment = totalAmount

        decim?.roundingMode = RoundingMode.CEILING
        txtTotalPayment?.text = getString(R.string.credit_balance, decim?.format(totalAmount))
    }

    /**
     * Swaps the code input and Apply button for the applied-code display and the Edit button. For
     * example, a discount of 5.0 shows as "( - RM 5.00 )".
     */
    private fun showPromoCode() {
        txtPromoCode?.visibility = View.GONE
        btnApply?.visibility = View.GONE
        btnEditPromo?.visibility = View.VISIBLE
        txtPromo?.visibility = View.VISIBLE
        txtDiscount?.visibility = View.VISIBLE

        txtPromo?.text = " - ${promoCode.toUpperCase()}"
        txtDiscount?.text = "( - RM ${String.format("%.2f", discount)} )"
    }

    /**
     * Reverses showPromoCode and resets every piece of promo state, including the ALIPAY flag.
     * Callers that need the total updated call calculateTotalPayment themselves.
     */
    private fun clearPromoCode() {
        txtPromoCode?.visibility = View.VISIBLE
        btnApply?.visibility = View.VISIBLE
        btnEditPromo?.visibility = View.GONE
        txtPromo?.visibility = View.GONE
        txtDiscount?.visibility = View.GONE

        txtPromo?.text = ""
        txtDiscount?.text = ""

        promoCodeRECID = ""
        promoCode = ""
        discount = 0.0

        isAlipayPromoCode = false
    }

    /**
     * Requires a fare above zero; a toll alone is not enough. requestPermissions is asynchronous,
     * and the scan is launched right after it either way. The displayed total and the selection go
     * to ActScanQR as extras, and the scan result returns through onActivityResult.
     */
    private fun proceedToPayment() {
        when {
            fare > 0 -> {
                if (isSelectedScanQR) { //MAKE PAYMENT ON SPOT
                    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), 200)
                    }

                    val scanIntent = IntentIntegrator(this)
                    scanIntent.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                    scanIntent.setOrientationLocked(true)
                    scanIntent.captureActivity = ActScanQR::class.java
                    scanIntent.addExtra("strTotalPayment", "${txtTotalPayment?.text}")
                    scanIntent.addExtra("strSelectedPayment", strSelectedPayment)
                    scanIntent.addExtra("strSelectedPaymentTitle", strPaymentType)
                    scanIntent.initiateScan()
                } else { //NO QR SCAN NEEDED, RECORD THE STREET HAILING DIRECTLY
                    // A new progress dialog is created here, and CreateStreetHailing dismisses it
                    // when it finishes.
                    progressDialog = DialogHelper.showProgressDialog(this)
                    // Passing null makes params[0] null, which selects the cash-style success path
                    // in CreateStreetHailing.
                    CreateStreetHailing(this).execute(null)
                }
            }
            else -> DialogHelper.showAlertMessage(this, "", getString(R.string.key_in_fare))
        }
    }

    /**
     * Clears the pickup flag on the bound service, if there is one, and resets the global bid
     * values. After two seconds it opens MapsActivity with CLEAR_TOP and finishes this activity.
     */
    private fun backToMain() {
        if (mAlarm != null) {
            mAlarm!!.isDriverPickup = false
        }

        clsCommonFunction?.resetGlobalBidValue() //reset bid value

        Handler().postDelayed({
            val intent = Intent(this@ActStreetHailing, MapsActivity::class.java)

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }, 2000)
    }

    //Defines callbacks for service binding, passed to bindService()
    private var mConnection: ServiceConnection = object : ServiceConnection {

        // The cast throws if the binder is not ClsAlarmService.LocalBinder. The service instance
        // is also handed to clsCommonFunction so its helpers use the same instance.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to ClsAlarmService, cast the IBinder and get the service instance
            mBounded = true
            val binder = service as ClsAlarmService.LocalBinder
            mAlarm = binder.alarmServiceInstance
            mAlarm?.let { clsCommonFunction?.mAlarm = it }
        }

        // Android calls this when the connection is lost, not on unbind. mBindRequested stays
        // true, so onDestroy still unbinds.
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            mAlarm = null
        }
    }

    /**
     * Applies the fade transition on close as well as on open.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Binds only while no connection is held, and records the request so onDestroy can match it.
     */
    override fun onStart() {
        super.onStart()

        // Bind to ClsAlarmService
        if (!mBounded) {
            val intent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            intent.setClass(this, ClsAlarmService::class.java)
            bindService(intent, mConnection, Context.BIND_IMPORTANT)
            mBindRequested = true
        }
    }

    /**
     * Fields are nulled after unbinding, so any AsyncTask that completes later finds no web
     * service or dialog and skips that work. The closing calls only ask the runtime for
     * finalization and collection; the runtime may ignore them.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Unbinds only if a bind was requested, since unbinding an unknown connection throws.
        if (mBindRequested) {
            unbindService(mConnection)
            mBindRequested = false
            mBounded = false
        }

        global = null
        clsCommonFunction = null
        clsWebService = null
        mAlarm = null
        toolbar = null
        txtFare = null
        txtAddToll = null
        txtPromoCode = null
        txtTotalPayment = null
        lblPaymentType = null
        txtPromo = null
        txtDiscount = null
        llSelectPayment = null
        imagePaymentType = null
        btnApply = null
        btnEditPromo = null
        slideProceed = null
        progressDialog = null
        strPaymentType = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
