/*
 * Shows chat messages from the mutable chatMessageList, which callers fill and then must notify
 * the adapter about. The driver's id is loaded from the local database once, at construction, and
 * only its presence is checked. Rows from sender "D" use the outgoing layout and all others the
 * incoming one.
 */
package my.com.evberia.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.evberia.R
import my.com.evberia.cls.ClsDatabaseHandler
import my.com.evberia.obj.ObjChatBox

class ChatBoxAdapter(context: Context) : BaseAdapter() {

    var chatMessageList: MutableList<ObjChatBox> = ArrayList()
    private var userID : String?= null

    /**
     * Reads the stored profile once and closes the database handler right after, so each adapter
     * opens and closes its own connection.
     */
    init {
        val myDb = ClsDatabaseHandler(context)
        val profile = myDb.profile
        userID= profile.driverRECID
        myDb.close()
    }
    override fun getCount(): Int {
        return chatMessageList.size
    }

    override fun getItem(position: Int): ObjChatBox? {
        return chatMessageList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    private inner class ViewHolder (item: View){
        internal val messageText  : TextView? = item.findViewById(R.id.message_text)
        internal val messageTime  : TextView? = item.findViewById(R.id.message_time)
    }

    override fun getViewTypeCount() : Int {
        return 2
    }

    /**
     * The view type alternates 0, 1, 0, 1 by row position.
     */
    override fun getItemViewType(position: Int) : Int{
        return position % 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        var convertView = convertView
        val item = getItem(position)
        val context = parent.context
        // A fresh row is inflated on every call and convertView is ignored, so each row's layout
        // always matches its own sender. Without a loaded userID, every message uses the incoming
        // layout.
        convertView = if (userID != null && item?.strSender == "D") {
            LayoutInflater.from(context).inflate(R.layout.listview_chat_outgoing, parent, false)
        } else {
            LayoutInflater.from(context).inflate(R.layout.listview_chat_ingoing, parent, false)
        }
        val holder = ViewHolder(convertView)
        convertView.tag = holder
        // A message that is null or has an empty text leaves both the text and the time at the
        // layout's defaults.
        if (item != null && !item.strMessage.isNullOrEmpty()){
            if (holder.messageText != null) {
                holder.messageText.text = item.strMessage
            }
            if (holder.messageTime != null){
                holder.messageTime.text = item.strSendTime
            }
        }

        return convertView
    }
}
