/*
 * Declares one callback that passes a balance result string, possibly null, to its implementer.
 */
package my.com.evberia.activity

interface IActCashOut{
    fun balanceCallBack(result: String?)
}
