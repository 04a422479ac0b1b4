/*
 * Three outcomes of a rental payment request: its parsed reply, an error text, or an exception.
 */
package my.com.evberia.listener

import my.com.evberia.model.ResponseRequestPayRental

/**
 * Result of requestPayRental.
 */
interface PayRentalListener {
    fun onResponse(responseRequestPayRental: ResponseRequestPayRental)
    fun onResponseWithError(message: String)
    fun onError(ex: Throwable)
}
