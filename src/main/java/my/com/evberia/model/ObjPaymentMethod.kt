package my.com.evberia.model

/**
 * One rental payment type from request_rental_payment.aspx. The parser writes enable; the screens
 * read it as isEnable.
 */
class ObjPaymentMethod {
    var enable: Boolean = false
    var paymentmethod: String? = null

    val isEnable: Boolean
        get() = enable
}
