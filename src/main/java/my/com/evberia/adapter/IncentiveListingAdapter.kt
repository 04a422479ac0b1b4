/*
 * Feeds a ListView in which each row is one ObjIncentive: its month label sits above a nested
 * RecyclerView that lists that entry's incentiveDetailList through an IncentiveRecyclerAdapter.
 * Row views are recycled through a ViewHolder stored in the view's tag. Even so, every getView
 * call builds a new layout manager and a new inner adapter for the row.
 */
package my.com.evberia.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import my.com.evberia.Global
import my.com.evberia.R
import my.com.evberia.obj.ObjIncentive

class IncentiveListingAdapter(private val global: Global, private val items: List<ObjIncentive>?) : BaseAdapter() {
    private var adapter: IncentiveRecyclerAdapter?=null
    override fun getCount(): Int {
        return items!!.size
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertViews = convertView
        val context = parent.context
        val holder: ViewHolder
        // A fresh row is inflated and gets its holder attached as the tag, while a recycled row
        // reuses the holder already in its tag.
        if (convertViews == null) {
            convertViews = LayoutInflater.from(context).inflate(R.layout.listview_incentive, parent, false)
            holder = ViewHolder(convertViews)
            convertViews?.tag = holder
        } else {
            holder = convertViews.tag as ViewHolder
        }
        items?.let {
            val item = it[position]
            holder.lblMonth?.text = item.month
            holder.recyclerView?.setHasFixedSize(true)
            val llm = LinearLayoutManager(context)
            holder.recyclerView?.layoutManager=llm
            // The field keeps only the adapter built for the most recently bound row. The row's
            // position is passed as the inner adapter's second argument.
            adapter= IncentiveRecyclerAdapter(it[position].incentiveDetailList,position)
            holder.recyclerView?.adapter=adapter
        }

        return convertViews
    }

    private inner class ViewHolder(v: View) {
        internal val lblMonth: TextView?=v.findViewById(R.id.lblMonth)
        internal val recyclerView: RecyclerView?=v.findViewById(R.id.incentiveRv)
    }
}
