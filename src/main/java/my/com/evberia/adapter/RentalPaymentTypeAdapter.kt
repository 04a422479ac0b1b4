/*
 * Shows a grid of payment methods, mapping each method code to an icon and a label and ticking the
 * cell that matches selectedPayment. onCreateViewHolder inflates each cell, and onBindViewHolder
 * fills it and then calls bind. bind installs a click handler that forwards the cell's position to
 * clickListener at most once per second.
 */
package my.com.evberia.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import my.com.evberia.R
import my.com.evberia.model.ObjPaymentMethod
import my.com.evberia.tools.GlideApp

class RentalPaymentTypeAdapter (
    private val mContext: Context?,
    private var types: List<ObjPaymentMethod?>?,
    private var selectedPayment: String?,
    private val clickListener: (Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    inner class RentalPaymentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var llPaymentMethod: LinearLayout = itemView.findViewById(R.id.llPaymentMethod)
        var txtPaymentMethod: TextView? = itemView.findViewById(R.id.txtPaymentMethod)
        var imgPMSelection: ImageView? = itemView.findViewById(R.id.imgPMSelection)
        var imgTick: ImageView? = itemView.findViewById(R.id.imgTick)

        //for prevent double click
        private var lastClickMillis: Long = 0

        /**
         * Each holder keeps its own last-click time, so the one-second window applies per cell.
         * For example, clicks at 5000 ms and 5800 ms pass only the first (800 is not above 1000),
         * and a click at 6100 ms passes again. The position forwarded is the one captured at bind
         * time.
         */
        fun bind(
            position: Int?,
            listener: (Int) -> Unit
        ) {
            itemView.setOnClickListener {
                if (SystemClock.elapsedRealtime() - lastClickMillis > THRESHOLD_MILLIS) {
                    lastClickMillis = SystemClock.elapsedRealtime()
                    listener(position!!)
                }
            }
        }
    }

    companion object {
        private const val THRESHOLD_MILLIS = 1000L
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.gridview_payment_method, parent, false)
        return RentalPaymentViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        Log.d("RentalSelectPayment", "position : $position")
        (holder as RentalPaymentViewHolder).run {

            var pmmethod: Drawable

            // Codes are upper-cased before matching, so "fpx" and "FPX" both pick the online icon.
            // A null item, a null code or an unknown code falls through to the cash icon.
            when(types?.get(position)?.paymentmethod?.toUpperCase()) {
                "FPX" -> pmmethod = ContextCompat.getDrawable(mContext!!, R.drawable.evberia_online)!!
                "EZW" -> pmmethod = ContextCompat.getDrawable(mContext!!, R.drawable.ic_ezwallet)!!
                "CC" -> pmmethod = ContextCompat.getDrawable(mContext!!, R.drawable.evberia_card)!!
                else -> pmmethod = ContextCompat.getDrawable(mContext!!, R.drawable.payment_type_cash100)!!
            }

            // The same drawable also serves as the error image, so a failed load still shows the
            // method's icon.
            GlideApp.with(mContext)
                .load(pmmethod)
                .error(pmmethod)
                .into(imgPMSelection!!)

            // This uses the same mapping as the icon, but an unknown code gets an empty label
            // while still showing the cash icon.
            var method: String = when(types?.get(position)?.paymentmethod?.toUpperCase()) {
                "FPX" -> mContext.getString(R.string.online_banking)
                "EZW" -> mContext.getString(R.string.ezwallet)
                "CC" -> mContext.getString(R.string.credit_card1)
                else -> ""
            }

            txtPaymentMethod?.text = method

            // Every bind resets the background and shows the tick only on the selected payment
            // method, so recycled rows do not keep a stale selection.
            llPaymentMethod.background = ContextCompat.getDrawable(mContext, R.drawable.payment_type_default)
            // The comparison ignores case, so a selected "ezw" ticks the "EZW" cell. A null
            // selectedPayment hides every tick.
            imgTick?.visibility =
                if (selectedPayment != null && types?.get(position)?.paymentmethod.equals(selectedPayment, ignoreCase = true)) View.VISIBLE else View.GONE


        }

        (holder as RentalPaymentViewHolder).bind(position, clickListener)

    }

    /**
     * types must be non-null here, since the !! on a null size throws.
     */
    override fun getItemCount(): Int {
        return types?.size!!
    }

}
