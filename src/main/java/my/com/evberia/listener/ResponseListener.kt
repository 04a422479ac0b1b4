package my.com.evberia.listener

/**
 * Result of a JSON page call that answers only a status: onResponse on status "1",
 * onResponseWithError with the server's message otherwise, onError when the request itself fails.
 */
interface ResponseListener {
    fun onResponse(message: String)
    fun onResponseWithError(message: String)
    fun onError(ex: Throwable)
}
