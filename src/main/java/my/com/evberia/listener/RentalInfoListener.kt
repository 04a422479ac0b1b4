package my.com.evberia.listener

import my.com.evberia.model.ResponseRentalInfo

/**
 * Result of requestRentalInfo. A failed status still carries the rental details and the message.
 */
interface RentalInfoListener {
    fun onResponse(responseRentalInfo: ResponseRentalInfo)
    fun onResponseWithError(responseRentalInfo: ResponseRentalInfo)
    fun onError(ex: Throwable)
}
