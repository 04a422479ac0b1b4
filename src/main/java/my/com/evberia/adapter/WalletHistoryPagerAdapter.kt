/*
 * Shows a wallet's transaction history as a ViewPager with one page per entry in monthList, titled
 * by that entry's month text. Each time a page is instantiated, its first and last day are
 * formatted and a LoadTransaction task fetches that range through the web service in the
 * background. On the main thread the task fills the totals, switches between detail, empty and
 * progress panels, may interleave native ads, and installs a RecyclerView adapter whose item
 * clicks open a WalletHistoryDetail fragment in the host activity. All pages share this adapter's
 * listAdapter field, the Global reference and the click timestamp used for debouncing.
 */
package my.com.evberia.adapter

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.crashlytics.FirebaseCrashlytics
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.activity.ActWalletHistory
import my.com.evberia.cls.ClsLogin
import my.com.evberia.cls.ClsWebService
import my.com.evberia.fragment.WalletHistoryDetail
import my.com.evberia.obj.ObjMonth
import my.com.evberia.obj.ObjWalletHistory
import my.com.evberia.obj.ObjWalletHistoryDetail
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar

class WalletHistoryPagerAdapter(
    private val mContext: Context,
    private val monthList: List<ObjMonth>,
    val wallet: ActWalletHistory
) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    private val clsWebService: ClsWebService = ClsWebService()
    /**
     * Holds the list adapter from whichever page finished loading last, since every updateList
     * call overwrites it.
     */
    private var listAdapter: WalletHistoryDetailRecyclerViewAdapter? = null
    /**
     * Only assigned in instantiateItem, so loadAds finds no ad keys through it until a page has
     * been created.
     */
    protected var global: Global? = null
    /**
     * Starts at construction time, so a history click within the interval of the adapter being
     * built is ignored too.
     */
    var mLastClickTime = System.currentTimeMillis()
    /**
     * Minimum gap, in milliseconds, between two accepted history clicks.
     */
    val CLICK_TIME_INTERVAL = 300

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        global = mContext.applicationContext as Global
        val layout =
            inflater.inflate(R.layout.viewpager_wallet_history, collection, false)
        val holder = ViewHolder(layout)
        layout.tag = holder
        val mCalendar = Calendar.getInstance()
        // Both dates sent to the task use this day-month-year pattern.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val startDate = sdf.format(monthList[position].monthDate)
        mCalendar.time = monthList[position].monthDate
        // Last day of the selected month
        mCalendar.add(Calendar.MONTH, 1)
        mCalendar.set(Calendar.DAY_OF_MONTH, 1)
        // Example: a date in April moves to May, is set to the 1st of May, then steps back one day
        // to the 30th of April.
        mCalendar.add(Calendar.DAY_OF_MONTH, -1)
        val endDate = sdf.format(mCalendar.time)

        // The holder is created fresh on every call, so this branch runs and a new fetch starts
        // each time a page is instantiated.
        if (!holder.downloaded) {
            holder.downloaded = true
            layout.tag = holder
            // The thread pool executor lets several months load at the same time instead of
            // queuing behind each other on the serial default.
            LoadTransaction(
                this, holder.txtTotalCash!!, holder.txtTotalPayout!!,
                holder.recyclerView!!, holder.pnlDetail!!, holder.pnlEmpty!!, holder.pnlProgressbar!!
            ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, startDate, endDate)
        }

        collection.addView(layout)

        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    override fun getCount(): Int {
        return monthList.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return monthList[position].month
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    private inner class ViewHolder(layout: View) {
        val txtTotalCash: TextView? = layout.findViewById(R.id.txtTotalCash)
        val txtTotalPayout: TextView? = layout.findViewById(R.id.txtTotalPayout)
        val recyclerView: RecyclerView? = layout.findViewById(R.id.rvHistoryDetail)
        val pnlDetail: RelativeLayout? = layout.findViewById(R.id.pnlDetail)
        val pnlEmpty: RelativeLayout? = layout.findViewById(R.id.pnlEmpty)
        val pnlProgressbar: RelativeLayout? = layout.findViewById(R.id.pnlProgress)
        var downloaded = false

        /**
         * Only the progress panel stays visible until onPostExecute decides between detail and
         * empty.
         */
        init {
            pnlDetail?.visibility = View.GONE
            pnlEmpty?.visibility = View.GONE
        }
    }

    /**
     * Runs the transaction fetch off the main thread and builds the page's list when it returns;
     * it keeps only weak references so a discarded page or adapter is not kept alive and its UI
     * updates are skipped.
     */
    private class LoadTransaction(
        adapter: WalletHistoryPagerAdapter,
        txtTotalCash: TextView,
        txtTotalPayout: TextView,
        recyclerView: RecyclerView,
        pnlDetail: RelativeLayout,
        pnlEmpty: RelativeLayout,
        pnlProgressbar: RelativeLayout
    ) : AsyncTask<String, Void, ObjWalletHistory?>() {

        private val mAdapterRef: WeakReference<WalletHistoryPagerAdapter> = WeakReference(adapter)
        private val txtTotalCash: WeakReference<TextView> = WeakReference(txtTotalCash)
        private val txtTotalPayout: WeakReference<TextView> = WeakReference(txtTotalPayout)
        private val recyclerView: WeakReference<RecyclerView> = WeakReference(recyclerView)
        private val pnlDetail: WeakReference<RelativeLayout> = WeakReference(pnlDetail)
        private val pnlEmpty: WeakReference<RelativeLayout> = WeakReference(pnlEmpty)
        private val pnlProgressbar: WeakReference<RelativeLayout> = WeakReference(pnlProgressbar)
        private var walletHistory: ObjWalletHistory? = null
        /**
         * Copy of the fetched details that ads are inserted into, so walletDetailList itself is
         * never changed.
         */
        private var listItems: ArrayList<Any> = ArrayList()

        /**
         * Expects params[0] as start date and params[1] as end date; returns null if the adapter
         * is already gone or the call throws.
         */
        override fun doInBackground(vararg params: String?): ObjWalletHistory? {
            try {
                val adapter = mAdapterRef.get()
                if (adapter != null) {
                    val clsLogin = ClsLogin.getInstance()
                    // Null when ClsLogin has no instance; it is passed on to the web service
                    // unchanged.
                    val driverNo = clsLogin?.driverRECID
                    val startDate = params[0]
                    val endDate = params[1]
                    walletHistory = adapter.clsWebService.taxiGetTransactions(
                        driverNo,
                        startDate,
                        endDate
                    )
                }
            } catch (ex: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ex)
                Log.e(javaClass.name, ex.message.toString())
            }

            return walletHistory
        }

        override fun onPostExecute(walletHistory: ObjWalletHistory?) {
            val adapter = mAdapterRef.get()
            if (adapter != null) {
                // A null result and an empty detail list both lead to the empty panel.
                if (walletHistory != null && walletHistory.walletDetailList.isNotEmpty()) {
                    pnlDetail.get()?.visibility = View.VISIBLE
                    val animation: Animation = AlphaAnimation(0.0f, 1.0f)
                    animation.duration = 1000
                    pnlDetail.get()?.startAnimation(animation)
                    pnlEmpty.get()?.visibility = View.GONE
                    pnlProgressbar.get()?.visibility = View.GONE
                    // Only a null or the exact string "0" shows a dash; any other text, even
                    // "0.00", goes through the credit_balance format.
                    if (walletHistory.cashBalance != null && walletHistory.cashBalance != "0") {
                        txtTotalCash.get()
                            ?.text =
                            adapter.mContext.getString(
                                R.string.credit_balance,
                                walletHistory.cashBalance
                            )
                    } else {
                        txtTotalCash.get()?.text =
                            "-"
                    }

                    if (walletHistory.totalPayout != null && walletHistory.totalPayout != "0") {
                        txtTotalPayout.get()?.text =
                            adapter.mContext.getString(
                                R.string.credit_balance,
                                walletHistory.totalPayout
                            )
                    } else {
                        txtTotalPayout.get()?.text =
                            "-"
                    }

                    listItems = ArrayList(walletHistory.walletDetailList)
                    // loadAds always ends in updateList, either directly or from an ad callback,
                    // so the list appears even without ads.
                    loadAds()
                } else {
                    ArrayList<Any>().add(ObjWalletHistoryDetail())
                    pnlDetail.get()?.visibility = View.GONE
                    pnlEmpty.get()?.visibility = View.VISIBLE
                    pnlProgressbar.get()?.visibility = View.GONE
                }
            }
        }

        // Inserts the ad at the first free slot among every fifth position
        private fun insertAdsInItems(mNativeAds: UnifiedNativeAd) {
            // Only indices 4, 9, 14 and so on are candidates. With 12 details the first ad lands
            // at index 4; a second ad finds index 4 already an ad and goes to index 9.
            if (listItems?.let { it.size }!! > 0) {
                for (i in listItems.indices) {
                    if (i == 0 || (i + 1) % 5 != 0) {
                        continue
                    }

                    // Inserting shifts later items one place right, so the next ad is checked
                    // against the shifted list.
                    if (listItems?.get(i) !is UnifiedNativeAd) {
                        listItems?.add(i, mNativeAds)
                        return
                    }
                }
            }
        }

        private fun loadAds() {
            val adapter = mAdapterRef.get()
            val arrGoogleAds = adapter?.global
            // Uses the first ad key whose counterNo is "3"; without one, or when its status is not
            // true, no ads are requested.
            val googleAds = arrGoogleAds?.googleAdsKeys?.firstOrNull { google ->
                google.counterNo == "3"
            }

            if (googleAds != null && googleAds.status == true) {
                val builder = AdLoader.Builder(
                    mAdapterRef.get()?.mContext,
                    googleAds.key
                )
                // Every ad that arrives is inserted and the whole list adapter is rebuilt, so the
                // list refreshes once per ad.
                builder.forUnifiedNativeAd { ad: UnifiedNativeAd? ->
                    if (ad != null) {
                        insertAdsInItems(ad)
                        updateList(listItems)
                    }
                }
                // A failure still shows whatever list is current, with any ads inserted so far.
                val adLoader = builder.withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: LoadAdError) {
                        // Show the list without ads
                        updateList(listItems)
                    }
                }).build()

                // Requests one ad per five items, rounded up: 12 items ask for ceil(2.4) = 3 ads.
                // The count uses the size at request time.
                adLoader.loadAds(AdRequest.Builder().build(), Math.ceil(listItems!!.size / 5.0).toInt())
            } else {
                updateList(listItems)
            }
        }

        /**
         * Builds a new RecyclerView adapter and layout manager each time instead of updating the
         * old adapter in place.
         */
        private fun updateList(list: ArrayList<Any>) {
            val adapter = mAdapterRef.get()
            if (adapter != null) {
                adapter.listAdapter = WalletHistoryDetailRecyclerViewAdapter(adapter.mContext, list)
                recyclerView.get()?.adapter = adapter.listAdapter
                recyclerView.get()?.layoutManager =
                    LinearLayoutManager(adapter.mContext)
                adapter.listAdapter?.setClickEventListener(object :
                    WalletHistoryDetailRecyclerViewAdapter.WalletHistoryDetailsClickListener {
                    // Ad clicks are left with no action here.
                    override fun onAdsClick(selectedAds: NativeAd, position: Int) {
                    }

                    override fun onHistoryClick(selectedHistory: ObjWalletHistoryDetail,  position: Int) {
                        val now = System.currentTimeMillis()

                        // Clicks closer than CLICK_TIME_INTERVAL to the last accepted one on any
                        // page are dropped, which stops a double tap from opening two detail
                        // fragments.
                        if (now - adapter.mLastClickTime < adapter.CLICK_TIME_INTERVAL) {
                            return
                        }

                        adapter.mLastClickTime = now

                        val bundle = Bundle()
                        bundle.putString("strRecordID", selectedHistory.recordID)
                        bundle.putString("strCreatedDate", selectedHistory.createDate)
                        bundle.putString("strProductType", selectedHistory.productType)
                        bundle.putString("strStatus", selectedHistory.status)
                        bundle.putBoolean("blnIsCredit", selectedHistory.isCredit)
                        bundle.putString("strDebitAmount", selectedHistory.debitAmount)
                        bundle.putString("strCreditAmount", selectedHistory.creditAmount)
                        // The fragment receives previousBalance as strWalletBalance and
                        // currentBalance as strTotal.
                        bundle.putString("strWalletBalance", selectedHistory.previousBalance)
                        bundle.putString("strTotal", selectedHistory.currentBalance)

                        val walletHistoryDetail = WalletHistoryDetail()
                        walletHistoryDetail.arguments = bundle

                        val fragmentManager = adapter.wallet.supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        fragmentTransaction.replace(R.id.wallet_detail_layout, walletHistoryDetail)
                        // Adding to the back stack lets Back remove the detail and return to the
                        // pager.
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                })
            }
        }

    }
}
