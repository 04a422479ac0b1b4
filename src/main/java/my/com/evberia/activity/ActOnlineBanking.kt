/*
 * Top-up screen where a driver picks an online banking channel from a fixed grid. The choice,
 * together with driver details read from the ClsLogin singleton, is handed to ActCheckout.
 * onCreate fills the list and adapter first, then loads driver details, then attaches the click
 * listener. The listener indexes onlineBankingList by grid position, so the list must already be
 * filled when clicks arrive. The screen shows the credit balance as unlimited or as a formatted
 * amount, and an alert appears when the driver has no email.
 */
package my.com.evberia.activity

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.MenuItem
import android.widget.GridView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

import my.com.evberia.R
import my.com.evberia.adapter.OnlineBankingAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.obj.ObjOnlineBanking
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import my.com.evberia.tools.LocaleHelper

class ActOnlineBanking : AppCompatActivity() {

    /**
     * Set to this in onCreate and cleared in onDestroy; the !! uses below rely on onCreate having
     * set it.
     */
    private var mContext:Context? = null
    private var listAdapter : OnlineBankingAdapter? = null
    /**
     * Being lateinit, reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var onlineBankingList: ArrayList<ObjOnlineBanking>
    /**
     * Stays "0" when login has no balance; that value is both displayed and forwarded to checkout.
     */
    private var strCreditBalance:String = "0"
    private var strTaxiNo : String? = null
    private var strDriverRECID : String? = null
    private var strDriverName : String? = null
    private var strDriverEmail : String? = null
    private var strDriverMobileNo : String? = null
    /**
     * True only when the ClsLogin flag is exactly true.
     */
    private var blnIsUnlimitedCredit : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topup_online_banking)

        mContext = this

        onlineBankingList = arrayListOf<ObjOnlineBanking>()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        val myCustomTypeface: Typeface = CustomFontsLoader.getTypeface(mContext!!, 0)!!
        val customTFSpan = CustomTFSpan(myCustomTypeface)
        val builder = SpannableString(getString(R.string.bank_detail))
        builder.setSpan(customTFSpan, 0, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The toolbar is installed as the action bar first, so the title, background and up arrow
        // below apply to it.
        val toolbar: Toolbar = findViewById(R.id.toolbarOB)
        setSupportActionBar(toolbar)
        supportActionBar?.title = builder
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(mContext!!, R.color.black1)))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val currentLanguage = Locale.getDefault().toString()
        LocaleHelper.setLocale(mContext!!, currentLanguage)

        // Order matters: the adapter is filled before driver details and click handling are set
        // up.
        getOnlineBanking()
        loadDriverDetails()
        loadOnClick()
    }

    private fun loadOnClick() {
        val gridView = findViewById<GridView>(R.id.gridViewOB)
        // The position is used directly as an index into onlineBankingList, which relies on the
        // adapter listing items in the same order.
        gridView.setOnItemClickListener { _, _, position, _ ->
            val strSelectedOB = onlineBankingList.get(position).code

            // Some driver extras may be null, for example when ClsLogin has no instance, when the
            // email was empty or when the contact was blank; strPaymentChannel is always "OB".
            val intent = Intent(mContext, ActCheckout::class.java)
            intent.putExtra("strPaymentChannel", "OB")
            intent.putExtra("strOnlineBanking", strSelectedOB)
            intent.putExtra("strDriverRECID", strDriverRECID)
            intent.putExtra("strDriverName", strDriverName)
            intent.putExtra("strDriverEmail", strDriverEmail)
            intent.putExtra("strDriverMobileNo", strDriverMobileNo)
            intent.putExtra("strCreditBalance", strCreditBalance)
            intent.putExtra("strTaxiNo", strTaxiNo)
            intent.putExtra("blnIsUnlimitedCredit", blnIsUnlimitedCredit)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * Each value is read from ClsLogin.getInstance() again, and a null instance yields null
     * fields. Any exception is recorded to Crashlytics and logcat, leaving later fields unset.
     */
    private fun loadDriverDetails(){
        try{
            strTaxiNo = ClsLogin.getInstance()?.taxiNo
            strDriverRECID = ClsLogin.getInstance()?.driverRECID
            strDriverName = ClsLogin.getInstance()?.driverName

            // No login or a null flag counts as limited credit.
            blnIsUnlimitedCredit = ClsLogin.getInstance()?.isUnlimitedBalance == true

            if(blnIsUnlimitedCredit){
                findViewById<TextView>(R.id.txtCreditBalance)?.text = getString(R.string.unlimited)
            }else {
                // Example: a creditBalance of "25.00" is stored in strCreditBalance and shown
                // through the credit_balance format; a null balance shows the default "0" instead.
                if(ClsLogin.getInstance()?.creditBalance != null ) {
                    strCreditBalance = ClsLogin.getInstance()?.creditBalance!!
                    findViewById<TextView>(R.id.txtCreditBalance)?.text = getString(R.string.credit_balance, strCreditBalance)
                }else{
                    findViewById<TextView>(R.id.txtCreditBalance)?.text = getString(R.string.credit_balance, strCreditBalance)
                }
            }

            // A null or empty email only shows an alert; the screen stays open and strDriverEmail
            // remains null.
            if(ClsLogin.getInstance()?.driverEmail == null || ClsLogin.getInstance()?.driverEmail == ""){
                DialogHelper.showAlertMessage(this, getString(R.string.alert), getString(R.string.set_email))
            }else{
                strDriverEmail = ClsLogin.getInstance()?.driverEmail
            }

            // The contact is copied only when it is non-null and non-empty.
            if(ClsLogin.getInstance()?.driverContact != null && ClsLogin.getInstance()?.driverContact != ""){
                strDriverMobileNo = ClsLogin.getInstance()?.driverContact
            }

        } catch (ce: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ce)
            Log.e(javaClass.name, "" + ce.message)
        }
    }

    /**
     * Builds a fixed list of eight entries, each with a drawable, the code later sent as
     * strOnlineBanking, and a display name.
     */
    private fun getOnlineBanking () {
        onlineBankingList.add(ObjOnlineBanking(R.drawable.maybank, "maybank2u", "Maybank2u"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.cimb, "cimb", "CIMB Clicks"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.bankislam, "bankislam", "Bank Islam"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.rhb, "rhb", "RHB Now"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.ambank, "amb", "AmBank"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.hongleong, "hlb", "Hong Leong Connect"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.affin, "affin-EPG", "Affin Bank"))
        onlineBankingList.add(ObjOnlineBanking(R.drawable.pbe, "publicbank", "Public Bank"))

        listAdapter = OnlineBankingAdapter(onlineBankingList)
        val gridView = findViewById<GridView>(R.id.gridViewOB)
        gridView.adapter = listAdapter
    }

    /**
     * The up arrow calls finish(), which applies the fade transition.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item);
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * The fade pair is applied after super.finish() so that it affects this exit.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    /**
     * Clears references after super.onDestroy(); the gc calls are only requests to the runtime.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext = null
        strTaxiNo = null
        strDriverRECID = null
        strDriverName = null
        strDriverEmail = null
        strDriverMobileNo = null

        listAdapter = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
