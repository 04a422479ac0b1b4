/*
 * Runs the top-up checkout screen: the driver types an amount and presses Enter, then a background
 * task asks the web service for a payment summary, fills the totals panel and stores the gateway
 * details it returns. Pressing Checkout either posts a signed form to the mcash entry page in
 * WebViewActivity or hands a parameter map to MOLPayActivity, and onActivityResult turns the
 * returned status into a success, processing or warning dialog. The gateway fields are shared
 * state: LoadPaymentSummary writes them, proceedCheckout reads them, and onStart clears them, so
 * each visit must load a new summary before Checkout appears. Back and Up only close the screen
 * after a confirmation.
 */
package my.com.evberia.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.molpay.molpayxdk.MOLPayActivity

import java.io.Serializable
import java.lang.ref.SoftReference
import java.net.URLEncoder
import java.util.HashMap
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjErrMsg
import my.com.evberia.obj.ObjTopUpSummary
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.Hex2Bin
import my.com.evberia.tools.LocaleHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps all checkout state in mutable fields so the nested AsyncTasks, which reach the activity
 * only through a SoftReference, can read inputs and write results back.
 */
class ActCheckout : AppCompatActivity() {

    private var global: Global? = null
    private var alertDialog: AlertDialog? = null
    private var clsCommonFunction: ClsCommonFunction? = null

    /**
     * Intent extras read once in onCreate; strPaymentChannel picks the branch in proceedCheckout:
     * "Cash", "CC", upper-cased "mcash", or anything else, which uses strOnlineBanking as the
     * channel.
     */
    private var strPaymentChannel: String? = null
    private var strOnlineBanking: String? = null
    private var strDriverRECID: String? = null
    private var strDriverEmail: String? = ""
    private var strDriverMobileNo: String? = ""
    /**
     * Defaults to "0", but onCreate overwrites it with the intent extra, which is null when that
     * extra is absent; loadComponents and balanceCallBack may replace it again.
     */
    private var strCreditBalance: String? = "0"
    private var strTaxiNo: String? = null
    /**
     * Amount typed by the driver with the "RM " prefix removed, set by the Enter key handler and
     * sent with the summary request.
     */
    private var strTopAmt: String? = null
    /**
     * Gateway fields filled from ObjTopUpSummary in LoadPaymentSummary.onPostExecute, read by
     * proceedCheckout, and reset to null in onStart.
     */
    private var strAppName: String? = null
    private var strUsername: String? = null
    private var strPassword: String? = null
    private var strMerchantID: String? = null
    private var strCountry: String? = null
    private var strCurrency: String? = null
    private var strVerificationKey: String? = null
    private var strBillDesc: String? = null
    private var strBillName: String? = null
    private var strMOLGrandTotal: String? = null
    private var strOrderID: String? = null
    private var strBackendURL: String? = ""
    private var strReturnURL: String? = ""
    private var strErrMsg: String? = ""
    /**
     * Blocks repeated taps on Checkout; proceedCheckout sets it back to false just before it
     * starts a payment activity.
     */
    private var blnIsClicked :Boolean = false

    private var clsWebService: ClsWebService? = ClsWebService()

    /**
     * Cleared when the summary carries an error message; only LoadPaymentSummary writes it, and
     * only to false, so Checkout stays disabled for the rest of this instance.
     */
    private var blnIsAllowTopUp = true
    private var blnIsUnlimitedCredit = false
    /**
     * MOLPay channel used for "CC"; proceedCheckout switches it to "credit23" for one merchant ID,
     * and that change stays for any later checkout in this instance.
     */
    private var strCreditChannel = "credit"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        // Registers this activity as the current one on the Global application object.
        global = applicationContext as Global

        if (global != null) {
            global!!.currentActivityClass = "ActCheckout"
        }
        if (global != null) {
            global!!.currentActivity = this
        }
        clsCommonFunction = ClsCommonFunction()
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        //Change Display Language
        val language: String = Locale.getDefault().toString()
        // Applies the default locale string, such as "en_US", through LocaleHelper;
        // attachBaseContext has already wrapped the base context with LocaleHelper.onAttach.
        LocaleHelper.setLocale(this, language)

        //Set Font Custom
        val customTypeFace: Typeface = CustomFontsLoader.getTypeface(this, 0)!!
        val title: CharSequence = getString(R.string.checkout)
        val spannableTitle = SpannableString(title)
        // Spans the whole title, from 0 to its length, so every character of the action bar title
        // uses the custom typeface.
        spannableTitle.setSpan(CustomTFSpan(customTypeFace),
                0,
                spannableTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = this.supportActionBar
        actionBar?.title = spannableTitle
        if (actionBar != null) actionBar.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.black1)))
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)

        strPaymentChannel = intent.getStringExtra("strPaymentChannel")
        strOnlineBanking = intent.getStringExtra("strOnlineBanking")
        strDriverRECID = intent.getStringExtra("strDriverRECID")
        strDriverEmail = intent.getStringExtra("strDriverEmail")
        strDriverMobileNo = intent.getStringExtra("strDriverMobileNo")
        strCreditBalance = intent.getStringExtra("strCreditBalance")
        strTaxiNo = intent.getStringExtra("strTaxiNo")
        blnIsUnlimitedCredit = intent.getBooleanExtra("blnIsUnlimitedCredit", false)
        // Loads stored preferences; onPause writes them back through setSharedPreferences.
        if (clsCommonFunction != null) clsCommonFunction!!.getSharedPreferences(this)

        // Views are set up before listeners are attached; Checkout starts hidden, and only
        // LoadPaymentSummary shows it.
        loadComponents()
        loadClickEvents()
    }

    /**
     * Fetches the payment summary for the typed amount off the main thread, then fills the totals
     * panel and copies the gateway details into the activity. If the SoftReference has been
     * cleared, neither step does anything; a null summary, from an exception or a missing
     * activity, ends in the unable-to-proceed warning when the activity is still reachable.
     */
    private class LoadPaymentSummary(activity: ActCheckout)
        : AsyncTask<Void, Void, ObjTopUpSummary?>() {

        private var objTopUpSummary: ObjTopUpSummary? = null
        private val mActivityRef = SoftReference<ActCheckout>(activity)

        override fun doInBackground(vararg params: Void?): ObjTopUpSummary? {
            try {
                val activity: ActCheckout? = mActivityRef.get()
                if (activity != null) {
                    // Reads strDriverRECID, strTaxiNo, strTopAmt and strPaymentChannel on the
                    // background thread; after onDestroy these fields and clsWebService are null,
                    // and the safe call then yields a null summary.
                    objTopUpSummary = activity.clsWebService?.taxiGetPaymentSummary(
                        activity.strDriverRECID, activity.strTaxiNo,
                        activity.strTopAmt, activity.strPaymentChannel)
                }
            } catch (e: java.lang.Exception) {
                // Failures are recorded to Crashlytics and logged, and the method returns whatever
                // objTopUpSummary held, null if the call never finished.
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }
            return objTopUpSummary
        }

        override fun onPostExecute(objTopUpSummary: ObjTopUpSummary?) {
            try {
                val activity: ActCheckout? = mActivityRef.get()
                if (activity != null) {

                    val inputMethodManager: InputMethodManager
                    inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hides the keyboard that was used to enter the amount before the results are
                    // shown.
                    inputMethodManager.hideSoftInputFromWindow(activity.findViewById<View>(android.R.id.content).windowToken, 0)

                    if (objTopUpSummary != null) {
                        val txtTopUpAmt = activity.findViewById<TextView>(R.id.txtTopUpAmt)
                        // Each amount uses the credit_balance string format, the same one used for
                        // the balance line.
                        txtTopUpAmt?.text = activity.getString(R.string.credit_balance, objTopUpSummary.topUpAmt)

                        val txtServiceCharge = activity.findViewById<TextView>(R.id.txtServiceCharge)
                        txtServiceCharge?.text = activity.getString(R.string.credit_balance, objTopUpSummary.totalServiceCharge)

                        val lblGSTCharge = activity.findViewById<TextView>(R.id.lblGSTCharge)
                        lblGSTCharge?.text = objTopUpSummary.titleGST

                        val txtGSTCharge = activity.findViewById<TextView>(R.id.txtGSTCharge)
                        txtGSTCharge?.text = activity.getString(R.string.credit_balance, objTopUpSummary.totalGST)

                        val txtTotalPayment = activity.findViewById<TextView>(R.id.txtTotalPayment)
                        txtTotalPayment?.text = activity.getString(R.string.credit_balance, objTopUpSummary.grandTotal)

                        // Without these assignments proceedCheckout would only have the nulls that
                        // onStart left in the gateway fields.
                        activity.strAppName = objTopUpSummary.appName
                        activity.strUsername = objTopUpSummary.username
                        activity.strPassword = objTopUpSummary.password
                        activity.strMerchantID = objTopUpSummary.merchantID
                        activity.strCountry = objTopUpSummary.country
                        activity.strCurrency = objTopUpSummary.currency
                        activity.strVerificationKey = objTopUpSummary.verificationKey
                        activity.strBillDesc = objTopUpSummary.billDesc
                        activity.strBillName = objTopUpSummary.billName
                        // Keeps the raw grandTotal text; the mcash branch later strips its dot to
                        // get the amount in minor units.
                        activity.strMOLGrandTotal = objTopUpSummary.grandTotal
                        activity.strOrderID = objTopUpSummary.orderID
                        activity.strBackendURL = objTopUpSummary.backendURL
                        activity.strReturnURL = objTopUpSummary.returnURL
                        activity.strErrMsg = objTopUpSummary.errMsg

                        val pnlTotal = activity.findViewById<LinearLayout>(R.id.pnlTotal)
                        pnlTotal?.visibility = View.VISIBLE
                        val btnCheckout = activity.findViewById<Button>(R.id.btnCheckout)
                        btnCheckout?.visibility = View.VISIBLE

                        //Fade In Animation
                        activity.findViewById<LinearLayout>(R.id.pnlTotal)?.alpha = 0.0f
                        // Starts the panel fully transparent and fades it to opaque over 400 ms.
                        activity.findViewById<LinearLayout>(R.id.pnlTotal)?.animate()?.alpha(1.0f)?.duration = 400
                        activity.findViewById<LinearLayout>(R.id.pnlTotal)?.animate()?.start()

                        val txtTopUp = activity.findViewById<AppCompatEditText>(R.id.txtTopUp)
                        txtTopUp?.clearFocus()

                        // A non-empty errMsg blocks checkout and replaces the dialog's positive
                        // button handler, so pressing it dismisses the dialog and closes the whole
                        // activity.
                        if (!objTopUpSummary.errMsg.isNullOrEmpty()) {
                            activity.blnIsAllowTopUp = false
                            val alertDialog = DialogHelper.showAlertMessage(
                                activity, "",
                                objTopUpSummary.errMsg)

                            val btnOkay = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            btnOkay.setOnClickListener {
                                alertDialog.dismiss()
                                activity.finish()
                            }
                        }
                    } else {
                        // A null summary only shows a warning; the totals panel and Checkout keep
                        // the visibility they had before.
                        DialogHelper.showAlertMessage(activity, activity.getString(R.string.warning),
                                activity.getString(R.string.unable_proceed))
                    }
                }
            } catch (e: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }

        }
    }

    /**
     * Opens the keyboard on the amount field, fills the balance line, and hides Checkout until a
     * summary has loaded.
     */
    private fun loadComponents() {
        val txtTopUp = findViewById<AppCompatEditText>(R.id.txtTopUp)
        txtTopUp?.requestFocus()

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        // Unlimited-credit drivers see the unlimited label instead of a number; otherwise the
        // balance cached in ClsLogin takes precedence over the intent extra.
        if (blnIsUnlimitedCredit) {
            val txtCreditBalance = findViewById<TextView>(R.id.txtCreditBalance)
            txtCreditBalance?.text = getString(R.string.unlimited)
        } else {
            if (ClsLogin.getInstance()?.creditBalance != null) {
                strCreditBalance = ClsLogin.getInstance()?.creditBalance
                val txtCreditBalance = findViewById<TextView>(R.id.txtCreditBalance)
                txtCreditBalance?.text = getString(R.string.credit_balance, strCreditBalance)
            } else {
                val txtCreditBalance = findViewById<TextView>(R.id.txtCreditBalance)
                txtCreditBalance?.text = getString(R.string.credit_balance, strCreditBalance)
            }
        }

        findViewById<Button>(R.id.btnCheckout)?.visibility = View.GONE
    }

    private fun loadClickEvents() {
        // Tapping the field to change the amount hides Checkout, so the previous summary cannot be
        // paid; the totals panel stays visible.
        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setOnClickListener {
            val btnCheckout = findViewById<Button>(R.id.btnCheckout)
            btnCheckout?.visibility = View.GONE
        }

        // Acts only on key-down Enter with a non-empty field and returns true to consume it; any
        // other key, or Enter on an empty field, returns false so normal handling goes on.
        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setOnKeyListener(View.OnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_ENTER -> {
                        if (findViewById<AppCompatEditText>(R.id.txtTopUp)!!.text.toString() != "") {
                            // Strips the prefix: "RM 50" becomes "50"; text without the prefix is
                            // used as it is.
                            strTopAmt = if (findViewById<AppCompatEditText>(R.id.txtTopUp)?.text.toString().contains("RM ")) {
                                findViewById<AppCompatEditText>(R.id.txtTopUp)?.text.toString().replace("RM ", "")
                            } else {
                                findViewById<AppCompatEditText>(R.id.txtTopUp)?.text.toString()
                            }

                            // Only whole positive amounts load a summary: "50" gives 50, while
                            // "0", "" or "50.5" give 0 through toIntOrNull and hide the totals
                            // panel and Checkout instead.
                            if (strTopAmt != "" && (strTopAmt!!.toIntOrNull() ?: 0) > 0) {
                                // Uses the thread pool executor so the request does not wait
                                // behind other AsyncTasks on the serial executor.
                                LoadPaymentSummary(this@ActCheckout).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            } else {
                                findViewById<LinearLayout>(R.id.pnlTotal)?.visibility = View.GONE
                                findViewById<Button>(R.id.btnCheckout)?.visibility = View.GONE
                            }
                            return@OnKeyListener true
                        }
                    }
                }
            }
            false
        })

        findViewById<AppCompatEditText>(R.id.txtTopUp)?.addTextChangedListener(object : TextWatcher {
            // Matches "RM " followed by any digits, such as "RM 120", or a single digit with an
            // optional leading dot, such as "7" or ".7"; anything else, such as "RM 12.5",
            // triggers the reset below.
            private var regex = "(RM \\d*|\\.?\\d)"

            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().contains("RM ").not()) {
                    // On the first character typed into an empty field, the field is rewritten
                    // with the default_myr format of that character and the cursor moved to
                    // position 4; setText re-enters this listener, and the return keeps this outer
                    // call from checking the old one-character text.
                    if (findViewById<AppCompatEditText>(R.id.txtTopUp)?.length() == 1) {
                        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setText(getString(R.string.default_myr, s.toString()))
                        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setSelection(4)

                        return
                    }
                }

                if (Regex(regex).matches(s.toString()).not())
                {
                    // setText re-enters this listener with the reset text, so that text must
                    // contain "RM " and match the pattern or it would be reset again; the cursor
                    // then goes to position 3.
                    findViewById<AppCompatEditText>(R.id.txtTopUp)?.setText(getString(R.string.default_myr2))
                    findViewById<AppCompatEditText>(R.id.txtTopUp)?.setSelection(3)
                }

            }

        })

        // Does nothing while blnIsAllowTopUp is false, and ignores taps after the first until
        // proceedCheckout clears blnIsClicked.
        findViewById<Button>(R.id.btnCheckout)?.setOnClickListener {
            if (!blnIsClicked) {
                blnIsClicked = true

                if (blnIsAllowTopUp) {
                    proceedCheckout()
                }
            }
        }
    }

    /**
     * Builds the gateway request from the fields LoadPaymentSummary stored and starts the matching
     * payment activity; the outcome comes back to onActivityResult under M_CASH_STATUS or 9999.
     */
    private fun proceedCheckout() {
        // Matches a channel equal to "mcash" upper-cased in the default locale.
        if (strPaymentChannel == "mcash".toUpperCase(Locale.getDefault())) {
            if (strMOLGrandTotal != null && isNumeric(strMOLGrandTotal)) {
                // Removes the decimal point to get the amount in minor units: "10.00" becomes
                // "1000", and toInt drops leading zeros, so "05.00" becomes "500".
                val strAmount = strMOLGrandTotal?.replace(".", "")?.toInt().toString()
                // The hash input joins, with no separators, the verification key, the literal
                // "payment", the order ID, the minor-unit amount and the merchant ID.
                val strHash: String = (strVerificationKey
                        + "payment"
                        + strOrderID
                        + strAmount
                        + strMerchantID)

                // The input goes through Hex2Bin.SHA1, Bin2String and toBase64 in turn, and the
                // result is sent as the hash field.
                val strSHA1: String = Hex2Bin.Bin2String(Hex2Bin.SHA1(strHash))
                val strBase64: String = Hex2Bin.toBase64(strSHA1)!!

                // Builds a form-encoded body, encoding each value as UTF-8; the name field is
                // always sent empty.
                val strData = ("merchant=" + URLEncoder.encode(strMerchantID, "UTF-8")
                        + "&type=" + URLEncoder.encode("payment", "UTF-8")
                        + "&trx_id=" + URLEncoder.encode(strOrderID, "UTF-8")
                        + "&amount=" + URLEncoder.encode(strAmount, "UTF-8")
                        + "&description=" + URLEncoder.encode(strBillDesc, "UTF-8")
                        + "&return_url=" + URLEncoder.encode(strReturnURL, "UTF-8")
                        + "&backend_url=" + URLEncoder.encode(strBackendURL, "UTF-8")
                        + "&email=" + URLEncoder.encode(strDriverEmail, "UTF-8")
                        + "&hp=" + URLEncoder.encode(strDriverMobileNo, "UTF-8")
                        + "&name=" + URLEncoder.encode("", "UTF-8")
                        + "&hash=" + URLEncoder.encode(strBase64, "UTF-8"))

                blnIsClicked = false

                // Passes the target address, the encoded body and a Post flag of true to
                // WebViewActivity; its result returns under M_CASH_STATUS.
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("URL", M_CASH_URL)
                intent.putExtra("Data", strData)
                intent.putExtra("Post", true)
                intent.putExtra("Title", getString((R.string.topup)))
                startActivityForResult(intent, M_CASH_STATUS);
            }
        } else {
            // Collects the MOLPay parameters from the summary fields; here strMOLGrandTotal is
            // passed unchanged, unlike in the mcash branch.
            var hashmap: HashMap<String?, Any?> = HashMap<String?, Any?>()
            hashmap["mp_amount"] = strMOLGrandTotal
            hashmap["mp_username"] = strUsername
            hashmap["mp_password"] = strPassword
            hashmap["mp_merchant_ID"] = strMerchantID
            hashmap["mp_app_name"] = strAppName
            hashmap["mp_order_ID"] = strOrderID
            hashmap["mp_currency"] = strCurrency
            hashmap["mp_country"] = strCountry
            hashmap["mp_verification_key"] = strVerificationKey

            // For this merchant ID the credit channel becomes "credit23", and an "affin-EPG"
            // banking value is renamed to "abb" before the channel is chosen.
            if (strMerchantID == "ezcabsdnbhd") {
                strCreditChannel = "credit23"
                if (strOnlineBanking == "affin-EPG") {
                    strOnlineBanking = "abb";
                }
            }

            // Cash maps to "cash", CC to strCreditChannel, and any other channel to the online
            // banking value from the intent.
            if (strPaymentChannel == "Cash") {
                hashmap["mp_channel"] = "cash"
            } else if (strPaymentChannel == "CC") {
                hashmap["mp_channel"] = strCreditChannel
            } else {
                hashmap["mp_channel"] = strOnlineBanking
            }

            hashmap["mp_bill_description"] = strBillDesc
            hashmap["mp_bill_name"] = strBillName
            hashmap["mp_bill_email"] = strDriverEmail
            hashmap["mp_bill_mobile"] = strDriverMobileNo
            // Turns off channel and detail editing and leaves the transaction ID and request type
            // empty.
            hashmap["mp_channel_editing"] = false
            hashmap["mp_editing_enabled"] = false
            hashmap["mp_transaction_id"] = ""
            hashmap["mp_request_type"] = ""
            blnIsClicked = false

            val intent = Intent(this, MOLPayActivity::class.java)
            // HashMap is Serializable, so the whole map is sent as a single extra.
            intent.putExtra("paymentDetails", hashmap as Serializable)
            startActivityForResult(intent, 9999)
        }
    }

    /**
     * Accepts an optional sign, digits, and an optional fraction with at least one digit after the
     * dot: "12.50" and "-3" pass, "12." and "abc" fail; null returns false.
     */
    private fun isNumeric(str: String?): Boolean {
        if (str == null) return false
        return str.matches("[+-]?\\d*(\\.\\d+)?".toRegex())
    }

    /**
     * Can be called from any thread: it posts to the UI thread, ignores a null result, and
     * otherwise stores and shows the new balance.
     */
    fun balanceCallBack(result: String?) {
        runOnUiThread {
            if (result != null) {
                strCreditBalance = result

                val txtCreditBalance = findViewById<TextView>(R.id.txtCreditBalance)
                txtCreditBalance?.text = getString(R.string.credit_balance, strCreditBalance)
            }
        }
    }

    /**
     * Request code 1 is M_CASH_STATUS from WebViewActivity and 9999 is MOLPayActivity; any result
     * code other than RESULT_OK shows nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.extras != null) {
                    // A missing status extra counts as failure.
                    val blnIsSuccess: Boolean = data.getBooleanExtra("status", false)

                    if (blnIsSuccess) {
                        DialogHelper.showAlertMessage(this, getString(R.string.success),
                                getString(R.string.complete_payment))
                    } else {
                        DialogHelper.showAlertMessage(this, getString(R.string.warning),
                                getString(R.string.incomplete_payment))
                    }
                }
            }
        }

        if (requestCode == 9999) {
            if (resultCode == RESULT_OK) {
                Log.d("MOLPAY", "MOLPay result = " + data?.getStringExtra("transactionResult"))

                // result received from MOLPayActivity
                try {
                    var PaymentStatus = ""
                    var PaymentChannel = ""

                    // retrieve json object from MOLPay
                    val molpayResult = JSONObject(data?.getStringExtra("transactionResult"))

                    // getting values from json object
                    if (molpayResult.has(TAG_TransactionID)) {
                        // Each getString throws JSONException when its key is absent, and the
                        // catch below turns that into the incomplete-payment warning; only
                        // status_code and channel are kept.
                        molpayResult.getString(TAG_TransactionID)
                        molpayResult.getString(TAG_OrderID)
                        molpayResult.getString(TAG_PaymentDate)
                        molpayResult.getString(TAG_Amount)
                        PaymentStatus = molpayResult.getString(TAG_StatusCode)
                        PaymentChannel = molpayResult.getString(TAG_Channel)
                        molpayResult.getString(TAG_ErrMsg)
                        molpayResult.getString(TAG_AppCode)
                        molpayResult.getString(TAG_ChkSum)
                        molpayResult.getString(TAG_pInstruction)
                        molpayResult.getString(TAG_MsgType)
                    }

                    // status_code 00: completed; 22 through Cash-711: still processing
                    if (PaymentStatus == "00") {
                        DialogHelper.showAlertMessage(this, getString(R.string.success),
                                getString(R.string.complete_payment))
                    } else if (PaymentStatus == "22" && PaymentChannel == "Cash-711") {
                        DialogHelper.showAlertMessage(this, getString(R.string.processing),
                                getString(R.string.credit_payment))
                    } else {
                        // Also reached with both values empty, when the result has no txn_ID key.
                        DialogHelper.showAlertMessage(this, getString(R.string.warning),
                                getString(R.string.incomplete_payment))
                    }
                } catch (e: JSONException) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    DialogHelper.showAlertMessage(this, getString(R.string.warning),
                            getString(R.string.incomplete_payment))
                }
            }
        }
    }

    private class UpdateDatabase(activity: ActCheckout)
        : AsyncTask<String?, Void?, ObjErrMsg?>() {

        private var objErrMsg: ObjErrMsg? = null
        private val mActivityRef = SoftReference<ActCheckout>(activity)

        override fun doInBackground(vararg params: String?): ObjErrMsg? {
            try {
                objErrMsg = ObjErrMsg()

                val ReceiptNo: String? = params[0]
                val BillingCode: String? = params[1]
                val PaymentGatewayID: String? = params[2]
                val PaymentDate: String? = params[3]
                val PaymentBy: String? = params[4]
                val PaymentStatus: String? = params[5]
                val Amount: String? = params[6]
                val Desc: String? = params[7]
                val AppCode: String? = params[8]
                val PaydateTrx: String? = params[9]
                val verifykey: String? = params[10]

                val activity: ActCheckout? = mActivityRef.get()
                if (activity != null) {
                    objErrMsg = activity.clsWebService?.taxiUpdatePaymentSummary(
                        activity.strDriverRECID, activity.strTaxiNo,
                        activity.strPaymentChannel, ReceiptNo, BillingCode,
                        PaymentGatewayID, PaymentDate, PaymentBy,
                        PaydateTrx, PaymentStatus, Amount, Desc, AppCode, PaydateTrx, verifykey, activity.strCurrency)
                }
            } catch (e: java.lang.Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }
            return objErrMsg
        }


        override fun onPostExecute(objErrMsg: ObjErrMsg?) {
            val activity = mActivityRef.get()

            if (activity != null && !activity.isFinishing) {
                if (objErrMsg?.strReturn != null && objErrMsg.strReturn == "1") {
                    DialogHelper.showAlertMessage(activity, activity.getString(R.string.success),
                            activity.getString(R.string.complete_payment))
                } else {
                    DialogHelper.showAlertMessage(activity, activity.getString(R.string.warning),
                            activity.getString(R.string.unable_proceed))
                }
            }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up in the action bar hides the keyboard and asks for confirmation; only the dialog's
            // positive button finishes the activity.
            android.R.id.home -> {
                val imm: InputMethodManager
                imm = this.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow((findViewById<View>(android.R.id.content)).windowToken, 0)
                alertDialog = DialogHelper.showConfirmationMessage(this, "", getString(R.string.cancel_transaction))
                val btnOkay = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                btnOkay?.setOnClickListener {
                    alertDialog?.dismiss()
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super.onBackPressed is not called, so Back never closes the screen directly; it only opens
     * the cancel confirmation.
     */
    override fun onBackPressed() {
        alertDialog = DialogHelper.showConfirmationMessage(this, "", getString(R.string.cancel_transaction))
        val btnOkay = alertDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
        btnOkay?.setOnClickListener {
            alertDialog?.dismiss()
            finish()
        }
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with LocaleHelper before any resources are loaded.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * Each finish, including the ones triggered from dialogs, uses the fade transition.
     */
    override fun finish() {
        super.finish()
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Runs on the first start and again after returning from a payment activity. It clears the
     * amount, hides Checkout and the totals panel, and drops the gateway fields, so a new summary
     * must load before another checkout; strErrMsg and blnIsAllowTopUp are left as they were.
     */
    override fun onStart() {
        super.onStart()

        val txtTopUp = findViewById<AppCompatEditText>(R.id.txtTopUp)
        txtTopUp?.requestFocus()

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setText("")
        findViewById<Button>(R.id.btnCheckout)?.visibility = View.GONE
        // INVISIBLE keeps the panel's space in the layout, unlike GONE, which the key handler
        // uses.
        findViewById<LinearLayout>(R.id.pnlTotal)?.visibility = View.INVISIBLE

        strAppName = null
        strUsername = null
        strPassword = null
        strMerchantID = null
        strCountry = null
        strCurrency = null
        strVerificationKey = null
        strBillDesc = null
        strBillName = null
        strMOLGrandTotal = null
        strOrderID = null
        strBackendURL = null
        strReturnURL = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every field is nulled; a summary task still running reads these nulls through its
        // SoftReference, and the safe call on clsWebService then gives a null result.
        global = null
        alertDialog = null
        clsCommonFunction = null
        clsWebService = null
        strPaymentChannel = null
        strOnlineBanking = null
        strDriverRECID = null
        strDriverEmail = null
        strDriverMobileNo = null
        strCreditBalance = null
        strTaxiNo = null
        strTopAmt = null
        strAppName = null
        strUsername = null
        strPassword = null
        strMerchantID = null
        strCountry = null
        strCurrency = null
        strVerificationKey = null
        strBillDesc = null
        strBillName = null
        strMOLGrandTotal = null
        strOrderID = null
        strBackendURL = null
        strReturnURL = null
        strErrMsg = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Saves preferences each time the activity leaves the foreground, pairing with the load in
     * onCreate.
     */
    override fun onPause() {
        super.onPause()
        if (clsCommonFunction != null) {
            clsCommonFunction!!.setSharedPreferences(this)
        }
    }

    companion object {
        /**
         * Request code for the mcash WebViewActivity; onActivityResult checks it as the literal 1.
         */
        private const val M_CASH_STATUS = 1
        private const val M_CASH_URL = "https://www.mcash.my/cross/entry"

        /**
         * JSON keys read from the MOLPay transactionResult string.
         */
        private const val TAG_TransactionID = "txn_ID"
        private const val TAG_OrderID = "order_id"
        private const val TAG_PaymentDate = "paydate"
        private const val TAG_Amount = "amount"
        private const val TAG_StatusCode = "status_code"
        private const val TAG_Channel = "channel"
        private const val TAG_ErrMsg = "err_desc"
        private const val TAG_AppCode = "app_code"
        private const val TAG_ChkSum = "chksum"
        private const val TAG_pInstruction = "pInstruction"
        private const val TAG_MsgType = "msgType"
    }
}
