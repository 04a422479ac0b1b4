/*
 * Binds a list of ObjQualifiedRide records to rows showing date, origin address and fare. getView
 * either reuses the ViewHolder from a recycled row's tag or inflates a new row. It then fills each
 * label that exists from the item at that position. getCount and getItem assume the list is
 * non-null.
 */
package my.com.evberia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import my.com.evberia.R
import my.com.evberia.obj.ObjQualifiedRide

class QualifiedRideListingAdapter (ridesList: List<ObjQualifiedRide>?) : BaseAdapter() {

    private val items : List<ObjQualifiedRide>? = ridesList

    override fun getCount(): Int = items!!.size

    override fun getItem(position: Int): Any = items!![position]

    /**
     * Every row reports id 0.
     */
    override fun getItemId(position: Int): Long = 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context: Context = parent.context

        val root: View
        val vh: ViewHolder

        if (convertView == null) {
            val convertViewRoot = LayoutInflater.from(context).inflate(R.layout.listview_ride_detail, parent, false)
            val viewHolder = ViewHolder(convertViewRoot)
            convertViewRoot.tag = viewHolder
            root = convertViewRoot
            vh = viewHolder
        } else {
            root = convertView
            vh = convertView.tag as ViewHolder
        }

        items?.let {
            val item: ObjQualifiedRide = items[position]

            vh.lblDate?.run {
                text = item.strDate
            }

            vh.lblAddress?.run {
                text = item.strAddressFrom
            }

            vh.lblFare?.run {
                // The fare is filled into the template kept in fareFormat, not into the label's
                // current text. This lets a recycled row whose placeholder was already replaced
                // still take a new fare. strFare must be a non-null String, or the cast throws.
                text = vh.fareFormat.replace("%1\$s", item.strFare as String);
            }
        }
        return root
    }

    /**
     * A holder is built only for a freshly inflated row, so fareFormat is read before any fare has
     * been written into lblFare.
     */
    private inner class ViewHolder(v: View) {
        val lblDate: TextView? = v.findViewById(R.id.lblDate)
        val lblAddress: TextView? = v.findViewById(R.id.lblAddress)
        val lblFare: TextView? = v.findViewById(R.id.lblFare)
        // Fare text as inflated, still holding the "%1$s" placeholder
        val fareFormat: String = lblFare?.text.toString()
    }
}
