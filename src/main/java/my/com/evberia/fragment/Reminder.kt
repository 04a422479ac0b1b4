/*
 * Shows the logged-in driver's reminder list, with the host activity's toolbar restyled as the
 * action bar and an optional banner ad. In onCreateView the layout is inflated, the toolbar gets a
 * custom-font title, the side drawer is locked closed and the banner is added to the ad container.
 * About 250 ms after the view exists, GetReminderData fetches the reminders off the main thread
 * through the fragment's ClsWebService and then binds any non-empty result to the list. The task
 * reaches the fragment only through a weak reference, so a destroyed fragment is neither kept
 * alive nor updated.
 */
package my.com.evberia.fragment

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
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
import java.lang.ref.WeakReference
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.ReminderAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.model.GoogleAdsKey
import my.com.evberia.obj.ObjReminder
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class Reminder : Fragment() {

    private var layout: RelativeLayout? = null
    private var global: Global? = null
    private var listAdapter: ReminderAdapter? = null
    private var mContext: Context? = null

    /**
     * Read from the background thread by GetReminderData, which calls taxiGetReminder on it.
     */
    private val clsWebService = ClsWebService()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_reminder, container, false)

        mContext = activity
        // The cast throws if the activity is absent or its application object is not a Global.
        global = activity?.applicationContext as Global
        global?.setCurrentActivityClass("Reminder")

        // The toolbar belongs to the host activity's layout, not to this fragment's view, so it is
        // looked up through the activity and widened to full width before it becomes the support
        // action bar.
        val toolbar = activity?.findViewById(2131362784) as Toolbar?
        val layoutParams = toolbar?.layoutParams
        layoutParams?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        toolbar?.layoutParams = layoutParams

        // The custom typeface is applied through a span covering the whole title string, so the
        // action bar title is drawn in that font.
        val typeface = CustomFontsLoader.getTypeface(
            activity!! as Context,
            Typeface.NORMAL
        ) as Typeface
        val customTFSpan = CustomTFSpan(typeface)
        val strReminder = getString(R.string.reminder)
        val text = SpannableString(strReminder)
        text.setSpan(customTFSpan, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        (activity as (AppCompatActivity)).setSupportActionBar(toolbar)
        (activity as (AppCompatActivity)).supportActionBar?.title = text

        (activity as (AppCompatActivity)).supportActionBar?.setBackgroundDrawable(
            ColorDrawable(
                ContextCompat.getColor(
                    activity!! as Context,
                    R.color.black1
                )
            )
        )

        (activity as (AppCompatActivity)).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (activity?.findViewById(2131362057) as DrawerLayout?)
            ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // The ad container must be found before loadAds runs, because loadAds adds the banner view
        // to it.
        layout = rootView?.findViewById(R.id.adsLayout) as RelativeLayout?
        setHasOptionsMenu(false)
        loadAds()
        return rootView
    }

    private fun loadAds() {
        // Uses the ad key whose counterNo is "11". Without a matching key no banner is added; the
        // banner is shown only when the key's status is true.
        val googleAdsKey: GoogleAdsKey? = global?.googleAdsKeys?.firstOrNull { it.counterNo == "11" }
            ?: return
        // The banner is built from the activity context held in mContext.
        val adView = AdView(mContext)
        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = googleAdsKey?.key
        layout?.addView(adView)

        // Load failures are only logged to Crashlytics and logcat; nothing retries the request.
        adView.adListener = object : AdListener() {

            override fun onAdFailedToLoad(adError: LoadAdError) {
                FirebaseCrashlytics.getInstance().log(adError.message)
                Log.e(
                    "Reminder",
                    "adError.message " + adError.message
                )
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }
        }

        if (googleAdsKey?.status == true) adView.visibility = View.VISIBLE
        else adView.visibility = View.GONE

        // The ad is requested whether the banner was made visible or gone.
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val waiter = android.os.Handler()
        // Handler() with no looper posts to the main thread here; the task starts 250 ms later.
        waiter.postDelayed({
            GetReminderData(this).execute()
        }, 250)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing these fields drops the fragment's hold on the activity, the application object
        // and the adapter.
        mContext = null
        global = null
        listAdapter = null

        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    private class GetReminderData internal constructor(context: Reminder) :
        AsyncTask<String, Void, ArrayList<ObjReminder>>() {
        /**
         * A weak reference, so the running task does not keep the fragment alive; get() returns
         * null once the fragment is collected.
         */
        private val mFragmentRef: WeakReference<Reminder> = WeakReference(context)
        private var reminderList: ArrayList<ObjReminder> = ArrayList()

        /**
         * Returns an empty list when the fragment is gone or the call throws. The host activity
         * must be a MapsActivity, whose clsCommonFunction supplies the language; otherwise the
         * cast throws and the exception is recorded.
         */
        protected override fun doInBackground(vararg params: String): ArrayList<ObjReminder> {
            val fragment = mFragmentRef.get()
            try {
                if (fragment != null) {
                    val driverRECID = ClsLogin.getInstance()?.driverRECID
                    reminderList = fragment.clsWebService.taxiGetReminder(
                        driverRECID,
                        (fragment.activity as (MapsActivity)).clsCommonFunction?.language
                    )

                }
            } catch (exception: Exception) {
                FirebaseCrashlytics.getInstance().recordException(exception)
                Log.e(this@GetReminderData.javaClass.simpleName, "" + exception.message)
            }
            return reminderList
        }

        /**
         * Runs on the main thread. An empty result leaves the list as it was. If the fragment's
         * view is already gone, view!! throws and the catch records it.
         */
        override fun onPostExecute(result: ArrayList<ObjReminder>) {
            try {
                val fragment = mFragmentRef.get()
                if (fragment != null) {
                    if (!result.isEmpty()) {
                        fragment.listAdapter = ReminderAdapter(result)
                        val listView = fragment.view!!.findViewById(R.id.lvReminder) as ListView?
                        listView?.apply {
                            this.adapter = fragment.listAdapter
                        }
                    }
                }
            } catch (exception: Exception) {
                Log.e(
                    this@GetReminderData.javaClass.name,
                    "" + exception.message
                )
                FirebaseCrashlytics.getInstance().recordException(exception)
            }

        }
    }
}
