/*
 * Holds one chat message and writes four of its fields to a Parcel so it can be passed between
 * Android components. CREATOR rebuilds the object by reading those fields back in the same order.
 */
package my.com.evberia.obj

import android.os.Parcel
import android.os.Parcelable

class ObjChatBox() : Parcelable {
    var strRECID: String? = null
    var strMessage: String? = null
    var strSendTime: String? = null
    var strSender: String? = null
    var strReturn: String? = null

    /**
     * Reads fields in write order: id, message, sender, then send time, so sender comes before
     * send time. strReturn is not in the parcel and stays null.
     */
    private constructor(parcel: Parcel) : this() {
        strRECID = parcel.readString()
        strMessage = parcel.readString()
        strSender = parcel.readString()
        strSendTime = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(strRECID)
        parcel.writeString(strMessage)
        parcel.writeString(strSender)
        parcel.writeString(strSendTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ObjChatBox> = object : Parcelable.Creator<ObjChatBox> {
            override fun createFromParcel(source: Parcel): ObjChatBox {
                return ObjChatBox(source)
            }

            override fun newArray(size: Int): Array<ObjChatBox?> {
                return arrayOfNulls(size)
            }
        }
    }

}
