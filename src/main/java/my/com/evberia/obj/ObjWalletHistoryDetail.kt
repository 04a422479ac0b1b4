/*
 * One wallet history entry with amounts and balances kept as strings; setting creditAmount also
 * sets isCredit.
 */
package my.com.evberia.obj

class ObjWalletHistoryDetail{

    var createDate: String?         = null
    var recordID: String?           = null
    var previousBalance: String?    = null
    var currentBalance: String?     = null
    var debitAmount: String?        = null
    var isCredit: Boolean               = false //differentiates credit from debit history entries
        private set
    var creditAmount: String?           = null
        get() = field
        set(strCreditAmount) {
            // isCredit is true only for a non-null value other than exactly "0.00"; for example
            // "0" or "0.0" still counts as a credit.
            isCredit = !(strCreditAmount == null || strCreditAmount == "0.00")
            field = strCreditAmount
        }
    var status: String?               = null
    var productType: String?          = null
}
