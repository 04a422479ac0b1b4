/*
 * Fills a three-column grid of online banking options, where each cell shows an ObjOnlineBanking
 * title and an optional drawable. getView inflates a cell only when there is no view to reuse, and
 * stores the cell's ViewHolder in the view's tag. On every call it also resizes both of the cell's
 * containers to a height derived from the screen width.
 */
package my.com.evberia.adapter

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import my.com.evberia.R
import my.com.evberia.obj.ObjOnlineBanking

class OnlineBankingAdapter(private val items: List<ObjOnlineBanking>?) : BaseAdapter() {
    private var getWidth: Int = 0
    private val columnCount: Int = 3

    override fun getCount(): Int {
        // The list must be non-null here, because !! throws otherwise. getView itself skips
        // filling the cell when items is null.
        return items!!.size
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val context = parent.context
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(
                R.layout.gridview_topup_online_banking,
                parent, false
            )
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            // A reused view already carries the ViewHolder that was tagged onto it when it was
            // first inflated.
            holder = convertView.tag as ViewHolder
        }
        items?.let {
            val item = it[position]
            // Uses the whole screen width, not the parent's width, split by columnCount, and the
            // height is 7/8 of that. For example, 1080 px gives 360 and then 315.
            getWidth = Resources.getSystem().displayMetrics.widthPixels / columnCount
            val elementWidth = getWidth * 7 / 8
            holder.rlGridView.layoutParams.height = elementWidth
            holder.llOnlineBanking.layoutParams.height = elementWidth
            // 0 means no drawable. The background is then cleared, so a recycled view does not
            // keep the previous item's.
            if (item.imgDrawable != 0) {
                holder.imgOBSelection?.background = ContextCompat.getDrawable(context, item.imgDrawable)
            } else {
                holder.imgOBSelection?.background = null
            }
            holder.txtOnlineBanking?.text = item.title
        }
        return view
    }

    private inner class ViewHolder(v: View) {
        internal var rlGridView: RelativeLayout = v.findViewById(R.id.rlGridView)
        internal var llOnlineBanking: LinearLayout = v.findViewById(R.id.llOnlineBanking)
        internal var imgOBSelection: ImageView? = v.findViewById(R.id.imgOBSelection)
        internal var txtOnlineBanking: TextView? = v.findViewById(R.id.txtOnlineBanking)
    }
}
