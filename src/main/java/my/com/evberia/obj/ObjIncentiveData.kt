/*
 * Carries one incentive scheme: titles, dates, descriptions, trip and fare targets and progress,
 * rebate figures and an active flag. It is Parcelable. writeToParcel flattens every field in a
 * fixed order, and CREATOR calls the private Parcel constructor, which reads them back in that
 * same order. Counts are Ints, while money, percentages and targets stay as text.
 */
package my.com.evberia.obj

import android.os.Parcel
import android.os.Parcelable

class ObjIncentiveData : Parcelable {
    var RECID: String? = null

    var title: String? = null
    var startDate: String? = null
    var endDate: String? = null

    var incentiveMonth: String? = null
    var shortTitle: String? = null
    var rideDescription: String? = null
    var description: String? = null
    var description2: String? = null

    var termAndCondURL: String? = null

    /**
     * Trip counts are Ints and go through writeInt/readInt. The fare and rebate amounts beside
     * them are Strings.
     */
    var totalTrip: Int = 0
    var totalQualifyTrip: Int = 0
    var totalQualifyFare: String? = null
    var totalRebate: String? = null

    var minTrip: Int = 0
    var minFare: String? = null
    var rebatePercentage: String? = null
    var totalTarget: String? = null
    var rebateType: String? = null

    var completeDesc: String? = null
    var totalComplete: Int = 0

    var isCurrentActive: Boolean = false

    /**
     * Takes every field as non-null, so a caller must supply all twenty-two values. Nulls can
     * enter only through the setters or a parcel.
     */
    constructor(
        RECID: String,
        title: String,
        startDate: String,
        endDate: String,
        incentiveMonth: String,
        shortTitle: String,
        rideDescription: String,
        description: String,
        description2: String,
        termAndCondURL: String,
        totalTrip: Int,
        totalQualifyTrip: Int,
        totalQualifyFare: String,
        totalRebate: String,
        minTrip: Int,
        minFare: String,
        rebatePercentage: String,
        totalTarget: String,
        rebateType: String,
        completeDesc: String,
        totalComplete: Int,
        isCurrentActive: Boolean
    ) {
        this.RECID = RECID
        this.title = title
        this.startDate = startDate
        this.endDate = endDate
        this.incentiveMonth = incentiveMonth
        this.shortTitle = shortTitle
        this.rideDescription = rideDescription
        this.description = description
        this.description2 = description2
        this.termAndCondURL = termAndCondURL
        this.totalTrip = totalTrip
        this.totalQualifyTrip = totalQualifyTrip
        this.totalQualifyFare = totalQualifyFare
        this.totalRebate = totalRebate
        this.minTrip = minTrip
        this.minFare = minFare
        this.rebatePercentage = rebatePercentage
        this.totalTarget = totalTarget
        this.rebateType = rebateType
        this.completeDesc = completeDesc
        this.totalComplete = totalComplete
        this.isCurrentActive = isCurrentActive
    }

    /**
     * Must read types in exactly the order writeToParcel writes them. A swapped readInt and
     * readString would shift the position of every later field and misread the rest.
     */
    private constructor(parcel: Parcel) {
        RECID = parcel.readString()
        title = parcel.readString()
        startDate = parcel.readString()
        endDate = parcel.readString()
        incentiveMonth = parcel.readString()
        shortTitle = parcel.readString()
        rideDescription = parcel.readString()
        description = parcel.readString()
        description2 = parcel.readString()
        termAndCondURL = parcel.readString()
        totalTrip = parcel.readInt()
        totalQualifyTrip = parcel.readInt()
        totalQualifyFare = parcel.readString()
        totalRebate = parcel.readString()
        minTrip = parcel.readInt()
        minFare = parcel.readString()
        rebatePercentage = parcel.readString()
        totalTarget = parcel.readString()
        rebateType = parcel.readString()
        completeDesc = parcel.readString()
        totalComplete = parcel.readInt()
        // The flag travels as an Int, and any nonzero value reads back as true.
        isCurrentActive = parcel.readInt() != 0
    }

    /**
     * Any field added to the class needs a matching write here and a read at the same position in
     * the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(RECID)
        parcel.writeString(title)
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        parcel.writeString(incentiveMonth)
        parcel.writeString(shortTitle)
        parcel.writeString(rideDescription)
        parcel.writeString(description)
        parcel.writeString(description2)
        parcel.writeString(termAndCondURL)
        parcel.writeInt(totalTrip)
        parcel.writeInt(totalQualifyTrip)
        parcel.writeString(totalQualifyFare)
        parcel.writeString(totalRebate)
        parcel.writeInt(minTrip)
        parcel.writeString(minFare)
        parcel.writeString(rebatePercentage)
        parcel.writeString(totalTarget)
        parcel.writeString(rebateType)
        parcel.writeString(completeDesc)
        parcel.writeInt(totalComplete)
        // Written as 1 or 0 rather than as a Boolean.
        parcel.writeInt(if (isCurrentActive) 1 else 0)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ObjIncentiveData> = object : Parcelable.Creator<ObjIncentiveData> {
            override fun createFromParcel(parcel: Parcel): ObjIncentiveData {
                return ObjIncentiveData(parcel)
            }

            // Returns an array of the given size whose slots are all null.
            override fun newArray(size: Int): Array<ObjIncentiveData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
