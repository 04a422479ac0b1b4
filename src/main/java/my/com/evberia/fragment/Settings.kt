/*
 * Runs the settings screen inside MapsActivity. It takes over the shared toolbar and drawer, fills
 * a driver summary header from the local profile database and the ClsLogin singleton, shows a
 * banner ad, and hosts a ViewPager of settings pages with icon tabs. onCreateView inflates the
 * layout, records the screen name in Global and sets up the toolbar. onViewCreated then fills the
 * header and builds the ad, and after a 250 ms delay swaps the progress panel for the driver image
 * and builds the pager. The banner is destroyed with the view, and the other cached fields are
 * cleared in onDestroy.
 */
package my.com.evberia.fragment

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics

import android.content.Context

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.SettingsAdapter
import my.com.evberia.cls.ClsDatabaseHandler
import my.com.evberia.cls.ClsLogin
import my.com.evberia.listener.LanguageListener

class Settings : Fragment() {
    private var mContext: Context? = null
    private var global: Global? = null
    private var layout: RelativeLayout? = null
    private var bannerAdView: AdView? = null

    private var strDriverName: String? = null
    private var strTaxiNo: String? = null
    private var strCarType: String? = null
    private var strContact: String? = null
    private var strBankAccount: String? = null
    private var strEmail: String? = null
    private var strQPoint: String? = null

    private var bmpDriverImg: Bitmap? = null
    private var bmpDriverImgRound: Bitmap? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root_view = inflater.inflate(R.layout.fragment_settings, container, false)

        mContext = activity
        // The cast assumes the application object is a Global; any other application type throws
        // ClassCastException here.
        global = activity?.applicationContext as Global
        // The same name is set again in onResume, so returning to this fragment records it again.
        global?.setCurrentActivityClass("Settings")

        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled =
            false
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.syncState()

        // Kept in a field because loadAds, which runs later from onViewCreated, adds the banner to
        // this layout.
        layout = root_view.findViewById(R.id.adsLayout)

        loadToolBar()

        return root_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Runs here rather than in onCreateView because loadDriverDetails looks up views through
        // requireView(), which needs the view to be set.
        loadDriverDetails()

        loadAds()

        // The delayed block can run after the view is gone; the getView() check returns early
        // then, since requireView() would throw IllegalStateException.
        Handler().postDelayed({
            if (getView() == null) return@postDelayed
            (requireView().findViewById<ImageView>(R.id.imgDriver))?.visibility = View.VISIBLE
            (requireView().findViewById<LinearLayout>(R.id.pnlProgressbarSettings))?.visibility =
                View.GONE

            loadTaxiProductType()
        }, 250)
    }

    private fun loadAds() {

        // Takes the first configured key whose counterNo equals "12"; when none matches,
        // googleAdskey is null and the banner is hidden below.
        val googleAdskey = global?.googleAdsKeys?.firstOrNull { it.counterNo == "12" }

        val adView = AdView(mContext)
        // Stored so that onDestroyView can destroy this banner.
        bannerAdView = adView
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = googleAdskey?.key

        layout?.addView(adView)

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Load failures are only logged, to Crashlytics and logcat; the banner stays in
                // the layout with its current visibility.
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e("Settings", "adError.message " + adError.message)
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
            }
        }

        // A missing key or a null status hides the banner. A hidden banner
        // still gets the loadAd request below.
        if (googleAdskey?.status == true) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }


        val adRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)
    }

    fun loadToolBar() {
        val mTopToolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val mTitle = mTopToolbar?.findViewById<TextView>(R.id.toolbar_title)

        // Forces the toolbar to full width; if the toolbar or its layoutParams is null, nothing
        // changes.
        val layoutParams = mTopToolbar?.layoutParams
        layoutParams?.width = ActionBar.LayoutParams.MATCH_PARENT
        mTopToolbar?.layoutParams = layoutParams

        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(mTopToolbar)

            mTitle?.visibility = View.VISIBLE
            mTitle?.text = getString(R.string.setting)

            (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(
                ColorDrawable(
                    ContextCompat.getColor(
                        (activity as Context),
                        R.color.black1
                    )
                )
            )

            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

            // Locking the drawer closed stops the side menu from being swiped open on this screen;
            // with the drawer indicator disabled in onCreateView, the toolbar shows the up arrow
            // instead.
            val mDrawerLayout =
                (activity)?.findViewById<DrawerLayout>(R.id.drawer_layout)
            mDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            setHasOptionsMenu(false)
        }
    }


    private fun loadDriverDetails() {
        if (activity != null) {

            val db = ClsDatabaseHandler((activity as Context))
            val profileEntity = db.profile
            db.close()

            strEmail = ClsLogin.instance?.driverEmail
            strContact = ClsLogin.instance?.driverContact
            strBankAccount = ClsLogin.instance?.driverBankAccount

            strQPoint = profileEntity.rewardPoint
            if (strQPoint != null)
                strQPoint = (strQPoint!!.toDouble().toInt()).toString()

            requireView().findViewById<TextView>(R.id.lblDriverName)?.text =
                profileEntity.driverName
            requireView().findViewById<TextView>(R.id.lblCarType)?.text =
                profileEntity.taxiModel
            requireView().findViewById<TextView>(R.id.lblTaxiNo)?.text =
                profileEntity.taxiNo
            requireView().findViewById<TextView>(R.id.txtQPoint)?.text =
                strQPoint

            // set logged in driver details

            val driverImageBitmap = ClsLogin.instance?.driverImgBitmap

            // Without a cached bitmap, imgDriver keeps the image its layout gives it.
            if (driverImageBitmap != null) {
                requireView().findViewById<ImageView>(R.id.imgDriver)
                    ?.setImageBitmap(driverImageBitmap)
            }
        }
    }

    private fun loadTaxiProductType() {
        val arrTaxiProductType = ArrayList<String?>()

        var sProdType = ClsLogin.instance?.taxiProductType
        var changeString = ""

        // Splits on ", " from the left. For "A, B, C" the loop adds "A", then "B". "C" has no
        // following ", ", so it stays in sProdType and the loop breaks.
        if (sProdType != null) {
            while (true) {
                if (sProdType!!.contains(", ")) {
                    changeString = sProdType.substring(0, sProdType.indexOf(", "))
                    sProdType = sProdType.substring(sProdType.indexOf(", ") + 2)

                    arrTaxiProductType.add(changeString)
                } else {
                    break
                }
            }
        }

        // load three view pages
        recreatePagerCurrentItem(0)
    }


    override fun onResume() {
        super.onResume()

        // Re-records the screen name each time the fragment resumes, after other screens may have
        // set their own.
        global?.setCurrentActivityClass("Settings")
    }

    /**
     * Rebuilds the pager from scratch with a new SettingsAdapter on the child fragment manager,
     * then selects the page at currentItemCount.
     */
    fun recreatePagerCurrentItem(currentItemCount: Int) {
        if (activity != null) {
            val shadowView = requireView().findViewById<View>(R.id.shadow_view)

            // Raises the shadow view above its siblings in the same parent so it draws on top.
            shadowView?.bringToFront()

            val adapter = SettingsAdapter(childFragmentManager)
            requireView().findViewById<ViewPager>(R.id.pager).adapter = adapter
            requireView().findViewById<ViewPager>(R.id.pager).currentItem = currentItemCount
            // setupWithViewPager rebuilds tabDots' tabs from the adapter's pages, so the icons
            // below must be set after this call.
            requireView().findViewById<TabLayout>(R.id.tabDots).setupWithViewPager(
                requireView().findViewById(R.id.pager)
            )

            val tabs = intArrayOf(
                R.drawable.evberia_setting_menu,
                R.drawable.evberia_setting_service,
                R.drawable.evberia_setting
            )

            // Icons are assigned by tab index. getTabAt returns null past the last tab, and ?.
            // then skips that icon.
            for (i in 0 until tabs.size) {
                val tab = requireView().findViewById<TabLayout>(R.id.tabDots).getTabAt(i)
                tab?.setIcon(tabs[i])
            }
        }
    }

    override fun onDestroyView() {
        // The AdView is destroyed together with the view and the field is cleared, so a new view
        // gets a fresh banner from loadAds.
        bannerAdView?.destroy()
        bannerAdView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clears the shared LanguageListener instance when this fragment is destroyed.
        LanguageListener.instance = null

        // Drops the cached context, Global reference, strings and bitmaps held by this fragment.
        mContext = null
        global = null
        strDriverName = null
        strTaxiNo = null
        strCarType = null
        strContact = null
        strBankAccount = null
        strEmail = null
        strQPoint = null
        bmpDriverImg = null
        bmpDriverImgRound = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }
}
