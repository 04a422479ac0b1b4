/*
 * Carries one ride's id, date, addresses and fare as nullable strings, and lets Android pass it
 * between components through a Parcel.
 */
package my.com.evberia.obj

import android.os.Parcel
import android.os.Parcelable

class ObjQualifiedRide : Parcelable {
    var strRECID: String? = null
    var strDate: String? = null
    var strAddressFrom: String? = null
    var strAddressTo: String? = null
    var strFare: String? = null

    constructor(strRECID: String, strDate: String, strAddressFrom: String, strAddressTo: String, strFare: String) {
        this.strRECID = strRECID
        this.strDate = strDate
        this.strAddressFrom = strAddressFrom
        this.strAddressTo = strAddressTo
        this.strFare = strFare
    }

    /**
     * Rebuilds a ride by reading the strings in exactly the order writeToParcel wrote them;
     * reordering either side silently swaps fields.
     */
    private constructor(parcel: Parcel) {
        strRECID = parcel.readString()
        strDate = parcel.readString()
        strAddressFrom = parcel.readString()
        strAddressTo = parcel.readString()
        strFare = parcel.readString()
    }

    /**
     * Writes the five fields in a fixed order; null fields are written too and read back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(strRECID)
        parcel.writeString(strDate)
        parcel.writeString(strAddressFrom)
        parcel.writeString(strAddressTo)
        parcel.writeString(strFare)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ObjQualifiedRide> = object : Parcelable.Creator<ObjQualifiedRide> {
            override fun createFromParcel(parcel: Parcel): ObjQualifiedRide {
                return ObjQualifiedRide(parcel)
            }

            override fun newArray(size: Int): Array<ObjQualifiedRide?> {
                return arrayOfNulls(size)
            }
        }
    }
}
