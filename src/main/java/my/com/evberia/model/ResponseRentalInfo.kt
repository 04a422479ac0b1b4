package my.com.evberia.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Rental details from request_rental_payment.aspx. message holds the server's error text, and
 * paymentMethods is filled only when the status is "1". Parcelable, since it is passed to
 * RentalSelectDay in its arguments.
 */
class ResponseRentalInfo() : Parcelable {
    var rentalStatus: Boolean? = null
    var icNo: String? = null
    var totalAmount: String? = null
    var totalDay: String? = null
    var dayRate: String? = null
    var refNo: String? = null
    var message: String = ""
    var paymentMethods: ArrayList<ObjPaymentMethod>? = null

    /**
     * Reads the fields in the order writeToParcel writes them. A payment method count of -1 means
     * no list.
     */
    constructor(parcel: Parcel) : this() {
        rentalStatus = parcel.readValue(Boolean::class.java.classLoader) as Boolean?
        icNo = parcel.readString()
        totalAmount = parcel.readString()
        totalDay = parcel.readString()
        dayRate = parcel.readString()
        refNo = parcel.readString()
        message = parcel.readString() ?: ""
        val count = parcel.readInt()
        if (count >= 0) {
            paymentMethods = ArrayList()
            for (i in 0 until count) {
                val method = ObjPaymentMethod()
                method.enable = parcel.readInt() == 1
                method.paymentmethod = parcel.readString()
                paymentMethods!!.add(method)
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(rentalStatus)
        parcel.writeString(icNo)
        parcel.writeString(totalAmount)
        parcel.writeString(totalDay)
        parcel.writeString(dayRate)
        parcel.writeString(refNo)
        parcel.writeString(message)
        parcel.writeInt(paymentMethods?.size ?: -1)
        paymentMethods?.forEach {
            parcel.writeInt(if (it.enable) 1 else 0)
            parcel.writeString(it.paymentmethod)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ResponseRentalInfo> {
        override fun createFromParcel(parcel: Parcel): ResponseRentalInfo {
            return ResponseRentalInfo(parcel)
        }

        override fun newArray(size: Int): Array<ResponseRentalInfo?> {
            return arrayOfNulls(size)
        }
    }
}
