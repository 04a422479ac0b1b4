/*
 * Supplies rows for a dialog list, each showing the label items[position] beside the drawable
 * icons[position], so icons needs at least as many entries as items. A recycled row reuses the
 * ViewHolder stored in its tag, while a new row is inflated and given a fresh holder. Every row's
 * title gets the same loaded typeface before its text is set.
 */
package my.com.evberia.activity

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import my.com.evberia.R
import my.com.evberia.tools.CustomFontsLoader

class NavigateWithOtherMapsAdapter(private val items:Array<String>, private val icons: IntArray, context: Context):ArrayAdapter<String>(context, R.layout.alert_dialog_list_item,items) {
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val context = parent.context
        // A recycled view was produced by this method, which always sets the tag to a ViewHolder,
        // so the cast holds.
        val(view, title, icon) = convertView?.run {
            val holder = tag as ViewHolder
            Triple(this, holder.title, holder.icon)
        } ?: LayoutInflater.from(context).inflate(R.layout.alert_dialog_list_item, parent, false).run {
            val holder = ViewHolder(this)
            tag = holder
            Triple(this, holder.title, holder.icon)
        }

        title?.apply {
            typeface = CustomFontsLoader.getTypeface(this@NavigateWithOtherMapsAdapter.context, 0)
        }
        title?.text = items[position]
        icon?.setImageResource(icons[position])
        return view
    }

    inner class ViewHolder(view: View){
        var title:TextView? = view.findViewById(R.id.alert_dialog_item)
        var icon:ImageView? = view.findViewById(R.id.alert_dialog_icon)
    }
}
