/*
 * Backs a list of reminders. getView inflates a row or reuses a recycled one, and caches the
 * title, description and icon views in a ViewHolder stored as the view's tag. It then fills the
 * texts by substituting the reminder type into a placeholder and styles the row by its status.
 * Each row also gets a header click that toggles an expandable section and rotates an arrow.
 */
package my.com.evberia.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import my.com.evberia.R
import my.com.evberia.obj.ObjReminder
import my.com.evberia.tools.CustomFontsLoader

import net.cachapa.expandablelayout.ExpandableLayout

class ReminderAdapter(private val items: List<ObjReminder>?) : BaseAdapter() {

    /**
     * These views are looked up once per inflated row and then reused through the view tag, so
     * recycled rows skip repeated findViewById calls.
     */
    private inner class ViewHolder(v : View) {
        var tvDrivingLicense: TextView? = v.findViewById(R.id.tvDrivingLicense)
        var tvDrivingLicenseReadMore : TextView? = v.findViewById(R.id.tvDrivingLicenseReadMore)
        var imgReminderIcon: ImageView? = v.findViewById(R.id.imgReminderIcon)
    }

    /**
     * The list must be non-null for a count to be reported, because the !! throws on null.
     */
    override fun getCount(): Int {
        return items!!.size
    }

    override fun getItem(position: Int): Any {
        return items!![position]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView

        val mContext = parent.context

        val holder: ViewHolder

        // A null convertView means no recycled row is available, so one is inflated and its holder
        // attached as the tag. Otherwise the holder is read back from that tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_fragment_reminder, parent, false)

            holder = ViewHolder(convertView)
            convertView?.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // These views are looked up on every bind and the click listener is replaced each time, so
        // a recycled row's listener acts on that row's own section and arrow.
        val rlDrivingLicense: RelativeLayout? = convertView?.findViewById(R.id.rlDrivingLicense)
        val elExpandable: ExpandableLayout? = convertView?.findViewById(R.id.el_DrivingLicense)
        val ivDrivingLicense: ImageView? = convertView?.findViewById(R.id.ivDrivingLicense)
        if (rlDrivingLicense != null) {
            rlDrivingLicense.setOnClickListener {
                if (elExpandable != null) {
                    elExpandable.toggle()
                    // isExpanded is read after toggle, so it gives the new state: expanding points
                    // the arrow at 0 degrees and collapsing turns it to 180.
                    if (elExpandable.isExpanded) {
                        ivDrivingLicense?.animate()?.rotation(0F)?.start()
                    } else {
                        ivDrivingLicense?.animate()?.rotation(180F)?.start()
                    }
                }
            }

        }

        if (items != null) {
            var c: ObjReminder = items[position]

            // The type's text replaces every ##reminder## placeholder in the title and
            // description; for example, a title "Renew ##reminder##" with type X becomes "Renew
            // X".
            var reminderType = c.reminderType.toString()

            holder.tvDrivingLicense?.text = c.reminderTitle?.replace("##reminder##", reminderType).toString()
            holder.tvDrivingLicenseReadMore?.text = c.reminderDesc?.replace("##reminder##", reminderType).toString()

            // A status below 1, such as 0, gets the red title, the r icon and font 3. A status of
            // 1 or more gets grey, the g icon and font 0. Both branches set all three, so a
            // recycled row does not keep the other state's styling.
            if (c.status < 1) {

                holder.tvDrivingLicense?.setTextColor(ContextCompat.getColor(mContext, R.color.red5))
                holder.imgReminderIcon?.setImageResource(R.drawable.evberia_reminder_icon_r)
                holder.tvDrivingLicense?.typeface = CustomFontsLoader.getTypeface(mContext, 3)

            } else {

                holder.tvDrivingLicense?.setTextColor(ContextCompat.getColor(mContext, R.color.grey1))
                holder.imgReminderIcon?.setImageResource(R.drawable.evberia_reminder_icon_g)
                holder.tvDrivingLicense?.typeface = CustomFontsLoader.getTypeface(mContext, 0)

            }

        }

        return convertView
    }
}
