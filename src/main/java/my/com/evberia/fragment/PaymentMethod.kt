/*
 * Shows a grid of payment options and passes the one the user taps back to the host screen, which
 * is either ActReceipt or ActStreetHailing. The list comes from the fragment arguments. When that
 * list holds at most one entry, a connectivity check runs first and then a fetch from the host's
 * web service. The fetched list replaces the argument list, and the grid is rebuilt. The grid is
 * built only once a placeholder view has a measured height, because that height is passed to the
 * adapter. Both background tasks hold the fragment weakly and write its fields directly. A failed
 * connectivity check schedules another one every few seconds until it succeeds or the fragment is
 * destroyed.
 */
package my.com.evberia.fragment

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActReceipt
import my.com.evberia.activity.ActStreetHailing
import my.com.evberia.adapter.PaymentTypeAdapter
import my.com.evberia.obj.ObjPaymentType
import my.com.evberia.tools.CustomFontsLoader
import my.com.evberia.tools.CustomTFSpan
import my.com.evberia.tools.DialogHelper
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The code casts the host activity to ActReceipt or ActStreetHailing with no fallback. Whether the
 * branch uses isStreetHailing or an is-check, any other host would fail at the cast.
 */
class PaymentMethod : Fragment() {

    private var mPaymentTypeAdapter: PaymentTypeAdapter? = null
    private var selectedPayment: String? = null
    private var receiptPaymentList: ArrayList<ObjPaymentType>? = ArrayList()
    /**
     * Stays 0 until the placeholder first lays out with a positive height. GetPaymentType reads it
     * as well, so a fetch that finishes first builds the grid with height 0.
     */
    private var dummyHeight = 0
    private var strOrderRECID: String? = null
    /**
     * Chooses which host type the background tasks cast to, and which one shows the offline toast.
     */
    private var isStreetHailing: Boolean? = null
    private var global: Global? = null
    private var progressDialog: AlertDialog? = null
    private var selectedPaymentType: String? = null
    private var mContext: Context? = null
    /**
     * The handler and runnable hold the pending connectivity retry so onDestroy can cancel it.
     */
    private var handler: Handler? = null
    private var runnable: Runnable? = null

    companion object {
        /**
         * Delay in milliseconds before retrying a failed connectivity check. It does not limit how
         * long the check itself may take.
         */
        private const val CONNECTION_TIMEOUT_MILISEC = 5000
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val inflate = inflater.inflate(R.layout.fragment_payment_method, container, false)

        mContext = activity
        // Requires the application object to be Global, or the cast throws.
        global = activity?.applicationContext as Global
        // Set again in onResume, so the marker is restored whenever this screen becomes active
        // again.
        global?.currentActivityClass = "PaymentMethod"

        val toolbar = activity?.findViewById(R.id.toolbar) as Toolbar?
        val layoutParams = toolbar?.layoutParams
        layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        toolbar?.layoutParams = layoutParams
        activity?.let { it ->
            val myTypeface = CustomFontsLoader.getTypeface(it, 0)
            // Typeface index 0 must resolve, because a null typeface throws here.
            val span = CustomTFSpan(myTypeface!!)
            val title = SpannableString(getString(R.string.select_other_payment))
            // The span covers the whole title, from 0 to its length.
            title.setSpan(span, 0, title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            (it as AppCompatActivity).setSupportActionBar(toolbar)
            (activity as AppCompatActivity).supportActionBar?.title = title
            (activity as AppCompatActivity).supportActionBar
                ?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(it, R.color.black1)))
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            setHasOptionsMenu(false)
        }
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        receiptPaymentList = arguments?.getParcelableArrayList("payments")
        selectedPayment = arguments?.getString("selectedPayment")
        strOrderRECID = arguments?.getString("strOrderRECID")
        // The flag is false when the argument is absent.
        isStreetHailing = arguments?.getBoolean("isStreetHailing", false)
        selectedPaymentType = arguments?.getString("selectedPaymentType")

        // A list with two or more entries is shown as passed. A list with zero or one entry
        // triggers the check-then-fetch chain, which may replace it.
        if (receiptPaymentList?.size!! <= 1)
            CheckInternetConnection(this).execute()

        // The grid is laid out once the placeholder view has a measured height
        view.findViewById<View>(R.id.dummy).let {
            // Layout can run with height 0 at first. The listener waits for a positive height,
            // builds the grid once, and then detaches so later layouts do not rebuild the grid.
            it?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    val dummy = requireView().findViewById<View>(R.id.dummy)
                    dummy?.let { v ->
                        if (v.measuredHeight > 0) {
                            dummyHeight = v.measuredHeight
                            showGridview(dummyHeight)
                            v.removeOnLayoutChangeListener(this)
                        }
                    }
                }
            })
        }
        loadOnClick()
    }

    private fun loadOnClick() {
        // A tap can only reach here after showGridview has set the adapter, so mPaymentTypeAdapter
        // is non-null when the listener runs.
        requireView().findViewById<GridView>(R.id.gridView).setOnItemClickListener { _, _, position, _ ->
            val selectedPaymentTitle = mPaymentTypeAdapter?.getItem(position)?.strPaymentTitle
            val isScan = mPaymentTypeAdapter!!.getItem(position).isBlnScanQR
            val paymentTypeImgURL = mPaymentTypeAdapter?.getItem(position)?.strPaymentTypeImgURL
            val paymentType = mPaymentTypeAdapter?.getItem(position)?.paymentType
            val paymentLink = mPaymentTypeAdapter?.getItem(position)?.strPaymentLink

            // A null title ignores the tap.
            selectedPaymentTitle?.let {
                // Only the receipt host receives the payment link, and both paymentType and
                // paymentLink must be non-null there. Either branch then pops this fragment.
                if (activity is ActReceipt) {
                    (activity as ActReceipt).checkPaymentPermission(
                        it,
                        isScan,
                        paymentTypeImgURL,
                        paymentType!!,
                        paymentLink!!,
                    )
                    activity?.onBackPressed()
                } else {
                    (activity as ActStreetHailing).updatePayment(
                        it,
                        isScan,
                        paymentTypeImgURL,
                        paymentType!!
                    )
                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun showGridview(h: Int) {
        // A null or empty list leaves the grid without an adapter. If an adapter was set earlier,
        // it stays.
        if ((receiptPaymentList?.size ?: 0) > 0) {
            // Each call builds a new adapter, so a later call with a real height replaces one
            // built with height 0.
            mPaymentTypeAdapter = PaymentTypeAdapter(receiptPaymentList, selectedPayment, h)
            view?.findViewById<GridView>(R.id.gridView)?.adapter = mPaymentTypeAdapter
        }
    }

    /**
     * The toast is posted to the UI thread. It shows only if Global still reports the host as the
     * current activity.
     */
    private fun showNoInternetConnection() {
        if (!isStreetHailing!!) {
            (activity as? ActReceipt)?.runOnUiThread {
                if ((activity as? ActReceipt)?.global?.currentActivity is ActReceipt) {
                    (activity as? ActReceipt)?.clsCommonFunction?.toastMessage(
                        (activity as? ActReceipt)?.global, mContext, mContext?.getString(
                            R.string.msg_evberia_no_internet
                        )
                    )
                }
            }
        } else {
            (activity as? ActStreetHailing)?.runOnUiThread {
                if ((activity as? ActStreetHailing)?.global?.currentActivity is ActStreetHailing) {
                    (activity as? ActStreetHailing)?.clsCommonFunction?.toastMessage(
                        (activity as? ActStreetHailing)?.global, mContext, mContext?.getString(
                            R.string.msg_evberia_no_internet
                        )
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        global?.currentActivityClass = "PaymentMethod"
    }

    override fun onDestroy() {
        super.onDestroy()
        mContext = null
        global = null
        mPaymentTypeAdapter = null
        selectedPayment = null
        // Removing the queued runnable stops another CheckInternetConnection from starting after
        // destruction.
        runnable?.let { handler?.removeCallbacks(it) }
        runnable = null
        handler = null
        strOrderRECID = null
        progressDialog = null
        selectedPaymentType = null
        // These calls only request finalization and collection; the runtime may ignore them.
        System.runFinalization()
        Runtime.getRuntime().gc()
        System.gc()
    }

    private class CheckInternetConnection internal constructor(fragment: PaymentMethod) :
        AsyncTask<Void, Void, Boolean>() {
        /**
         * The weak reference keeps a destroyed fragment from being retained, so each step re-reads
         * get() and skips work when it is null.
         */
        private val mFragmentRef: WeakReference<PaymentMethod> = WeakReference(fragment)

        override fun doInBackground(vararg voids: Void): Boolean? {
            return if (mFragmentRef.get() != null) {
                // The value stays false if the check throws, so an exception counts as no
                // connection.
                var isConnected: Boolean? = false
                try {
                    isConnected = if (!mFragmentRef.get()!!.isStreetHailing!!) {
                        (mFragmentRef.get()!!.activity as ActReceipt).clsCommonFunction?.isInternetConnected(
                            mFragmentRef.get()!!.mContext!!,
                            "",
                            0,
                            0
                        )

                    } else {
                        (mFragmentRef.get()!!.activity as ActStreetHailing).clsCommonFunction?.isInternetConnected(
                            mFragmentRef.get()!!.mContext!!,
                            "",
                            0,
                            0
                        )
                    }
                    Log.e("PAYMENTMETHOD", "Internet : $isConnected")
                } catch (e: Exception) {
                    Log.e("checkInternetConnection", "" + e.message)
                }
                isConnected
            } else {
                // With no fragment left, the result reports no connection.
                false
            }
        }

        override fun onPostExecute(hasInternet: Boolean?) {
            val fragment = mFragmentRef.get()
            if (fragment != null) {
                // With no connection, a toast appears and the same check runs again after 5000 ms.
                // This repeats until a check succeeds, and only then does GetPaymentType start,
                // once.
                if (!hasInternet!!) {
                    fragment.showNoInternetConnection()
                    // Check the connection again after a delay
                    fragment.runnable = Runnable {
                        CheckInternetConnection(fragment).execute()
                    }
                    // onPostExecute runs on the main thread, so this Handler posts the retry
                    // there. Each retry replaces the previous handler and runnable.
                    fragment.handler = Handler()
                    fragment.handler!!.postDelayed(
                        fragment.runnable!!,
                        CONNECTION_TIMEOUT_MILISEC.toLong()
                    )
                } else {
                    GetPaymentType(fragment).execute()
                }
            }
        }
    }

    private class GetPaymentType internal constructor(fragment: PaymentMethod) :
        AsyncTask<Any?, Void?, ArrayList<ObjPaymentType>?>() {
        private val mFragmentRef: WeakReference<PaymentMethod> = WeakReference(fragment)
        /**
         * Stays null when the fragment is gone, so onPostExecute gets null.
         */
        private var payments: ArrayList<ObjPaymentType>? = null

        /**
         * The progress dialog is stored on the fragment and is dismissed in onPostExecute whenever
         * the fragment is still alive.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (mFragmentRef.get() != null) {
                mFragmentRef.get()!!.progressDialog =
                    DialogHelper.showProgressDialog(mFragmentRef.get()!!.mContext!!)
                mFragmentRef.get()!!.progressDialog?.show()
            }
        }

        override fun doInBackground(vararg param: Any?): ArrayList<ObjPaymentType>? {
            if (mFragmentRef.get() != null) {
                // The receipt host sends strOrderRECID, while the street-hailing host sends null.
                payments = if (!mFragmentRef.get()!!.isStreetHailing!!) {
                    (mFragmentRef.get()!!.activity as ActReceipt).clsWebService?.requestPaymentType(
                        mFragmentRef.get()!!.strOrderRECID
                    )
                } else {
                    (mFragmentRef.get()!!.activity as ActStreetHailing).clsWebService?.requestPaymentType(
                        null
                    )
                }
            }
            return payments
        }

        override fun onPostExecute(result: ArrayList<ObjPaymentType>?) {
            super.onPostExecute(result)
            if (mFragmentRef.get() != null) {
                mFragmentRef.get()!!.progressDialog?.dismiss()
                // A null or empty result leaves the current list, selection and grid unchanged.
                if (result != null && result.isNotEmpty() && result.size > 0) {
                    var objPaymentType: ObjPaymentType? = null
                    // Each fetched paymentType is uppercased with the default locale and compared
                    // with selectedPaymentType exactly as it was passed. For example, "card"
                    // becomes "CARD" and matches only an argument of "CARD". The first match wins.
                    for (objPaymentTypeNew in result) {
                        val sPaymentType = objPaymentTypeNew.paymentType?.uppercase(Locale.getDefault())
                        if (sPaymentType == mFragmentRef.get()!!.selectedPaymentType) {
                            objPaymentType = objPaymentTypeNew
                            break
                        }
                    }
                    objPaymentType?.let {
                        // On a match, the selection takes the fetched, non-uppercased paymentType.
                        // With no match, the argument value is kept.
                        mFragmentRef.get()?.selectedPayment = it.paymentType
                    }
                    mFragmentRef.get()?.receiptPaymentList = result
                    // This can run before layout, using height 0. The layout listener later calls
                    // showGridview again with the measured height.
                    mFragmentRef.get()?.showGridview(mFragmentRef.get()!!.dummyHeight)
                }
            }
        }
    }
}
