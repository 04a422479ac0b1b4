/*
 * Carries the fields of a rental payment request response as strings, and lets Android pass it
 * between components as a Parcelable. writeToParcel flattens all 23 fields in a fixed order. The
 * Parcel constructor reads them back in that same order, and the CREATOR companion is how the
 * framework reaches that constructor when unparcelling. Every field defaults to an empty string,
 * so a fresh instance holds no nulls.
 */
package my.com.evberia.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The no-argument constructor gives an empty instance whose properties can be filled one by one,
 * and the Parcel constructor delegates to it before reading.
 */
class ResponseRequestPayRental() : Parcelable {
    var status: String = ""
    var errMessage: String = ""
    var orderId: String = ""
    var totalAmtWithGST: String = ""
    var totalGST: String = ""
    var totalServiceCharge: String = ""
    var grandTotal: String = ""
    var molUserName: String = ""
    var molPassword: String = ""
    var molMerchantID: String = ""
    var molAppName: String = ""
    var molCurrency: String = ""
    var molCountry: String = ""
    var molVerifyKey: String = ""
    var molBillName: String = ""
    var molBillDesc: String = ""
    var driverEmail: String = ""
    var totalAmt: String = ""
    var paymentCode: String = ""
    var driverName: String = ""
    var backendURL: String = ""
    var returnURL: String = ""
    var gstLabel: String = ""

    /**
     * Reads by position, so its order must match writeToParcel exactly; a field added or moved in
     * only one place shifts every later value into the wrong property. A null read becomes the
     * text "null" through Kotlin's toString on a nullable value, not an empty string.
     */
    constructor(parcel: Parcel) : this() {
        status = parcel.readString().toString()
        errMessage = parcel.readString().toString()
        orderId = parcel.readString().toString()
        totalAmtWithGST = parcel.readString().toString()
        totalGST = parcel.readString().toString()
        totalServiceCharge = parcel.readString().toString()
        grandTotal = parcel.readString().toString()
        molUserName = parcel.readString().toString()
        molPassword = parcel.readString().toString()
        molMerchantID = parcel.readString().toString()
        molAppName = parcel.readString().toString()
        molCurrency = parcel.readString().toString()
        molCountry = parcel.readString().toString()
        molVerifyKey = parcel.readString().toString()
        molBillName = parcel.readString().toString()
        molBillDesc = parcel.readString().toString()
        driverEmail = parcel.readString().toString()
        totalAmt = parcel.readString().toString()
        paymentCode = parcel.readString().toString()
        driverName = parcel.readString().toString()
        backendURL = parcel.readString().toString()
        returnURL = parcel.readString().toString()
        gstLabel = parcel.readString().toString()
    }

    /**
     * flags is ignored, and each property is written as one string in the order the Parcel
     * constructor expects.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeString(errMessage)
        parcel.writeString(orderId)
        parcel.writeString(totalAmtWithGST)
        parcel.writeString(totalGST)
        parcel.writeString(totalServiceCharge)
        parcel.writeString(grandTotal)
        parcel.writeString(molUserName)
        parcel.writeString(molPassword)
        parcel.writeString(molMerchantID)
        parcel.writeString(molAppName)
        parcel.writeString(molCurrency)
        parcel.writeString(molCountry)
        parcel.writeString(molVerifyKey)
        parcel.writeString(molBillName)
        parcel.writeString(molBillDesc)
        parcel.writeString(driverEmail)
        parcel.writeString(totalAmt)
        parcel.writeString(paymentCode)
        parcel.writeString(driverName)
        parcel.writeString(backendURL)
        parcel.writeString(returnURL)
        parcel.writeString(gstLabel)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static field that the Parcelable contract
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<ResponseRequestPayRental> {
        override fun createFromParcel(parcel: Parcel): ResponseRequestPayRental {
            return ResponseRequestPayRental(parcel)
        }

        override fun newArray(size: Int): Array<ResponseRequestPayRental?> {
            return arrayOfNulls(size)
        }
    }
}
