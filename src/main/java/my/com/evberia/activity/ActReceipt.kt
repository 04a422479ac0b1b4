/*
 * Runs the payment screen shown at the end of a trip: it shows fare, toll, tips, promo and total,
 * lets the user pick a payment type, and submits the payment before the order is closed. onCreate
 * reads the trip values from the intent extras, draws the first totals, attaches the input
 * listeners and starts GetPaymentType, which fetches the payment types and selects the one passed
 * in. Sliding the proceed control runs checkPayment, which takes one of three routes: QR scan to
 * PayByEWallet, RequestUpdateFare followed by a payment web view or a drop-off, or a drop-off
 * straight away. A drop-off runs CheckInternetBFDropOff and then OrderDropOff, which opens the
 * next screen. The bound ClsAlarmService supplies the current order IDs, and the fare, toll, total
 * and selection fields are written by the UI listeners and read later by the background tasks.
 */
package my.com.evberia.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.zxing.integration.android.IntentIntegrator

import java.lang.ref.WeakReference
import java.math.RoundingMode
import java.text.DecimalFormat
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
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper
import my.com.evberia.widget.CurrencyEditText
import my.com.evberia.widget.SlideToActView

/**
 * Deprecation warnings are silenced for the whole class because it relies on AsyncTask, the
 * no-argument Handler constructor, onActivityResult and onBackPressed.
 */
@Suppress("DEPRECATION")
class ActReceipt : AppCompatActivity() {
    /**
     * The one progress dialog this screen uses; GetPaymentType, checkPayment, the drop-off paths
     * and the scan result each reassign it, and the background tasks dismiss it through the
     * activity reference.
     */
    private var progressDialog: AlertDialog? = null
    var clsCommonFunction: ClsCommonFunction? = null
    var global: Global? = null
    private var strFare: String? = null
    /**
     * Fare as last parsed by the txtKeyFare watcher, set to 0.0 when the field is empty; the Done
     * action uses it to decide between reformatting the field and clearing it.
     */
    private var fare = 0.0
    /**
     * Toll as last parsed from txtAddToll by its watcher or by dispatchTouchEvent. A value above
     * zero makes the slide listener ask for confirmation, and RequestUpdateFare puts this value in
     * the payment-link query.
     */
    private var totalToll = 0.0

    // alarm
    var mAlarm: ClsAlarmService? = null
    /**
     * True only between onServiceConnected and onServiceDisconnected; onStart binds only while
     * this is false.
     */
    private var mBounded: Boolean = false
    /**
     * Set right after bindService so that onDestroy unbinds only a connection that was actually
     * requested.
     */
    private var mBindRequested: Boolean = false

    /**
     * Two-decimal formatter shared by every total on this screen. Several paths switch it to
     * RoundingMode.FLOOR and nothing switches it back, so once one of them has run, later formats
     * truncate: 12.349 gives "12.35" with the default half-even mode but "12.34" afterwards.
     */
    private var decim: DecimalFormat? = DecimalFormat("0.00")
    /**
     * Promo amount. It may arrive with a "PROMO: RM " prefix, which loadComponents strips, so that
     * calculateTotalPayment, calculateTotalPaymentWithType and PayByEWallet can use it as a bare
     * number.
     */
    private var strDiscount: String? = null
    /**
     * Code of the chosen payment type, set only by updatePayment. It is matched against promoType
     * and "CASH" and is sent to every web service call as the payment or toll type.
     */
    private var strSelectedPayment: String? = null
    /**
     * Total last shown on screen, as a two-decimal string, or "0.00" whenever the computed total
     * is zero or less. It is shown in the toll confirmation dialog, sent by PayByEWallet and added
     * to the payment-link query.
     */
    private var totalPayment: String? = null

    // web service
    var clsWebService: ClsWebService? = ClsWebService()

    /**
     * Payment type codes that qualify for the promo, split from the comma list in the extras. For
     * example "CASH,VISA" becomes ["CASH", "VISA"]; entries are not trimmed, so "CASH, VISA"
     * yields " VISA", which never matches.
     */
    private var promoType: List<String> = ArrayList()

    // payment
    private var mPaymentTypes: ArrayList<ObjPaymentType> = ArrayList()
    /**
     * Image URL of the selected payment type; when it is null, updatePayment shows the local
     * placeholder drawable.
     */
    private var strPaymentTypeImg: String? = null
    /**
     * Payment type from the extras, kept unchanged so that checkPaymentPermission lets the user
     * switch back to it without the promo warning.
     */
    private var strDefaultPaymentType: String? = null
    private var strPromoPaymentType: String? = null
    /**
     * Order ID passed in; used to fetch the payment types and handed to the PaymentMethod
     * fragment.
     */
    private var strOrderRECID: String? = null
    /**
     * Holds the type code from the extras until updatePayment first runs and replaces it with the
     * display title. GetPaymentType matches against the value from the extras, so it must run its
     * match before that replacement.
     */
    private var strPaymentType: String? = null
    private var paymentStatus: Boolean = false
    /**
     * When true, checkPayment starts a QR scan instead of calling RequestUpdateFare or dropping
     * off.
     */
    private var isSelectedScanQR = false

    private var strCode: String? = null

    /**
     * Toll confirmation dialog. Both of its buttons set it back to null, so the next slide builds
     * a fresh one, and the slide listener takes the confirmation route only while it is non-null.
     */
    private var alert: AlertDialog? = null

    /**
     * Tips amount from the extras; a null or empty value counts as zero in every total.
     */
    private var strTips: String? = null

    /**
     * Payment web page for the selected type. After a successful fare update, a non-empty value
     * opens WebViewActivity and an empty one goes straight to drop-off. It is null until
     * updatePayment runs.
     */
    private var strPaymentLink: String? = null

    /**
     * Service type "D" hides the toll panel and sends a successful drop-off to ActDeliveryResult;
     * combined with pay_by "S" it ends this screen with RESULT_OK instead of dropping off.
     */
    private var serviceType: String? = ""
    private var pay_by: String? = ""

    /**
     * True: the fare comes from strFare and the key-in panel stays hidden. False: a fare must be
     * typed into txtKeyFare before the slider can proceed.
     */
    private var blnIsFixFare: Boolean = false

    /**
     * Order matters here: the extras must be read before loadComponents, which uses strTips,
     * strFare and strDiscount, and the listeners are attached only after that initial drawing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        global = applicationContext as Global
        // Registers this screen as the current activity; onActivityResult, onResume and
        // onBackPressed repeat this so the global values follow this screen again after other
        // screens return.
        global?.currentActivity = this
        global?.currentActivityClass = "ActReceipt"
        setContentView(R.layout.activity_receipt)
        clsCommonFunction = ClsCommonFunction()
        mBounded = false
        // Default locale string, for example "en_US"; it also becomes the lang parameter of the
        // payment-link query.
        strCode = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, strCode)

        loadToolbar()

        // Get data from previous activity
        val data = intent.extras
        // Without extras every value keeps its default, so blnIsFixFare stays false and the screen
        // asks for the fare to be keyed in.
        if (data != null) {
            strFare = data.getString("strFare")
            this.strPaymentType = data.getString("strPaymentType")
            this.strDefaultPaymentType = data.getString("strPaymentType")
            this.strPaymentTypeImg = data.getString("strPaymentTypeImg")

            if (data.getString("strDiscount") != null) {
                this.strDiscount = data.getString("strDiscount")
            }
            this.strPromoPaymentType = data.getString("strPromoPaymentType")
            this.blnIsFixFare = data.getBoolean("blnIsFixFare", false)
            this.strOrderRECID = data.getString("strOrderRECID")
            this.strTips = data.getString("strTips", null)
            this.paymentStatus = data.getBoolean("payment_status", false)
            this.serviceType = data.getString("service_type")
            this.pay_by = data.getString("pay_by")
            // Delivery orders ("D") take no toll, so their toll panel is hidden; every other
            // service type shows it.
            if (this.serviceType == "D") findViewById<RelativeLayout>(R.id.pnlAddToll)?.visibility =
                View.GONE
            else findViewById<RelativeLayout>(R.id.pnlAddToll)?.visibility = View.VISIBLE
        }

        // A local copy lets the compiler smart-cast the mutable field to non-null before it is
        // split.
        val strPromoPaymentType = this.strPromoPaymentType
        if (strPromoPaymentType != null)
            promoType = strPromoPaymentType.split(",")

        // Show a reminder for the passenger's payment type
        when (strPaymentType?.uppercase(Locale.getDefault())) {
            "CASH", "VISA", "MC", "AMEX", "BONUSLINK" -> {
                // no reminder
            }
            "JOMTEKSI" -> DialogHelper.showJomTeksiReminder(this)
            else -> DialogHelper.showWalletReminder(this)
        }
        // loadComponents moves focus and sets text before any focus, editor or text listener
        // exists, so its initial drawing triggers none of them.
        loadComponents()
        loadClickEvents()

        // Runs in the background; its onPreExecute shows the progress dialog and its onPostExecute
        // selects the matching payment type.
        GetPaymentType(this).execute()
    }

    /**
     * Handles two kinds of result: scanner results, which IntentIntegrator.parseActivityResult
     * recognises and returns as non-null, and the payment web view result under
     * GET_PAYMENT_STATUS.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        global?.currentActivity = this
        global?.currentActivityClass = "ActReceipt"
        // For any other request code this returns null and the scan branch is skipped.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent)
        if (result != null) {
            val contents = result.contents
            if (contents == null) {
                Log.e(this.javaClass.name, "Cancelled scan")
            } else {
                // The existing dialog is reused when there is one; the 1-second delay lets it
                // appear before PayByEWallet starts, and the scanned contents become that task's
                // first argument.
                if (progressDialog == null) progressDialog = DialogHelper.showProgressDialog(this)
                else progressDialog?.show()
                Handler().postDelayed({
                    PayByEWallet(this).execute(result.contents)
                }, 1000)
                Log.e(this.javaClass.name, "Scanned")
            }
        }
        // The web view reports the outcome as a boolean "status" extra; a missing extra counts as
        // a failed payment.
        if (requestCode == GET_PAYMENT_STATUS && resultCode == RESULT_OK && intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                if (bundle.getBoolean("status", false)) {
                    val dialog = DialogHelper.showPaymentWarning(
                        this, getString(R.string.payment_success), R.drawable.payment_success, false
                    )
                    val btnOK = dialog.findViewById<Button>(R.id.button_ok)
                    // With a payment link (the normal case, since the web view opens only when
                    // there is one), drop-off starts at once behind the success dialog and OK only
                    // closes it. A null link also differs from "" and takes this route.
                    if (strPaymentLink != "") proceedToDropOff()
                    btnOK?.setOnClickListener {
                        dialog.dismiss()
                        if (strPaymentLink == "") backToMain()
                    }
                } else {
                    val mDialog = DialogHelper.showPaymentWarning(
                        this,
                        getString(R.string.payment_unsuccessful),
                        R.drawable.payment_fail
                    )
                    val btnOK = mDialog.findViewById<Button>(R.id.button_ok)
                    btnOK?.setOnClickListener {
                        mDialog.dismiss()
                        // After a failure, OK runs checkPayment again, which retries the route for
                        // the currently selected payment type.
                        checkPayment()
                    }
                }
            }
        }
    }

    /**
     * loadToolbar is also called from onBackPressed to restore the title after the payment
     * fragment closes. The !! means font index 0 must always load.
     */
    private fun loadToolbar() { // Custom font for Action Bar Title
        val titleTypeface = CustomFontsLoader.getTypeface(this, 0)
        val titleSpan = CustomTFSpan(titleTypeface!!)
        val spannableTitle = SpannableString(getString(R.string.payment_title))
        spannableTitle.setSpan(titleSpan, 0, spannableTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = spannableTitle
        supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    this,
                    R.color.black1
                )
            )
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    /**
     * loadComponents draws the first totals from the extras alone. Here the promo is subtracted
     * whatever the selected type is; calculateTotalPayment and calculateTotalPaymentWithType later
     * apply it only to types in promoType.
     */
    private fun loadComponents() {
        findViewById<RelativeLayout>(R.id.pnlPromo)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.pnlTips).visibility = View.GONE

        // Tips stay "0" only when strTips is null or empty. Any given value is reformatted, so a
        // strTips of "0" turns into "0.00", which differs from "0" and still shows the tips panel.
        var iTips: String? = "0"
        if (!this.strTips.isNullOrEmpty())
            iTips = decim?.format(this.strTips!!.toDouble())
        if (iTips != "0") findViewById<RelativeLayout>(R.id.pnlTips).visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtTips)?.text =
            getString(R.string.credit_balance, decim?.format(iTips?.toDouble()))

        if (blnIsFixFare) {
            var decimStrFare: String? = null
            val strFare = this.strFare
            if (strFare != null) {
                decimStrFare = decim?.format(strFare.toDouble())
                findViewById<TextView>(R.id.txtFare)?.text =
                    getString(R.string.credit_balance, decimStrFare.toString())

                // Fixed fare with promo, for example fare "25", discount "PROMO: RM 5" and tips
                // "2": 25.00 - 5.00 + 2.00 = 22.0, shown as "22.00". A discount of 30 gives -3,
                // which is shown as "0.00".
                if (this.strDiscount != null) {
                    findViewById<RelativeLayout>(R.id.pnlPromo)?.visibility =
                        View.VISIBLE
                    strDiscount = strDiscount?.replace("PROMO: RM ", "")
                    val decimStrPromo = decim?.format(strDiscount!!.toDouble())
                    findViewById<TextView>(R.id.txtPromo)?.text =
                        getString(R.string.minus_deduct, decimStrPromo)

                    // calculate total payment
                    val fare = decimStrFare!!.toDouble() - decimStrPromo!!.toDouble() + iTips!!.toDouble()
                    if (fare > 0) {
                        totalPayment = decim?.format(fare)
                        findViewById<TextView>(R.id.txtTotalPayment)?.text =
                            getString(R.string.credit_balance, decim!!.format(fare))
                    } else {
                        totalPayment = "0.00"
                        findViewById<TextView>(R.id.txtTotalPayment)?.text =
                            getString(R.string.credit_balance, totalPayment)
                    }
                } else {
                    // calculate total payment
                    totalPayment = decim?.format(decimStrFare!!.toDouble() + iTips!!.toDouble())
                    findViewById<TextView>(R.id.txtTotalPayment)?.text =
                        getString(R.string.credit_balance, totalPayment)
                }
            }
            // Focus goes to an empty placeholder view so the toll field does not start focused;
            // its watcher and editor actions act only on focused input.
            findViewById<View>(R.id.emptyFocus)?.requestFocus()
            findViewById<CurrencyEditText>(R.id.txtAddToll)?.clearFocus()
        } else {
            findViewById<RelativeLayout>(R.id.pnlFixFare).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.pnlFare).visibility = View.VISIBLE
            // Non-fixed fare: the fare field takes focus and the soft keyboard is forced open so
            // the fare can be typed right away.
            findViewById<CurrencyEditText>(R.id.txtKeyFare)?.requestFocus()
            val imm = getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)

            if (this.strDiscount != null) {
                findViewById<RelativeLayout>(R.id.pnlPromo)?.visibility = View.VISIBLE
                strDiscount = strDiscount?.replace("PROMO: RM ", "")
                val decimStrPromo = decim?.format(strDiscount!!.toDouble())
                findViewById<TextView>(R.id.txtPromo)?.text =
                    getString(R.string.minus_deduct, decimStrPromo)

                // calculate total payment
                val fare = -decimStrPromo!!.toDouble() + iTips!!.toDouble()
                if (fare > 0) {
                    totalPayment = decim?.format(fare)
                    findViewById<TextView>(R.id.txtTotalPayment)?.text =
                        getString(R.string.credit_balance, decim!!.format(fare))
                } else {
                    totalPayment = "0.00"
                    findViewById<TextView>(R.id.txtTotalPayment)?.text =
                        getString(R.string.credit_balance, totalPayment)
                }
            } else {
                // calculate total payment
                val fare = iTips!!.toDouble()
                totalPayment = decim?.format(fare)
                findViewById<TextView>(R.id.txtTotalPayment)?.text =
                    getString(R.string.credit_balance, totalPayment)
            }
        }
    }

    private fun updatePayment(
        title: String,
        isScanQR: Boolean,
        imgURL: String?,
        type: String?,
        link: String?
    ) {
        // Types not listed below keep the cash drawable as their placeholder.
        var selectDrawable = R.drawable.payment_type_cash100    // default

        this.strPaymentType = title
        this.isSelectedScanQR = isScanQR
        this.strSelectedPayment = type
        this.strPaymentTypeImg = imgURL
        this.strPaymentLink = link

        // Maps the type code, uppercased, to a bundled drawable; "MC", "AMEX" and "VISA" share the
        // card image.
        when (type?.uppercase(Locale.getDefault())) {
            "CIMB" -> selectDrawable = R.drawable.payment_type_cimb100
            "GRAB" -> selectDrawable = R.drawable.payment_type_grabpay100
            "TNG" -> selectDrawable = R.drawable.payment_type_tng100
            "MPAY" -> selectDrawable = R.drawable.payment_type_mpay100
            "FAVE" -> selectDrawable = R.drawable.payment_type_fave100
            "RAZER" -> selectDrawable = R.drawable.payment_type_razerpay100
            "BOOST" -> selectDrawable = R.drawable.payment_type_boost100
            "KIPPLE" -> selectDrawable = R.drawable.payment_type_kipplepay100
            "VCASH" -> selectDrawable = R.drawable.payment_type_vcash100
            "APPLE" -> selectDrawable = R.drawable.payment_type_applepay100
            "SAMSUNG" -> selectDrawable = R.drawable.payment_type_samsungpay100
            "WECHAT" -> selectDrawable = R.drawable.payment_type_wechatpay100
            "WECHATCN" -> selectDrawable = R.drawable.payment_type_wechatpay_cn100
            "SCANPAY" -> selectDrawable = R.drawable.payment_type_scanpay100
            "TAPAY" -> selectDrawable = R.drawable.payment_type_tapay100
            "AEON" -> selectDrawable = R.drawable.payment_type_aeon100
            "PAYPAL" -> selectDrawable = R.drawable.payment_type_paypal100
            "UNION" -> selectDrawable = R.drawable.payment_type_unionpay100
            "MUAMALAT" -> selectDrawable = R.drawable.payment_type_bankmuamalat100
            "MCASH" -> selectDrawable = R.drawable.payment_type_mcash100
            "MAYBANK" -> selectDrawable = R.drawable.payment_type_m2u100
            "ALIPAY" -> selectDrawable = R.drawable.payment_type_alipay100
            "BIGPAY" -> selectDrawable = R.drawable.payment_type_bigpay100
            "CASH" -> selectDrawable = R.drawable.payment_type_cash100
            "MC", "AMEX", "VISA" -> selectDrawable = R.drawable.payment_type_card100
        }
        // The !! fails if the chosen drawable resource cannot be loaded.
        val placeholder = ContextCompat.getDrawable(this, selectDrawable)!!

        findViewById<TextView>(R.id.lblPaymentType)?.text = title
        // When mAlarm is bound, the right-hand sides are evaluated, so type must be non-null at
        // this point; imgURL is stored only when present. When mAlarm is null, the assignments
        // and their right-hand sides are skipped.
        mAlarm?.currentActivePaymentType = this.strSelectedPayment!!
        this.strPaymentTypeImg?.let { mAlarm?.currentActivePaymentTypeImg = it }

        // With an image URL, Glide shows the placeholder until the remote image loads; without
        // one, the placeholder itself is shown.
        if (this.strPaymentTypeImg != null) {
            val img = findViewById<ImageView>(R.id.imagePaymentType)
            if (img != null)
                Glide.with(applicationContext)
                    .load(imgURL)
                    .apply(
                        RequestOptions()
                            .placeholder(placeholder)
                    )
                    .into(img)
        } else findViewById<ImageView>(R.id.imagePaymentType)?.setImageDrawable(placeholder)
    }

    /**
     * Both money fields follow the same pattern: select all on focus, filter while typing, and
     * reformat on Done. The handlers clear focus before they set text, because both text watchers
     * ignore changes made while their field is unfocused.
     */
    private fun loadClickEvents() {
        findViewById<CurrencyEditText>(R.id.txtAddToll)
            ?.setOnFocusChangeListener { _, b ->
                if (b)
                    findViewById<CurrencyEditText>(R.id.txtAddToll)?.setSelectAllOnFocus(b)
            }

        findViewById<CurrencyEditText>(R.id.txtAddToll)
            ?.setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    findViewById<CurrencyEditText>(R.id.txtAddToll)?.clearFocus()
                    findViewById<View>(R.id.emptyFocus)?.requestFocus()

                    // totalToll comes from the watcher; above zero the field is reformatted with
                    // truncation, for example "12.349" becomes "12.34", and the total is
                    // recomputed from the formatted toll.
                    if (totalToll > 0) {
                        val typedToll =
                            findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString()
                                .replace("RM ", "").replace("RM", "").toDouble()
                        decim?.roundingMode = RoundingMode.FLOOR
                        val convertedToll = decim?.format(typedToll)
                        findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText(
                            getString(R.string.credit_balance, convertedToll)
                        )
                        findViewById<CurrencyEditText>(R.id.txtAddToll)?.setSelection(
                            findViewById<CurrencyEditText>(R.id.txtAddToll).length()
                        )
                        calculateTotalPayment(convertedToll?.toDouble() ?: 0.0)
                    } else {
                        findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText("")
                        calculateTotalPayment(0.0)
                    }
                    val imm =
                        getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                }
                // Returning false leaves the Done action to the default handling as well.
                false
            }

        findViewById<CurrencyEditText>(R.id.txtAddToll)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

                // Runs only while the toll field is focused, so text set by the code after focus
                // is cleared is not filtered again.
                override fun afterTextChanged(editable: Editable) {
                    val text = findViewById<CurrencyEditText>(R.id.txtAddToll)
                    if (text != null && text.hasFocus()) {
                        if (text.text.toString().isEmpty()) totalToll = 0.0
                        else {
                            val toll = text.text.toString()
                                .replace("RM ", "").replace("RM", "")
                            totalToll = 0.0
                            if (toll.isNotEmpty() && toll != ".") {
                                // Keep at most 4 integer digits and 2 decimals
                                val editFeedback = decimalFilter(toll, 4, 2)
                                if (editFeedback != toll)
                                    text.setText(
                                        getString(R.string.default_myr, editFeedback)
                                    )
                                totalToll = editFeedback.toDouble()
                            }
                        }
                        // Update total payment
                        calculateTotalPayment(totalToll)
                    }
                }
            })

        // >> ---------- Key in Fare ---------- <<
        findViewById<CurrencyEditText>(R.id.txtKeyFare)
            ?.setOnFocusChangeListener { _, b ->
                if (b)
                    findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setSelectAllOnFocus(b)
            }

        findViewById<CurrencyEditText>(R.id.txtKeyFare)
            ?.setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE) {
                    findViewById<CurrencyEditText>(R.id.txtKeyFare)?.clearFocus()
                    findViewById<View>(R.id.emptyFocus)?.requestFocus()

                    // Same commit steps as the toll field; the toll is also reformatted, so one
                    // Done brings both fields and the total up to date.
                    if (fare > 0) {
                        val typedFare = findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString()
                            .replace("RM ", "").replace("RM", "").toDouble()
                        decim?.roundingMode = RoundingMode.FLOOR
                        val convertedFare = decim?.format(typedFare)
                        findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setText(
                            getString(R.string.credit_balance, convertedFare)
                        )
                        findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setSelection(
                            findViewById<CurrencyEditText>(R.id.txtKeyFare).length()
                        )
                    } else findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setText("")

                    if (totalToll > 0) {
                        val typedToll =
                            findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString()
                                .replace("RM ", "").replace("RM", "").toDouble()
                        decim?.roundingMode = RoundingMode.FLOOR
                        val convertedToll = decim?.format(typedToll)
                        findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText(
                            getString(R.string.credit_balance, convertedToll)
                        )
                        calculateTotalPayment(convertedToll?.toDouble() ?: 0.0)
                    } else {
                        findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText("")
                        calculateTotalPayment(0.0)
                    }

                    val imm =
                        getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                }
                false
            }

        findViewById<CurrencyEditText>(R.id.txtKeyFare)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

                // The field is looked up without a safe call, so txtKeyFare must exist in the
                // layout whenever text changes.
                override fun afterTextChanged(editable: Editable) {
                    if (findViewById<CurrencyEditText>(R.id.txtKeyFare).hasFocus()) {
                        if (findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString()
                                .isEmpty()
                        ) fare = 0.0 else {
                            val typedFare =
                                findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString()
                                    .replace("RM ", "").replace("RM", "")
                            fare = 0.0
                            if (typedFare.isNotEmpty() && typedFare != ".") {
                                // Keep at most 4 integer digits and 2 decimals
                                val editFeedback = decimalFilter(typedFare, 4, 2)
                                if (editFeedback != typedFare) {
                                    findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setText(
                                        getString(R.string.default_myr, editFeedback)
                                    )
                                    // Unlike the toll watcher, this one puts the cursor back at
                                    // the end after replacing the text.
                                    val length = findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text!!.length
                                    findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setSelection(length)
                                }
                                fare = typedFare.toDouble()
                            }
                        }
                        // Update total payment
                        if (totalToll > 0) calculateTotalPayment(totalToll)
                        else calculateTotalPayment(0.0)
                    }
                }
            })

        findViewById<SlideToActView>(R.id.slideProceed)?.onSlideCompleteListener =
            object : SlideToActView.OnSlideCompleteListener {
                // onSlideComplete fires when the slider reaches its end, and every early exit
                // resets the slider so the user can try again.
                override fun onSlideComplete(view: SlideToActView) {
                    // A fare must be keyed in when the fare is not fixed
                    if (!blnIsFixFare) {
                        if (findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text!!.isEmpty()) {
                            findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()
                            DialogHelper.showAlertMessage(
                                this@ActReceipt,
                                "",
                                getString(R.string.fare_required)
                            )
                            return
                        }
                    }

                    // If user add tollgate then they will see popup dialog with total payment
                    if (totalToll > 0.0) {
                        alert = DialogHelper.showFareConfirmationMessage(
                            this@ActReceipt,
                            "",
                            totalPayment!!
                        )
                    }

                    // With no dialog (toll zero), payment proceeds at once; otherwise the positive
                    // button proceeds and the negative button resets the slider.
                    if (alert != null) {
                        var button = alert?.getButton(DialogInterface.BUTTON_POSITIVE)
                        button?.setOnClickListener {
                            alert?.dismiss()
                            alert = null
                            checkPayment()
                        }
                        button = alert?.getButton(DialogInterface.BUTTON_NEGATIVE)
                        button?.setOnClickListener {
                            findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()
                            alert?.dismiss()
                            alert = null
                        }
                    } else checkPayment()
                }
            }

        // Opens the payment type list as a fragment over frameLayout1, on the back stack, and
        // hides the slider meanwhile; onBackPressed shows the slider again. The bundle carries the
        // fetched types and the current selection.
        findViewById<LinearLayout>(R.id.llSelectPayment)?.setOnClickListener {
            this@ActReceipt.findViewById<SlideToActView>(R.id.slideProceed)?.visibility = View.GONE
            this@ActReceipt.findViewById<TextView>(R.id.lblSlide)?.visibility = View.GONE

            val bundle = Bundle()
            bundle.putParcelableArrayList("payments", mPaymentTypes)
            bundle.putString("selectedPayment", strSelectedPayment)
            bundle.putString("strOrderRECID", strOrderRECID)
            bundle.putString("selectedPaymentType", strPaymentType)

            findViewById<FrameLayout>(R.id.frameLayout1)?.isClickable = true

            val fragment = PaymentMethod()
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.frameLayout1,
                    fragment
                ).addToBackStack(null).commit()
        }
    }

    /**
     * Three routes: QR types open the scanner; a payment link or cash first sends the fare update
     * through RequestUpdateFare; any other type goes straight to drop-off.
     */
    private fun checkPayment() {
        if (isSelectedScanQR) {
            // The camera permission request (request code 200) does not wait for an answer; the
            // scan is started in the same call.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                200
            )

            val scanIntegrator = IntentIntegrator(this)
            scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
            scanIntegrator.setOrientationLocked(true)
            scanIntegrator.setCaptureActivity(ActScanQR::class.java)
            // The scanner activity receives the displayed total and the selected type's code and
            // title; the result comes back through onActivityResult.
            scanIntegrator.addExtra(
                "strTotalPayment",
                findViewById<TextView>(R.id.txtTotalPayment)!!.text.toString()
            )
            scanIntegrator.addExtra("strSelectedPayment", this.strSelectedPayment)
            scanIntegrator.addExtra("strSelectedPaymentTitle", this.strPaymentType)
            scanIntegrator.initiateScan()
        } else {
            if (!strPaymentLink.isNullOrEmpty() || strSelectedPayment?.uppercase(Locale.getDefault()) == "CASH") {
                progressDialog = DialogHelper.showProgressDialog(this)
                // A null link is passed as "", which makes RequestUpdateFare skip the web view.
                RequestUpdateFare(this, strPaymentLink ?: "").execute()
            } else proceedToDropOff()
        }
    }

    /**
     * amount is the toll. The fare comes from strFare when fixed and otherwise from the key-in
     * field, where an empty field or "." counts as 0.
     */
    private fun calculateTotalPayment(amount: Double) {
        var tips = 0.0
        if (!this.strTips.isNullOrEmpty())
            tips = this.strTips!!.toDouble()

        var total = 0.0

        var fare: Double
        if (blnIsFixFare) {
            fare = strFare!!.toDouble()
        } else {
            val fareType = findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString()
                .replace("RM ", "").replace("RM", "")
            fare = 0.0
            if (fareType.isNotEmpty() && fareType != ".") fare = fareType.toDouble()
        }

        // Without an applicable promo: fare 20, toll 3.5 and tips 2 give 25.5, shown as "25.50".
        total = fare + amount + tips
        // The promo only applies to the payment types listed for it
        if (strDiscount != null && strDiscount != "") {
            for (promo in promoType) {
                if (promo == strSelectedPayment) {
                    Log.e(
                        "total",
                        "" + (fare - strDiscount!!.toDouble() + amount)
                    )
                    fare -= strDiscount!!.toDouble()
                    total = fare + amount + tips
                    break
                }
            }
        }

        // Totals are truncated, and anything at or below zero is shown as "0.00".
        if (total > 0) {
            decim?.roundingMode = RoundingMode.FLOOR
            totalPayment = decim?.format(total)
            findViewById<TextView>(R.id.txtTotalPayment)?.text =
                getString(R.string.credit_balance, totalPayment)
        } else {
            totalPayment = "0.00"
            findViewById<TextView>(R.id.txtTotalPayment)?.text =
                getString(R.string.credit_balance, totalPayment)
        }
    }

    /**
     * Delivery orders paid by "S" return RESULT_OK to the caller; every other order shows the
     * progress dialog and, after 1 second, checks connectivity before the drop-off call.
     * proceedToDropOff runs the same steps.
     */
    private fun backToMain() {
        if (this.serviceType == "D" && this.pay_by == "S") {
            setResult(RESULT_OK, Intent())
            finish()
        } else {
            progressDialog = DialogHelper.showProgressDialog(this)
            Handler().postDelayed({
                CheckInternetBFDropOff(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
            }, 1000)
        }
    }

    private fun proceedToDropOff() {
        if (this.serviceType == "D" && this.pay_by == "S") {
            setResult(RESULT_OK, Intent())
            finish()
        } else {
            progressDialog = DialogHelper.showProgressDialog(this)
            Handler().postDelayed({
                CheckInternetBFDropOff(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
            }, 1000)
        }
    }

    /**
     * Recomputes the total after the payment type changes and shows or hides the promo panel
     * according to whether the new type qualifies.
     */
    private fun calculateTotalPaymentWithType() {
        val totToll = findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString()
            .replace("RM ", "").replace("RM", "")
        // An empty toll field counts as zero; any other text must parse as a number once the
        // prefix is removed.
        val toll: Double = if (totToll == "") 0.0 else totToll.toDouble()

        // Toll formatted
        val tollFormatted = decim?.format(toll)
        var tipsFormatted: String? = "0"
        if (this.strTips != null && this.strTips != "") {
            tipsFormatted = decim?.format(this.strTips!!.toDouble())
        }
        var decimStrFare: String? = "0"
        if (!blnIsFixFare) {
            // Only the "RM " prefix is stripped from the fare text here before parsing.
            if (findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text!!.isNotEmpty()) {
                decimStrFare = decim?.format(
                    findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString()
                        .replace("RM ", "").toDouble()
                )
            }
        } else {
            decimStrFare = decim?.format(strFare!!.toDouble())
        }

        var total = decimStrFare!!.toDouble() + tollFormatted!!.toDouble() +
                tipsFormatted!!.toDouble()
        // The panel is hidden for each non-matching entry and shown on the first match. With an
        // empty promoType the loop does not run, and the panel keeps whatever visibility it had.
        for (promo in promoType) {
            if (promo == strSelectedPayment && strDiscount != null) {
                findViewById<RelativeLayout>(R.id.pnlPromo)?.visibility = View.VISIBLE
                // Promocode formatted
                val promoFormatted = decim?.format(strDiscount!!.toDouble())

                // Fare 20.00, toll 3.50, promo 5.00 and tips 2.00 give 20.5, shown as "20.50"; a
                // type that does not qualify shows 25.50.
                total = decimStrFare!!.toDouble() + tollFormatted!!.toDouble() -
                        promoFormatted!!.toDouble() + tipsFormatted!!.toDouble()
                break
            } else {
                findViewById<RelativeLayout>(R.id.pnlPromo)?.visibility = View.GONE
            }
        }

        if (total > 0) {
            decim?.roundingMode = RoundingMode.FLOOR
            totalPayment = decim?.format(total)
            findViewById<TextView>(R.id.txtTotalPayment)?.text =
                getString(R.string.credit_balance, totalPayment)
        } else {
            totalPayment = "0.00"
            findViewById<TextView>(R.id.txtTotalPayment)?.text =
                getString(R.string.credit_balance, totalPayment)
        }
    }

    /**
     * Public entry point for applying a new payment type choice; it resets the slider first, so
     * the user must slide again with the new choice.
     */
    fun checkPaymentPermission(
        mTitle: String,
        strScanQR: Boolean,
        getImgURL: String?,
        type: String,
        paymentLink: String
    ) {
        this@ActReceipt.findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()

        // Assumed that there is a discount if this value not null
        if (strDiscount != null) {
            if (!promoType.contains(type.uppercase(Locale.getDefault())) &&
                strDefaultPaymentType != type.uppercase(Locale.getDefault())) {
                val warning = getString(R.string.warning_payment)
                val dialog = DialogHelper.showPaymentWarning(this@ActReceipt, warning)
                val btnOK = dialog.findViewById<Button>(R.id.button_ok)
                if (btnOK != null) {
                    btnOK.setOnClickListener {
                        dialog.dismiss()
                        updatePayment(mTitle, strScanQR, getImgURL, type, paymentLink)
                        calculateTotalPaymentWithType()
                    }
                }
            } else {
                updatePayment(mTitle, strScanQR, getImgURL, type, paymentLink)
                calculateTotalPaymentWithType()
            }
        } else {
            updatePayment(mTitle, strScanQR, getImgURL, type, paymentLink)
            calculateTotalPaymentWithType()
        }
    }

    /*
        Limit the number of integer digits and decimal digits
     */
    private fun decimalFilter(value: String, intDigit: Int, decDigit: Int): String {
        // Precondition: value must be non-empty, since its first character is read; the callers
        // check for this. It walks the characters and stops at the first one that would exceed
        // either limit, returning the part kept so far.
        var inputValue = value
        var dotPos = -1
        var intDigits = 0
        var fracDigits = 0
        var retText = ""

        // if start with . add number 0 in front
        if (inputValue[0] == '.') inputValue = "0$inputValue"

        val mLen = inputValue.length
        for (j in 0 until mLen) {
            val c = inputValue[j]
            // Once the dot has been seen, every later character counts as a decimal digit; with
            // decDigit 2, "1.234" returns "1.23".
            if (c == '.' || dotPos >= 0) {
                if (c == '.') {
                    dotPos = j
                    retText += c
                } else {
                    fracDigits++
                    if (fracDigits > decDigit) {
                        return retText
                    } else retText += c
                }
            } else {
                // With intDigit 4, "12345.6" returns "1234", and the decimal part is dropped
                // together with the excess digit.
                intDigits++
                if (intDigits > intDigit) return retText
                else retText += c
            }
        }
        return retText
    }

    /**
     * Every touch hides the keyboard and commits whichever money field has focus: it clears focus,
     * reformats the text with truncation and refreshes the total. The event is then passed on as
     * usual.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val imm =
            getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)

        // The field is looked up without a safe call, so txtAddToll must exist in the layout.
        if (findViewById<CurrencyEditText>(R.id.txtAddToll).hasFocus()) {
            findViewById<CurrencyEditText>(R.id.txtAddToll)?.clearFocus()
            findViewById<View>(R.id.emptyFocus)?.requestFocus()

            var toll =
                findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString().replace("RM ", "")
            // Empty text or a lone dot counts as 0, which clears the field and the stored toll
            // without recomputing the total.
            if (toll.isEmpty() || toll == ".") toll = "0"

            val v = toll.toDouble()
            if (v == 0.0) {
                findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText("")
                totalToll = 0.0
            } else if (findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString().isNotEmpty()) {
                decim?.roundingMode = RoundingMode.FLOOR
                findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText(
                    getString(
                        R.string.credit_balance,
                        decim?.format(v)
                    )
                )
                calculateTotalPayment(v)
            }
        }

        // Committing the fare also reformats a non-empty toll and recomputes the total with it;
        // with an empty toll, the total is recomputed with a toll of 0.
        if (findViewById<CurrencyEditText>(R.id.txtKeyFare).hasFocus()) {
            findViewById<CurrencyEditText>(R.id.txtKeyFare)?.clearFocus()
            findViewById<View>(R.id.emptyFocus)?.requestFocus()

            var fare =
                findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString().replace("RM ", "")
            if (fare.isEmpty() || fare == ".") fare = "0"

            val v = fare.toDouble()
            if (v == 0.0) {
                findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setText("")
                this.fare = 0.0
            } else if (findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString().isNotEmpty()) {
                decim?.roundingMode = RoundingMode.FLOOR
                val toll =
                    findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString()
                        .replace("RM ", "")
                if (toll.isNotEmpty() && toll != ".") {
                    val t = toll.toDouble()
                    findViewById<CurrencyEditText>(R.id.txtAddToll)?.setText(
                        getString(
                            R.string.credit_balance,
                            decim?.format(t)
                        )
                    )
                    calculateTotalPayment(t)
                }

                findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setText(
                    getString(
                        R.string.credit_balance,
                        decim?.format(v)
                    )
                )
            } else {
                decim?.roundingMode = RoundingMode.FLOOR
                findViewById<CurrencyEditText>(R.id.txtKeyFare)?.setText(
                    getString(
                        R.string.credit_balance,
                        decim?.format(v)
                    )
                )
                calculateTotalPayment(0.0)
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar home button resets the slider and then follows the same path as the back
        // key.
        if (item.itemId == android.R.id.home) {
            this@ActReceipt.findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back acts only while the payment fragment is marked as current: it pops the fragment,
        // registers this activity again and restores the slider and title. At any other time, back
        // does nothing on this screen.
        if (global?.currentActivityClass == "PaymentMethod") {
            super.onBackPressed()

            global?.currentActivityClass = "ActReceipt"
            global?.currentActivity = this

            this@ActReceipt.findViewById<SlideToActView>(R.id.slideProceed)?.visibility = View.VISIBLE
            this@ActReceipt.findViewById<TextView>(R.id.lblSlide)
                ?.visibility = View.VISIBLE

            loadToolbar()

            findViewById<FrameLayout>(R.id.frameLayout1)?.isClickable = false
        }
    }

    /**
     * Wraps the base context through LocaleHelper so that resources resolve in the chosen
     * language.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onStart() {
        super.onStart()
        // Binds once; the connection callback later sets mBounded and mAlarm, so mAlarm may still
        // be null right after onStart.
        if (!mBounded) {
            val mIntent = Intent(ClsAlarmService.ACTION_FOREGROUND)
            mIntent.setClass(this, ClsAlarmService::class.java)
            bindService(mIntent, mConnection, Context.BIND_IMPORTANT)
            mBindRequested = true
        }
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this screen, for example from the scanner or the web view, leaves the
        // slider reset and registers this activity as current again.
        findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()

        global?.currentActivity = this
        global?.currentActivityClass = "ActReceipt"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds only when a bind was requested, since unbinding an unknown connection throws.
        if (mBindRequested) {
            unbindService(mConnection)
            mBounded = false
            mBindRequested = false
        }
        // Clears the references this activity holds. A background task still running afterwards
        // reaches these nulls through its weak reference; for example, clsWebService?. then yields
        // a null result.
        global = null
        progressDialog = null
        clsCommonFunction = null
        decim = null
        clsWebService = null
        mAlarm = null
        alert = null
        strFare = null
        strDiscount = null
        strSelectedPayment = null
        totalPayment = null
        strPromoPaymentType = null
        strPaymentTypeImg = null
        strPaymentType = null
        strDefaultPaymentType = null
        strOrderRECID = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Checks connectivity off the main thread, then either shows the alarm service's internet
     * dialog and resets the slider, or starts OrderDropOff.
     */
    private class CheckInternetBFDropOff(activity: ActReceipt) :
        AsyncTask<String, Void, Boolean>() {
        private val mActivityRef: WeakReference<ActReceipt> = WeakReference(activity)
        private var mIsActiveInternet = false

        override fun doInBackground(vararg param: String?): Boolean {
            val activity = mActivityRef.get()
            if (activity != null) {
                val clsCommonFunction = activity.clsCommonFunction
                if (clsCommonFunction != null)
                    mIsActiveInternet =
                        clsCommonFunction.isInternetConnected(activity, "", 0, 0)
            }
            // Returns false when the activity is gone or clsCommonFunction has been cleared.
            return mIsActiveInternet
        }

        override fun onPostExecute(isActiveInternet: Boolean?) {
            val activity = mActivityRef.get()
            if (activity != null) {
                if (!isActiveInternet!!) {
                    activity.progressDialog?.dismiss()
                    activity.findViewById<SlideToActView>(R.id.slideProceed).resetSlider()
                    activity.mAlarm?.showInternetDialog(activity)
                } else {
                    OrderDropOff(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
    }

    /**
     * Sends the drop-off request with the order, driver, device, area, location, toll and fare
     * details, and on success moves to the rating or delivery result screen.
     */
    private class OrderDropOff(activity: ActReceipt) :
        AsyncTask<String, Void, ObjWebServiceReturn?>() {
        private val mActivityRef: WeakReference<ActReceipt> = WeakReference(activity)
        private var objOrderDropOff: ObjWebServiceReturn? = null
        private var strCurrentOrderRECID: String? = null
        private var strDriverRECID: String? = null

        override fun doInBackground(vararg placesURL: String?): ObjWebServiceReturn? {
            val activity = mActivityRef.get()
            if (activity != null) {
                try {
                    val currentLocation = GoogleApiHelper.getInstance()?.lastKnownLocation
                    strCurrentOrderRECID = activity.mAlarm?.currentActiveOrderRECID
                    val strMobile = ClsLogin.getInstance()?.loginID
                    // With no last known location, toString on the null value sends the text
                    // "null" for both coordinates.
                    val strLat = currentLocation?.latitude.toString()
                    val strLong = currentLocation?.longitude.toString()
                    val strDeviceName = activity.clsCommonFunction?.deviceName
                    val strPlatform = ClsLogin.getInstance()?.platform
                    val strDeviceID = activity.clsCommonFunction?.getPhoneUUID(activity)
                    val strAppVersion = activity.clsCommonFunction?.getAppVersion(activity)
                    val strAreaCode = GeoAddr.getInstance()?.driverState
                    val strAreaID = GeoAddr.getInstance()?.driverCity
                    val strTaxiNo = ClsLogin.getInstance()?.taxiNo
                    strDriverRECID = ClsLogin.getInstance()?.driverRECID
                    val strTollType = activity.strSelectedPayment
                    // An empty toll field is sent as "0".
                    var strResultTollPrice = activity.findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString().replace("RM ", "").replace("RM", "")
                    if (strResultTollPrice == "") strResultTollPrice = "0"
                    // The fare sent is the formatted key-in value ("RM 18.5" becomes "18.50") when
                    // the fare is not fixed, "0" when the key-in field is empty, and the formatted
                    // strFare when it is fixed.
                    val strResultPrice = if (!activity.blnIsFixFare) if (activity.findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text!!.isNotEmpty()) activity.decim?.format(
                        activity.findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString().replace(
                            "RM ",
                            ""
                        ).toDouble()
                    ) else "0" else activity.decim?.format(activity.strFare!!.toDouble())
                    objOrderDropOff = activity.clsWebService?.orderDropOff(
                        strCurrentOrderRECID,
                        strMobile,
                        strLong,
                        strLat,
                        strDeviceName,
                        strPlatform,
                        strDeviceID,
                        strAppVersion,
                        strAreaID,
                        strAreaCode,
                        strTaxiNo,
                        strDriverRECID,
                        strTollType,
                        strResultTollPrice,
                        strResultPrice
                    )
                } catch (ex: Exception) {
                    activity.progressDialog?.dismiss()
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    Log.e(TAG, "" + ex.message)
                }
            }
            // Stays null when the activity is gone, the call throws, or the web service object has
            // been cleared; onPostExecute treats a null result as a failure and asks the user to
            // try again.
            return objOrderDropOff
        }

        override fun onPostExecute(result: ObjWebServiceReturn?) {
            val activity = mActivityRef.get()
            if (activity != null && result == null) {
                activity.progressDialog?.dismiss()
                activity.findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()
                activity.clsCommonFunction?.toastMessage(
                    activity.global,
                    activity,
                    activity.getString(R.string.msg_try_again)
                )
            }
            if (activity != null && result != null) {
                try {
                    // Code "1" means success: pickup is cleared, the bid values are reset, and
                    // after 2 seconds this screen is replaced by the next one.
                    if (result.value1 == "1") {    // Success
                        activity.mAlarm?.isDriverPickup = false
                        activity.clsCommonFunction?.resetGlobalBidValue()

                        if (activity.serviceType == "D") {
                            Handler().postDelayed({
                                activity.progressDialog?.dismiss()
                                val mIntent = Intent(activity, ActDeliveryResult::class.java)
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                activity.startActivity(mIntent)
                                activity.finish()
                            }, 2000)
                        } else {
                            // Rating
                            Handler().postDelayed({
                                activity.progressDialog?.dismiss()
                                val mIntent = Intent(activity, ActRating::class.java)
                                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                // The order ID was captured in doInBackground, so the rating
                                // screen gets it even if the alarm service changes its current
                                // order meanwhile.
                                mIntent.putExtra("OrderRECID", strCurrentOrderRECID)
                                activity.startActivity(mIntent)
                                activity.finish()
                            }, 2000)
                        }
                    } else {
                        // Display error
                        activity.progressDialog?.dismiss()
                        activity.findViewById<SlideToActView>(R.id.slideProceed)?.resetSlider()
                        activity.clsCommonFunction?.toastMessage(
                            activity.global!!,
                            activity,
                            activity.getString(R.string.msg_try_again)
                        )
                    }
                } catch (ex: Exception) {
                    activity.progressDialog?.dismiss()
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    Log.e(TAG, "" + ex.message)
                }
            }
        }
    }

    /**
     * Fetches the payment types allowed for this order and selects the one that matches the type
     * passed in.
     */
    private class GetPaymentType(activity: ActReceipt) :
        AsyncTask<Any, Void, ArrayList<ObjPaymentType>>() {
        private var payments: ArrayList<ObjPaymentType>? = null
        private val mActivityRef: WeakReference<ActReceipt> = WeakReference(activity)

        override fun onPreExecute() {
            super.onPreExecute()

            val activity = mActivityRef.get()
            if (activity != null) {
                activity.progressDialog = DialogHelper.showProgressDialog(activity)
                activity.progressDialog?.show()
            }
        }

        override fun doInBackground(vararg params: Any?): ArrayList<ObjPaymentType>? {
            val activity = mActivityRef.get()
            if (activity != null)
                payments = activity.clsWebService?.requestPaymentType(activity.strOrderRECID)
            return payments
        }

        override fun onPostExecute(paymentType: ArrayList<ObjPaymentType>?) {
            super.onPostExecute(paymentType)
            val activity = mActivityRef.get()

            activity?.progressDialog?.dismiss()

            if (activity != null) {
                // An empty or null list leaves mPaymentTypes empty and makes no selection.
                if (paymentType != null && paymentType.isNotEmpty() && paymentType.size > 0) {
                    activity.mPaymentTypes = paymentType

                    for (pay in paymentType) {
                        // The fetched code is uppercased while strPaymentType is compared as
                        // passed, so only an uppercase type in the extras can match. With no
                        // match, strSelectedPayment stays null.
                        if (pay.paymentType?.uppercase(Locale.getDefault()) == activity.strPaymentType) {
                            // Title, type code and payment link are force-unwrapped, so the
                            // matching entry must carry all three.
                            activity.updatePayment(
                                pay.strPaymentTitle!!, pay.isBlnScanQR,
                                pay.strPaymentTypeImgURL, pay.paymentType!!, pay.strPaymentLink!!
                            )

                            activity.isSelectedScanQR = pay.isBlnScanQR
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the final fare, toll, tips and payment type for the current order. On success it
     * either opens the payment web page or continues to drop-off.
     */
    private class RequestUpdateFare(
        activity: ActReceipt,
        private val paymentLink: String
    ) : AsyncTask<String, Void, ObjErrMsg?>() {
        private val mActivityRef: WeakReference<ActReceipt> = WeakReference(activity)
        private var objReturn: ObjErrMsg? = null

        override fun doInBackground(vararg placesURL: String): ObjErrMsg? {
            val activity = mActivityRef.get()
            if (activity != null) {

                try {
                    val strCurrentOrderRECID = activity.mAlarm?.currentActiveOrderRECID
                    // An empty toll field is sent as "0".
                    var strAddTollPrice = activity.findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString().replace("RM ", "").replace("RM", "")
                    val strTips = activity.strTips
                    if (strAddTollPrice == "") strAddTollPrice = "0"
                    val strResultPrice = if (!activity.blnIsFixFare) if (activity.findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text!!.isNotEmpty()) activity.decim?.format(
                        activity.findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString().replace(
                            "RM ",
                            ""
                        ).toDouble()
                    ) else "0" else activity.decim?.format(activity.strFare!!.toDouble())
                    objReturn = activity.clsWebService?.driverRequestUpdateFare(
                        strCurrentOrderRECID,
                        activity.strSelectedPayment,
                        strAddTollPrice,
                        strResultPrice,
                        if (strTips == "") "0" else strTips
                    )
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    activity.progressDialog?.dismiss()
                    Log.e(TAG, "" + ex.message)
                }
            }
            return objReturn
        }

        override fun onPostExecute(result: ObjErrMsg?) {
            val activity = mActivityRef.get()
            if (activity != null) {
                try {
                    activity.progressDialog?.dismiss()

                    // A null result only dismisses the progress dialog; the slider is left as it
                    // is.
                    if (result != null) {
                        if (result.strReturn == "1") {
                            if (paymentLink != "") {
                                // Query values are joined without encoding, for example
                                // "oid=R1&did=D1&lang=en_US&type=...". totalToll is a Double, so a
                                // toll of 3.5 appears as "3.5", while totalfare carries the
                                // two-decimal string; a missing discount becomes "0".
                                var vars = "oid=" + activity.mAlarm?.currentActiveOrderRECID
                                vars += "&did=" + ClsLogin.getInstance()?.driverRECID
                                vars += "&lang=" + activity.strCode
                                vars += "&type=" + activity.strPaymentType
                                vars += "&fare=" + activity.strFare
                                vars += "&totaltoll=" + activity.totalToll
                                vars += "&totalfare=" + activity.totalPayment
                                vars += "&discount=" + (activity.strDiscount ?: "0")
                                val intent = Intent(activity, WebViewActivity::class.java)
                                intent.putExtra("URL", "$paymentLink?$vars")
                                intent.putExtra("Title", "Payment")
                                intent.putExtra("Payment", true)
                                // The outcome comes back to onActivityResult under
                                // GET_PAYMENT_STATUS.
                                activity.startActivityForResult(intent, GET_PAYMENT_STATUS)
                            } else {
                                // Without a payment link, the steps match proceedToDropOff, except
                                // that no new progress dialog is shown.
                                if (activity.serviceType == "D" && activity.pay_by == "S") {
                                    activity.setResult(Activity.RESULT_OK, Intent())
                                    activity.finish()
                                } else {
                                    Handler().postDelayed({
                                        CheckInternetBFDropOff(activity).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR
                                        )
                                    }, 1000)
                                }
                            }
                        } else {
                            // A reply code other than "1" resets the slider and asks the user to
                            // try again.
                            activity.findViewById<SlideToActView>(R.id.slideProceed)
                                ?.resetSlider()

                            activity.clsCommonFunction?.toastMessage(
                                activity.global!!,
                                activity,
                                activity.getString(R.string.msg_try_again)
                            )
                        }
                    }
                } catch (ex: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    activity.progressDialog?.dismiss()
                    Log.e(TAG, "" + ex.message)
                }
            }
        }
    }

    /**
     * Submits a wallet payment after a QR scan. The scanned contents arrive as the first argument
     * and are sent as the merchant value together with the displayed total, the fare, the toll,
     * the discount and the selected type.
     */
    private class PayByEWallet(activity: ActReceipt) :
        AsyncTask<String, Void, ObjErrMsg?>() {
        private val mActivityRef: WeakReference<ActReceipt> = WeakReference(activity)
        private var objErrMsg: ObjErrMsg? = null

        override fun doInBackground(vararg args: String?): ObjErrMsg? {
            val activity = mActivityRef.get()
            if (activity != null) {
                val merchant_id = args[0]
                val currentLocation = GoogleApiHelper.getInstance()?.lastKnownLocation
                val strCurrentOrderRECID = activity.mAlarm?.currentActiveOrderRECID
                val strDriverRECID = ClsLogin.getInstance()?.driverRECID
                val strCurrentOrderID = activity.mAlarm?.currentActiveOrderID
                val strMobile = ClsLogin.getInstance()?.loginID
                val strLat = currentLocation?.latitude.toString()
                val strLong = currentLocation?.longitude.toString()
                val strDeviceName = activity.clsCommonFunction?.deviceName
                val strPlatform = ClsLogin.getInstance()?.platform
                val strDeviceID = activity.clsCommonFunction?.getPhoneUUID(activity)
                val strAppVersion = activity.clsCommonFunction?.getAppVersion(activity)
                val strAreaCode = GeoAddr.getInstance()?.driverState
                val strAreaID = GeoAddr.getInstance()?.driverCity
                val strTaxiNo = ClsLogin.getInstance()?.taxiNo
                // Same fare rule as OrderDropOff: the formatted key-in value, "0" for an empty
                // field, or the formatted fixed fare.
                val strResultPrice = if (!activity.blnIsFixFare) if (activity.findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text!!.isNotEmpty()) activity.decim?.format(
                    activity.findViewById<CurrencyEditText>(R.id.txtKeyFare)?.text.toString().replace(
                        "RM ",
                        ""
                    ).toDouble()
                ) else "0" else activity.decim?.format(activity.strFare!!.toDouble())

                var strAddToll = activity.findViewById<CurrencyEditText>(R.id.txtAddToll)?.text.toString().replace("RM ", "").replace("RM", "")
                if (strAddToll == "") strAddToll = "0"

                // Unlike the other tasks, this call has no try/catch around it, and a missing
                // discount is sent as "0".
                objErrMsg = activity.clsWebService?.passWalletPay(
                    strCurrentOrderRECID,
                    strDriverRECID,
                    activity.totalPayment,
                    "",
                    merchant_id,
                    strCurrentOrderID,
                    strMobile,
                    strLat,
                    strLong,
                    strDeviceName,
                    strPlatform,
                    strDeviceID,
                    strAppVersion,
                    strAreaID,
                    strAreaCode,
                    strTaxiNo,
                    strResultPrice,
                    strAddToll,
                    activity.strDiscount ?: "0",
                    activity.strSelectedPayment
                )
            }
            return objErrMsg
        }

        override fun onPostExecute(result: ObjErrMsg?) {
            val activity = mActivityRef.get()
            if (activity != null) {
                activity.progressDialog?.dismiss()
                // A null result, including the case where the web service object was cleared,
                // shows the unable-to-proceed message.
                if (result == null)
                    DialogHelper.showAlertMessage(activity, "", activity.getString(R.string.unable_proceed))
                else {
                    if (result.strReturn == "1") {
                        val dialog = DialogHelper.showPaymentWarning(
                            activity,
                            activity.getString(R.string.payment_success),
                            R.drawable.payment_success,
                            false
                        )
                        val btnOK = dialog.findViewById<Button>(R.id.button_ok)
                        // For card types, drop-off starts as soon as the success dialog appears,
                        // and OK only closes it; every other type drops off through backToMain
                        // when OK is pressed.
                        when (activity.strSelectedPayment?.uppercase(Locale.getDefault())) {
                            "MC", "AMEX", "VISA" -> activity.proceedToDropOff()
                        }
                        btnOK?.setOnClickListener {
                            dialog.dismiss()
                            when (activity.strSelectedPayment?.uppercase(Locale.getDefault())) {
                                "MC", "AMEX", "VISA" -> {}
                                else -> activity.backToMain()
                            }
                        }
                    } else {
                        val mDialog = DialogHelper.showPaymentWarning(
                            activity,
                            activity.getString(R.string.payment_unsuccessful),
                            R.drawable.payment_fail
                        )
                        val btnOK = mDialog.findViewById<Button>(R.id.button_ok)
                        // After a failed payment, OK runs checkPayment again, which for a QR type
                        // reopens the scanner.
                        btnOK?.setOnClickListener {
                            mDialog.dismiss()
                            activity.checkPayment()
                        }
                    }
                }
            }
        }
    }

    /*
    Connect to mAlarm.
     */
    private val mConnection: ServiceConnection = object : ServiceConnection {
        // Stores the service instance and hands it this activity as its context; clsCommonFunction
        // gets the same instance.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            mBounded = true
            // The cast assumes ClsAlarmService always returns its LocalBinder.
            val mLocalBinder = service as ClsAlarmService.LocalBinder
            mAlarm = mLocalBinder.alarmServiceInstance

            val alarm = mAlarm
            if (alarm != null) {
                alarm.mobjContext = this@ActReceipt
                clsCommonFunction?.mAlarm = alarm
            }
        }

        // Only clears the local state; mBindRequested stays set, so onDestroy still unbinds.
        override fun onServiceDisconnected(name: ComponentName) {
            mBounded = false
            mAlarm = null
        }
    }

    companion object {
        /**
         * Request code shared by startActivityForResult in RequestUpdateFare and the check in
         * onActivityResult.
         */
        private const val GET_PAYMENT_STATUS = 5000
        private const val PAYMENT_LINK = "https://payments.example/payment.aspx?oid="
        private val TAG = "ActReceipt"
    }
}
