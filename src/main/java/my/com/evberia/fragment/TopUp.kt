/*
 * Shows the top-up screen inside MapsActivity and sends the driver to a payment screen.
 * onCreateView builds the toolbar, locks the drawer and hands the fragment to the Global
 * application object, which onResume repeats. onViewCreated then copies the logged-in driver's
 * details from ClsLogin into fields, wires the payment buttons that pass those fields on, and
 * loads a banner ad. The balance shown and the strCreditBalance field are refreshed from ClsLogin
 * in onStart and from balanceCallBack. onDestroy clears the stored details.
 */
package my.com.evberia.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActCheckout
import my.com.evberia.activity.ActOnlineBanking
import my.com.evberia.activity.IActCashOut
import my.com.evberia.activity.MapsActivity
import my.com.evberia.cls.ClsLogin
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

/**
 * As an IActCashOut, the fragment takes balance updates through balanceCallBack.
 */
class TopUp : Fragment(), IActCashOut {

    private var mContext: Context? = null
    /**
     * Starts at "0" so the label and the checkout extra have a value when ClsLogin holds no
     * balance.
     */
    private var strCreditBalance = "0"
    private var strDriverName: String? = null
    private var strDriverMobileNo: String? = null
    private var strDriverRECID: String? = null
    private var strDriverEmail: String? = null
    private var strTaxiNo: String? = null
    private var blnIsUnlimitedCredit = false
    private var layoutAds: RelativeLayout? = null
    private var global: Global? = null

    @SuppressLint("RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_topup, container, false)

        mContext = activity
        // The cast requires the application class to be Global; the fragment is stored there so
        // balanceCallBack can be reached later.
        global = activity?.applicationContext as Global
        global?.let {
            it.currentActivityClass = "TopUp"
            it.setTopUp(this)
        }

        // Hide the drawer indicator so the up arrow shows instead
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled = false
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.syncState()

        //Sets toolbar with full width
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val params = toolbar?.layoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params

        activity?.let {
            // Font index 0 is styled onto the title through a span; the !! requires the loader to
            // return a typeface.
            val typeface: Typeface = CustomFontsLoader.getTypeface(it, 0)!!
            val customTF = CustomTFSpan(typeface)
            val ss1 = SpannableString(getString(R.string.topup))
            ss1.setSpan(customTF, 0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            // The spanned title is only used above JELLY_BEAN_MR1; older versions get the plain
            // string.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1){
                (activity as AppCompatActivity).supportActionBar?.title = ss1
            }
            else{
                (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.topup)
            }
            (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(it, R.color.black1)))
            if ((activity as AppCompatActivity).supportActionBar != null) {
                (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
                (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
                (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)
            }
        }


        //Lock drawer
        activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
            ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        //Initialize views
        layoutAds = view.findViewById(R.id.layoutAds)

        setHasOptionsMenu(true)
        return view
    }

    /**
     * Order matters: loadDriverDetails fills the fields that the button handlers read, and each
     * step uses requireView, which only works once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadDriverDetails()
        proceedPaymentMethod()
        loadAds()
    }

    private fun loadAds() {
        // Only the first key with counterNo "13" is used. Without a matching entry no ad is
        // loaded, and a null status hides the banner.
        val googleAdsKey = global?.googleAdsKeys?.firstOrNull { it.counterNo == "13" } ?: return

        // mContext was set from the activity in onCreateView, so it is non-null here unless that
        // failed.
        val adView = AdView(mContext!!)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = googleAdsKey.key
        layoutAds?.addView(adView)
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e("ActTop", "adError.message " + adError.message)
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
            }
        }
        // status is compared with true, so only an explicit true shows the banner; false or null
        // gives GONE.
        if (googleAdsKey.status == true){
            adView.visibility = View.VISIBLE
        }
        else{
            adView.visibility = View.GONE
        }
        // The ad is requested even when the banner is hidden.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Copies driver details from the ClsLogin singleton into fields and sets the balance label.
     * Any exception is logged and swallowed, which can leave later fields unset.
     */
    private fun loadDriverDetails() {
        try {
            strTaxiNo = ClsLogin.getInstance()?.taxiNo
            strDriverRECID = ClsLogin.getInstance()?.driverRECID
            strDriverName = ClsLogin.getInstance()?.driverName
            // No login or a null flag counts as limited credit.
            blnIsUnlimitedCredit = ClsLogin.getInstance()?.isUnlimitedBalance == true

            // With unlimited credit the label reads "unlimited" and strCreditBalance keeps its
            // current value.
            if (blnIsUnlimitedCredit) {
                val txtCreditBalance = requireView().findViewById<TextView>(R.id.txtCreditBalance)
                txtCreditBalance?.text = getString(R.string.unlimited)
            } else {
                // A null balance keeps the current strCreditBalance, which is "0" on first load,
                // so the label still shows a number.
                if (ClsLogin.getInstance()?.creditBalance != null) {
                    strCreditBalance = ClsLogin.getInstance()?.creditBalance!!
                    val txtCreditBalance =
                        requireView().findViewById<TextView>(R.id.txtCreditBalance)
                    txtCreditBalance?.text = getString(R.string.credit_balance, strCreditBalance)
                } else {
                    val txtCreditBalance =
                        requireView().findViewById<TextView>(R.id.txtCreditBalance)
                    txtCreditBalance?.text = getString(R.string.credit_balance, strCreditBalance)
                }
            }

            if (ClsLogin.getInstance()?.driverEmail != null) {
                strDriverEmail = ClsLogin.getInstance()?.driverEmail
            } else if (ClsLogin.getInstance()?.driverEmail != "") {
                strDriverEmail = ClsLogin.getInstance()?.driverEmail
            }
            if (ClsLogin.getInstance()?.driverContact != null) {
                strDriverMobileNo = ClsLogin.getInstance()?.driverContact
            } else if (ClsLogin.getInstance()?.driverContact != "") return

        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            Log.e(javaClass.name, "" + e.message)
        }
    }

    /**
     * Cash and card go through openCheckoutAct with channels "Cash" and "CC" and an empty
     * online-banking value. Online banking opens ActOnlineBanking with no extras.
     */
    private fun proceedPaymentMethod() {
        val imgCash = requireView().findViewById<ImageButton>(R.id.imgCash)
        imgCash?.setOnClickListener {
            openCheckoutAct("Cash", "")

        }

        val imgCreditCard = requireView().findViewById<ImageButton>(R.id.imgCreditCard)
        imgCreditCard?.setOnClickListener {
            openCheckoutAct("CC", "")
        }

        val imgOnlineBanking = requireView().findViewById<ImageButton>(R.id.imgOnlineBanking)
        imgOnlineBanking?.setOnClickListener {
            val intent = Intent(mContext, ActOnlineBanking::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reads the fields when the button is clicked, so ActCheckout gets whatever loadDriverDetails,
     * onStart or balanceCallBack last stored.
     */
    private fun openCheckoutAct(
        strPaymentChannel: String,
        strOnlineBanking: String
    ) {
        val intent = Intent(mContext, ActCheckout::class.java).apply {
            putExtra("strPaymentChannel", strPaymentChannel)
            putExtra("strOnlineBanking", strOnlineBanking)
            putExtra("strDriverRECID", strDriverRECID)
            putExtra("strDriverName", strDriverName)
            putExtra("strDriverEmail", strDriverEmail)
            putExtra("strDriverMobileNo", strDriverMobileNo)
            putExtra("strCreditBalance", strCreditBalance)
            putExtra("strTaxiNo", strTaxiNo)
            putExtra("blnIsUnlimitedCredit", blnIsUnlimitedCredit)
        }
        // With FLAG_ACTIVITY_NEW_TASK the checkout is started as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    override fun balanceCallBack(strCallBackBalance: String?) {
        activity?.let {
            // The update is posted to the UI thread, so the caller may run on any thread. If the
            // fragment has no activity, the update is dropped, and so is the text once its view is
            // gone. A null balance keeps the last shown value.
            it.runOnUiThread {
                if (strCallBackBalance != null) {
                    strCreditBalance = strCallBackBalance
                    val txtCreditBalance =
                        view?.findViewById<TextView>(R.id.txtCreditBalance)
                    txtCreditBalance?.text = getString(R.string.credit_balance, strCreditBalance)
                }
            }
        }
    }

    /**
     * Runs after onViewCreated each time the fragment becomes visible. The label is only rewritten
     * when ClsLogin has a balance that differs from the stored one. For example, stored "0" and
     * login "25.00" gives field and label "25.00", while equal values leave both alone.
     */
    override fun onStart() {
        super.onStart()
        if(ClsLogin.getInstance() != null) {
            val creditBalance = ClsLogin.getInstance()?.creditBalance
            if (creditBalance != null && strCreditBalance != creditBalance) {
                strCreditBalance = creditBalance
                // requireView works here because onStart follows onCreateView.
                val txtCreditBalance = requireView().findViewById<TextView>(R.id.txtCreditBalance)
                txtCreditBalance?.text = getString(R.string.credit_balance, creditBalance)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registering again on resume makes this fragment Global's current target after returning
        // from checkout or online banking.
        global?.setCurrentActivityClass("TopUp")
        global?.setTopUp(this)
    }

    /**
     * Drops the context, the Global reference and the driver details once the fragment is
     * destroyed, then asks the runtime for finalization and garbage collection.
     */
    override fun onDestroy() {
        super.onDestroy()
        //release references held by this fragment
        mContext = null
        global = null
        strTaxiNo = null
        strDriverRECID = null
        strDriverName = null
        strDriverEmail = null
        strDriverMobileNo = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    companion object {
        /**
         * Creates a new instance of this fragment.
         *
         * @return A new instance of fragment TopUp.
         */
        @JvmStatic
        fun newInstance() =
            TopUp().apply {
                // Arguments are an empty Bundle, since the fragment reads its data from ClsLogin
                // instead.
                arguments = Bundle()
            }
    }
}
