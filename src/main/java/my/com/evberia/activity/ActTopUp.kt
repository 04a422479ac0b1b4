/*
 * Lets the user move an amount out of the wallet balance shown on screen, typed into a field that
 * keeps an "RM " prefix. onCreate reads the driver id, minimum and balance from the login
 * singleton, wires the button and a text watcher, and opens the keyboard. A tap that passes the
 * checks runs RequestCashOutSummary off the main thread; it shows a confirmation dialog with the
 * charge, transfer amount and date from the server. The dialog's confirm button starts
 * RequestCashOut, which submits the request, shows the result and closes the screen on OK. Both
 * tasks read this activity's fields through a soft reference, and the new balance is pushed to the
 * map and wallet screens held by Global.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.SoftReference
import java.text.DecimalFormat
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjWebServiceReturn
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper

class ActTopUp : AppCompatActivity() {

    /**
     * Application object; it supplies the map and wallet screens that get the new balance, and it
     * records this activity as the current one.
     */
    private var global: Global? = null
    /**
     * Like iActCashOut below, this is a cast of a screen kept in Global; when Global holds none it
     * stays null and the balance updates after a successful request are skipped through the safe
     * calls.
     */
    private var mapView: IMapsActivity? = null
    private var iActCashOut: IActCashOut? = null
    /**
     * Confirmation dialog from RequestCashOutSummary; its confirm button, RequestCashOut and
     * onDestroy all dismiss it.
     */
    private var alert: AlertDialog? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    private var clsWebService: ClsWebService? = ClsWebService()
    /**
     * Entered amount with "RM" removed and trimmed, set on each accepted tap and read later by
     * both background tasks, so it always reflects the last tap.
     */
    private var strTotalRequestAmount: String? = null
    /**
     * Starts at "0", so if the login holds no balance any positive amount fails the balance check,
     * e.g. entering 5 shows the insufficient-balance message.
     */
    private var strWalletBalance: String? = "0"
    private var strDriverRECID: String? = null
    private var strMinWalletTopUp: String? = null
    private var strTotalTransferAmount: String? = null
    private var strTotalCharge: String? = null
    private var strRequestDate: String? = null
    private var blnIsNegative: Boolean = false
    /**
     * Set on the first confirm tap and never cleared in this class, so later confirm taps only
     * dismiss the dialog.
     */
    private var hasRequested: Boolean = false
    /**
     * Time of the last accepted tap from elapsedRealtime, which does not jump when the wall clock
     * is changed; taps within 1000 ms of it are dropped.
     */
    private var lastClickTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_top_up)
        // The cast assumes the application class is Global; any other class makes this throw.
        global = applicationContext as Global
        mapView = global?.mapActivity as IMapsActivity?
        iActCashOut = global?.ezWallet as IActCashOut?
        global?.currentActivityClass = "ActTopUp"
        global?.currentActivity = this
        clsCommonFunction = ClsCommonFunction()
        val localeName = Locale.getDefault().toString()
        // Applies the device's default locale before the string resources below are read.
        LocaleHelper.setLocale(this@ActTopUp, localeName)
        val typeface = CustomFontsLoader.getTypeface(this@ActTopUp, 0)
        val customTypefaceSpan = CustomTFSpan(typeface!!)
        val title = getString(R.string.topup)
        val spannedTitle = SpannableString(title)

        // Apply the font to the toolbar title.
        spannedTitle.setSpan(customTypefaceSpan, 0, spannedTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = spannedTitle
        if (supportActionBar != null) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@ActTopUp, R.color.black1)))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Loads stored preferences; onPause writes them back.
        clsCommonFunction?.getSharedPreferences(this@ActTopUp)
        loadClickEvents()
        // loadContent must run before the first tap, because the click handler compares against
        // strWalletBalance and strMinWalletTopUp.
        loadContent()
        loadComponents()
    }

    private fun loadComponents() {
        val txtTopUp = findViewById<AppCompatEditText>(R.id.txtTopUp)
        // Focuses the amount field and forces the soft keyboard open so the user can type at once.
        txtTopUp?.requestFocus()
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)


    }

    private fun loadClickEvents() {
        findViewById<Button>(R.id.btnTopUp)?.setOnClickListener {
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return@setOnClickListener
            lastClickTime = SystemClock.elapsedRealtime()
            // Removes every "RM" and then trims characters at or below space, e.g. "RM 20" gives
            // "20".
            strTotalRequestAmount = findViewById<AppCompatEditText>(R.id.txtTopUp)?.text.toString()
                .replace("RM", "")
            strTotalRequestAmount = strTotalRequestAmount?.trim { it <= ' ' }
            // A balance starting with "-" blocks every request. The flag follows the current
            // balance.
            blnIsNegative = strWalletBalance?.startsWith("-") == true
            // An empty amount or a negative balance does nothing and shows no message.
            if (!blnIsNegative && strTotalRequestAmount != "") {
                // A zero amount, e.g. "RM 0", is also ignored silently.
                if (strTotalRequestAmount!!.toDouble() > 0) {
                    // Example: with balance "50.00", an entry of 60 shows the insufficient-balance
                    // message, while 20 goes on to the minimum check.
                    if (strTotalRequestAmount!!.toDouble() > strWalletBalance!!.toDouble()) {
                        DialogHelper.showAlertMessage(
                            this@ActTopUp,
                            "",
                            getString(R.string.insufficient_balance)
                        )
                    } else {
                        // Example: with a minimum of "10", an entry of 5 shows the minimum message
                        // with 10 inserted, while 20 passes.
                        if (strTotalRequestAmount!!.toDouble() < strMinWalletTopUp!!.toDouble()) {
                            DialogHelper.showAlertMessage(
                                this@ActTopUp,
                                "",
                                getString(R.string.minimum_balance_required, strMinWalletTopUp)
                            )
                        } else {
                            // Only this path contacts the server; the task disables the button
                            // until its reply is handled.
                            RequestCashOutSummary(this@ActTopUp).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR
                            )
                        }
                    }
                }
            }
        }
        findViewById<AppCompatEditText>(R.id.txtTopUp)
            .addTextChangedListener(object : TextWatcher {
                // Kotlin matches needs the whole text to fit: either "RM " followed only by
                // digits, or a single digit optionally preceded by a dot, e.g. "RM 12" fits and
                // "RM 1a" does not.
                private var regex = "(RM \\d*|\\.?\\d)"
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // Four characters is "RM " plus one digit, so the button takes the green style
                    // once a digit follows the prefix and the grey style otherwise.
                    if (findViewById<AppCompatEditText>(R.id.txtTopUp).length() >= 4) {
                        findViewById<Button>(R.id.btnTopUp)?.setBackgroundResource(R.drawable.button_green)
                        findViewById<Button>(R.id.btnTopUp)
                            ?.setTextColor(
                                ContextCompat.getColor(
                                    this@ActTopUp,
                                    R.color.white
                                )
                            )
                    } else {
                        findViewById<Button>(R.id.btnTopUp)?.setBackgroundResource(R.drawable.button_dark_grey)
                        findViewById<Button>(R.id.btnTopUp)
                            ?.setTextColor(
                                ContextCompat.getColor(
                                    this@ActTopUp,
                                    R.color.light_grey1
                                )
                            )
                    }
                    // For the first character typed into an empty field, the text is rebuilt from
                    // the default_myr format around that character and the cursor is placed at
                    // index 4; setText here runs this watcher again with the new text.
                    if (!charSequence.toString()
                            .contains("RM ") && findViewById<AppCompatEditText>(R.id.txtTopUp).length() == 1
                    ) {
                        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setText(
                            getString(
                                R.string.default_myr,
                                charSequence.toString()
                            )
                        )
                        findViewById<AppCompatEditText>(R.id.txtTopUp)?.setSelection(4)
                    } else {
                        // Any other text that does not wholly match the regex is replaced by
                        // default_myr2 with the cursor at index 3, which again re-enters this
                        // watcher.
                        if (!charSequence.toString().matches(regex.toRegex())) {
                            findViewById<AppCompatEditText>(R.id.txtTopUp)?.setText(
                                getString(R.string.default_myr2)
                            )
                            findViewById<AppCompatEditText>(R.id.txtTopUp)?.setSelection(3)
                        }
                    }
                }

                override fun afterTextChanged(editable: Editable) {}
            })
    }

    private fun loadContent() {
        // Each value comes from the login singleton; when it has no balance, the field and the
        // balance label keep their defaults.
        strDriverRECID = ClsLogin.getInstance()?.driverRECID
        strMinWalletTopUp = ClsLogin.getInstance()?.minWalletTopUp
        ClsLogin.getInstance()?.walletBalance?.let {
            strWalletBalance = it
            findViewById<TextView>(R.id.txtEzWalletBalance)?.text = getString(R.string.credit_balance, strWalletBalance)
        }
    }

    /**
     * Result dialog whose OK button closes this screen as well as the dialog, so every message
     * shown through here ends the top-up flow.
     */
    private fun showAlertDialog(strMessage: String) {
        val alert = DialogHelper.showAlertMessage(
            this@ActTopUp,
            "",
            strMessage
        )
        val alert_confirm =
            alert.getButton(DialogInterface.BUTTON_POSITIVE)
        // Replaces the button's default handler; the safe call skips this when the dialog has no
        // positive button.
        alert_confirm?.setOnClickListener {
            alert.dismiss()
            finish()
        }
    }
    /**
     * Lets another screen push a new balance; runOnUiThread lets it be called from any thread, and
     * a null result leaves the shown balance unchanged.
     */
    fun balanceCallBack(result: String?) {
        runOnUiThread {
            if (result != null) {
                strWalletBalance = result
                findViewById<TextView>(R.id.txtEzWalletBalance)?.text =
                    getString(R.string.credit_balance, strWalletBalance)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var blnIsProcessed = false
        // The toolbar's home arrow behaves like the back key, including hiding the keyboard.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            blnIsProcessed = true
        }

        if (!blnIsProcessed) {
            blnIsProcessed = super.onOptionsItemSelected(item)
        }
        return blnIsProcessed
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so resources use the locale chosen by LocaleHelper from the start
        // of the activity.
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    private class RequestCashOutSummary(activity: ActTopUp) :
        AsyncTask<Void?, Void?, ObjWebServiceReturn?>() {
        /**
         * The soft reference lets the activity be collected while the request runs; each step
         * re-reads it and skips its work when it is gone.
         */
        private val mActivityRef: SoftReference<ActTopUp> = SoftReference(activity)
        var objReturn: ObjWebServiceReturn? = null
        /**
         * Cash-out type sent to the summary call and shown in the confirmation dialog.
         */
        var strCashOutType = "TOPUP"
        override fun onPreExecute() {
            try {
                val activity = mActivityRef.get()
                if (activity != null) {
                    // Disabled to block a second summary request; onPostExecute re-enables it on
                    // every path, including after an exception.
                    activity.findViewById<Button>(R.id.btnTopUp)?.isEnabled = false
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(
                    this.javaClass.name,
                    "" + e.message
                )
            }
        }

        override fun doInBackground(vararg params: Void?): ObjWebServiceReturn? {
            try {
                // Runs on a pool thread and reads the driver id and amount as they are at this
                // moment.
                val activity = mActivityRef.get()
                if (activity != null) {
                    objReturn = activity.clsWebService?.taxiRequestCashOutSummary(
                        activity.strDriverRECID,
                        activity.strTotalRequestAmount,
                        strCashOutType
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(
                    this.javaClass.name,
                    "" + e.message
                )
            }
            // Null when the activity was gone or the call threw; onPostExecute then shows no
            // dialog.
            return objReturn
        }

        override fun onPostExecute(objReturn: ObjWebServiceReturn?) {
            try {
                val activity = mActivityRef.get()
                if (activity != null) {
                    if (objReturn != null) {
                        // value1 "1" marks success; otherwise value2 may carry the server's
                        // message, and on success value3 to value5 fill the transfer amount,
                        // charge and date.
                        if (objReturn.value1 == "1") {
                            // "#.00" always prints two decimals and drops a leading zero, e.g. 20
                            // becomes "20.00" and 0.5 becomes ".50".
                            val df = DecimalFormat("#.00")
                            val strTransAmount: String = df.format(
                                activity.strTotalRequestAmount!!.toDouble()
                            )
                            activity.strTotalTransferAmount = objReturn.value3
                            activity.strTotalCharge = objReturn.value4
                            activity.strRequestDate = objReturn.value5
                            activity.alert = DialogHelper.showCashOutDialog(
                                activity,
                                "", "",
                                strTransAmount,
                                activity.strTotalCharge,
                                activity.strTotalTransferAmount,
                                strCashOutType,
                                activity.strRequestDate
                            )
                            activity.alert?.findViewById<Button>(R.id.btnConfirm)
                                ?.setOnClickListener {
                                    // The flag lets only one RequestCashOut start for this
                                    // activity, even if the dialog is shown again.
                                    if (!activity.hasRequested) {
                                        activity.hasRequested = true
                                        RequestCashOut(activity).executeOnExecutor(
                                            AsyncTask.THREAD_POOL_EXECUTOR
                                        )
                                    }
                                    // Dismissed on every tap; RequestCashOut also dismisses it
                                    // when its reply arrives.
                                    activity.alert?.dismiss()
                                }
                        } else {
                            if (objReturn.value2 != null && objReturn.value2 != "") {
                                DialogHelper.showAlertMessage(
                                    activity,
                                    "",
                                    objReturn.value2
                                )
                            } else {
                                DialogHelper.showAlertMessage(
                                    activity,
                                    "",
                                    activity.getString(R.string.unable_proceed)
                                )
                            }
                        }
                    }
                    // Re-enables the button and hides the keyboard whether the reply was success,
                    // failure or null.
                    activity.findViewById<Button>(R.id.btnTopUp)?.isEnabled = true
                    val inputMethodManager =
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(
                        activity.findViewById<View>(android.R.id.content).windowToken, 0
                    )
                }
            } catch (e: Exception) {
                // Nested try so that a failure while re-enabling the button is still logged and
                // not thrown.
                try {
                    val activity = mActivityRef.get()
                    if (activity != null) {
                        activity.findViewById<Button>(R.id.btnTopUp)?.isEnabled = true
                        FirebaseCrashlytics.getInstance().recordException(e)
                        Log.e(
                            this.javaClass.name,
                            "" + e.message
                        )
                    }
                } catch (e2: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e2)
                    Log.e(
                        this.javaClass.name,
                        "" + e2.message
                    )
                }
            }
        }
    }

    private class RequestCashOut(activity: ActTopUp) :
        AsyncTask<Void?, Void?, ObjWebServiceReturn?>() {
        private val mActivityRef: SoftReference<ActTopUp> = SoftReference(activity)
        var objReturn: ObjWebServiceReturn? = null

        override fun doInBackground(vararg params: Void?): ObjWebServiceReturn? {
            try {
                val activity = mActivityRef.get()
                if (activity != null) {
                    // Sends the entered amount in two argument positions, followed by fixed
                    // values.
                    objReturn = activity.clsWebService?.taxiRequestCashOut(
                        activity.strDriverRECID,
                        activity.strTotalRequestAmount,
                        activity.strTotalRequestAmount,
                        "0",
                        "1",
                        "",
                        ""
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(
                    this.javaClass.name,
                    "" + e.message
                )
            }
            return objReturn
        }

        override fun onPostExecute(objReturn: ObjWebServiceReturn?) {
            try {
                val activity = mActivityRef.get()
                if (activity != null) {
                    // The confirmation dialog is closed before any result dialog appears.
                    activity.alert?.dismiss()
                    // A null reply shows no dialog, so the screen stays open.
                    if (objReturn != null) {
                        if (objReturn.value1 == "1") {
                            val strResult: String = activity.getString(R.string.request_sent)
                            activity.showAlertDialog(strResult)
                            // "0.00" keeps the leading zero; example: balance 50 and amount 20
                            // give "30.00", which is computed locally and pushed to the map and
                            // wallet screens without another server read.
                            val df = DecimalFormat("0.00")
                            val strAfterBalance: String = df.format(
                                activity.strWalletBalance!!.toDouble() - activity.strTotalRequestAmount!!.toDouble())
                            activity.mapView?.updateEzWalletBalance(strAfterBalance)
                            activity.iActCashOut?.balanceCallBack(strAfterBalance)
                        } else {
                            if (objReturn.value2 != null && objReturn.value2 != ""
                            ) {
                                val strResult = objReturn.value2
                                // value2 was checked non-empty just above, so the assertion holds
                                // here.
                                activity.showAlertDialog(strResult!!)
                            } else {
                                val strResult: String = activity.getString(R.string.unable_proceed)
                                activity.showAlertDialog(strResult)
                            }
                        }
                    }

                    val inputMethodManager =
                        activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputMethodManager.hideSoftInputFromWindow(
                        activity.findViewById<View>(android.R.id.content).windowToken, 0
                    )
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(
                    this.javaClass.name,
                    "" + e.message
                )
                // After a failure the confirmation dialog is still closed if the activity exists.
                val activity = mActivityRef.get()
                if (activity != null) {
                    activity.alert?.dismiss()
                }
            }
        }
    }


    override fun onBackPressed() {
        super.onBackPressed()
        val inputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the soft keyboard opened in loadComponents.
        inputMethodManager.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any open confirmation dialog, then clears every reference field of this
        // instance.
        alert?.dismiss()
        mapView = null
        global = null
        iActCashOut = null
        alert = null
        clsCommonFunction = null
        clsWebService = null
        strTotalRequestAmount = null
        strWalletBalance = null
        strDriverRECID = null
        strMinWalletTopUp = null
        strTotalTransferAmount = null
        strTotalCharge = null
        strRequestDate = null
        // Requests finalization and collection; both are only hints to the runtime.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onPause() {
        super.onPause()
        // Saves preferences each time the screen leaves the foreground, matching the load in
        // onCreate.
        clsCommonFunction?.setSharedPreferences(this@ActTopUp)
    }
}
