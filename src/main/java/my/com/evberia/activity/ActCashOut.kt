/*
 * Runs the wallet cash-out screen: the user types an amount, it is checked against the cached
 * wallet balance, the minimum cash-out amount and a stored bank account, then sent to the web
 * service in two stages. RequestCashOutSummary asks the server for the charge, transfer amount and
 * date, and shows them in a confirmation dialog. Only that dialog's confirm button starts
 * RequestCashOut, so the summary must run first to fill the fields the second call sends. Both
 * tasks reach the activity through a SoftReference and read or write its fields directly. On
 * success, the new balance is pushed to the map screen and to the wallet screen held in Global.
 */
package my.com.evberia.activity

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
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
import androidx.appcompat.widget.Toolbar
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

/**
 * Holds the state shared between the click handler and both background tasks, so the field values
 * at confirm time are exactly what the final request sends.
 */
class ActCashOut : AppCompatActivity() {

    /**
     * Taken from Global's ezWallet. After a successful cash-out it receives the reduced balance
     * through balanceCallBack.
     */
    private var iActCashOut: IActCashOut? = null
    /**
     * Taken from Global's mapActivity. It gets the same reduced balance string as iActCashOut.
     */
    private var mapView: IMapsActivity? = null
    private var global: Global? = null
    private var clsCommonFunction: ClsCommonFunction? = null
    /**
     * Created with the activity rather than in onCreate. onDestroy sets it to null, so a task that
     * still reaches the activity after that makes no web call.
     */
    private var clsWebService: ClsWebService? = ClsWebService()
    private var strDriverRECID: String? = null
    private var alert: AlertDialog? = null

    private var strTotalRequestAmount: String? = null
    /**
     * Filled from value3 of a successful summary reply, then sent unchanged in the final cash-out
     * request.
     */
    private var strTotalTransferAmount: String? = null
    private var strTotalCharge: String? = null
    private var strBankName: String? = null
    private var strBankAccount: String? = null
    /**
     * Starts at "0" so the balance comparison has a value even when the login data carries no
     * balance. loadContent or balanceCallBack replaces it.
     */
    private var strWalletBalance: String? = "0"
    private var strMinWalletCashOut: String? = null
    private var strRequestDate: String? = null
    /**
     * Recomputed on every click from the sign of the current balance. While it is true, the click
     * does nothing.
     */
    private var blnIsNegative: Boolean = false
   /**
    * elapsedRealtime of the last accepted click. Because that clock ignores wall-clock changes,
    * the one-second debounce still holds if the device time is changed.
    */
   private var lastClickTime: Long = 0
    /**
     * Set once the confirm button has started RequestCashOut and never cleared. Further confirms
     * on this activity instance therefore send no second request.
     */
    private var hasRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_out)
        // Global is the application object. It supplies the two screens that receive balance
        // updates and records this activity as the current one.
        global = applicationContext as Global
        mapView = global?.mapActivity as IMapsActivity?
        iActCashOut = global?.ezWallet as IActCashOut?
        global?.currentActivityClass = "ActCashOut"
        global?.currentActivity = this
        clsCommonFunction = ClsCommonFunction()

        // Applies the device's default locale before any strings are loaded for the title and
        // views.
        val localeCode = Locale.getDefault().toString()
        LocaleHelper.setLocale(this, localeCode)
        val tf = CustomFontsLoader.getTypeface(this, 0)
        // Wraps the title in a span with the loaded typeface, so the action bar shows it in the
        // custom font.
        val customTFSpan = CustomTFSpan(tf!!)
        val title = getString(R.string.cash_out)
        val spTitle = SpannableString(title)
        spTitle.setSpan(customTFSpan, 0, spTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val toolbar = findViewById<Toolbar>(R.id.evberia_action_bar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.title = spTitle
        actionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.black1)))
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Loads saved preferences before the views are set up. onPause writes them back.
        clsCommonFunction?.getSharedPreferences(this)
        loadComponents()
        loadClickEvents()
        loadContent()
    }

    /**
     * Focuses the amount field and forces the soft keyboard open, so the user can type at once.
     */
    private fun loadComponents() {
        (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun loadClickEvents() {
        (findViewById(R.id.btnCashOut) as Button?)?.setOnClickListener {
            // Preventing multiple clicks, using threshold of 1 second
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return@setOnClickListener
            }
            lastClickTime = SystemClock.elapsedRealtime()
            // The field shows text such as "RM 50". Removing "RM" and trimming leaves "50" for
            // parsing.
            strTotalRequestAmount = (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.text.toString().replace("RM", "")
            strTotalRequestAmount = strTotalRequestAmount!!.trim { it <= ' ' }
            // A leading minus marks the balance as negative. The flag follows the current balance.
            blnIsNegative = strWalletBalance != null && strWalletBalance!!.startsWith("-")
            // Zero, an empty field, or a negative balance ends the click silently. The checks
            // below run in order, and the first failure shows its message.
            if (!blnIsNegative && strTotalRequestAmount != ""){
                if (strTotalRequestAmount!!.toDouble() > 0){
                    // With balance "50.00", an input of 60 fails here with the
                    // insufficient-balance message.
                    if (strTotalRequestAmount!!.toDouble() > strWalletBalance!!.toDouble()) {
                        DialogHelper.showAlertMessage(this@ActCashOut, "", getString(R.string.insufficient_balance))
                    } else {
                        // With the minimum at "10", an input of 5 passes the balance check but
                        // stops here, and the minimum is shown in the message.
                        if (strTotalRequestAmount!!.toDouble() < strMinWalletCashOut!!.toDouble()) {
                            DialogHelper.showAlertMessage(this@ActCashOut, "", getString(R.string.minimum_balance_required,strMinWalletCashOut))
                        } else {
                            if (strBankAccount != null && strBankAccount != "") {
                                // The summary task runs on the thread pool. Its onPreExecute
                                // disables the button until the reply is handled.
                                RequestCashOutSummary(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            } else {
                                DialogHelper.showAlertMessage(this@ActCashOut, "", getString(R.string.bank_acc_required))
                            }
                        }
                    }
                }
            }
        }

        (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.addTextChangedListener(object: TextWatcher {
            // matches() needs the whole text to fit one of these forms: "RM " followed only by
            // digits, or one digit with an optional leading dot. So "RM 250" passes, while "RM
            // 2.5" or "RM 2a" resets the field.
            var regex = "(RM \\d*|\\.?\\d)"
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                // Four characters is "RM " plus one digit. From that length the button turns green
                // with white text; below it, the button is grey.
                if ((findViewById(R.id.txtCashOut) as AppCompatEditText?)!!.length() >= 4) {
                    (findViewById(R.id.btnCashOut) as Button?)?.setBackgroundResource(R.drawable.button_green)
                    (findViewById(R.id.btnCashOut) as Button?)?.setTextColor(ContextCompat.getColor(this@ActCashOut, R.color.white))
                }
                else {
                    (findViewById(R.id.btnCashOut) as Button?)?.setBackgroundResource(R.drawable.button_dark_grey)
                    (findViewById(R.id.btnCashOut) as Button?)?.setTextColor(ContextCompat.getColor(this@ActCashOut, R.color.light_grey1))
                }

                    // The first typed character, before any prefix exists, is wrapped with the
                    // default_myr format and the cursor is set to index 4. setSelection throws if
                    // the new text is shorter than that. Each setText here calls this watcher
                    // again with the new text.
                    if (!charSequence.toString().contains("RM ") && (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.length() == 1) {
                    (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.setText(
                        getString(
                            R.string.default_myr,
                            charSequence.toString()
                        )
                    )
                    (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.setSelection(4)
                }
                else if (!charSequence.toString().matches(Regex(regex))) {
                    (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.setText(getString(R.string.default_myr2))
                    (findViewById(R.id.txtCashOut) as AppCompatEditText?)?.setSelection(3)
                }
            }
        })
    }

    /**
     * Copies the driver ID, bank details, minimum cash-out and balance from the ClsLogin
     * singleton. These are read again on every click and by both tasks.
     */
    private fun loadContent() {
        strDriverRECID = ClsLogin.getInstance()?.driverRECID
        strBankAccount = ClsLogin.getInstance()?.driverBankAccount
        strBankName = ClsLogin.getInstance()?.driverBankName
        strMinWalletCashOut = ClsLogin.getInstance()?.minWalletCashOut

        val walletBalance = ClsLogin.getInstance()?.walletBalance
        // A null balance leaves the field at its previous value and the label unchanged.
        walletBalance?.let {
            strWalletBalance = walletBalance
            (findViewById(R.id.txtEzWalletBalance) as TextView?)?.text = getString(R.string.credit_balance, walletBalance)
        }
    }

    /**
     * Public and posted to the UI thread, so it can be called from any thread to refresh the
     * displayed balance. A null result is ignored.
     */
    fun balanceCallBack(result: String?) {
        runOnUiThread {
            if (result != null) {
                strWalletBalance = result
                (findViewById(R.id.txtEzWalletBalance) as TextView?)?.text = getString(R.string.credit_balance, strWalletBalance)
            }
        }
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var blnReturn = false
        val i = item.itemId
        // The toolbar's up arrow acts like the back button, which also hides the keyboard.
        if (i == android.R.id.home) {
            onBackPressed()
            blnReturn = true
        } else {
            blnReturn = super.onOptionsItemSelected(item)
        }
        return blnReturn
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with LocaleHelper so resources resolve in the chosen locale from
        // the start.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Hides the keyboard that loadComponents forced open, using the content view's window
        // token.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<View>(android.R.id.content).windowToken, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses any open cash-out dialog, so it does not outlive the activity.
        if (alert != null) {
            alert!!.dismiss()
        }

        // Fields are cleared after the views go away. A task still holding the activity then sees
        // null service, amounts and bank data.
        global = null
        alert = null
        mapView = null
        iActCashOut = null
        clsCommonFunction = null
        clsWebService = null

        strDriverRECID = null
        strTotalRequestAmount = null
        strTotalTransferAmount = null
        strTotalCharge = null
        strBankName = null
        strBankAccount = null
        strWalletBalance = null
        strMinWalletCashOut = null
        strRequestDate = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun onPause() {
        super.onPause()
        // Saves the preferences that onCreate loaded.
        clsCommonFunction?.setSharedPreferences(this)
    }

    /**
     * First stage: asks the server for the fees on the typed amount. It holds the activity only
     * through a SoftReference, and every step that uses it checks get() for null.
     */
    private class RequestCashOutSummary internal constructor(activity: ActCashOut) : AsyncTask<Void, Void, ObjWebServiceReturn>() {

        internal var objReturn: ObjWebServiceReturn? = null
        /**
         * Sent as the cash-out type and passed to the dialog, so both show the same kind.
         */
        internal var strCashOutType = "CASHOUT"
        private val mActivityRef: SoftReference<ActCashOut>

        init {
            mActivityRef = SoftReference(activity)
        }

        override fun onPreExecute() {
            try {
                val activity = mActivityRef.get()
                if (activity != null){
                    (activity.findViewById<View>(R.id.btnCashOut) as Button?)?.isEnabled = false
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }

        }

        override fun doInBackground(vararg params: Void): ObjWebServiceReturn? {
            try {
                val activity = mActivityRef.get()
                if (activity != null){
                    // Any exception leaves objReturn null. onPostExecute then shows nothing and
                    // only enables the button again.
                    objReturn = activity.clsWebService?.taxiRequestCashOutSummary(activity.strDriverRECID, activity.strTotalRequestAmount, strCashOutType)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }

            return objReturn
        }

        override fun onPostExecute(objReturn: ObjWebServiceReturn?) {
            try {
                val activity = mActivityRef.get()
                if (activity != null){
                    if (objReturn != null) {
                        // A value1 of "1" means success. value3, value4 and value5 fill the
                        // transfer amount, charge and request date that RequestCashOut sends
                        // later.
                        if (objReturn.value1 == "1") {
                            // The "#.00" pattern shows two decimals, so 5 becomes "5.00". Below
                            // one there is no leading zero, so 0.5 becomes ".50".
                            val df = DecimalFormat("#.00")
                            activity.strTotalTransferAmount = objReturn.value3
                            activity.strTotalCharge = objReturn.value4
                            activity.strRequestDate = objReturn.value5
                            activity.alert = DialogHelper.showCashOutDialog(activity,activity.strBankAccount,activity.strBankName,df.format(activity.strTotalRequestAmount!!.toDouble()),activity.strTotalCharge,activity.strTotalTransferAmount, strCashOutType, activity.strRequestDate)

                            val btnConfirm = activity.alert?.findViewById<View>(R.id.btnConfirm) as Button?
                            btnConfirm?.setOnClickListener {
                                // hasRequested makes only the first confirm start RequestCashOut.
                                // Every tap still dismisses the dialog.
                                if(!activity.hasRequested){
                                    activity.hasRequested = true
                                    RequestCashOut(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                                }
                                activity.alert?.dismiss()
                            }
                        } else {
                            // value2 holds the server's error text. If it is null or empty, a
                            // generic message is shown.
                            val strError = objReturn.value2
                            if (strError != null && strError != "") {
                                DialogHelper.showAlertMessage(activity, "", strError)
                            } else {
                                DialogHelper.showAlertMessage(activity, "", activity.getString(R.string.unable_proceed))
                            }
                        }
                    }
                    // Runs for success, failure and a null reply, so the button is never left
                    // disabled after a finished summary.
                    val btnNext = activity.findViewById<View>(R.id.btnCashOut) as Button?
                    btnNext?.isEnabled = true
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity.findViewById<View>(android.R.id.content).windowToken, 0)
                }
            } catch (e: Exception) {
                // Errors are caught again here, so a failure while recovering does not escape
                // onPostExecute.
                try {
                    val activity = mActivityRef.get()
                    if (activity != null){
                        val btnNext = activity.findViewById<View>(R.id.btnCashOut) as Button?
                        btnNext?.isEnabled = true
                        FirebaseCrashlytics.getInstance().recordException(e)
                        Log.e(javaClass.name, "" + e.message)
                    }
                } catch (e1: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e1)
                    Log.e(javaClass.name, "" + e1.message)
                }

            }

        }
    }

    /**
     * Second stage: submits the cash-out with the values the summary stored on the activity.
     */
    private class RequestCashOut internal constructor(activity: ActCashOut) : AsyncTask<Void, Void, ObjWebServiceReturn>() {
        private var objReturn: ObjWebServiceReturn? = null
        private val mActivityRef: SoftReference<ActCashOut>

        init {
            mActivityRef = SoftReference(activity)
        }

        override fun doInBackground(vararg params: Void): ObjWebServiceReturn? {
            try {
                val activity = mActivityRef.get()
                if (activity != null){
                    // The literal "0" is passed as is, together with the amounts and bank details
                    // set earlier.
                    objReturn = activity.clsWebService?.taxiRequestCashOut(activity.strDriverRECID, activity.strTotalRequestAmount, activity.strTotalTransferAmount, activity.strTotalCharge, "0", activity.strBankName, activity.strBankAccount)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
            }

            return objReturn
        }

        override fun onPostExecute(objReturn: ObjWebServiceReturn?) {
            try {
                val activity = mActivityRef.get()
                if (activity != null){
                    if (objReturn != null) {
                        // On success, the confirmation dialog closes and a sent notice is shown.
                        if (objReturn.value1 == "1") {
                            activity.alert?.dismiss()
                            val mDialog = DialogHelper.showAlertMessage(activity, "", activity.getString(R.string.request_sent))
                            // The new balance is worked out locally as the old balance minus the
                            // requested amount, with two decimals. For example, 50.00 minus 20
                            // gives "30.00". The charge is not subtracted.
                            val formattedAmount = DecimalFormat("0.00").format(activity.strWalletBalance!!.toDouble() - activity.strTotalRequestAmount!!.toDouble())
                            activity.mapView?.updateEzWalletBalance(formattedAmount)
                            activity.iActCashOut?.balanceCallBack(formattedAmount)
                            val mBtnOk = mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            // The activity closes only when the user taps OK on the notice.
                            mBtnOk?.setOnClickListener {
                                mDialog.dismiss()
                                activity.finish()
                            }
                        } else {
                            val strError = objReturn.value2
                            if (strError != null && strError != "") {
                                DialogHelper.showAlertMessage(activity, "", strError)
                            } else {
                                DialogHelper.showAlertMessage(activity, "", activity.getString(R.string.unable_proceed))
                            }
                        }
                    }
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(activity.findViewById<View>(android.R.id.content).windowToken, 0)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.name, "" + e.message)
                // On any error, the confirmation dialog is dismissed so it is not left open.
                val activity = mActivityRef.get()
                if (activity != null){
                    activity.alert?.dismiss()
                }
            }

        }
    }
}
