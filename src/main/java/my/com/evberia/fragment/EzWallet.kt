/*
 * Shows the wallet balance inside the host MapsActivity, with buttons that open the top-up and
 * cash-out screens, a toolbar icon that opens wallet history, and a banner ad. onCreateView
 * inflates the layout, registers this fragment with the application-wide Global object, and takes
 * over the shared toolbar and drawer. onViewCreated then wires the clicks, fills in the balance
 * and adds the ad. The balance comes from ClsLogin.instance and is cached in strWalletBalance,
 * which onStart compares against and balanceCallBack overwrites. onDestroy unregisters the
 * fragment from Global and clears its references.
 */
package my.com.evberia.fragment

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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
import my.com.evberia.activity.ActCashOut
import my.com.evberia.activity.ActTopUp
import my.com.evberia.activity.ActWalletHistory
import my.com.evberia.activity.IActCashOut
import my.com.evberia.activity.MapsActivity
import my.com.evberia.cls.ClsLogin
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

/**
 * Global receives this instance through setEzWallet, and IActCashOut's balanceCallBack is the way
 * a new balance string reaches the screen.
 */
class EzWallet : Fragment(), IActCashOut {
    private var mContext: Context? = null
    private var global:Global?=null
    /**
     * Starts at "0" until a real balance is read, so onStart redraws whenever ClsLogin holds any
     * other value; onDestroy sets it to null.
     */
    private var strWalletBalance:String?="0"

    private var layout: RelativeLayout? = null
    /**
     * Kept so onDestroyView can destroy the banner created in loadAds.
     */
    private var adView: AdView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ezwallet, container, false)
        mContext = activity
        global = activity?.applicationContext as Global

        // onResume repeats this and setEzWallet, so the fragment is registered again each time it
        // comes back to the foreground.
        global?.currentActivityClass = "EzWallet"
        global?.setEzWallet(this)

        //<editor-fold desc="Toolbar">
        val drawerToggle = (activity as MapsActivity).clsCommonFunction?.drawerToggle
        // With the drawer indicator off, syncState shows the up arrow instead of the drawer icon;
        // the drawer is also locked closed further down.
        drawerToggle?.isDrawerIndicatorEnabled = false //disable the drawer indicator
        (activity as MapsActivity).clsCommonFunction?.let {
            it.drawerToggle?.syncState() //display back button icon
        }

        // The toolbar is looked up in the host activity's layout, not in this fragment's view, so
        // these changes affect the activity's shared toolbar.
        val toolbar: Toolbar? = activity?.findViewById<View>(R.id.toolbar) as Toolbar?

        //set toolbar to full screen
        val params = toolbar?.layoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params

        // loadAds adds the AdView into this container; if the lookup returns null, the banner is
        // created but never attached.
        layout = view?.findViewById(R.id.layoutEzWallet)
        //</editor-fold>

        //<editor-fold desc="Title/home button">
        if (activity != null) {
            val boldTypeface =
                CustomFontsLoader.getTypeface(
                    mContext as Context,
                    0
                )
            // The span covers the whole title, from 0 to its length; the !! throws here if the
            // loader returns no typeface.
            val font = CustomTFSpan(boldTypeface!!)
            val mytitle = getString(R.string.ezwallet)
            val s = SpannableString(mytitle)
            s.setSpan(font, 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.title = s

            //change color
            val colorDrawable =
                ColorDrawable(ContextCompat.getColor(mContext as Context, R.color.black1))
            (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(
                colorDrawable
            )
            (activity as AppCompatActivity).supportActionBar
                ?.setDisplayHomeAsUpEnabled(true)
            val drawer =
                activity?.findViewById<View>(R.id.drawer_layout) as DrawerLayout
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            // Without this, onCreateOptionsMenu is never called and the history icon never
            // appears.
            setHasOptionsMenu(true)
        }
        //</editor-fold>
        return view
    }

    /**
     * The order matters only for loadAds, which needs the layout field set in onCreateView;
     * loadClickEvents and loadContent use requireView(), which is valid once onCreateView has
     * returned a view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadClickEvents()
        loadContent()
        loadAds()


    }

    private fun loadAds() {
        // Takes the first key whose counterNo is "2"; if none matches, adsKey is null, so the unit
        // id is null and the banner is set to GONE below.
        val adsKey = global?.googleAdsKeys?.firstOrNull { g -> g.counterNo == "2" }
        val mAdView = AdView(mContext)
        adView = mAdView
        mAdView.adSize = AdSize.SMART_BANNER
        mAdView.adUnitId = adsKey?.key

        val rl = layout
        rl?.addView(mAdView)

        // Only load failures are acted on: the message goes to the Crashlytics log and to logcat,
        // and the other callbacks are empty.
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {}
            override fun onAdClosed() {}
            override fun onAdFailedToLoad(adError: LoadAdError) {
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e("EZWALLET", "adError.message ${adError.message}")
            }

            override fun onAdOpened() {}
            override fun onAdClicked() {}
        }
        // A status of false or a missing key hides the banner, but the ad request below is still
        // made in every case.
        if (adsKey?.status == true){
            mAdView.visibility = View.VISIBLE
        }else{
            mAdView.visibility = View.GONE
        }
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun loadClickEvents() {
        // Each button pairs the walletTop view and itself with the transition names
        // "walletBalance" and "TopUp" or "CashOut"; the shared-element animation works only if the
        // started activity uses the same names.
        val btnTopUp = requireView().findViewById<Button>(R.id.btnTopup)
        btnTopUp?.setOnClickListener {
            val myintent = Intent(activity, ActTopUp::class.java)
            // Scene transitions need API 21 (Lollipop), so older devices start the activity
            // without options.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val walletBalance =
                    android.util.Pair(
                        requireView().findViewById<View>(R.id.walletTop), "walletBalance"
                    )
                val TopUp =
                    android.util.Pair(requireView().findViewById<View>(R.id.btnTopup), "TopUp")
                val options =
                    ActivityOptions.makeSceneTransitionAnimation(
                        activity as Activity,
                        walletBalance,
                        TopUp
                    )

                startActivity(myintent, options.toBundle())
            } else {
                startActivity(myintent)
            }
        }

        val btnCashOut = requireView().findViewById<Button>(R.id.btnCashOut)
        btnCashOut?.setOnClickListener {
            val myintent = Intent(mContext, ActCashOut::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val walletBalance =
                    android.util.Pair(
                        requireView().findViewById<View>(R.id.walletTop), "walletBalance"
                    )
                val CashOut =
                    android.util.Pair(requireView().findViewById<View>(R.id.btnCashOut), "CashOut")
                val options =
                    ActivityOptions.makeSceneTransitionAnimation(
                        activity as Activity,
                        walletBalance,
                        CashOut
                    )
                startActivity(myintent, options.toBundle())
            } else {
                startActivity(myintent)
            }
        }
    }

    private fun loadContent(){
        // When ClsLogin has no instance or no balance, the text is left as inflated and
        // strWalletBalance stays "0".
        val walletBalance = ClsLogin.instance?.walletBalance
        walletBalance?.let{
            strWalletBalance = it
            requireView().findViewById<TextView>(R.id.txtEzWalletBalance)?.text =  getString(R.string.credit_balance, it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        var scaledBitmap: Bitmap? = null
        var historyIcon: Drawable? = null
        if (activity != null) {
            // The toolbar icon size is the pixel value for 24 dp, and the !! below throws if
            // clsCommonFunction is null.
            val toolbarIconSize = (activity as MapsActivity).clsCommonFunction?.convertDpToPixel(
                activity as Context, 24
            )
            val historyDrawable =
                ContextCompat.getDrawable(activity as Context, R.drawable.history)

            // The cast assumes R.drawable.history is a BitmapDrawable; a vector or other drawable
            // type would throw here.
            val b = (historyDrawable as BitmapDrawable).bitmap
            scaledBitmap = Bitmap.createScaledBitmap(b, toolbarIconSize!!, toolbarIconSize, true)
            historyIcon = BitmapDrawable(resources, scaledBitmap)
            // This method inflates nothing, so getItem(0) requires the menu to already hold at
            // least one item.
            menu.getItem(0).isVisible = true
            menu.getItem(0).icon = historyIcon
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Any other item id returns false so the activity or other fragments can handle it.
        return if (id == R.id.action_calendar) {
            val myintent = Intent(activity, ActWalletHistory::class.java)
            startActivity(myintent)
            true
        } else false
    }

    /**
     * This runs again when returning from top-up or cash-out. For example, if strWalletBalance is
     * "10.00" and ClsLogin now holds "25.00", the text is redrawn and the cache updated; if the
     * two are equal, nothing changes.
     */
    override fun onStart() {
        super.onStart()
        val walletBalance = ClsLogin.instance?.walletBalance
        walletBalance?.let {
            if (it != strWalletBalance){
                strWalletBalance = it
                requireView().findViewById<TextView>(R.id.txtEzWalletBalance)?.text =  getString(R.string.credit_balance, it)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        global?.setEzWallet(this)
        global?.currentActivityClass = "EzWallet"

    }

    /**
     * The ad is destroyed before the view goes away, and the field is cleared so the fragment does
     * not keep the view it was attached to.
     */
    override fun onDestroyView() {
        adView?.destroy()
        adView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Global stops pointing at this fragment, so it no longer holds a destroyed instance.
        global?.setEzWallet(null)
        mContext = null
        global = null
        strWalletBalance = null

        // These calls only ask the runtime to run finalization and garbage collection; it may do
        // so later or not at all.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    override fun balanceCallBack(result: String?) {
        // The callback may arrive off the main thread, so the text update is posted to the UI
        // thread; if the fragment is no longer attached, activity is null and the result
        // is dropped, and so is the text once its view is gone.
        activity?.runOnUiThread {
            result?.let{
                strWalletBalance = result
                view?.findViewById<TextView>(R.id.txtEzWalletBalance)?.text =  getString(R.string.credit_balance, strWalletBalance)
            }
        }
    }

}
