/*
 * Loads the driver's incentives and shows them grouped by month in a list. onCreateView sets up
 * the toolbar with a custom-font title and hides the drawer indicator. onViewCreated then starts
 * GetIncentive after a short delay. GetIncentive fetches the data off the main thread and builds
 * the month rows. Its onPostExecute sets the adapter on lvIncentive. The task reaches the fragment
 * only through a weak reference and checks that the fragment and its view still exist before it
 * touches the list.
 */
package my.com.evberia.fragment

import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.ref.WeakReference
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.IncentiveListingAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjIncentive
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

/**
 * The driver's incentives, one row per month. Each row lists that month's incentives, and a tap
 * on one opens ActIncentiveDetail.
 */
class Incentive : Fragment() {

    private var global: Global? = null
    private var listAdapter: IncentiveListingAdapter? = null

    private val clsWebService = ClsWebService()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_incentive, container, false)
        // The cast is to non-null Global, so global is set whenever the view is created, and
        // onPostExecute later reads it with !!.
        global = activity?.applicationContext as Global
        global?.setCurrentActivityClass("Incentive")
        (activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled = false
        (activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle?.syncState()
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
        val params = toolbar?.layoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params
        val spannableString = SpannableString(getString(R.string.incentive))
        // The span runs from 0 to the title's length, so the whole title uses the loaded typeface.
        spannableString.setSpan(CustomTFSpan(CustomFontsLoader.getTypeface(activity!!, 0)!!), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.title = spannableString
        (activity as AppCompatActivity).supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity!!, R.color.black1)))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Keeps the drawer locked closed while this screen shows, since this class never unlocks
        // it.
        activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        setHasOptionsMenu(false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The Handler is built on the main thread, so the task is created and executed there 250
        // ms after the view exists.
        Handler().postDelayed({
            GetIncentive(this).execute()
        }, 250)
    }

    override fun onDestroy() {
        super.onDestroy()
        // If a task finishes after this, its fragment reference is gone or its view is null, so
        // onPostExecute returns before it reads global.
        global = null
        listAdapter = null
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Loads the incentives and groups them by incentiveMonth, keeping the server's order. A failed
     * call or a non-"1" answer leaves the list without an adapter.
     */
    private class GetIncentive(fragment: Incentive) : AsyncTask<String?, Void?, ArrayList<ObjIncentive>?>() {
        /**
         * A weak reference lets a destroyed fragment be collected while the call is still running.
         */
        private val mFragmentRef: WeakReference<Incentive> = WeakReference(fragment)

        override fun doInBackground(vararg params: String?): ArrayList<ObjIncentive>? {
            val fragment = mFragmentRef.get() ?: return null
            try {
                val driverRECID = ClsLogin.getInstance()?.driverRECID
                val language = (fragment.activity as MapsActivity).clsCommonFunction?.language
                // A null answer gives null. A null driverRECID or language throws at !!, and the
                // catch below turns that into null too.
                val incentiveData = fragment.clsWebService.taxiGetIncentiveMaster(driverRECID!!, language!!) ?: return null
                val incentiveList = ArrayList<ObjIncentive>()
                for (data in incentiveData) {
                    // Rows keep the order in which each month first appears. For example, months
                    // Jan, Feb, Jan give two rows, Jan then Feb, with two details under Jan.
                    var incentive = incentiveList.firstOrNull { it.month == data.incentiveMonth }
                    if (incentive == null) {
                        incentive = ObjIncentive()
                        incentive.month = data.incentiveMonth
                        incentiveList.add(incentive)
                    }
                    incentive.incentiveDetailList.add(data)
                }
                return incentiveList
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.simpleName, "" + e.message)
            }
            return null
        }

        override fun onPostExecute(incentiveList: ArrayList<ObjIncentive>?) {
            val fragment = mFragmentRef.get()
            // With no data, a collected fragment or no view, the list is left as it is.
            if (incentiveList == null || fragment == null || fragment.view == null)
                return
            fragment.listAdapter = IncentiveListingAdapter(fragment.global!!, incentiveList)
            fragment.requireView().findViewById<ListView>(R.id.lvIncentive)?.adapter = fragment.listAdapter
        }
    }
}
