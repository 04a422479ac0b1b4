/*
 * Shows a list of news items with a banner ad below it, inside a fragment hosted by MapsActivity.
 * onCreateView inflates the layout, restyles the shared toolbar and locks the drawer.
 * onViewCreated copies device, login and location details into fields, starts the ad and, 250 ms
 * later, runs GetList. GetList fetches news from the web service off the main thread, marks items
 * whose IDs are also stored in the local database as read, and its onPostExecute hands the list to
 * the RecyclerView. GetList reads the fields through a weak reference, so they must be filled
 * before the task starts.
 */
package my.com.evberia.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.lang.ref.WeakReference
import java.util.Locale

import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.MyAdapter
import my.com.evberia.cls.ClsDatabaseHandler
import my.com.evberia.cls.ClsLogin
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.obj.ObjNews
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

@Suppress("BlockingMethodInPreExecute")
class News : Fragment(){
    private var mContext: Context? = null
    private var global: Global? = null
    private var progressBar: ProgressBar? = null
    private var adapter: RecyclerView.Adapter<*>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var location: Location? = null
    private var deviceName: String? = null
    private var platform: String? = null
    private var UUID:String? = null
    private var version:String? = null
    private var driverRECID:String? = null
    private var blnIsReadNews = false
    private var layout: RelativeLayout? = null

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View? = inflater.inflate(R.layout.news_recycle_view, container, false)
        mContext = activity
        // Records this screen's name on the application object; the cast requires the application
        // to be a Global.
        global = activity?.applicationContext as Global
        global!!.currentActivityClass = "News"
        // The spinner is shown from the start and is hidden only when onPostExecute receives a
        // non-null list, so a failed or skipped fetch leaves it spinning.
        progressBar= view?.findViewById<View>(R.id.progressBar1) as ProgressBar?
        progressBar?.isIndeterminate = true
        progressBar?.visibility= View.VISIBLE

        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled = false
        (activity as MapsActivity).clsCommonFunction?.drawerToggle?.syncState()
        if (activity != null) {
            val toolbar: Toolbar? = activity?.findViewById<View>(R.id.toolbar) as Toolbar?
            var params = toolbar?.layoutParams
            params?.width = ViewGroup.LayoutParams.MATCH_PARENT
            toolbar?.layoutParams = params
            // The title is a SpannableString spanned over its whole length, so the custom typeface
            // covers every character of the "news" string.
            val tf = CustomFontsLoader.getTypeface(activity!!, 0)
            val customTf = CustomTFSpan(tf!!)
            val spannableString = SpannableString(getString(R.string.news))
            spannableString.setSpan(customTf, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.title = spannableString
            (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity!!, R.color.black1)))
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        // The drawer stays locked closed while this screen is shown, and its hamburger indicator
        // was switched off above in favour of the up arrow.
        val drawer = activity?.findViewById<View>(R.id.drawer_layout) as DrawerLayout?
        drawer?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        this.setHasOptionsMenu(false)

        layout = view?.findViewById(R.id.adsLayout)
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val mRecyclerView = requireView().findViewById<View>(R.id.news_recycler_view) as RecyclerView?
        mRecyclerView?.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(activity)
        // Same view as mRecyclerView; it gets its layout manager here, and its adapter only later,
        // from onPostExecute.
        val recyclerView = requireView().findViewById<View>(R.id.news_recycler_view) as RecyclerView?
        recyclerView?.layoutManager = layoutManager
        val clsGoogleApi = GoogleApiHelper.instance
        // May be null; GetList then skips the web request and returns null.
        location = clsGoogleApi?.lastKnownLocation
        deviceName = (activity as MapsActivity).clsCommonFunction?.deviceName
        platform = ClsLogin.instance?.platform
        UUID = (activity as MapsActivity).clsCommonFunction?.getPhoneUUID(activity)
        version = (activity as MapsActivity).clsCommonFunction?.deviceVersion
        driverRECID = ClsLogin.instance?.driverRECID

        loadAds()
        // Handler() binds to the calling thread's looper, the main thread here, so GetList is
        // created and started there after a 250 ms delay.
        Handler().postDelayed({ GetList(this@News).execute() }, 250)


    }
    private fun loadAds() {
        val googleAdsKeys = global?.googleAdsKeys
        // Only the key whose counterNo is "9" is used; if none matches, the ad unit id is null and
        // the banner is hidden below.
        val googleAdsKey = googleAdsKeys?.find { it.counterNo == "9" }
        val adView = AdView(mContext)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = googleAdsKey?.key
        layout?.addView(adView)
        adView.adListener = object : com.google.android.gms.ads.AdListener() {
            override fun onAdLoaded() {
                // Code to be executed when an ad finishes loading.

            }

            // A failed load is only logged to Crashlytics and logcat; the AdView stays in the
            // layout.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Code to be executed when an ad request fails.
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e("NewHistory", "adError.message " + adError.message)
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }

            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }
        }

        // Without a key with counterNo "9", or with a false status, the banner is hidden, but an
        // ad is still requested.
        if (googleAdsKey?.status == true) {
            adView.visibility = View.VISIBLE
        } else {
            adView.visibility = View.GONE
        }

        val adRequest: AdRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    /**
     * Clearing the fields means a GetList that runs after this finds a null location, or a null
     * activity, and makes no request.
     */
    override fun onDestroy() {
        super.onDestroy()
        mContext = null
        global = null
        progressBar = null
        layoutManager = null
        adapter = null
        location = null
        deviceName = null
        platform = null
        UUID = null
        version = null
        driverRECID = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Runs the fetch and the read-marking in doInBackground, then fills the list in onPostExecute
     * on the main thread.
     */
    private class GetList(fragment: News) : AsyncTask<String?, Void?, List<ObjNews>?>() {
        /**
         * Holds the fragment weakly so a running task does not keep it alive; each step proceeds
         * only if get() still returns it.
         */
        private val mFragmentRef: WeakReference<News> = WeakReference(fragment)
        private var newsList: List<ObjNews>? = null
        @Deprecated("Deprecated in Java")
        override fun doInBackground (vararg params: String?): List<ObjNews>? {
            mFragmentRef.get()?.also { news ->
                val clsDatabaseHandler = ClsDatabaseHandler(news.activity ?: return newsList)
                // Sent as the language, e.g. "en_US" for an English, United States default locale.
                val strLanguage = Locale.getDefault().toString()
                try {
                    val location = news.location
                    if (location != null) {
                        newsList = (news.activity as MapsActivity).clsWebService?.taxiGetNews(news.driverRECID,
                            location.longitude.toString(), location.latitude.toString(), news.deviceName, news.platform,news. UUID,
                            news.version, strLanguage)

                        // Replaces the empty list built at construction with the IDs stored
                        // locally; the handler is closed right after this read.
                        readNewsList = clsDatabaseHandler.allNews
                        clsDatabaseHandler.close()
                        // Mark the news already stored locally as read
                        if (newsList != null && readNewsList != null && readNewsList!!.isNotEmpty()) {
                            // Walks the stored IDs from last to first so that removeAt(i) does not
                            // shift entries not yet visited. Example: stored ["a","b","c"] and
                            // fetched IDs ["b","d"]; i=2 "c" matches nothing and is removed, i=1
                            // "b" marks item b read, i=0 "a" is removed, leaving ["b"].
                            val sizeReadNews = readNewsList!!.size
                            for (i in sizeReadNews - 1 downTo 0) {
                                // The fragment field is reused as a per-ID "matched" flag and is
                                // reset before each stored ID is checked.
                                news.blnIsReadNews = false
                                if (newsList!!.isNotEmpty()) {
                                    for (j in newsList!!.indices) {
                                        if (i < readNewsList!!.size && readNewsList!![i] == newsList!![j].newsRECID) {
                                            news.blnIsReadNews = true
                                            newsList!![j].setNewsRead(true)
                                        }
                                    }
                                }
                                // Removal affects only this in-memory list; the database rows are
                                // untouched here.
                                if (i < readNewsList!!.size && !news.blnIsReadNews && readNewsList!!.isNotEmpty()) {
                                    readNewsList!!.removeAt(i)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // On any exception the locally stored news is deleted and the handler closed;
                    // whatever newsList holds at that point is still returned.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    clsDatabaseHandler.deleteAllNews()
                    clsDatabaseHandler.close()
                    Log.e(javaClass.name, "" + e.message)
                }
            }
            return newsList
        }

        /**
         * Initialised when the task is constructed, even though it is declared after
         * doInBackground.
         */
        private var readNewsList: ArrayList<String>? = ArrayList()
        @Deprecated("Deprecated in Java")
        override fun onPostExecute(newsList: List<ObjNews>?) {
            mFragmentRef.get()?.also { news ->
                if (newsList != null) {
                    // Kept on the fragment so that onDestroy can clear it.
                    news.adapter = MyAdapter(newsList)
                    val mRecyclerView =
                        news.view?.findViewById<View>(R.id.news_recycler_view) as RecyclerView?
                    mRecyclerView?.adapter = news.adapter
                    news.progressBar?.visibility = View.GONE
                }
            }
        }
    }
}
