/*
 * Shows suggestion texts as clickable chips in a RecyclerView and reports the tapped position to
 * clickListener. onCreateViewHolder stores the parent's context, which onBindViewHolder needs to
 * load drawables and colours. isChat chooses a fixed bordered style; otherwise each chip's colours
 * follow its isSelected flag. updateSuggestions swaps the list and redraws every row.
 */
package my.com.evberia.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import my.com.evberia.R
import my.com.evberia.obj.ObjSuggestion

class SuggestionRecyclerViewAdapter(
    private var suggestions: ArrayList<ObjSuggestion>?,
    private var isChat: Boolean = false,
    private val clickListener: (Int) -> Unit
) : RecyclerView.Adapter<SuggestionRecyclerViewAdapter.SuggestionViewHolder>() {

    /**
     * Set when the first holder is created; until then onBindViewHolder leaves styling untouched.
     */
    private var context: Context? = null

    inner class SuggestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val txtSuggestion: TextView? = itemView.findViewById(R.id.txtSuggestion)

        /**
         * The listener receives the position as of this bind; updateSuggestions rebinds all rows,
         * so replaced lists get fresh positions.
         */
        fun bind(position: Int, listener: (Int) -> Unit) {
            itemView.setOnClickListener {
                listener(position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_suggestion, parent, false)
        context = parent.context
        return SuggestionViewHolder(view)
    }

    /**
     * A null list throws here, so a list must be set before the RecyclerView lays out.
     */
    override fun getItemCount() = suggestions!!.size

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {

        val suggestion: ObjSuggestion? = suggestions?.get(position)
        holder.bind(position, clickListener)

        if (suggestion != null) {
            holder.txtSuggestion?.text = suggestion.suggestion

            context?.let { ctx ->
                if (isChat) {
                    // isChat is fixed for the adapter's lifetime, so chat chips never mix with
                    // selection styling.
                    holder.txtSuggestion?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                    holder.txtSuggestion?.background = ContextCompat.getDrawable(ctx, R.drawable.button_grey_border)
                } else {
                    // Both cases set background and text colour, so a recycled holder drops its
                    // old selection look.
                    if (suggestion.isSelected) {
                        holder.txtSuggestion?.background = ContextCompat.getDrawable(ctx, R.drawable.button_blue_15)
                        holder.txtSuggestion?.setTextColor(ContextCompat.getColor(ctx, R.color.white))
                    } else {
                        holder.txtSuggestion?.background = ContextCompat.getDrawable(ctx, R.drawable.button_light_grey_15)
                        holder.txtSuggestion?.setTextColor(ContextCompat.getColor(ctx, R.color.grey1))
                    }
                }
            }
        }
    }

    /**
     * Keeps the given list itself rather than a copy; notifyDataSetChanged rebinds every row.
     */
    fun updateSuggestions(newSuggestions: ArrayList<ObjSuggestion>?) {
        suggestions = newSuggestions
        notifyDataSetChanged()
    }

}
