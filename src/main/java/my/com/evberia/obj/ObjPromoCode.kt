/*
 * Plain holder of promo code result strings; strIsAliPayPromotion starts as "0", the others empty.
 */
package my.com.evberia.obj

class ObjPromoCode{

    var strReturn: String = ""
    var strPromoCodeRECID: String = ""
    var strErrMessage: String = ""
    var strDiscount: String = ""
    var strIsAliPayPromotion: String = "0"
}
