/*
 * Wallet balance and payout strings, plus a list of history entries that starts empty.
 */
package my.com.evberia.obj

import java.util.ArrayList

class ObjWalletHistory{
    var cashBalance: String?    = null
    var totalPayout: String?    = null
    var walletDetailList = ArrayList<ObjWalletHistoryDetail>()
}
