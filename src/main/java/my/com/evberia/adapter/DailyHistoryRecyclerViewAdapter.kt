/*
 * Binds a list of ObjHistoryDetail bookings into RecyclerView rows that show date, order ID, a
 * signed and coloured amount and a cleaned pickup address. onCreateViewHolder inflates each row
 * and keeps the parent's Context in mContext, which onBindViewHolder later uses for string and
 * colour lookups. Tapping a row calls the supplied listener with the position that row was bound
 * at.
 */
package my.com.evberia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import my.com.evberia.R
import my.com.evberia.obj.ObjHistoryDetail

class DailyHistoryRecyclerViewAdapter(private var historyDetailsList: ArrayList<ObjHistoryDetail>, private val clickListener: (Int) -> Unit) : RecyclerView.Adapter<DailyHistoryRecyclerViewAdapter.HistoryDetailViewHolder>() {
    private var mContext :Context?=null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryDetailViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_dailyhistory, parent, false)
        // RecyclerView creates a holder before it binds one, so mContext is already set when
        // onBindViewHolder dereferences it.
        mContext=parent.context
        return HistoryDetailViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return historyDetailsList.size
    }

    override fun onBindViewHolder(holder: HistoryDetailViewHolder, position: Int) {
        val booking = historyDetailsList[position]
        holder.bind(position,clickListener)
        holder.txtDate?.text=booking.bookingTime
        holder.txtOrderId?.text=booking.orderID
        holder.txtAmount?.text=booking.creditDeduct
        // Asterisks are removed first, then characters up to and including space are trimmed from
        // both ends, so " *Jln 5* " becomes "Jln 5".
        val addFrom =booking.addFrom?.replace("*","")
        holder.txtPickUpAddress?.text= addFrom?.trim { it <= ' ' }
        // A refund shows creditRefund with the plus format in green. Any other status shows
        // creditDeduct with the minus format in red. Either way the plain amount set above is
        // overwritten.
        if(booking.status=="REFUND"){
            holder.txtAmount?.text=mContext?.getString(R.string.plus_deduct,booking.creditRefund)
            holder.txtAmount?.setTextColor(ContextCompat.getColor(mContext!!,R.color.green8))
        }
        else{
            holder.txtAmount?.text=mContext?.getString(R.string.minus_deduct,booking.creditDeduct)
            holder.txtAmount?.setTextColor(ContextCompat.getColor(mContext!!,R.color.red10))
        }
    }

    inner class HistoryDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val txtDate: TextView? = itemView.findViewById(R.id.lblDate)
        internal val txtOrderId: TextView? = itemView.findViewById(R.id.lblOrderID)
        internal val txtAmount: TextView? = itemView.findViewById(R.id.lblDeductAmount)
        internal val txtPickUpAddress: TextView? = itemView.findViewById(R.id.lblPickupAddress)
        fun bind(position: Int?,listener: (Int) -> Unit) {
            itemView.setOnClickListener{
                listener(position!!)
            }
        }
    }

}
