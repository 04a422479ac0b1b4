/*
 * All eighteen fields are strings, and each goes through the parcel as one string. A parcel holds
 * no field names, so writeToParcel and the Parcel constructor must list the fields in the same
 * order. CREATOR is what Android uses to rebuild the object from a parcel.
 */
package my.com.evberia.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One month's earnings statement from request_monthly_report.aspx. It is passed between screens
 * in intents and fragment arguments, so it is Parcelable. Every field is null until parsed.
 */
class ResponseMonthlyReport() : Parcelable {
    /**
     * Amounts are kept as strings, so parsing or formatting them falls to the code that reads
     * them.
     */
    var totalFare: String? = null
    var totalTips: String? = null
    var totalIncentive: String? = null
    var totalMiscellaneous: String? = null
    var totalCreditCharge: String? = null
    var totalAdjustment: String? = null
    var totalRentalFee: String? = null
    var totalDeduction: String? = null
    var totalEarning: String? = null
    var totalEarningBal: String? = null
    var totalTrips: String? = null
    var driverName: String? = null
    var newIC: String? = null
    var taxiNo: String? = null
    var bankName: String? = null
    var bankAccount: String? = null
    var vehicleModel: String? = null
    var driverImage: String? = null

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this() {
        // readString gives back null for a field written as null, so fields that were never set
        // stay null after the trip.
        totalFare = parcel.readString()
        totalTips = parcel.readString()
        totalIncentive = parcel.readString()
        totalMiscellaneous = parcel.readString()
        totalCreditCharge = parcel.readString()
        totalAdjustment = parcel.readString()
        totalRentalFee = parcel.readString()
        totalDeduction = parcel.readString()
        totalEarning = parcel.readString()
        totalEarningBal = parcel.readString()
        totalTrips = parcel.readString()
        driverName = parcel.readString()
        newIC = parcel.readString()
        taxiNo = parcel.readString()
        bankName = parcel.readString()
        bankAccount = parcel.readString()
        vehicleModel = parcel.readString()
        driverImage = parcel.readString()
    }

    /**
     * A new field must be written here and read at the same position in the Parcel constructor.
     * Otherwise every later field shifts by one and reads the wrong value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(totalFare)
        parcel.writeString(totalTips)
        parcel.writeString(totalIncentive)
        parcel.writeString(totalMiscellaneous)
        parcel.writeString(totalCreditCharge)
        parcel.writeString(totalAdjustment)
        parcel.writeString(totalRentalFee)
        parcel.writeString(totalDeduction)
        parcel.writeString(totalEarning)
        parcel.writeString(totalEarningBal)
        parcel.writeString(totalTrips)
        parcel.writeString(driverName)
        parcel.writeString(newIC)
        parcel.writeString(taxiNo)
        parcel.writeString(bankName)
        parcel.writeString(bankAccount)
        parcel.writeString(vehicleModel)
        parcel.writeString(driverImage)
    }

    /**
     * 0 because no file descriptors are written, only strings.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class a static CREATOR field, which Android looks up
     * by that name to unparcel it.
     */
    companion object CREATOR : Parcelable.Creator<ResponseMonthlyReport> {
        override fun createFromParcel(parcel: Parcel): ResponseMonthlyReport {
            return ResponseMonthlyReport(parcel)
        }

        /**
         * The slots start null; Android fills them when it reads a typed array of reports.
         */
        override fun newArray(size: Int): Array<ResponseMonthlyReport?> {
            return arrayOfNulls(size)
        }
    }
}
