/*
 * Shows a list of taxi services in a ListView, one row per ObjTaxiServices, with an on or off
 * button chosen by each service's isDriverEnable flag. getView reuses row views through a
 * ViewHolder kept in the view's tag, loads the service icon with Glide, and styles the row for its
 * state. Taps on either button report the row position to the listener passed to the constructor.
 * totalEnableServices counts the enabled services in the same list.
 */
package my.com.evberia.adapter

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import my.com.evberia.R
import my.com.evberia.obj.ObjTaxiServices

/**
 * items may be null here, but getCount and totalEnableServices dereference it with !!, so a null
 * list throws once the ListView asks for its count.
 */
class SettingsServicesAdapter(private val items: ArrayList<ObjTaxiServices>?, private val listener : (Int) -> Unit) : BaseAdapter() {

    var mContext: Context? = null
    private var strProductType: String? = ""

    /**
     * Recomputed on each read by scanning the whole list, e.g. three services with two enabled
     * gives 2.
     */
    val totalEnableServices: Int get() {
        var totalEnableServices = 0
        for (services in items!!) {
            val objServices = services as ObjTaxiServices
            if (objServices.isDriverEnable) {
                totalEnableServices += 1
            }
        }
        return totalEnableServices
    }

    override fun getCount(): Int {
        return items!!.size
    }

    override fun getItem(i: Int): Any {
        return items!![i]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View? {
        var convertView = convertView1
        val viewHolder: SettingsServicesAdapter.ViewHolder
        val context: Context = parent.getContext()

        // A new view is inflated only when there is none to recycle; its ViewHolder goes into tag
        // so later reuse skips findViewById.
        if (convertView == null) {
            // get view and view holder
            convertView = LayoutInflater.from(context).inflate(R.layout.listview_settings_services, parent, false)
            viewHolder = ViewHolder(convertView)
            convertView?.tag = viewHolder
        } else {
            viewHolder =  convertView.tag!! as ViewHolder
        }
        //update values
        if (items != null) {
            val item: ObjTaxiServices = items.get(position)

            viewHolder.txtTaxiType?.text = item.strTaxiTitle


            // The placeholder matches the row's state and shows while Glide loads the icon.
            var iconPlaceholder: Drawable? = if(item.isDriverEnable) {
                ContextCompat.getDrawable(context, R.drawable.default_car_w)
            } else {
                ContextCompat.getDrawable(context, R.drawable.default_car_g)
            }

            Glide.with(context)
                    .load(item.icon)
                    .apply(RequestOptions().fitCenter().placeholder(iconPlaceholder))
                    .into((viewHolder.imgTaxiServices!!))

            // Called on every bind, so a recycled view's buttons get handlers for the current
            // position rather than the row it showed before.
            viewHolder.bind(position, listener)

            // Holds only the title of the row bound most recently, which depends on scroll order.
            strProductType = item.strTaxiTitle
            // Both branches set visibility, background and tint, so a recycled view never keeps
            // the previous row's look.
            if (item.isDriverEnable) {
                viewHolder.buttonOffs?.visibility = View.GONE
                viewHolder.buttonOns?.visibility = View.VISIBLE
                viewHolder.imgTaxiServices?.setBackgroundResource(R.drawable.settings_rounded_bk_blue)
                viewHolder.imgTaxiServices?.setColorFilter(ContextCompat.getColor(context, R.color.white),
                        android.graphics.PorterDuff.Mode.SRC_IN)
            } else {
                viewHolder.buttonOffs?.visibility = View.VISIBLE
                viewHolder.buttonOns?.visibility = View.GONE
                viewHolder.imgTaxiServices?.setBackgroundResource(R.drawable.settings_rounded_bk_grey)
                viewHolder.imgTaxiServices?.setColorFilter(ContextCompat.getColor(context, R.color.light_grey1),
                        android.graphics.PorterDuff.Mode.SRC_IN)
            }
        }

        return convertView
    }

    private inner class ViewHolder(v: View) {
        internal var txtTaxiType: TextView? = null
        internal var imgTaxiServices: ImageView? = null
        internal var buttonOns: ImageButton? = null
        internal var buttonOffs: ImageButton? = null

        init {
            txtTaxiType = v.findViewById(R.id.txtTaxiType)
            imgTaxiServices = v.findViewById(R.id.imgTaxiServices)
            buttonOns = v.findViewById(R.id.button_ons)
            buttonOffs = v.findViewById(R.id.button_offs)
        }

        /**
         * Both buttons send the same position, so the listener must read the item's current state
         * to know which way to switch it.
         */
        fun bind(position: Int, clickListener: (Int) -> Unit) {
            buttonOns?.setOnClickListener {
                clickListener(position)
            }

            buttonOffs?.setOnClickListener {
                clickListener(position)
            }

        }
    }
}
