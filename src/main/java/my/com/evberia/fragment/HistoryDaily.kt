/*
 * Shows one day's job history. After the host calls updateDailyReport with an ObjHistory, the
 * fragment either fills in the totals and a RecyclerView of detail rows, or shows an empty panel
 * with dashes in the totals. The host must implement HistoryDailyListener: onAttach casts the
 * context to it, and row taps are passed on with the tapped ObjHistoryDetail. updateDailyReport
 * reads the fragment's view, so it must be called only after onCreateView has run.
 */
package my.com.evberia.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import my.com.evberia.R
import my.com.evberia.adapter.DailyHistoryRecyclerViewAdapter
import my.com.evberia.obj.ObjHistory
import my.com.evberia.obj.ObjHistoryDetail

class HistoryDaily : Fragment() {
    /**
     * Set in onCreate; while it is null, updateDailyReport returns without touching any view.
     */
    private var mContext: Context? = null
    private var mListener: HistoryDailyListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = context

        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_history_daily, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    }

    fun updateDailyReport(report: ObjHistory) {

        if(mContext != null) {

            // A non-empty detail list picks the list branch; an empty list shows pnlEmpty instead.
            if(report.historyDetailList.size > 0) {
                view!!.findViewById<RelativeLayout>(R.id.pnlEmpty)?.visibility = View.GONE
                view!!.findViewById<RecyclerView>(R.id.recyclerView_daily_jobs)?.visibility = View.VISIBLE

                // Only an exact "0" or null shows a dash, so "12.50" is shown through the
                // credit_balance string, while "0.00" is still shown as an amount.
                if (report.totalFare != null && report.totalFare != "0")
                    view!!.findViewById<TextView>(R.id.content_total_earnings)?.text = mContext!!.getString(R.string.credit_balance, report.totalFare)
                else
                    view!!.findViewById<TextView>(R.id.content_total_earnings)?.text = "-"

                if (report.totalJobs != null && report.totalJobs != "0")
                    view!!.findViewById<TextView>(R.id.content_daily_jobs)?.text = report.totalJobs
                else
                    view!!.findViewById<TextView>(R.id.content_daily_jobs)?.text = "-"

                // A new layout manager and adapter are built on every call, replacing whatever the
                // RecyclerView held from an earlier report.
                val layoutManager = LinearLayoutManager(mContext)
                view!!.findViewById<RecyclerView>(R.id.recyclerView_daily_jobs)?.layoutManager = layoutManager
                val adapter = DailyHistoryRecyclerViewAdapter(
                    report.historyDetailList
                ) { i ->
                    if(null != mListener)
                        // The adapter gives back a row position, which indexes the same list the
                        // adapter was built from.
                        mListener?.onViewHistoryDetail(report.historyDetailList[i])
                }
                view!!.findViewById<RecyclerView>(R.id.recyclerView_daily_jobs)?.adapter = adapter
            } else {
                view!!.findViewById<RecyclerView>(R.id.recyclerView_daily_jobs)?.visibility = View.GONE
                view!!.findViewById<RelativeLayout>(R.id.pnlEmpty)?.visibility = View.VISIBLE
                // Resetting the totals here keeps values from an earlier non-empty report from
                // staying on screen.
                view!!.findViewById<TextView>(R.id.content_total_earnings)?.text = "-"
                view!!.findViewById<TextView>(R.id.content_daily_jobs)?.text = "-"
            }
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A context that does not implement the interface makes the cast throw, and the
            // exception is rethrown with a clearer message.
            mListener = context as HistoryDailyListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement HistoryDailyListener")
        }
    }

    /**
     * The host activity implements this to open the detail of a tapped job row.
     */
    interface HistoryDailyListener {
        fun onViewHistoryDetail(report: ObjHistoryDetail)
    }

    companion object {
        private val TAG = "HistoryMonthly"
        fun newInstance(): HistoryDaily {
            return HistoryDaily()
        }
    }
}
