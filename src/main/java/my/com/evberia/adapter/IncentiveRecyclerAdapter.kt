/*
 * Shows incentive entries as animated cards and opens ActIncentiveDetail with the entry that was
 * tapped. onBindViewHolder fills and animates a card only when its position is beyond
 * lastPosition, then advances lastPosition. Cards bound again after scrolling back are therefore
 * left as they are. All cards share one lastClickMillis, so a second tap on any card within a
 * second of the previous one is dropped.
 */
package my.com.evberia.adapter

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import my.com.evberia.R
import my.com.evberia.activity.ActIncentiveDetail
import my.com.evberia.cls.ClsCommonFunction
import my.com.evberia.obj.ObjIncentiveData

class IncentiveRecyclerAdapter(private val items: ArrayList<ObjIncentiveData>, private var latestPosition: Int) : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Starts at -1 so that position 0 is handled on its first bind.
     */
    private var lastPosition = -1
    private var clsCommonFunction: ClsCommonFunction?
    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so a holder is only reused for the position it was
        // first created for.
        return position
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return NewsHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.recyclerview_incentive, viewGroup, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewHolder=holder as NewsHolder
        val lblTitle= viewHolder.lblTitle
        if (lblTitle != null) {
            // Only positions not bound before are animated and filled in
            if (position > lastPosition) {
                val animation = AnimationUtils.loadAnimation(holder.context, R.anim.push_left_in)
                viewHolder.cardView?.startAnimation(animation)
                if (items[position].isCurrentActive) {
                    // Active entries get 1dp of content padding, converted to pixels, along with
                    // darker title and date colours.
                    val newPadding = clsCommonFunction?.convertDpToPixel(viewHolder.context, 1)!!
                    viewHolder.cardView?.setContentPadding(newPadding, newPadding, newPadding, newPadding)
                    lblTitle.setTextColor(ContextCompat.getColor(viewHolder.context, R.color.black1))
                    viewHolder.lblDate?.setTextColor(ContextCompat.getColor(viewHolder.context, R.color.grey3))
                }
                // SRC_IN replaces the arrow's drawn colour with light grey while keeping its
                // shape.
                viewHolder.imgNext?.setColorFilter(ContextCompat.getColor(viewHolder.context, R.color.light_grey2), PorterDuff.Mode.SRC_IN)
                lblTitle.text = items[position].title
                viewHolder.lblDate?.text = items[position].startDate+" - "+items[position].endDate
                viewHolder.cardView?.setOnClickListener { view : View ->
                    // Ignore taps that come within THRESHOLD_MILLIS of the previous one
                    val now: Long = SystemClock.elapsedRealtime()
                    if (now - lastClickMillis > THRESHOLD_MILLIS) {
                        val intent = Intent(view.context, ActIncentiveDetail::class.java)
                        // The position is read when the tap happens rather than captured at bind
                        // time, so it follows any later moves of the item.
                        intent.putExtra("INCENTIVE_DATA", items[holder.getAdapterPosition()])
                        view.context.startActivity(intent)
                    }
                    // The time is recorded on every tap, including ignored ones. Continuous
                    // tapping therefore keeps being ignored until a full second passes between two
                    // taps.
                    lastClickMillis = now
                }
                lastPosition = position
            }
        }


    }

    /**
     * Compared against elapsedRealtime, which keeps counting during sleep and does not jump when
     * the wall clock changes. Starting at 0 lets the first tap through in normal use.
     */
    private var lastClickMillis = 0L

    private inner class NewsHolder(v: View) : ViewHolder(v) {
        internal val cardView: CardView?=v.findViewById(R.id.cardView)
        internal val lblTitle: TextView?=v.findViewById(R.id.lblTitle)
        internal val lblDate: TextView?=v.findViewById(R.id.lblDate)
        internal val imgNext: ImageView?=v.findViewById(R.id.imgNext)
        internal val context: Context= v.context
    }

    companion object {
        private const val THRESHOLD_MILLIS: Long = 1000
    }

    init {
        clsCommonFunction=ClsCommonFunction()
    }
}
