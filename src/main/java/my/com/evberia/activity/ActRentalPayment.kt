/*
 * Runs a rental payment flow inside one fragment container, swapping fragments as the user picks a
 * payment type, confirms, pays and sees a receipt. The activity implements each fragment's
 * listener interface, so every step is a callback from the current fragment, and the activity
 * chooses the next fragment. For the "EZW" type it requests the rental payment from the web
 * service and then pays through payRentalEzWallet. For "CC" and bank channels it requests the
 * payment, hands a details map to MOLPayActivity, and reads the outcome in onActivityResult. The
 * grandTotal and orderId fields must be set in onConfirmCheckout before that result arrives,
 * because the receipt is built from them.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.molpay.molpayxdk.MOLPayActivity

import java.io.Serializable
import java.util.HashMap
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.fragment.CheckOutFragment
import my.com.evberia.fragment.OnlineBankingFragment
import my.com.evberia.fragment.RentalPayConfirmation
import my.com.evberia.fragment.RentalPaymentReceipt
import my.com.evberia.fragment.RentalSelectPayment
import my.com.evberia.listener.PayRentalListener
import my.com.evberia.listener.ResponseListener
import my.com.evberia.model.ResponseRequestPayRental
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper

import org.json.JSONException
import org.json.JSONObject

class ActRentalPayment : AppCompatActivity(),
    RentalSelectPayment.RentalSelectPaymentListener,
    RentalPayConfirmation.RentalPayConfirmationListener,
    CheckOutFragment.CheckOutFragmentListener,
    RentalPaymentReceipt.RentalPaymentReceiptListener,
    OnlineBankingFragment.OnlineBankingFragmentListener {

    /**
     * Keys read from the JSON string that the payment SDK returns under the "transactionResult"
     * extra in onActivityResult.
     */
    companion object {
        const val TAG = "ActRentalPayment"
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

    /**
     * Set to this activity in onCreate and used as the context for every web request; if it were
     * null, the let blocks would skip the request silently.
     */
    private var mContext: Context? = null
    private var global: Global? = null
    private var clsWebService: ClsWebService? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    private var alert: AlertDialog? = null

    /**
     * Holds values from the last checkout confirmation so that onActivityResult, which receives
     * only the SDK's result intent, can still build the receipt; both start as empty strings.
     */
    private var grandTotal = ""
    private var orderId = ""
    /**
     * Comes from the launching intent and is passed unchanged to the first fragment.
     */
    private var totalOutstanding = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rental_payment)

        // Registers this activity as the current one on the application-wide Global; onResume
        // repeats this so Global points back here after another screen, such as the payment SDK,
        // has been in front.
        mContext = this@ActRentalPayment
        global = applicationContext as Global
        global?.currentActivityClass = TAG
        global?.setCurrentActivity(this)
        clsCommonFunction = ClsCommonFunction()
        clsWebService = ClsWebService()

        // Uses the same fade pair that finish applies on the way out.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        LocaleHelper.setLocale(this, Locale.getDefault().toString())

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setupToolbarTitle(getString(R.string.rental_payment))

        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.black1
                )
            )
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // A missing DAYS extra becomes "0" and a missing TOTAL_OUTSTANDING becomes an empty
        // string, so the first fragment always receives non-null strings.
        val days = intent.getStringExtra("DAYS")
        totalOutstanding = intent.getStringExtra("TOTAL_OUTSTANDING") ?: ""

        val fragment = RentalSelectPayment.newInstance(totalOutstanding, days ?: "0")
        // Adds the first fragment only on a fresh start, because after recreation the fragment
        // manager restores its own stack. It is put on the back stack so that backStackEntryCount
        // already counts it, which is why onBackPressed compares against 1.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment)
            .addToBackStack("RentalSelectPayment")
            .commit()
    }

    /**
     * Draws the whole title in custom typeface 0 through a span covering every character; the
     * typeface is asserted non-null, so a null result throws here.
     */
    private fun setupToolbarTitle(title: String) {
        val customFont = CustomFontsLoader.getTypeface(this@ActRentalPayment, 0)
        val span = CustomTFSpan(customFont!!)
        val spannableTitle = SpannableString(title)
        spannableTitle.setSpan(span, 0, spannableTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.title = spannableTitle
    }

    override fun onResume() {
        super.onResume()
        global = applicationContext as Global
        global?.currentActivityClass = TAG
        global?.setCurrentActivity(this)
    }

    /**
     * Compares the upper-cased type, so "ezw" and "EZW" both take the wallet branch. EZW and CC
     * first request the payment from the server and move on only when it answers. Any other value
     * is treated as a bank choice and opens the bank detail fragment at once, with no network
     * call. The toolbar title changes before the request, so after an error the title reads
     * checkout while the previous fragment is still shown.
     */
    override fun onPaymentSelected(strPaymentType: String, refNo: String, totalAmount: String) {
        val isEzw = strPaymentType.uppercase(Locale.getDefault()) == "EZW"

        when {
            isEzw -> {
                setupToolbarTitle(getString(R.string.checkout))
                // The login singleton, driverRECID and taxiNo are all asserted non-null, so a
                // missing login throws before any request is sent.
                mContext?.let { context ->
                    clsWebService?.requestPayRental(context, ClsLogin.getInstance()!!.driverRECID!!, refNo,
                            strPaymentType, ClsLogin.getInstance()!!.taxiNo!!,
                            object : PayRentalListener {
                                override fun onResponse(responseRequestPayRental: ResponseRequestPayRental) {
                                    // The server response goes to the confirmation fragment, which
                                    // later calls back into onConfirmPayment with the order id.
                                    val fragment = RentalPayConfirmation.newInstance(
                                        strPaymentType,
                                        refNo,
                                        totalAmount,
                                        responseRequestPayRental
                                    )
                                    // Replacing with a back stack entry lets back return to the
                                    // payment selection.
                                    supportFragmentManager.beginTransaction()
                                        .replace(R.id.container, fragment)
                                        .addToBackStack(null)
                                        .commit()
                                }

                                override fun onResponseWithError(message: String) {
                                    // An empty server message falls back to the generic
                                    // unable_proceed text.
                                    if (message != "") DialogHelper.showAlertMessage(this@ActRentalPayment, "", message)
                                    else DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                                }

                                override fun onError(ex: Throwable) {
                                    DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                                }

                            })
                }
            }
            strPaymentType.uppercase(Locale.getDefault()) == "CC" -> {
                setupToolbarTitle(getString(R.string.checkout))
                mContext?.let { context ->
                    clsWebService?.requestPayRental(context, ClsLogin.getInstance()!!.driverRECID!!, refNo,
                            strPaymentType, ClsLogin.getInstance()!!.taxiNo!!,
                            object : PayRentalListener {
                                override fun onResponse(responseRequestPayRental: ResponseRequestPayRental) {
                                    // The card response goes to CheckOutFragment, whose
                                    // confirmation returns through onConfirmCheckout.
                                    val fragment = CheckOutFragment.newInstance(strPaymentType, responseRequestPayRental)
                                    supportFragmentManager.beginTransaction()
                                        .replace(R.id.container, fragment)
                                        .addToBackStack(null)
                                        .commit()
                                }

                                override fun onResponseWithError(message: String) {
                                    if (message != "") DialogHelper.showAlertMessage(this@ActRentalPayment, "", message)
                                    else DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                                }

                                override fun onError(ex: Throwable) {
                                    DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                                }

                            })
                }
            }
            else -> {
                setupToolbarTitle(getString(R.string.bank_detail))
                // OnlineBankingFragment calls back into onClickBank once a bank is picked.
                val fragment = OnlineBankingFragment.newInstance(strPaymentType, refNo, totalAmount)
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }
    }

    /**
     * Expects strPaymentChannel and refNo extras on the given intent; both are asserted non-null,
     * so a missing extra throws before the request. The same intent is passed to CheckOutFragment
     * together with the server response.
     */
    override fun onClickBank(intent: Intent) {
        setupToolbarTitle(getString(R.string.checkout))
        val strPaymentChannel = intent.getStringExtra("strPaymentChannel")
        val refNo = intent.getStringExtra("refNo")

        mContext?.let { context ->
            clsWebService?.requestPayRental(context, ClsLogin.getInstance()!!.driverRECID!!, refNo!!,
                    strPaymentChannel!!, ClsLogin.getInstance()!!.taxiNo!!,
                    object : PayRentalListener {
                        override fun onResponse(responseRequestPayRental: ResponseRequestPayRental) {
                            val fragment = CheckOutFragment.newInstance(responseRequestPayRental, intent)
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.container, fragment)
                                .addToBackStack(null)
                                .commit()
                        }

                        override fun onResponseWithError(message: String) {
                            if (message != "") DialogHelper.showAlertMessage(this@ActRentalPayment, "", message)
                            else DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                        }

                        override fun onError(ex: Throwable) {
                            DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                        }

                    })
        }
    }

    /**
     * Builds the map that MOLPayActivity reads from the "paymentDetails" extra, taking merchant,
     * order and bill values from the server response rather than from local data. Only a
     * paymentType of exactly "CC" maps to the "credit" channel; this check is case-sensitive, so
     * "cc" would fall to the else branch and send the onlineBanking value as the channel.
     */
    override fun onConfirmCheckout(paymentType: String, onlineBanking: String, response: ResponseRequestPayRental) {
        val paymentDetails: MutableMap<String, Any?> = HashMap()

        // Stored before the SDK launches, because onActivityResult builds the receipt from these
        // fields.
        grandTotal = response.grandTotal
        orderId = response.orderId

        paymentDetails["mp_amount"] = response.grandTotal
        paymentDetails["mp_username"] = response.molUserName //username
        paymentDetails["mp_password"] = response.molPassword //password
        paymentDetails["mp_merchant_ID"] = response.molMerchantID //Merchant ID
        paymentDetails["mp_app_name"] = response.molAppName //App name
        paymentDetails["mp_order_ID"] = response.orderId //Order ID
        paymentDetails["mp_currency"] = response.molCurrency //Currency
        paymentDetails["mp_country"] = response.molCountry //Country
        paymentDetails["mp_verification_key"] = response.molVerifyKey //Verify key

        when {
            paymentType == "CC" -> {
                paymentDetails["mp_channel"] = "credit"
            }
            else -> {
                paymentDetails["mp_channel"] = onlineBanking
            }
        }

        paymentDetails["mp_bill_description"] = response.molBillDesc
        paymentDetails["mp_bill_name"] = response.molBillName
        paymentDetails["mp_bill_email"] = response.driverEmail
        // The mobile number comes from the login singleton and stays null if there is no login.
        paymentDetails["mp_bill_mobile"] = ClsLogin.getInstance()?.driverContact
        paymentDetails["mp_channel_editing"] = false
        paymentDetails["mp_editing_enabled"] = false
        paymentDetails["mp_transaction_id"] = ""
        paymentDetails["mp_request_type"] = ""

        val sdkIntent = Intent(this, MOLPayActivity::class.java)
        // A HashMap is Serializable, so the cast holds. Request code 9999 must match the check in
        // onActivityResult, or the result is ignored.
        sdkIntent.putExtra("paymentDetails", paymentDetails as Serializable)
        startActivityForResult(sdkIntent, 9999)
    }

    /**
     * Pays from the wallet for the given order. Only a response message of "1" counts as success
     * and shows the receipt; any other non-error message leaves the current screen as it is.
     */
    override fun onConfirmPayment(orderId: String, refNo: String, totalAmount: String) {
        mContext?.let { context ->
            clsWebService?.payRentalEzWallet(context, ClsLogin.getInstance()!!.driverRECID!!, orderId,
                    object : ResponseListener {
                        override fun onResponseWithError(message: String) {
                            // Server-side failures show the payment-failed dialog, using the
                            // server text when there is any, while thrown errors show the generic
                            // alert.
                            if (message != "") DialogHelper.showRentalPaymentFailed(this@ActRentalPayment, message)
                            else DialogHelper.showRentalPaymentFailed(this@ActRentalPayment, getString(R.string.incomplete_payment))
                        }

                        override fun onError(ex: Throwable) {
                            DialogHelper.showAlertMessage(this@ActRentalPayment, "", getString(R.string.unable_proceed))
                        }

                        override fun onResponse(message: String) {
                            if (message == "1") {
                                // Hides the up arrow on the receipt, and onBackPressed also
                                // ignores back while the receipt is visible, so onDoneClick is the
                                // way out.
                                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                                setupToolbarTitle(getString(R.string.rentalpayment_success))
                                // The IC number falls back to an empty string when the login or
                                // its field is null.
                                val fragment = RentalPaymentReceipt.newInstance(orderId, ClsLogin.getInstance()?.driverICNo ?: "", totalAmount)
                                supportFragmentManager.beginTransaction()
                                    .replace(R.id.container, fragment)
                                    .addToBackStack("RentalPaymentReceipt")
                                    .commit()
                            }
                        }
                    })
        }
    }

    /**
     * Acts only on request 9999 with RESULT_OK, so a cancelled or other result does nothing. A
     * status_code of "00" is the only value treated as success.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            try {
                // Malformed JSON throws JSONException and lands in the catch below.
                val obj = JSONObject(data?.getStringExtra("transactionResult"))
                var strStatusCode = ""

                // If txn_ID is absent, strStatusCode stays empty and the failure dialog shows. If
                // it is present, getString throws for any other key that is missing, which also
                // ends in the catch.
                if (obj.has(TAG_TransactionID)) {
                    val txn = obj.getString(TAG_TransactionID)
                    val orderId = obj.getString(TAG_OrderID)
                    val paydate = obj.getString(TAG_PaymentDate)
                    val amount = obj.getString(TAG_Amount)
                    strStatusCode = obj.getString(TAG_StatusCode)
                    val channel = obj.getString(TAG_Channel)
                    val errorDesc = obj.getString(TAG_ErrMsg)
                    val appCode = obj.getString(TAG_AppCode)
                    val chkSum = obj.getString(TAG_ChkSum)
                    val pInstruction = obj.getString(TAG_pInstruction)
                    val msgType = obj.getString(TAG_MsgType)
                }

                if (strStatusCode == "00") {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    setupToolbarTitle(getString(R.string.rentalpayment_success))
                    // orderId here is the field set in onConfirmCheckout, because the local
                    // orderId above exists only inside the if block; grandTotal also comes from
                    // that call.
                    val fragment = RentalPaymentReceipt.newInstance(orderId, ClsLogin.getInstance()?.driverICNo ?: "", grandTotal)
                    supportFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack("RentalPaymentReceipt")
                        .commit()
                } else {
                    DialogHelper.showRentalPaymentFailed(this@ActRentalPayment, getString(R.string.incomplete_payment))
                }
            } catch (e: JSONException) {
                // Parse failures are recorded to Crashlytics and logged, then reported to the user
                // as an incomplete payment.
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("ProceedCheckout Result", "" + e.message)
                DialogHelper.showRentalPaymentFailed(this@ActRentalPayment, getString(R.string.incomplete_payment))
            }

        }
    }

    /**
     * Records success on the shared Global before closing the screen.
     */
    override fun onDoneClick() {
        global?.rentalPaymentSuccess = true
        finish()
    }

    /**
     * Hides the soft keyboard first, then does nothing while the receipt is the visible fragment
     * in the container. Otherwise it pops when more than one entry exists. For example, selection
     * then checkout gives a count of 2, so back pops to the selection screen, where the count is 1
     * and the activity finishes.
     */
    override fun onBackPressed() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment !is RentalPaymentReceipt || fragment.isVisible.not()) {
            if (supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            } else {
                finish()
            }
        }
    }

    /**
     * Sends the up arrow through onBackPressed so it follows the same receipt and back stack
     * rules; the method returns false in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return false
    }

    /**
     * Applies the fade on every exit, including the ones from onDoneClick and onBackPressed.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

}
