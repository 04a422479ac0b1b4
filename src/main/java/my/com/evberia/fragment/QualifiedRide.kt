/*
 * Shows the qualified rides for one incentive inside ActIncentiveDetail. It sets the toolbar title
 * and back arrow, then fills the date, rebate, fare and trip-count labels from incentiveData. It
 * then fetches the ride list on a background AsyncTask and binds it to a ListView. incentiveData
 * and blnIsByTier are public and must be set before the view is created, because onViewCreated
 * calls loadContent at once and loadContent dereferences incentiveData with !!. The task stores
 * its result in qualifiedRideList before returning it, and onPostExecute wraps it in a new
 * adapter.
 */
package my.com.evberia.fragment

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
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.lang.ref.WeakReference
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActIncentiveDetail
import my.com.evberia.adapter.QualifiedRideListingAdapter
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.obj.ObjIncentiveData
import my.com.evberia.obj.ObjQualifiedRide
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan

class QualifiedRide : Fragment() {

    private var global: Global? = null
    private var adapter: QualifiedRideListingAdapter? = null
    private var clsWebService = ClsWebService()
    private var qualifiedRideList: ArrayList<ObjQualifiedRide>? = ArrayList()
    /**
     * Read only by loadContent; if it, its totalTrip or its minTrip is null, the comparison before
     * the fetch throws.
     */
    var incentiveData: ObjIncentiveData? = null
    /**
     * When true, only the qualifying trip count is shown and the slash and total labels are
     * hidden; otherwise both totalTrip and minTrip are shown.
     */
    var blnIsByTier: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_qualified_ride, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Throws if the fragment is detached, and the cast fails if the application class is not
        // Global.
        global = (activity?.applicationContext ?: throw NullPointerException("null cannot be cast to non-null type my.com.evberia.Global")) as Global
        // The next lines cast the host to ActIncentiveDetail, so any other host activity throws
        // ClassCastException.
        global!!.setCurrentActivityClass(QualifiedRide::class.java.simpleName)

        (activity as ActIncentiveDetail).clsCommonFunction?.drawerToggle?.isDrawerIndicatorEnabled = false
        (activity as ActIncentiveDetail).clsCommonFunction?.drawerToggle?.syncState()

        val toolbar: Toolbar? = activity?.findViewById(R.id.toolbar)
        // Assigning layoutParams back to the toolbar makes it lay out again, so the new width
        // takes effect.
        toolbar?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT;
        toolbar?.layoutParams = toolbar?.layoutParams

        val tf: CustomTFSpan = CustomTFSpan(CustomFontsLoader.getTypeface(activity!!, 0)!!)
        val mSpannableString: SpannableString = SpannableString(getString(R.string.qualified_ride))
        // The span covers the whole title, from index 0 to its length, so every character gets the
        // loaded typeface.
        mSpannableString.setSpan(tf, 0, mSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        (activity as AppCompatActivity).setSupportActionBar(toolbar)
        (activity as AppCompatActivity).supportActionBar?.title = mSpannableString

        var actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity!!, R.color.black1)))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadContent()
    }

    private fun loadContent() {

        // Keeps the text before the first comma, so "A,B" gives "A"; if startDate is null, the
        // label shows "null".
        val fromDateArray = incentiveData?.startDate?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        val fromDate = fromDateArray?.get(0)

        val toDateArray = incentiveData?.endDate?.split(",".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
        val toDate = toDateArray?.get(0)

        requireView().findViewById<TextView>(R.id.lblDate)?.text = "$fromDate - $toDate"

        // Replaces the %1$s placeholder in the label's current text, so it works only once per
        // view; a null totalRebate sets the label to null.
        requireView().findViewById<TextView>(R.id.txtTotalRebate)?.text = incentiveData?.totalRebate?.let { requireView().findViewById<TextView>(R.id.txtTotalRebate)?.text.toString().replace("%1\$s", it) }

        requireView().findViewById<TextView>(R.id.txtTotalFare)?.text = incentiveData?.totalQualifyFare?.let { requireView().findViewById<TextView>(R.id.txtTotalFare)?.text.toString().replace("%1\$s", it) }

        if (blnIsByTier) {
            requireView().findViewById<TextView>(R.id.txtTripComplete)?.text = incentiveData?.totalQualifyTrip.toString()
            requireView().findViewById<TextView>(R.id.slash)?.text = ""
            requireView().findViewById<TextView>(R.id.slash)?.visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.txtTripTotal)?.visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.txtTripTotal)?.text = incentiveData?.minTrip.toString()
            requireView().findViewById<TextView>(R.id.txtTripComplete)?.text = incentiveData?.totalTrip.toString()
        }

        // Shown in red whenever totalTrip is below minTrip, in both the tier and non-tier modes.
        if (incentiveData!!.totalTrip!! < incentiveData!!.minTrip!!)
            requireView().findViewById<TextView>(R.id.txtTripComplete)?.setTextColor(ContextCompat.getColor(activity!!, R.color.red1))

        // doInBackground reads these arguments by position: the incentive RECID first, then the
        // driver RECID.
        GetQualifiedRide(this).execute(incentiveData?.RECID, ClsLogin.getInstance()?.driverRECID)

    }

    /**
     * A nested class holding only a WeakReference, so a pending task does not keep a destroyed
     * fragment alive.
     */
    private class GetQualifiedRide(activity: QualifiedRide) : AsyncTask<Any?, Void, ArrayList<ObjQualifiedRide>?>() {
        private val activity = WeakReference(activity)

        override fun doInBackground(vararg params: Any?): ArrayList<ObjQualifiedRide>? {
            if (this.activity.get() == null)
                return null

            try {
                var strIncentiveRECID = params[0] as String?
                var strDriverRECID = params[1] as String?


                if (this.activity.get() != null)
                    this.activity.get()?.qualifiedRideList = this.activity.get()?.clsWebService?.taxiGetIncentiveQualifiedRide(strIncentiveRECID, strDriverRECID)

            } catch (e: Exception) {
                // On failure, qualifiedRideList keeps its earlier value, which starts as an empty
                // list, and that value is returned.
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e(javaClass.simpleName, "" + e.message)
            }

            return if (this.activity.get() != null) this.activity.get()!!.qualifiedRideList else null
        }

        override fun onPostExecute(qualifiedRideList: ArrayList<ObjQualifiedRide>?) {
            // Null means the fragment was collected or the service gave null, so nothing is bound.
            if (qualifiedRideList == null)
                return

            if (this.activity.get() != null) {
                this.activity.get()?.adapter = QualifiedRideListingAdapter(qualifiedRideList)
                // view is null once the fragment's view is gone, and the binding is then skipped.
                this.activity.get()?.view?.findViewById<ListView>(R.id.listView)?.adapter = this.activity.get()?.adapter
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        this.global = null
        this.adapter = null
        this.qualifiedRideList = null

        this.incentiveData = null

        // These calls only request finalization and garbage collection, and the runtime may ignore
        // them.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()

    }

}
