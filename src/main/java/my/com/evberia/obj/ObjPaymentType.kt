/*
 * Holds one payment option for display and carries it between Android components as a Parcelable.
 * One public constructor takes the drawable resource and online-banking flag directly. The other
 * takes a QR flag, a remote image URL and a link, and picks the drawable from the type code.
 * writeToParcel and the private Parcel constructor must handle the fields in exactly the same
 * order, and the platform rebuilds instances through CREATOR.
 */
package my.com.evberia.obj

import android.os.Parcel
import android.os.Parcelable
import my.com.evberia.R

class ObjPaymentType : Parcelable {
    var paymentType: String? = null
    var strPaymentTitle: String? = null
    var strPaymentLink: String? = null
    var isOnlineBanking: Boolean = false
    /**
     * Stays 0 until a constructor sets it; only the two public constructors and the parcel path
     * assign it.
     */
    var imgPaymentRes: Int = 0
    var isBlnScanQR: Boolean = false
    var strPaymentTypeImgURL: String? = null

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order is type, online-banking flag, drawable id, QR flag, title, image URL, link, with
     * each boolean stored as 1 or 0; adding or reordering a field here needs the same change in
     * the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(this.paymentType)
        parcel.writeInt(if (this.isOnlineBanking) 1 else 0)
        parcel.writeInt(this.imgPaymentRes)
        parcel.writeInt(if (this.isBlnScanQR) 1 else 0)
        parcel.writeString(this.strPaymentTitle)
        parcel.writeString(this.strPaymentTypeImgURL)
        parcel.writeString(this.strPaymentLink)
    }

    /**
     * Reads fields back in the order writeToParcel wrote them; any nonzero int becomes true.
     */
    private constructor(parcel: Parcel) {
        this.paymentType = parcel.readString()
        this.isOnlineBanking = parcel.readInt() != 0
        this.imgPaymentRes = parcel.readInt()
        this.isBlnScanQR = parcel.readInt() != 0
        this.strPaymentTitle = parcel.readString()
        this.strPaymentTypeImgURL = parcel.readString()
        this.strPaymentLink = parcel.readString()
    }

    /**
     * The QR flag is left false and the image URL and link are left null.
     */
    constructor(strPaymentType: String, blnIsOnlineBanking: Boolean, title: String, imgPaymentRes: Int) {
        this.paymentType = strPaymentType
        this.isOnlineBanking = blnIsOnlineBanking
        this.strPaymentTitle = title
        this.imgPaymentRes = imgPaymentRes
    }

    /**
     * The online-banking flag is left false, and the drawable is derived from the type code
     * instead of being passed in.
     */
    constructor(strPaymentType: String, blnScanQR: Boolean, title: String, strPaymentTypeImgURL: String, paymentLink: String) {
        this.paymentType = strPaymentType
        this.isBlnScanQR = blnScanQR
        this.strPaymentTitle = title
        this.strPaymentTypeImgURL = strPaymentTypeImgURL
        this.strPaymentLink = paymentLink

        // Matching is exact and case-sensitive. For example, "VISA" maps to the generic card
        // drawable, which two other codes share, while "visa", an empty string or any unlisted
        // code falls through to the cash drawable.
        when (strPaymentType) {
            "KIPPLE" -> this.imgPaymentRes = R.drawable.payment_type_kipplepay100
            "PAYPAL" -> this.imgPaymentRes = R.drawable.payment_type_paypal100
            "WECHAT" -> this.imgPaymentRes = R.drawable.payment_type_wechatpay100
            "SAMSUNG" -> this.imgPaymentRes = R.drawable.payment_type_samsungpay100
            "MC" -> this.imgPaymentRes = R.drawable.payment_type_card100
            "TNG" -> this.imgPaymentRes = R.drawable.payment_type_tng100
            "AEON" -> this.imgPaymentRes = R.drawable.payment_type_aeon100
            "AMEX" -> this.imgPaymentRes = R.drawable.payment_type_card100
            "CIMB" -> this.imgPaymentRes = R.drawable.payment_type_cimb100
            "FAVE" -> this.imgPaymentRes = R.drawable.payment_type_fave100
            "GRAB" -> this.imgPaymentRes = R.drawable.payment_type_grabpay100
            "MPAY" -> this.imgPaymentRes = R.drawable.payment_type_mpay100
            "VISA" -> this.imgPaymentRes = R.drawable.payment_type_card100
            "APPLE" -> this.imgPaymentRes = R.drawable.payment_type_applepay100
            "BOOST" -> this.imgPaymentRes = R.drawable.payment_type_boost100
            "MCASH" -> this.imgPaymentRes = R.drawable.payment_type_mcash100
            "RAZER" -> this.imgPaymentRes = R.drawable.payment_type_razerpay100
            "TAPAY" -> this.imgPaymentRes = R.drawable.payment_type_tapay100
            "UNION" -> this.imgPaymentRes = R.drawable.payment_type_unionpay100
            "VCASH" -> this.imgPaymentRes = R.drawable.payment_type_vcash100
            "WECHATCN" -> this.imgPaymentRes = R.drawable.payment_type_wechatpay_cn100
            "MUAMALAT" -> this.imgPaymentRes = R.drawable.payment_type_bankmuamalat100
            "MAYBANK" -> this.imgPaymentRes = R.drawable.payment_type_m2u100
            "ALIPAY" -> this.imgPaymentRes = R.drawable.payment_type_alipay100
            "BIGPAY" -> this.imgPaymentRes = R.drawable.payment_type_bigpay100
            else -> this.imgPaymentRes = R.drawable.payment_type_cash100
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ObjPaymentType> = object : Parcelable.Creator<ObjPaymentType> {
            override fun createFromParcel(parcel: Parcel): ObjPaymentType {
                return ObjPaymentType(parcel)
            }

            // The array starts filled with nulls of length i, and the platform fills it in.
            override fun newArray(i: Int): Array<ObjPaymentType?> {
                return arrayOfNulls(i)
            }
        }
    }
}
