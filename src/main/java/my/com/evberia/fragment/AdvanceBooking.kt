/*
 * Shows the driver's advance bookings as a list inside MapsActivity. When the view is created, it
 * styles the host's toolbar with a custom-font title and an up arrow, and locks the drawer closed.
 * Once the view exists, it hides the empty panel and, 250 ms later, starts a background task. That
 * task sends driver, location, device and app-version details to the host's web service, then on
 * the UI thread hides the progress panel and either shows the empty panel or fills the ListView.
 * Tapping a row opens ActBookingDetail with that booking's fields as extras.
 */
package my.com.evberia.fragment

import android.content.Context
import android.content.Intent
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
import android.widget.AdapterView
import android.widget.LinearLayout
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
import my.com.evberia.activity.ActBookingDetail
import my.com.evberia.activity.MapsActivity
import my.com.evberia.adapter.AdvanceListingAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.googleapi.GoogleApiHelper
import my.com.evberia.obj.ObjAdvanceBooking
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class AdvanceBooking : Fragment() {

    /**
     * Application object cast to Global in onCreateView and cleared in onDestroy.
     */
    private var global: Global? = null
    /**
     * Built in onPostExecute only when the returned list has at least one booking.
     */
    private var listAdapter: AdvanceListingAdapter? = null
    private var mContext: Context? =null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? { // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_advance_booking, container, false)
        mContext = activity
        // The host's application object must be a Global, because the !! throws on a null cast
        // result.
        global = (activity?.applicationContext as Global?)!!
        global?.setCurrentActivityClass("AdvanceBooking")
        (activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled =
            false
        (activity as MapsActivity?)!!.clsCommonFunction?.drawerToggle?.syncState()
        // The host toolbar is widened to the full parent width before it becomes the support
        // action bar.
        val toolbar =
            activity?.findViewById<Toolbar>(R.id.toolbar)
        val params = toolbar?.layoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = params
        if (activity != null) {
            val mCustomFont =
                CustomFontsLoader.getTypeface(activity!!, 0)!!
            val mCustomTypefaceSpan = CustomTFSpan(mCustomFont)
            // The span covers the whole title, from 0 to its length; SPAN_EXCLUSIVE_EXCLUSIVE
            // keeps text inserted at either edge out of the custom font.
            val spannableString =
                SpannableString(getString(R.string.advanced_booking))
            spannableString.setSpan(
                mCustomTypefaceSpan,
                0,
                spannableString.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            (activity as AppCompatActivity?)!!.setSupportActionBar(toolbar)
            (activity as AppCompatActivity?)!!.supportActionBar?.title = spannableString
            val actionBar =
                (activity as AppCompatActivity?)!!.supportActionBar
            if (actionBar != null) {
                val color = ContextCompat.getColor(
                    activity!!, R.color.black1
                )
                val colorDrawable = ColorDrawable(color)
                actionBar.setBackgroundDrawable(colorDrawable)
            }
            (activity as AppCompatActivity?)!!.supportActionBar?.setDisplayHomeAsUpEnabled(
                true
            )
            // The drawer indicator is switched off above, and here the drawer is also locked
            // closed, so it cannot be swiped open while this screen shows the up arrow.
            activity
                ?.findViewById<DrawerLayout>(R.id.drawer_layout)
                ?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            setHasOptionsMenu(false)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        loadComponents()
        // Handler() binds to the calling thread's looper, which is the main thread in
        // onViewCreated, so the task is started from the main thread after a 250 ms delay.
        val mHandler = Handler()
        mHandler.postDelayed({
            GetAdvanceBooking(this).execute()
        }, 250)
    }

    private fun loadComponents() {
        // The empty panel stays hidden until onPostExecute knows whether any bookings came back.
        val pnlEmpty: LinearLayout? = requireView().findViewById(R.id.pnlEmpty)
        pnlEmpty?.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext = null
        global = null
        listAdapter = null
        // runFinalization and gc are only requests; the runtime decides whether to collect.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    /**
     * Takes no input strings; it produces the booking list, or null when the fragment is gone, the
     * service gives null, or anything throws.
     */
    private class GetAdvanceBooking(mFragment: AdvanceBooking) :
        AsyncTask<String?, Void?, ArrayList<ObjAdvanceBooking>?>() {
        private var advanceBooking: ArrayList<ObjAdvanceBooking>? = null
        /**
         * Held weakly so a pending task does not keep a destroyed fragment in memory.
         */
        private val mFragmentRef: WeakReference<AdvanceBooking> = WeakReference(mFragment)
        /**
         * Runs off the main thread; any exception is recorded in Crashlytics and logcat, and the
         * progress panel is then hidden through runOnUiThread because views cannot be touched from
         * this thread.
         */
        protected override fun doInBackground(vararg strings: String?): ArrayList<ObjAdvanceBooking>? {
            val fragment = mFragmentRef.get()
            if (fragment != null) {
                try {
                    val recID = ClsLogin.getInstance()?.driverRECID
                    val mLastKnownLocation =
                        GoogleApiHelper.getInstance()?.lastKnownLocation
                    // With no location fix, toString on the null Double gives the text "null", so
                    // lat and longi are sent as "null".
                    val lat = mLastKnownLocation?.latitude.toString()
                    val longi = mLastKnownLocation?.longitude.toString()
                    // Each cast to MapsActivity throws if the host is another activity or already
                    // detached, and that exception is caught below.
                    val mDeviceName =
                        (fragment.activity as MapsActivity).clsCommonFunction?.deviceName
                    val mPlatForm =
                        ClsLogin.getInstance()?.platform
                    val mDevice = (fragment.activity as MapsActivity).clsCommonFunction
                        ?.getPhoneUUID(fragment.activity)
                    val mVersionName =
                        (fragment.activity as MapsActivity).clsCommonFunction
                            ?.getAppVersion(
                                fragment.activity
                            )
                    // A null clsWebService leaves the result null, which onPostExecute treats as
                    // an empty result.
                    advanceBooking = (fragment.activity as MapsActivity).clsWebService?.getAdvanceBooking(recID, longi, lat, mDeviceName, mPlatForm, mDevice, mVersionName)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    Log.e(javaClass.simpleName, "" + e.message)
                    val activity = fragment.activity
                    if (activity != null) {
                        activity.runOnUiThread {
                            val pnlLoading: LinearLayout? = activity.findViewById(
                                R.id.pnlProgressbar
                            )
                            pnlLoading?.visibility = View.GONE
                        }
                    }
                }
            }
            return advanceBooking
        }

        /**
         * Runs on the main thread with the value returned by doInBackground.
         */
        override fun onPostExecute(advanceBooking: ArrayList<ObjAdvanceBooking>?) {
            val fragment = mFragmentRef.get()
            // Nothing is updated if the fragment was collected or its view has been destroyed.
            if (fragment != null && fragment.view != null) {
                val pnlEmpty: LinearLayout? = fragment.requireView().findViewById(R.id.pnlEmpty)
                // A null result shows the empty panel and hides the progress panel.
                if (advanceBooking == null) {
                    pnlEmpty?.visibility = View.VISIBLE
                    val pnlLoading: LinearLayout? = fragment.requireView().findViewById(
                        R.id.pnlProgressbar
                    )
                    pnlLoading?.visibility = View.GONE
                }
                if (advanceBooking != null){
                    // With bookings, both panels are hidden and a new adapter wraps the same list
                    // that the click handler indexes.
                    if (advanceBooking.isNotEmpty()){
                        val pnlLoading: LinearLayout? = fragment.requireView().findViewById(
                            R.id.pnlProgressbar
                        )
                        pnlLoading?.visibility = View.GONE
                        val pnlEmpty: LinearLayout? = fragment.requireView().findViewById(R.id.pnlEmpty)
                        pnlEmpty?.visibility = View.GONE
                        fragment.listAdapter = AdvanceListingAdapter(advanceBooking)
                        val listview: ListView? = fragment.requireView().findViewById(R.id.listview)
                        listview?.adapter = fragment.listAdapter
                    } else {
                        // An empty list gets the same screen as a null result.
                        pnlEmpty?.visibility = View.VISIBLE
                        val pnlLoading: LinearLayout? = fragment.requireView().findViewById(R.id.pnlProgressbar)
                        pnlLoading?.visibility = View.GONE
                    }
                    // The listener is attached even for an empty list, but it can only fire when
                    // rows exist. The clicked position i indexes advanceBooking directly, so
                    // position 2 sends the third booking's fields.
                    fragment.requireView().findViewById<ListView>(R.id.listview)
                        ?.onItemClickListener =
                        AdapterView.OnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
                            val intent = Intent(
                                fragment.activity,
                                ActBookingDetail::class.java
                            )
                            intent.putExtra("strBookDate", advanceBooking[i].bookDate)
                            intent.putExtra("strBookTime", advanceBooking[i].bookTime)
                            intent.putExtra("strFare1", advanceBooking[i].fare1)
                            intent.putExtra("strFare2", advanceBooking[i].fare2)
                            intent.putExtra("strAddFrom", advanceBooking[i].addFrom)
                            intent.putExtra("strAddTo", advanceBooking[i].addTo)
                            intent.putExtra("strAddMid", advanceBooking[i].addMid)
                            intent.putExtra("strTaxiProductType", advanceBooking[i].taxiProductType)
                            intent.putExtra("blnIsFixFare", advanceBooking[i].isFixFare)
                            // NEW_TASK is added to the intent before it is started from the
                            // fragment.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            fragment.startActivity(intent)
                        }
                }
            }
        }
    }
}
