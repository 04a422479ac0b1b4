/*
 * Shows a list of advance bookings, one row per booking with its product type and its date and
 * time. Each row's "more" icon opens ActBookingDetail. The selected booking's fields go into the
 * Intent as string-keyed extras, so the detail screen depends on these key names staying the same.
 */
package my.com.evberia.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import my.com.evberia.R
import my.com.evberia.activity.ActBookingDetail
import my.com.evberia.obj.ObjAdvanceBooking

/**
 * The list is declared nullable, but getCount and getItem force it non-null, so a null list throws
 * as soon as the ListView asks for the count.
 */
class AdvanceListingAdapter(private val items: List<ObjAdvanceBooking>?) : BaseAdapter() {
    override fun getCount(): Int {
        return items!!.size
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    /**
     * Every row reports id 0, so callers cannot tell rows apart by id.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    /**
     * Caches the row's views so a recycled row skips the findViewById lookups. Each field stays
     * null when the layout lacks that id.
     */
    private inner class ViewHolder(v: View, internal val position: Int) {
        internal var lblProductType: TextView?
        internal var lblDate: TextView?
        internal var imgMore: ImageView?

        init {
            lblProductType = v.findViewById(R.id.lblProductType)
            lblDate = v.findViewById(R.id.lblDate)
            imgMore = v.findViewById(R.id.imgMore)
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val context = parent.context
        var convertView = convertView
        // A new row is inflated and gets its holder stored in the tag. A recycled row gets its
        // holder back from the tag, so the tag must always hold a ViewHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_advanced_booking,
                    parent, false)
            holder = ViewHolder(convertView, position)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        if (items != null) {
            val objAdvanceBooking = items[position]

            if (holder.lblProductType != null) {
                holder.lblProductType!!.text = objAdvanceBooking.taxiProductType
            }
            if (holder.lblDate != null) {
                // For a bookDate D and bookTime T this shows "D, T".
                holder.lblDate!!.text = objAdvanceBooking.bookDate + ", " + objAdvanceBooking.bookTime
            }
            if (holder.imgMore != null) {
                // The listener is set again on every bind, replacing the one from the row's last
                // use. That way a recycled row opens the booking now at this position, and
                // items[position] is read when the click happens.
                holder.imgMore!!.setOnClickListener {
                    val intent = Intent(context, ActBookingDetail::class.java)
                    intent.putExtra("strBookDate", items[position].bookDate)
                    intent.putExtra("strBookTime", items[position].bookTime)
                    intent.putExtra("strFare1", items[position].fare1)
                    intent.putExtra("strFare2", items[position].fare2)
                    intent.putExtra("strAddFrom", items[position].addFrom)
                    intent.putExtra("strAddTo", items[position].addTo)
                    intent.putExtra("strAddMid", items[position].addMid)
                    intent.putExtra("strTaxiProductType", items[position].taxiProductType)
                    intent.putExtra("blnIsFixFare", items[position].isFixFare)

                    // This flag lets startActivity run from the parent's context even when that
                    // context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            }
        }
        return convertView
    }
}
