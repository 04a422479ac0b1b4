package my.com.evberia.obj

/**
 * One bank in the online banking grid: its logo, the channel code sent to the payment page, and
 * the name shown under the logo. An imgDrawable of 0 means no logo.
 */
class ObjOnlineBanking(val imgDrawable: Int, val code: String, val title: String)
