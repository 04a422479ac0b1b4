/*
 * Shows a driver's referral statistics inside a host activity that supplies the toolbar, drawer
 * and web service. onCreateView styles the activity's toolbar, locks its drawer and finds the ads
 * container. onViewCreated then fills the description, wires the info icon, matches row heights,
 * adds a banner ad and hides the scroll content. A quarter second later a background task fetches
 * the logged-in driver's referral detail and, back on the main thread, either fills the figures or
 * switches to a restyled description layout before revealing the scroll view. The fragment's
 * global and context fields are set in onCreateView and nulled in onDestroy, and the task reaches
 * the fragment only through a weak reference.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.activity.WebViewActivity
import my.com.evberia.cls.ClsLogin
import my.com.evberia.model.GoogleAdsKey
import my.com.evberia.obj.ObjReferralDetail
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class Referral : Fragment() {
    /**
     * Application object cast from the activity's application context; loadAds reads the ad keys
     * from it, and onDestroy nulls it.
     */
    private var global: Global? = null
    /**
     * Host activity held as a Context; loadAds and the fade-in animations in onPostExecute use it
     * with !!, so they throw if it has not been set yet or has already been cleared.
     */
    private var mContext: Context? = null
    /**
     * Ads container with id adsLayout; if the inflated layout lacks it, loadAds still builds the
     * banner but never attaches it.
     */
    private var layout: RelativeLayout? = null

    /**
     * Runs before onViewCreated, so global, mContext and layout are ready when loadAds and the
     * task read them; the activity!! calls throw if the fragment is detached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_referral, container, false)

        mContext = activity
        // Throws ClassCastException if the application object is not Global.
        global = activity!!.applicationContext as Global
        global!!.currentActivityClass = "Referral"

        // The toolbar belongs to the host activity's layout, not this fragment's, so its width is
        // forced to MATCH_PARENT before it becomes the action bar.
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val layoutParams = toolbar?.layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = layoutParams

        val fontsLoader = CustomFontsLoader
        // Typeface index 0 from the loader; font!! throws if the loader returns null.
        val font = fontsLoader.getTypeface(activity!!, 0)
        val testFont = CustomTFSpan(font!!)

        val mSpannableHeaderText: CharSequence = getString(R.string.referral)
        val spannableString = SpannableString(mSpannableHeaderText)
        // The span runs from 0 to the full length, so every character of the title uses the loaded
        // typeface.
        spannableString.setSpan(testFont, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        val supportActionBar = (activity as AppCompatActivity).supportActionBar
        supportActionBar?.title = spannableString

        // A null action bar skips only the background; the title call above is already null-safe.
        if (supportActionBar != null) {
            val colorDrawable = ColorDrawable(ContextCompat.getColor(activity!!, R.color.black1))
            supportActionBar.setBackgroundDrawable(colorDrawable)
        }

        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // disable (lock) the drawer swipe effect
        val drawer = activity?.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        val window = activity?.window
        // ADJUST_RESIZE makes the window shrink for the soft keyboard rather than sit under it.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        layout = view?.findViewById(R.id.adsLayout)
        setHasOptionsMenu(false)

        return view
    }

    /**
     * requireView only works from here on, so every loader that looks up views by id runs in this
     * callback, and only after the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadComponent()
        loadClickEvents()
        loadLayoutChangeListener()
        loadAds()

        // Stays hidden until onPostExecute reveals it; when the fetch yields null, onPostExecute
        // returns early and the content stays hidden.
        requireView().findViewById<NestedScrollView>(R.id.nestedSV).visibility = View.GONE

        // Handler() binds to the current thread's looper, the main thread here, so execute runs
        // 250 ms later on that thread; the posted lambda holds the fragment strongly until then.
        Handler().postDelayed({
            RequestDriverReferralDetail(this@Referral).execute()
        }, 250)
    }

    /**
     * Uses the first key whose counterNo is "10". The key's status decides visibility; without
     * such a key, or with a null status, the banner is hidden.
     */
    private fun loadAds() {
        // Example: keys with counterNo "3", "10", "10" pick the second element, because the loop
        // breaks on the first match.
        var googleAdsKey: GoogleAdsKey? = null

        val googleAdsKeys = global?.googleAdsKeys
        if (googleAdsKeys != null) {
            for (i in googleAdsKeys) {
                if (i.counterNo == "10") {
                    googleAdsKey = i
                    break
                }
            }
        }

        // The banner is created, attached and asked to load even when it will be hidden below.
        val adView = AdView(mContext!!)
        adView.adSize = AdSize.SMART_BANNER
        // With no matching key, adUnitId is set to null.
        adView.adUnitId = googleAdsKey?.key
        layout?.addView(adView)

        adView.adListener =
            object : AdListener() {
                override fun onAdClicked() {
                }
                override fun onAdClosed() {
                }
                // Failures are only logged, to the Crashlytics breadcrumb log and to logcat; there
                // is no retry and visibility is left as set.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    crashlytics.log(adError.message)
                    Log.e("Referral", "adError.message " + adError.message)
                }
                override fun onAdLoaded() {
                }
                override fun onAdOpened() {
                }
            }

        if (googleAdsKey?.status == true) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }

        // A load is requested whatever the visibility chosen above.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Opens the terms page in WebViewActivity, passing it under the extra keys "URL" and "Title".
     */
    private fun loadClickEvents() {
        val imgReferralInfo = requireView().findViewById<ImageView>(R.id.imgReferralInfo)
        imgReferralInfo?.setOnClickListener {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("URL", DRIVER_REFERRAL_LINK)
            intent.putExtra("Title", getString(R.string.driver_referral))
            startActivity(intent)
        }
    }

    /**
     * Makes the trip and referral cells as tall as the weekly earning cell. Example: earning
     * measures 96 px and trip 48 px, so both cells get 96 and the listener is removed; with 40
     * against 48 nothing changes and the listener stays for the next layout pass.
     */
    private fun loadLayoutChangeListener() {
        val txtWeeklyEarning = requireView().findViewById<TextView>(R.id.txtWeeklyEarning)
        txtWeeklyEarning?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // The views are looked up again by id on each layout pass instead of being
                // captured once.
                val txtWeeklyEarning = requireView().findViewById<TextView>(R.id.txtWeeklyEarning)
                txtWeeklyEarning?.let {
                    val txtTotalTrip = requireView().findViewById<TextView>(R.id.txtTotalTrip)
                    txtTotalTrip?.let {
                        // A zero height means no measure pass yet, so the copy waits for a real
                        // height.
                        if (txtWeeklyEarning.measuredHeight > 0 && txtWeeklyEarning.measuredHeight > txtTotalTrip.measuredHeight) {
                            txtTotalTrip.layoutParams.height = txtWeeklyEarning.measuredHeight

                            val txtWeeklyReferral =
                                requireView().findViewById<TextView>(R.id.txtWeeklyReferral)
                            txtWeeklyReferral?.layoutParams?.let {
                                it.height = txtWeeklyEarning.measuredHeight
                            }

                            txtTotalTrip.requestLayout()
                            // Removed only after one successful copy, so the heights are copied at
                            // most once.
                            txtWeeklyEarning.removeOnLayoutChangeListener(this)
                        }
                    }
                }
            }
        })
    }

    @Suppress("DEPRECATION")
    private fun loadComponent() {
        val referralDesc = getString(R.string.referral_desc)

        val lblReferralDesc = requireView().findViewById<TextView>(R.id.lblReferralDesc)
        lblReferralDesc?.text =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                referralDesc,
                Html.FROM_HTML_MODE_LEGACY
            ) else Html.fromHtml(referralDesc)
    }

    /**
     * After this, any path that reads mContext!! or global!! throws, including a task callback
     * arriving late through the weak reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext = null
        global = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Takes no parameters and yields a nullable ObjReferralDetail; the weak reference lets the
     * fragment be collected while the call runs.
     */
    private class RequestDriverReferralDetail internal constructor(context: Referral) :
        AsyncTask<String, Void, ObjReferralDetail>() {
        /**
         * Stays null when the fragment is gone or the web call throws, which onPostExecute treats
         * as failure.
         */
        private var referralDetail: ObjReferralDetail? = null
        private val mFragmentRef: WeakReference<Referral> = WeakReference(context)

        override fun onPreExecute() {
            // The view is gone when the driver left before the delayed start; nothing is shown then.
            val referralFrag = mFragmentRef.get()
            referralFrag?.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                View.VISIBLE
        }

        override fun doInBackground(vararg p0: String?): ObjReferralDetail? {
            val referralFrag = mFragmentRef.get()
            if (referralFrag != null) {
                try {
                    // A null login instance gives a null id, which is passed to the web service as
                    // is.
                    val driverRECID = ClsLogin.instance?.driverRECID
                    // Casting a non-MapsActivity host, or a null activity after detach, throws
                    // inside the try, so the catch records it and the task returns null.
                    val clsWebService = (referralFrag.activity as MapsActivity).clsWebService
                    referralDetail = clsWebService?.driverRequestReferralDetail(driverRECID)
                } catch (ex: Exception) {
                    val crashlytics = FirebaseCrashlytics.getInstance()
                    // The exception is recorded in Crashlytics and logged, and the task then
                    // returns whatever referralDetail holds.
                    crashlytics.recordException(ex)
                    Log.e(javaClass.simpleName, "" + ex.message)
                }
            }

            return referralDetail
        }

        @Suppress("DEPRECATION")
        override fun onPostExecute(referralDetail: ObjReferralDetail?) {
            val referralFrag = mFragmentRef.get()
            referralFrag?.let {
                // Nothing is left to fill when the driver has left the screen.
                val view = it.view ?: return
                // A call that never completed only hides the progress bar.
                if (referralDetail == null) {
                    view.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    return
                }

                // When toggleShow is true, the referral figures are not filled in. This branch
                // swaps to the show-description layout, hides the info icon and clears the
                // last-update text. It then recolours the weekly row and total blocks with
                // light_blue5 backgrounds, grey6 values and white1 labels.
                if (referralDetail.toggleShow) {
                    view.findViewById<RelativeLayout>(R.id.lblHideDesc)?.visibility = View.GONE
                    view.findViewById<RelativeLayout>(R.id.lblShowDesc)?.visibility = View.VISIBLE

                    view.findViewById<TextView>(R.id.txtLastUpDated)?.text = ""
                    view.findViewById<ImageView>(R.id.imgReferralInfo)?.visibility = View.GONE
                    // it.activity!! throws if the fragment has been detached while its view still
                    // exists.
                    view.findViewById<TableRow>(R.id.trWeekly)?.setBackgroundColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.light_blue5
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTVReferral)
                        ?.setBackgroundResource(R.drawable.box_left_bottom_referral_change_color)
                    view.findViewById<TextView>(R.id.txtTVTrip)
                        ?.setBackgroundResource(R.drawable.box_right_bottom_referral_change_color)
                    view.findViewById<TextView>(R.id.txtTVEarning)
                        ?.setBackgroundResource(R.drawable.box_right_bottom_referral_change_color)
                    view.findViewById<LinearLayout>(R.id.llTotalReferral)?.setBackgroundColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.light_blue5
                        )
                    )
                    view.findViewById<LinearLayout>(R.id.llTotalEarning)?.setBackgroundColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.light_blue5
                        )
                    )
                    view.findViewById<TextView>(R.id.txtWeekly)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.grey6
                        )
                    )
                    view.findViewById<TextView>(R.id.txtWeeklyReferral)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.grey6
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTotalTrip)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.grey6
                        )
                    )
                    view.findViewById<TextView>(R.id.txtWeeklyEarning)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.grey6
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTVReferral)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTVTrip)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTVEarning)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                    view.findViewById<TextView>(R.id.lblTotalReferral)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                    view.findViewById<TextView>(R.id.lblTotalEarning)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTotalEarning)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                    view.findViewById<TextView>(R.id.txtTotalReferrals)?.setTextColor(
                        ContextCompat.getColor(
                            it.activity!!,
                            R.color.white1
                        )
                    )
                } else {
                    // When toggleShow is false, the hide-description layout shows, the figure
                    // fields fade in and are filled from the result, and the info icon is shown
                    // again.
                    view.findViewById<RelativeLayout>(R.id.lblHideDesc)?.visibility = View.VISIBLE
                    view.findViewById<RelativeLayout>(R.id.lblShowDesc)?.visibility = View.GONE

                    view.findViewById<TextView>(R.id.txtTotalEarning)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )
                    view.findViewById<TextView>(R.id.txtTotalReferrals)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )

                    view.findViewById<TextView>(R.id.txtLastUpDated)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )

                    view.findViewById<TextView>(R.id.txtReferralCode)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )

                    view.findViewById<TextView>(R.id.txtTotalTrip)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )

                    view.findViewById<TextView>(R.id.txtWeeklyEarning)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )

                    view.findViewById<TextView>(R.id.txtWeeklyReferral)?.startAnimation(
                        AnimationUtils.loadAnimation(it.mContext!!, android.R.anim.fade_in)
                    )

                    view.findViewById<TextView>(R.id.txtReferralCode)?.text =
                        referralDetail.referralCode
                    view.findViewById<TextView>(R.id.txtTotalTrip)?.text =
                        referralDetail.totalTrip
                    // Earnings go through the credit_balance format string with the raw value as
                    // its argument, whereas trip and referral counts are shown as given.
                    view.findViewById<TextView>(R.id.txtWeeklyEarning)?.text = it.getString(
                        R.string.credit_balance, referralDetail.weeklyEarning
                    )
                    view.findViewById<TextView>(R.id.txtWeeklyReferral)?.text =
                        referralDetail.weeklyReferral

                    // The last-update value is inserted into the lastUpdate format string.
                    view.findViewById<TextView>(R.id.txtLastUpDated)?.text =
                        it.getString(R.string.lastUpdate, referralDetail.lastUpdated)

                    view.findViewById<TextView>(R.id.txtTotalEarning)?.text = it.getString(
                        R.string.credit_balance, referralDetail.totalEarning
                    )
                    view.findViewById<TextView>(R.id.txtTotalReferrals)?.text =
                        referralDetail.totalReferral

                    view.findViewById<ImageView>(R.id.imgReferralInfo)?.visibility = View.VISIBLE
                }

                // Reached by both toggleShow branches: the spinner hides and the scroll content
                // hidden in onViewCreated becomes visible.
                view.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                view.findViewById<NestedScrollView>(R.id.nestedSV)?.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        /**
         * Page opened by the info icon through WebViewActivity.
         */
        private const val DRIVER_REFERRAL_LINK =
            "https://www.taxi-app.example/driver/Driver_Referral_TnC.html"
    }
}
